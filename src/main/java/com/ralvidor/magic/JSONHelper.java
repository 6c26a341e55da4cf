package com.ralvidor.magic;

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

/**
 * Converts between Java objects and org.json trees by reflection. Scalars are written as JSON
 * strings, so an int field 5 becomes "5", and Make parses them back from those strings.
 */
public class JSONHelper{
	public static final String TINYJSON_NULL = "null";
	/**
	 * Placeholder written for null values. org.json's put drops a key whose value is null, so the
	 * placeholder keeps the key until Dump turns it back into a JSON null.
	 */
	public static final String JSON_NULL = "_B$_nul_A$_";
	
	/**
	 * Pretty printing and omitNulls are both off here, so null map and list entries come out as
	 * JSON null.
	 */
	public static String Dump(Object o){
		return JSONHelper.Dump(o, false, false);
	}
	
	public static String Dump(Object o, boolean t) {
		return JSONHelper.Dump(o, t, false);
	}
	
	/**
	 * Dump serializes Objects, Maps, and Lists Returns String in JSON format<br>
	 * <p>
	 * @param o the object to be dumped to JSON format
	 * @param t - Pretty printing (with newlines and tabbing).
	 * @param omitNulls - if true, values that are null are left out of the JSON.
	 * @return JSON String 
	 */
	public static String Dump(Object o, boolean t, boolean omitNulls) {
		String json = "";
		Magic.Log(Log.DEBUG, "JSONHelper.Dump", "", null);
		if(o != null){
			// Lists, Maps and plain objects each take their own path. Plain objects go through
			// DumpJSON(o), which always leaves null fields out, whatever omitNulls says.
			if(o instanceof List){
				JSONArray j = constructJSONArray(o, omitNulls);
				if(t){
					// toString(int) declares a checked exception in org.json. On failure json
					// stays "" and is returned as it is.
					try {
						json = j.toString(2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					json = j.toString();
				}
			} else if(o instanceof Map){
				JSONObject j = constructJSON(o, omitNulls);
				if(t){
					try {
						json = j.toString(2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					json = j.toString();
				}
			} else {
				JSONObject j = DumpJSON(o);
				if(t){
					try {
						json = j.toString(2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					json = j.toString();
				}
			}
			
			// when nulls are kept, turn the null placeholder back into real JSON nulls.
			if(!omitNulls){
				// This is a plain text replace on the finished output. Any real string value equal
				// to JSON_NULL also comes out as null.
				json = json.replace("\"" + JSON_NULL + "\"", "null");
			}
		}
		return json;
	}
		
	public static JSONObject DumpJSON(Object o) {
		return JSONHelper.DumpJSON(o,true);
	}
	
	/**
	 * JSONHelper.DumpJSON serializes an Object, Map, or List into a JSONObject.
	 * @param o the object to be serialized to a JSONObject
	 * @return a JSONObject representing the Object
	 */
	public static JSONObject DumpJSON(Object o, boolean omitNulls) {
		JSONObject j = null;
		Magic.Log(Log.DEBUG, "JSONHelper.DumpJSON", "", null);
		if(o != null){
			// A JSONObject is not a Map here, so it falls to the reflection path.
			if(o instanceof Map<?,?>){
				j = constructJSON(o, omitNulls);
				
			} else {
				j = new JSONObject();
				List<Field> fields = GetAllFields(o.getClass());
				for (Field field : fields) {
					field.setAccessible(true);
					// Each field is caught separately, so one failing field does not stop the
					// rest.
					try{
						Type type = field.getGenericType();
						Class<?> f = field.getType();
						if(f.equals(String.class) || f.isPrimitive() || f.isEnum() || isBoxedPrimitive(f)){
							String value = JSON_NULL;
							Object tmp = field.get(o);
							if(tmp != null) value = String.valueOf(tmp);
							if(tmp != null || !omitNulls)
								j.put(field.getName(), value);
						} else if(type instanceof ParameterizedType){
							ParameterizedType pType = (ParameterizedType)type;
							Object tmp = field.get(o);
							if(pType.getActualTypeArguments().length == 1){
								// A null or non-List value makes constructJSONArray return null.
								// put with null then leaves the key out.
								j.put(field.getName(), constructJSONArray(tmp, omitNulls));
							} else if(pType.getActualTypeArguments().length == 2){
								j.put(field.getName(), constructJSON(tmp, omitNulls));
							}
						} else {
							// Any other field, such as a nested plain object, is dumped as a JSON
							// object (or array, for a list), which Make reads back; a null one is
							// left out.
							Object tmp = field.get(o);
							if(tmp != null)
								j.put(field.getName(), tmp instanceof List<?> ? constructJSONArray(tmp, omitNulls) : DumpJSON(tmp, omitNulls));
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}
		return j;
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * DumpsJSON serializes a Map into a JSONObject.
	 * @param o - Object, Map, or List to be serialized.
	 * @param omitNulls - if true, values that are null are left out of the JSON.
	 * @return the serialized JSONObject, null if given something that is neither a Map nor a List
	 */
	private static JSONObject constructJSON(Object o, boolean omitNulls){
		JSONObject json = null;
		Magic.Log(Log.DEBUG, "JSONHelper.constructJSON", "", null);

		if(o instanceof JSONObject) return (JSONObject)o;
		
		json = new JSONObject();
		if(o instanceof List<?>){
			Magic.Log(Log.DEBUG, "JSONHelper.constructJSON", "Error tried to create a JSON Object with a list should be JSON Array", null);
		} else if(o instanceof Map<?,?>){
			Map<?,?> map = (Map<?,?>)o;
			try{
				for ( Map.Entry<?,?> entry : map.entrySet()) {
					String key = String.valueOf(entry.getKey());
					if (entry.getValue() != null) {
						if (entry.getValue() instanceof JSONObject) {
							json.put(key, ((JSONObject) entry.getValue()));
						} else if (entry.getValue() instanceof JSONArray) {
							json.put(key, ((JSONArray) entry.getValue()));
						} else if ((entry.getValue() instanceof String)|| entry.getValue().getClass().isPrimitive()|| entry.getValue().getClass().isEnum()|| isBoxedPrimitive(entry.getValue().getClass())) {
							json.put(key, String.valueOf(entry.getValue()));
						} else if (entry.getValue() instanceof List<?>) {
							json.put(key,constructJSONArray(entry.getValue(), omitNulls));
						} else if (entry.getValue() instanceof Map<?, ?>) {
							json.put(key,constructJSON(entry.getValue(), omitNulls));
						} else if (!entry.getValue().equals(null)) {
							// Plain objects are dumped as JSON objects. org.json's NULL sentinel
							// equals null and is left out.
							json.put(key, DumpJSON(entry.getValue(), omitNulls));
						}
					} else {
						if(!omitNulls) json.put(key,JSON_NULL);
					}
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}
		} else {
			return null;
		}
		return json;
	}	
	
	@SuppressWarnings("unchecked")
	/**
	 * DumpsJSONArray serializes Objects, Maps, and Lists into a JSONArray
	 * @param o
	 * @param omitNulls
	 * @return the JSONArray that is created, Null if given a non-list obect.
	 */
	public static JSONArray constructJSONArray(Object o,boolean omitNulls){
		JSONArray json = new JSONArray();
		
		if(o instanceof List<?>){
			List<Object> list = (List<Object>)o;
			try{
				for (Object object : list) {
					if (object != null) {
						if (object instanceof JSONObject) {
							json.put((JSONObject) object);
						} else if (object instanceof JSONArray) {
							json.put((JSONArray) object);
						} else if((object instanceof String)|| object.getClass().isPrimitive() || object.getClass().isEnum() || isBoxedPrimitive(object.getClass())){
							json.put(String.valueOf(object));
						}else if (object instanceof List<?>) {
							json.put(constructJSONArray(object, omitNulls));
						} else if (object instanceof Map<?, ?>) {
							json.put(constructJSON(object, omitNulls));
						} else if (!object.equals(null)) {
							// Plain objects are dumped as JSON objects. org.json's NULL sentinel
							// equals null and is left out.
							json.put(DumpJSON(object, omitNulls));
						}
					} else {
						if(!omitNulls) json.put(JSON_NULL);
					}
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}
		} else{
			return null;
		}
		
		return json;
	}
	
	 
	/**
	 * JSONHelper.GetAllFields Finds all of the non-static fields declared by a class
	 * @param type - the Class to search for fields.
	 * @return the list of all of the Fields
	 */
	private static List<Field> GetAllFields(Class<?> type) {
		Magic.Log(Log.DEBUG, "JSONHelper.GetAllFields", "", null);
		List<Field> fields = new ArrayList<Field>();

		for (Field field : type.getDeclaredFields()) {
			if(!Modifier.isStatic(field.getModifiers()))
				fields.add(field);
		}

		return fields;
	}
	
	/**
	 * JSONHelper.MakeList helper method which creates a typed List of JSONArray Contents
	 * @param t - class that the contents of the array will become.
	 * @param array - JSONArray to be parsed into List
	 * @return empty List on exception else a List of Type T
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> MakeList(Class<T> t, JSONArray array){
		Magic.Log(Log.DEBUG, "JSONHelper.MakeList", "", null);
		List<T> list = new ArrayList<T>();
		
		for (int i = 0; i < array.length(); i++) {
			try{
				// Get the object from the JSON array.
				Object tmp = array.get(i);
				
				// For Object elements, nested objects and arrays become maps and lists.
				if (t.equals(Object.class)) {
					if(tmp.getClass().isAssignableFrom(JSONObject.class) || tmp.getClass().equals(JSONObject.class)){
						tmp = JSONHelper.MakeMap(Object.class, (JSONObject)tmp);
					} else if(tmp.getClass().isAssignableFrom(JSONArray.class) || tmp.getClass().equals(JSONArray.class)){
						tmp = JSONHelper.MakeList(Object.class, (JSONArray)tmp);
					}
					list.add((T)tmp);
				} else if (t.equals(String.class)) {
					list.add((T)String.valueOf(tmp));
				} else if (isBoxedPrimitive(t) || t.isEnum()) {
					// Scalars are written as strings, so each item is parsed back with the class's
					// valueOf(String).
					list.add((T)t.getMethod("valueOf", String.class).invoke(null, String.valueOf(tmp)));
				} else {
					list.add(Make(t, (JSONObject)tmp));
				}
			} catch (Exception ex) {}
		}

		return list;
	}
	
	/**
	 * MakeMap - helper which creates a typed MAP of JSONObject Contents
	 * @param objType - class that the values of the map will become.
	 * @param table - JSONObject to be parsed into Map
	 * @return a Map of String to Type T, with entries that could not be converted left out
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<String, T> MakeMap(Class<T> objType, JSONObject table){
		Magic.Log(Log.DEBUG, "JSONHelper.MakeMap", "", null);
		// The list/map branch below tests the generic superclass of objType, not objType itself.
		Type type = objType.getGenericSuperclass();
		Map<String, T> map = new HashMap<String, T>();
		Iterator<String> iter = table.keys();
		try {
			if (objType.equals(String.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					map.put(key, (T)val);
				}
	
			} else if (objType.equals(Byte.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							map.put(key, (T)Byte.valueOf(val));
						} catch (Exception ex) {
						}
					}
				}
			} else if (objType.equals(Short.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							map.put(key, (T)Short.valueOf(val));
						} catch (Exception ex) {
						}
					}
				}
				
			} else if (objType.equals(Integer.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							map.put(key, (T)Integer.valueOf(val));
						} catch (Exception ex) {
						}
					}
				}
				
			} else if (objType.equals(Long.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							map.put(key, (T)Long.valueOf(val));
						} catch (Exception ex) {
						}
					}
				}
				
			} else if (objType.equals(Float.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							map.put(key, (T)Float.valueOf(val));
						} catch (Exception ex) {
						}
					}
				}
				
			} else if (objType.equals(Double.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							map.put(key, (T)Double.valueOf(val));
						} catch (Exception ex) {
						}
					}
				}
				
			} else if (objType.equals(Boolean.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							map.put(key, (T)Boolean.valueOf(val));
						} catch (Exception ex) {
						}
					}
				}
				
			} else if (objType.equals(Character.class) || objType.equals(char.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null && !val.isEmpty()) {
						try {
							map.put(key, (T)Character.valueOf(val.charAt(0)));
						} catch (Exception ex) {
						}
					}
				}
				
			} else if (objType.isEnum()) {
				while (iter.hasNext()) {
					String key = iter.next();
					String val = table.optString(key, null);
					if (val != null) {
						try {
							// valueOf throws for an unknown name, so that key is dropped.
							Object tmp = objType.getDeclaredMethod("valueOf",String.class).invoke(null, val);
							if (tmp != null) {
								if (tmp instanceof Enum<?>) {
									map.put(key, (T)tmp);
								}
							}
						} catch (Exception ex) {
						}
					}
				}
				
			} else if ((type instanceof ParameterizedType)
					&& (objType.isAssignableFrom(List.class) || objType
							.isAssignableFrom(Map.class))) {
				// One type argument is treated as a list and two as a map. The cast to Class fails
				// for wildcard or nested generic arguments, and that is caught only by the outer
				// handler.
				ParameterizedType pType = (ParameterizedType) type;
				if (pType.getActualTypeArguments().length == 1) { // lists
					Class<?> t = (Class<?>) pType.getActualTypeArguments()[0];
					while (iter.hasNext()) {
						String key = iter.next();
						JSONArray array = table.optJSONArray(key);
						if (array != null) {
							try {
								map.put(key,(T)MakeList(t, array));
							} catch (Exception ex) {
							}
						}
					}
				} else if (pType.getActualTypeArguments().length == 2) { // maps
					Class<?> t = (Class<?>) pType.getActualTypeArguments()[1];
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject inner = table.optJSONObject(key);
						if (inner != null) {
							try {
								map.put(key, (T)MakeMap(t, inner));
							} catch (Exception ex) {
							}
						}
					}
				}
				
			} else if (objType.equals(List.class) || objType.equals(Map.class)) {
				// List and Map have no generic superclass to read item types from, so their items
				// are read as Object. A value that is not a JSON array (or object) is skipped.
				while (iter.hasNext()) {
					String key = iter.next();
					if (objType.equals(List.class) && table.optJSONArray(key) != null) {
						map.put(key, (T)MakeList(Object.class, table.optJSONArray(key)));
					} else if (objType.equals(Map.class) && table.optJSONObject(key) != null) {
						map.put(key, (T)MakeMap(Object.class, table.optJSONObject(key)));
					}
				}
			} else if (objType.equals(JSONObject.class)
					|| objType.equals(JSONArray.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						map.put(key, (T)table.get(key));
					} catch (Exception ex) {
					}
				}
			} else if (objType.equals(Object.class)) {
				while (iter.hasNext()) {
					String key = iter.next();
					Object tmp;
					try {
						tmp = table.get(key);
						if(tmp.getClass().isAssignableFrom(JSONObject.class) || tmp.getClass().equals(JSONObject.class)){
							tmp = JSONHelper.MakeMap(Object.class, (JSONObject)tmp);
						} else if(tmp.getClass().isAssignableFrom(JSONArray.class) || tmp.getClass().equals(JSONArray.class)){
							tmp = JSONHelper.MakeList(Object.class, (JSONArray)tmp);
						}						
						map.put(key, (T)tmp);
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	
	/**
	 * JSONHelper.Make creates an object of type from json. Basic
	 * type and String Fields automatically. Enums are set through their
	 * valueOf(String) method. Objects create objects. Collections of
	 * types must define their type in 'class 'objects with a default
	 * constructor'. 
	 * @param type - the class to be made
	 * @param json - the configuration to be used to create the object
	 * @return the created object
	 */
	public static <T> T Make(Class<T> type, JSONObject json) {
		Magic.Log(Log.DEBUG, "JSONHelper.Make", "", null);
		try {
			// Class.newInstance also rethrows checked exceptions from the constructor, and those
			// end up in the outer catch.
			T obj = type.newInstance();
			List<Field> fields = GetAllFields(type);
			for (Field field : fields) {
				field.setAccessible(true);
				try{
					Type t = field.getGenericType();
					Class<?> c = field.getType();
					String fieldname = field.getName();

					// Unlike the dump side, a missing key is skipped here, not set to null.
					if(!json.has(fieldname))
						continue;
					if (c.equals(String.class)) {
						String val = json.optString(fieldname, null);
						if (val != null) field.set(obj, val);
					} else if (c.isPrimitive()) {
						if (c.equals(byte.class)) {
							String val = json.optString(fieldname, null);
							if (val != null) {
								try {
									field.set(obj, Byte.parseByte(val));
								} catch (Exception ex) {
								}
							}
						}else if (c.equals(short.class)) {
							String val = json.optString(fieldname, null);
							if (val != null) {
								try {
									field.set(obj, Short.valueOf(val));
								} catch (Exception ex) {
								}
							}
						} else if (c.equals(int.class)) {
							String val = json.optString(fieldname, null);
							if (val != null) {
								try {
									field.set(obj, Integer.valueOf(val));
								} catch (Exception ex) {
								}
							}
						} else if (c.equals(long.class)) {
							String val = json.optString(fieldname, null);
							if (val != null) {
								try {
									field.set(obj, Long.valueOf(val));
								} catch (Exception ex) {
								}
							}
						} else if (c.equals(float.class)) {
							String val = json.optString(fieldname, null);
							if (val != null) {
								try {
									field.set(obj, Float.valueOf(val));
								} catch (Exception ex) {
								}
							}
						} else if (c.equals(double.class)) {
							String val = json.optString(fieldname, null);
							if (val != null) {
								try {
									field.set(obj, Double.valueOf(val));
								} catch (Exception ex) {
								}
							}
						} else if (c.equals(boolean.class)) {
							String val = json.optString(fieldname, null);
							if (val != null) {
								// Boolean.valueOf gives false for anything other than "true" in
								// any case, so "yes" sets false.
								try {
									field.set(obj, Boolean.valueOf(val));
								} catch (Exception ex) {
								}
							}
						} else if (c.equals(char.class)) {
							String val = json.optString(fieldname, null);
							if (val != null && !val.isEmpty()) {
								try {
									field.set(obj, val.charAt(0));
								} catch (Exception ex) {
								}
							}
						}
					} else if (c.isEnum()) {
						String val = json.optString(fieldname, null);
						if (val != null) {
							Object tmp;
							try {
								tmp = c.getDeclaredMethod("valueOf",String.class).invoke(null, val);
								if (tmp != null) {
									if (tmp instanceof Enum<?>) {
										field.set(obj, tmp);
									}
								}
							} catch (Exception ex) {
							}
						}
					} else if ((t instanceof ParameterizedType)&& (c.isAssignableFrom(List.class)|| c.isAssignableFrom(Map.class))) {
						ParameterizedType pType = (ParameterizedType) t;
						if (pType.getActualTypeArguments().length == 1) {
							JSONArray array = json.optJSONArray(fieldname);
							if (array != null) {
								Type elementType = pType.getActualTypeArguments()[0];
								Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType : Object.class;
								List<?> list = MakeList(elementClass, array);
								if (list != null) {
									try{
										field.set(obj, list);
									} catch (Exception ex){}
								}
							}
						} else if (pType.getActualTypeArguments().length == 2) {
							JSONObject inner = json.optJSONObject(fieldname);
							if (inner != null) {
								// The map's value type comes from the second type argument, e.g.
								// Map<String,Integer> gives Integer.class; one that is not a plain
								// class, such as List<X>, is read as Object.
								Type valueType = pType.getActualTypeArguments()[1];
								Class<?> c1 = valueType instanceof Class ? (Class<?>) valueType : Object.class;
								if (c1 != null) {
									Map<?, ?> map = MakeMap(c1, inner);
									if (map != null) {
										try{
											field.set(obj, map);
										} catch (Exception ex){
										}
									}
								}
							}
						}
					} else {
						// Any other field type is built recursively from a nested object. A value
						// that is not an object leaves the field unset.
						JSONObject inner = json.optJSONObject(fieldname);
						if (inner != null) {
							Object u = Make(c, inner);
							if (u != null) {
								try {
									field.set(obj, u);
								} catch (Exception ex) {
								}
							}
						}
					}
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
			return obj;
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Logs on every call, which happens once per scalar value while dumping.
	 */
	private static boolean isBoxedPrimitive(Class<?> c) {
		Magic.Log(Log.DEBUG, "JSONHelper.isBoxedPrimitive", "", null);
		return c.equals(Boolean.class) || c.equals(Character.class) || c.equals(Byte.class) || c.equals(Short.class)
				|| c.equals(Integer.class) || c.equals(Long.class) || c.equals(Float.class) || c.equals(Double.class);
	}
}
