/*
 * Converts between Java objects and org.json values by reflection, in both directions. The Dump
 * methods walk an object's non-static declared fields, a Map's entries or a List's items, write
 * strings, primitives, boxed values and enums as JSON strings, and recurse into nested lists, maps
 * and plain objects; Dump then renders the tree as text. MakeList, MakeMap and Make go the other
 * way: they create instances through a no-argument constructor and parse each scalar back from its
 * text with the matching valueOf or parse call, chosen by the target class or declared field type.
 * Nulls that must survive are written as the JSON_NULL marker, which only Dump turns back into a
 * bare null token. Most failures are caught per field or per item, so callers get partial results
 * rather than exceptions.
 */
package com.ralvidor.darkmatter;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper
{    
	/**
	 * Marker string stored where a null value must survive into the output, because org.json's put
	 * drops a name whose value is Java null; Dump swaps its quoted form for the bare token in
	 * TINYJSON_NULL.
	 */
	public static final String JSON_NULL = "_B$_nul_A$_";
	public static final String TINYJSON_NULL = "null";
	
	//region Dumpers
	public static String Dump(Object jsonObject)
	{
		// Compact output, with nulls in maps and lists kept as the null token.
		return Dump(jsonObject, false, false);
	}

	public static String Dump(Object jsonObject, boolean prettyPrint)
	{
		return Dump(jsonObject, prettyPrint, false);
	}

    /**
     * Turns a List into a JSON array, a Map into a JSON object and any other object into an object
     * of its fields, then renders it as text, indented when prettyPrint is set. A null input
     * returns the empty string.
     */
    public static String Dump(Object jsonObject, boolean prettyPrint, boolean skipNulls)
    {
    	String result = "";
    	DarkMatter.Log(Log.DEBUG, "JSONHelper.Dump", "", null);

        if(jsonObject != null)
        {
            if (jsonObject instanceof List)
            {
            	// Convert the list into a JSON Array
            	JSONArray listAsJSONArray = constructJSONArray(jsonObject, skipNulls);
                if (prettyPrint)
                {
                	try
                	{
                		// toString(2) indents each level by two spaces and can throw; an exception
                		// leaves result as the empty string.
                		result = listAsJSONArray.toString(2);
                	}
                	catch (Exception e)
                	{
                		e.printStackTrace();
                	}
                }
                else
                {
                    result = listAsJSONArray.toString();
                }
            }
            else if (jsonObject instanceof Map)
            {
            	// Convert a Map into a JSON Object
            	JSONObject jObjResult = constructJSON(jsonObject, skipNulls);

            	if (prettyPrint)
            	{
            		try
            		{
            			result = jObjResult.toString(2);
            		}
            		catch (Exception e)
            		{
            			e.printStackTrace();
            		}
            	}
            	else
            	{
            		result = jObjResult.toString();
            	}
            }
            else
            {
                // Plain objects go through the one-argument DumpJSON, which always skips nulls
                // whatever skipNulls says here, so their null scalar fields are left out rather
                // than written as null.
                JSONObject jObjResult =  DumpJSON(jsonObject);            

            	if (prettyPrint)
            	{
            		try
            		{
            			result = jObjResult.toString(2);
            		}
            		catch (Exception e)
            		{
            			e.printStackTrace();
            		}
            	}
            	else
            	{
            		result = jObjResult.toString();
            	}
            }
            
            // Only the quoted marker is replaced. With skipNulls false, a Map {"a": null} is
            // dumped with "a" holding the JSON_NULL string, and this replace turns that into
            // {"a":null}. A real string value equal to JSON_NULL becomes null as well. Callers of
            // DumpJSON never get this step and see the marker text itself.
            if (!skipNulls)
            {
            	// Convert the quoted null placeholders into actual null values
            	result = result.replace("\"" + JSON_NULL + "\"", TINYJSON_NULL);   	
            }
        }

        return result;
    }

    public static JSONObject DumpJSON(Object jsonObject)
    {
    	// Defaults to leaving null fields and entries out.
    	return DumpJSON(jsonObject, true);
    }

    /**
     * Builds a JSONObject from a Map by entry, or from any other object by reading each non-static
     * field declared on its runtime class. A null input returns null. Nested values are converted
     * by constructJSON, constructJSONArray or a recursive call, and all three receive the same
     * skipNulls.
     */
    public static JSONObject DumpJSON(Object jsonObject, boolean skipNulls)
    {
    	JSONObject result = null;
    	DarkMatter.Log(Log.DEBUG, "JSONHelper.DumpJSON", "", null);

        if (jsonObject != null)
        {
            if (jsonObject instanceof Map)
            {
            	// Maps are converted entry by entry
            	result = constructJSON(jsonObject, skipNulls);
            }
            else
            {
            	result =  new JSONObject();
   
                // Only fields declared on the runtime class itself are read; fields inherited from
                // superclasses are not dumped.
                List<Field> fields = GetAllFields(jsonObject.getClass());

                for(Field field : fields)
                {
                    // Needed to read private fields; without it get throws IllegalAccessException
                    // and the field is skipped by the catch below.
                    field.setAccessible(true);

                    try
                    {
                        Type type = field.getGenericType();
                        Class<?> fieldType = field.getType();

                        // Scalars, boxed ones included, are written as strings, so int 5 becomes
                        // "5" and true becomes "true", and Make parses them back from text. Enums
                        // go through toString, so a round trip through valueOf needs toString to
                        // return the constant name.
                        if(fieldType.equals(String.class) || fieldType.isPrimitive() || fieldType.isEnum() || isBoxedPrimitive(fieldType))
                        {
                        	// Starts as the marker, so a null scalar is written as JSON_NULL when
                        	// nulls are kept.
                        	String value = JSON_NULL;                        	
                        	Object fieldValue = field.get(jsonObject);
                        	
                        	if (fieldValue != null)
                        		value = String.valueOf(fieldValue);
                        	
                        	// A null field is written only when skipNulls is false; a non-null one
                        	// is always written.
                        	if (fieldValue != null || !skipNulls)
                        		result.put(field.getName(), value);
                        }
                        else if(type instanceof ParameterizedType)
                        {
                            ParameterizedType pType = (ParameterizedType) type;

                            Object fieldValue = field.get(jsonObject);

                            // The shape follows the number of declared type arguments, not the
                            // runtime value: one argument (List<X>) gives an array and two
                            // (Map<K,V>) give an object. A null value, or one of the wrong kind,
                            // makes the helper return null and org.json's put then leaves the name
                            // out. A field with more type arguments is not written.
                            if(pType.getActualTypeArguments().length == 1)
                            {
                                result.put(field.getName(), constructJSONArray(fieldValue, skipNulls));
                            }
                            else if(pType.getActualTypeArguments().length == 2) 
                            {
                                result.put(field.getName(), constructJSON(fieldValue, skipNulls));
                            }
                        }
                        else
                        {
                            // Any other field, such as a nested plain object, is dumped as a JSON
                            // object (or array, for a list), which Make reads back; a null one is
                            // left out.
                            Object fieldValue = field.get(jsonObject);
                            if (fieldValue != null)
                                result.put(field.getName(), fieldValue instanceof List ? constructJSONArray(fieldValue, skipNulls) : DumpJSON(fieldValue, skipNulls));
                        }

                    }
                    catch(Exception ex)
                    {
                        // A field that fails is printed and skipped; the remaining fields are
                        // still dumped.
                        ex.printStackTrace();
                    }
                }
            }            
        }

        return result;
    }

    /**
     * Converts a Map entry by entry, returns a JSONObject as it is, and returns an empty
     * JSONObject for a List after logging. Any other input, null included, returns null. Keys
     * become strings with String.valueOf.
     */
    private static JSONObject constructJSON(Object obj, boolean skipNulls)
    {
    	DarkMatter.Log(Log.DEBUG, "JSONHelper.constructJSON", "", null);
    	
        // The same instance is returned, not a copy.
        if (obj instanceof JSONObject)
            return (JSONObject)obj;

        JSONObject json = new JSONObject();

        if (obj instanceof List)
        {
        	DarkMatter.Log(Log.DEBUG, "JSONHelper.constructJSON", "Error tried to create a JSON Object with a list should be JSON Array", null);
        }
        else if (obj instanceof Map)
        {
            @SuppressWarnings("unchecked")
            Map<Object, Object> objMap = (Map<Object, Object>) obj;

            // One try covers the whole loop, so an exception from put ends it and keeps the
            // entries written so far.
            try
            {
                for (Map.Entry<Object, Object> pair : objMap.entrySet())
                {
                    // Keys that differ before stringifying can collide: Integer 1 and String "1"
                    // both become "1", and the entry put last wins, which depends on the map's
                    // iteration order.
                    String key = String.valueOf(pair.getKey());

                    if (pair.getValue() != null)
                    {
                        if (pair.getValue() instanceof JSONObject)
                            json.put(key, (JSONObject)pair.getValue());
                        else if (pair.getValue() instanceof JSONArray)
                            json.put(key, (JSONArray)pair.getValue());
                        else if ((pair.getValue() instanceof String) || pair.getValue().getClass().isPrimitive() ||
                                pair.getValue().getClass().isEnum() ||  isBoxedPrimitive(pair.getValue().getClass() ))
                        {
                            // Boxed values are stringified like scalars, so Integer 7 becomes "7".
                            json.put(key, String.valueOf(pair.getValue()));
                        }
                        else if (pair.getValue() instanceof List)
                        {
                            json.put(key, constructJSONArray(pair.getValue(), skipNulls) );
                        }
                        else if (pair.getValue() instanceof Map)
                        {
                            json.put(key, constructJSON(pair.getValue(), skipNulls));
                        }
                        else if (!pair.getValue().equals(null))
                        {
                            // org.json's NULL sentinel equals null and is left out.
                            json.put(key, DumpJSON(pair.getValue(), skipNulls));
                        }
                    }
                    else if (!skipNulls)
                    {
                    	// With skipNulls true a null-valued entry is dropped entirely, so the key
                    	// is absent rather than null.
                    	json.put(key, JSON_NULL);
                    }
                }
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
        }
        else
            return null;

        return json;
    }

    /**
     * Converts a List item by item with the same type rules as constructJSON and returns null for
     * anything that is not a List, null included. Item order is kept, apart from dropped nulls.
     */
    public static JSONArray constructJSONArray(Object obj, boolean skipNulls)
    {
        JSONArray jsonArray = new JSONArray();

        if (obj instanceof List)
        {
            @SuppressWarnings("unchecked")
            List<Object> objList = (List<Object>) obj;

            try
            {
                for (Object objItem : objList)
                {
                    // Dropped nulls shift the later items: [a, null, b] gives two items with
                    // skipNulls true and three, the middle one JSON_NULL, with skipNulls false.
                    if(objItem != null)
                    {
                        if (objItem instanceof JSONObject)
	                        jsonArray.put( (JSONObject) objItem);
	                    else if (objItem instanceof JSONArray)
	                        jsonArray.put( (JSONArray) objItem);
	                    else if ((objItem instanceof String) || objItem.getClass().isPrimitive() || objItem.getClass().isEnum() || isBoxedPrimitive(objItem.getClass()))
	                    {
	                        jsonArray.put(String.valueOf(objItem));
	                    }
	                    else if (objItem instanceof List)
	                    {
	                        // Nested lists recurse, so [[1, 2]] becomes an array that holds the
	                        // array ["1","2"].
	                        jsonArray.put( constructJSONArray(objItem, skipNulls));
	                    }
	                    else if (objItem instanceof Map)
	                    {
	                        jsonArray.put( constructJSON(objItem, skipNulls));
	                    }
	                    else if (!objItem.equals(null))
	                    {
	                        // Plain objects are dumped as JSON objects. org.json's NULL sentinel
	                        // equals null and is left out.
	                        jsonArray.put( DumpJSON(objItem, skipNulls));
	                    }
                    }
                    else if (!skipNulls)
                    {
                    	jsonArray.put(JSON_NULL);
                    }
                }
            }
            catch (Exception e)
            {
            	// One exception ends the loop, so the array holds only the items converted before
            	// it.
            	e.printStackTrace();
            }
        }
        else
            return null;

        return jsonArray;
    }
    //endregion
    
    //region Helpers
    private static List<Field> GetAllFields(Class<?> classObj)
    {
        DarkMatter.Log(Log.DEBUG, "JSONHelper.GetAllFields", "", null);
        
        // Collects the non-static fields declared directly on the given class; getDeclaredFields
        // does not return inherited ones.
        List<Field> fields = new ArrayList<Field>();

        for (Field field : classObj.getDeclaredFields())
        {
            if (!Modifier.isStatic(field.getModifiers()))
                fields.add(field);
        }
        return fields;
    }

    /**
     * Builds a list of returnClass items from a JSON array. String items are cast as they are;
     * Object items keep scalars and turn nested objects and arrays into Maps and Lists; boxed and
     * enum classes are parsed from text; any other class treats each item as a JSONObject and
     * builds it with Make.
     */
    public static <T> List<T> MakeList(Class<T> returnClass, JSONArray contents)
    {
    	DarkMatter.Log(Log.DEBUG, "JSONHelper.MakeList", "", null);
    	
        // A null array returns null, while an empty array returns an empty list.
        if(contents == null)
            return null;

        List<T> result = new ArrayList<T>();
        
        for (int i = 0 ; i < contents.length(); i ++)            
        {
            try
            {
            	Object value = contents.get(i);
                // An exception skips that item.
                if(returnClass.equals(String.class))
                	result.add((T) value);
                else if(returnClass.equals(Object.class))
                {
                	// Either test matches a value whose class is JSONObject, so nested JSON is
                	// turned into Maps and Lists recursively. org.json's NULL sentinel matches
                	// neither and is added as it is.
                	if (value.getClass().isAssignableFrom(JSONObject.class) || value.getClass().equals(JSONObject.class))
                		value = MakeMap(Object.class, (JSONObject) value);
                	else if (value.getClass().isAssignableFrom(JSONArray.class) || value.getClass().equals(JSONArray.class))
                		value = MakeList(Object.class, (JSONArray) value);

                	result.add((T) value);
                }
                else if(isBoxedPrimitive(returnClass) || returnClass.isEnum())
                {
                	// Scalars travel as text, so each item is parsed back with the class's
                	// valueOf(String).
                	result.add((T) returnClass.getMethod("valueOf", String.class).invoke(null, String.valueOf(value)));
                }
                else
                	result.add(Make(returnClass, (JSONObject) value));
            }
            catch (Exception e) {}
        }

        return result;
    }
    
    
    /**
     * Builds a String-keyed map from a JSON object, choosing the conversion of every value by
     * returnClass. Scalar classes parse each value from its text and skip values that fail; nested
     * classes recurse through MakeList, MakeMap or Make. A null object returns null.
     */
    public static <T> Map<String, T> MakeMap(Class<T> returnClass, JSONObject contents)
    {
    	DarkMatter.Log(Log.DEBUG, "JSONHelper.MakeMap", "", null);
    	
        if(contents == null)
            return null;

        // Used only by the parameterized branch below, which reads the item type from
        // returnClass's generic superclass.
        Type classType = returnClass.getGenericSuperclass();

        Map<String, T> result = new HashMap<String, T>();
        
        @SuppressWarnings("unchecked")
		Iterator<String> iterator = contents.keys();
        
        try
        {
	        if(returnClass.equals(String.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		// optString falls back to null only when the key is missing; a number value
	        		// arrives as its text.
	        		result.put(key, (T) contents.optString(key, null));
	        	}
	        }
	        else if(returnClass.equals(Byte.class) || returnClass.equals(byte.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
			            try
			            {
			            	// A value out of range or not numeric throws here and is skipped:
			            	// "300" fails as a Byte, so that key is absent from the result.
			            	result.put(key, (T) Byte.valueOf(value));
			            }
			            catch (Exception e) {}
		            }	            	
	        	}
	        }
	        else if(returnClass.equals(Short.class) || returnClass.equals(short.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
			            try
			            {
			            	result.put(key, (T) Short.valueOf(value));
			            }
			            catch (Exception e) {}
		            }
	        	}
	        }
	        else if(returnClass.equals(Integer.class) || returnClass.equals(int.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
			            try
			            {
			            	result.put(key, (T) Integer.valueOf(value));
			            }
			            catch (Exception e) {}
		            }
	        	}
	        }
	        else if(returnClass.equals(Long.class) || returnClass.equals(long.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
			            try
			            {
			            	result.put(key, (T) Long.valueOf(value));
			            }
			            catch (Exception e) {}
		            }
	        	}
	        }
	        else if(returnClass.equals(Float.class) || returnClass.equals(float.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
			            try
			            {
			            	result.put(key, (T) Float.valueOf(value));
			            }
			            catch (Exception e) {}
		            }
	        	}
	        }
	        else if(returnClass.equals(Double.class) || returnClass.equals(double.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
			            try
			            {
			            	result.put(key, (T) Double.valueOf(value));
			            }
			            catch (Exception e) {}
		            }
	        	}
	        }
	        else if(returnClass.equals(Boolean.class) || returnClass.equals(boolean.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
			            try
			            {
			            	// Boolean.valueOf never throws: "true" in any case gives true and any
			            	// other text, such as "yes", gives false.
			            	result.put(key, (T) Boolean.valueOf(value));
			            }
			            catch (Exception e) {}
		            }
	        	}
	        }
	        else if(returnClass.equals(Character.class) || returnClass.equals(char.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null && !value.isEmpty())
		            {            
			            try
			            {
			            	// Only the first character is kept, so "abc" gives 'a'; an empty
			            	// string is skipped by the check above.
			            	result.put(key, (T) Character.valueOf(value.charAt(0)));
			            }
			            catch (Exception e) {}
		            }
	        	}
	        }
	        else if(returnClass.isEnum())
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		String value = contents.optString(key, null);
	
		            if(value != null)
		            {            
                        try
                        {
                            // Every enum has a static valueOf(String); a name that matches no
                            // constant throws and the key is skipped.
                            Object enumVal = returnClass.getDeclaredMethod("valueOf", String.class).invoke(null, value);

                            if(enumVal != null && enumVal instanceof Enum)
                                result.put(key, (T) enumVal);
                        }
                        catch (Exception e) {}
		            }
	        	}
	        }
	        else if(classType instanceof ParameterizedType && (returnClass.isAssignableFrom(List.class) || returnClass.isAssignableFrom(Map.class)))
	        {
	            // One type argument reads each value as a JSON array with MakeList, and two read
	            // it as a JSON object with MakeMap, using the second argument as the value type.
	            // Values of the other JSON kind are skipped.
	            ParameterizedType pType = (ParameterizedType)classType;

	            if(pType.getActualTypeArguments().length == 1)
	            {
	                @SuppressWarnings("unchecked")
					Class<T> subType = (Class<T>) pType.getActualTypeArguments()[0];
	
		        	while (iterator.hasNext())
		        	{
		        		String key = iterator.next();
		        		JSONArray value = contents.optJSONArray(key);
	
			            if(value != null)
			            {            
			                try
			                {
			                	result.put(key, (T) MakeList(subType, value));
			                }
			                catch (Exception e) {}
			            }
		        	}
	            }
	            else if(pType.getActualTypeArguments().length == 2)
	            {
	                @SuppressWarnings("unchecked")
					Class<T> subType = (Class<T>) pType.getActualTypeArguments()[1];
	
		        	while (iterator.hasNext())
		        	{
		        		String key = iterator.next();
		        		JSONObject value = contents.optJSONObject(key);
	
			            if(value != null)
			            {            
			                try
			                {
			                	result.put(key, (T) MakeMap(subType, value));
			                }
			                catch (Exception e) {}
			            }
		        	}
	            }
	        }
	        else if(returnClass.equals(List.class) || returnClass.equals(Map.class))
	        {
	        	// List and Map have no generic superclass to read item types from, so their items
	        	// are read as Object. A value that is not a JSON array (or object) is skipped.
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		if (returnClass.equals(List.class) && contents.optJSONArray(key) != null)
	        			result.put(key, (T) MakeList(Object.class, contents.optJSONArray(key)));
	        		else if (returnClass.equals(Map.class) && contents.optJSONObject(key) != null)
	        			result.put(key, (T) MakeMap(Object.class, contents.optJSONObject(key)));
	        	}
	        }
	        else if (returnClass.equals(JSONObject.class) || returnClass.equals(JSONArray.class))
	        {
	        	// JSON values are stored as they are
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		
	        		try
	        		{
	        			// The value is stored with no check against returnClass, so under
	        			// JSONArray.class a string value is stored too.
	        			Object fieldValue = contents.get(key);
	        			result.put(key, (T) fieldValue);
	        		}
	        		catch (Exception e) {}
	        	}
	        }
	        else if(returnClass.equals(Object.class))
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		
	        		try
	        		{
	            		Object value = contents.get(key);

			            // org.json's NULL sentinel equals null, so a JSON null is stored as a Java
			            // null value under its key.
			            if(value.equals(null))
			            {            
			                result.put(key, null);
			            }
			            else if(value.getClass().isAssignableFrom(JSONObject.class) || value.getClass().equals(JSONObject.class))
			                result.put(key, (T) MakeMap(Object.class, (JSONObject) value));
			            else if(value.getClass().isAssignableFrom(JSONArray.class) || value.getClass().equals(JSONArray.class))
			                result.put(key, (T) MakeList(Object.class, (JSONArray) value));
			            else
			                result.put(key, (T) value);
	        		}
	        		catch (Exception e) {}
	        	}
	        }
	        else
	        {
	        	while (iterator.hasNext())
	        	{
	        		String key = iterator.next();
	        		// getJSONObject sits outside the inner try and throws for a value that is not
	        		// an object; the outer catch then ends the loop, so the map holds only the
	        		// keys read before it.
	        		JSONObject objContent = contents.getJSONObject(key);
	        		
	        		try
	        		{
	        			result.put(key, Make(returnClass, objContent));
	        		}
	        		catch (Exception e) {}
	        	}
	        }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Creates returnClass with its no-argument constructor and fills each non-static declared
     * field from the key of the same name. Scalars are parsed from text, enums by name, lists and
     * maps through MakeList and MakeMap, and nested objects by recursion. A null JSON object
     * returns null.
     */
    public static <T> T Make(Class<T> returnClass, JSONObject contents)
    {
    	DarkMatter.Log(Log.DEBUG, "JSONHelper.Make", "", null);
    	
        if (contents == null)
            return null;
        
        T returnObj = null;
        
        try
        {
	    	// A class with no accessible no-argument constructor, an interface or an abstract
	    	// class throws here, and the method returns null.
	    	returnObj = returnClass.newInstance();

	        List<Field> fields = GetAllFields(returnObj.getClass());
	
	        for (Field field : fields)            
	        {
	            field.setAccessible(true);
	
	            try
	            {
	                Type type = field.getGenericType();
	                Class<?> fType = field.getType();
	                String fieldName = field.getName();
	
			        // A missing key leaves the field at the value the constructor gave it.
			        if (!contents.has(fieldName))
			        	continue;
			        
	                if(fType.equals(String.class))
	                {
	                	String fieldVal = contents.optString(fieldName, null);
	
			            if(fieldVal != null)
			            {            
	                    	field.set(returnObj, fieldVal);
			            }
	                }
	                else if(fType.isPrimitive() || isBoxedPrimitive(fType))
	                {
	                	if(fType.equals(Byte.class) || fType.equals(byte.class))
	                	{
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null)
				            {            
				                try
				                {
				                	// The text is parsed, so "5" and a JSON number 5 both give 5;
				                	// a field whose value fails to parse keeps its earlier value.
				                	field.set(returnObj, Byte.parseByte(fieldVal));
				                }
				                catch (Exception e) {}
				            }
	                	}
	                    else if(fType.equals(Short.class) || fType.equals(short.class))
	                    {
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null)
				            {            
				                try
				                {
				                	field.set(returnObj, Short.valueOf(fieldVal));
				                }
				                catch (Exception e) {}
				            }
	                    }
	                    else if(fType.equals(Integer.class) || fType.equals(int.class))
	                    {
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null)
				            {            
				                try
				                {
				                	field.set(returnObj, Integer.valueOf(fieldVal));
				                }
				                catch (Exception e) {}
				            }
	                    }
	                    else if(fType.equals(Long.class) || fType.equals(long.class))
	                    {
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null)
				            {            
				                try
				                {
				                	field.set(returnObj, Long.valueOf(fieldVal));
				                }
				                catch (Exception e) {}
				            }
	                    }
	                    else if(fType.equals(Float.class) || fType.equals(float.class))
	                    {
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null)
				            {            
				                try
				                {
				                	field.set(returnObj, Float.valueOf(fieldVal));
				                }
				                catch (Exception e) {}
				            }
	                    }
	                    else if(fType.equals(Double.class) || fType.equals(double.class))
	                    {
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null)
				            {            
				                try
				                {
				                	field.set(returnObj, Double.valueOf(fieldVal));
				                }
				                catch (Exception e) {}
				            }
	                    }
	                    else if(fType.equals(Boolean.class) || fType.equals(boolean.class))
	                    {
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null)
				            {            
				                try
				                {
				                	// Any text other than "true", ignoring case, sets false.
				                	field.set(returnObj, Boolean.valueOf(fieldVal));
				                }
				                catch (Exception e) {}
				            }
	                    }
	                    else if(fType.equals(Character.class) || fType.equals(char.class))
	                    {
	                		String fieldVal = contents.optString(fieldName, null);
	
				            if(fieldVal != null && !fieldVal.isEmpty())
				            {            
				                try
				                {
				                	// Field.set boxes the char and unwraps it again for a char
				                	// field; only the first character is kept.
				                	field.set(returnObj, fieldVal.charAt(0));
				                }
				                catch (Exception e) {}
				            }
	                    }
	                }
	                else if(fType.isEnum())
	                {
	                    String fieldVal = contents.optString(fieldName, null);

	                    if(fieldVal != null)
	                    {
	                        try
	                        {
	                            // A name that matches no constant throws inside invoke and leaves
	                            // the field unchanged.
	                            Object enumVal = fType.getDeclaredMethod("valueOf", String.class).invoke(null, fieldVal);

	                            if(enumVal != null && enumVal instanceof Enum)
	                                field.set(returnObj, enumVal);
	                        }
	                        catch (Exception e) {}
	                    }
	                }
	                else if(type instanceof ParameterizedType && (fType.isAssignableFrom(List.class) || fType.isAssignableFrom(Map.class)))
	                {
	                    ParameterizedType pType = (ParameterizedType)type;
	
	                    if(pType.getActualTypeArguments().length == 1)
	                    {
	                    	// Element type of the list, when it is a plain class
	                    	Type elementType = pType.getActualTypeArguments()[0];
		                    // When the element type is not a plain class, for example a nested
		                    // List<List<X>>, the items are read as Object.
		                    @SuppressWarnings({ "unchecked", "rawtypes" })
		                    Class fieldClass = elementType instanceof Class ? (Class) elementType : Object.class;
	
	                		JSONArray fieldVal = contents.optJSONArray(fieldName);
	
				            if(fieldVal != null)
				            {            
	                			// A value that is not a JSON array gives null from optJSONArray
	                			// and leaves the field unchanged.
	                			List<?> value = MakeList(fieldClass, fieldVal);
				                
				                if(value != null)
				                {
					                try
					                {	
					                	field.set(returnObj, value);
					                }
					                catch (Exception e) {}
				                }
				            }
	                    }
	                    else if(pType.getActualTypeArguments().length == 2)
	                    {
	                		JSONObject fieldVal = contents.optJSONObject(fieldName);
	
				            if(fieldVal != null)
				            {            
	                    		// A value type that is not a plain class, such as List<X>, is read as Object.
	                    		Type valueType = pType.getActualTypeArguments()[1];
	                    		@SuppressWarnings("unchecked")
								Class<T> mapClass = (Class<T>) (valueType instanceof Class ? valueType : Object.class);
	                    				
	                    		if(mapClass != null)
	                    		{
		                			// The result always has String keys, whatever key type the
		                			// field declares.
		                			Map<?,?> value = MakeMap(mapClass, fieldVal);
					                
					                if(value != null)
					                {
						                try
						                {	
						                    field.set(returnObj, value);
						                }
						                catch (Exception e) {}
					                }
	                    		}
				            }
	                    }
	                }
	                else if(fType.equals(Object.class))
	                {
	            		// Only a nested object or array is set; a scalar or JSON null value leaves
	            		// an Object field unchanged.
	            		Object value = contents.get(fieldName);

			            if(value.getClass().isAssignableFrom(JSONObject.class) || value.getClass().equals(JSONObject.class))
			            {
		                	Map<?,?> returnVal = MakeMap(Object.class, (JSONObject) value);
			                
			                if(returnVal != null)
			                {
			                	try
				                {	
				                    field.set(returnObj, returnVal);
				                }
				                catch (Exception e) {}
			                }
			            }
			            else if(value.getClass().isAssignableFrom(JSONArray.class) || value.getClass().equals(JSONArray.class))
			            {
		                	List<?> returnVal = MakeList(Object.class, (JSONArray) value);
			                
			                if(returnVal != null)
			                {
				                try
				                {	
				                    field.set(returnObj, returnVal);
				                }
				                catch (Exception e) {}
			                }
			            }
	                }
	                else
	                {
	                	// Any other field type is built by recursion from a nested JSON object; a
	                	// value of another kind leaves the field unchanged.
	                	JSONObject value = contents.optJSONObject(fieldName);
	
		                if(value != null)
		                {
		                	Object toSet = Make(fType, value);
		                	
		                	if(toSet != null)
		                	{
			                    try
			                    {
			                        field.set(returnObj, toSet);
			                    }
			                    catch (Exception e) {}
		                	}
		                }
	                }
	            }
	            catch(Exception ex)
	            {
	                // A failing field is printed and skipped, and the other fields are still
	                // filled.
	                ex.printStackTrace();
	            }
	        }
        }
	    catch (Exception ex)
	    {
	    	// Failure outside the per-field try, such as at construction, discards any partial
	    	// object.
	    	ex.printStackTrace();
	    	return null;
	    }
        
        return returnObj;
    }
    
    private static boolean isBoxedPrimitive(Class<?> type)
    {
    	DarkMatter.Log(Log.DEBUG, "JSONHelper.isBoxedPrimitive", "", null);
    	
        // True only for the eight wrapper classes; String, Void and primitive classes such as
        // int.class give false.
        return type.equals(Boolean.class)   || type.equals(Character.class) ||
                type.equals(Byte.class)     || type.equals(Short.class)     ||
                type.equals(Integer.class)  || type.equals(Long.class)      ||
                type.equals(Float.class)    || type.equals(Double.class);
    }
    //endregion
}
