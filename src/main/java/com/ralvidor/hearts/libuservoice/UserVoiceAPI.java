/*
 * Connects a Unity game to the UserVoice SDK. Initialize parses a JSON settings string into a
 * Config, adds app, OS, device, version and language fields, and calls UserVoice.init on
 * UnityPlayer.currentActivity. The Show methods launch the portal, forum, contact form or idea
 * form on that same activity, so Initialize is meant to run before them. GetAppName, GetAppVersion
 * and GetDeviceModelName read package and build data for the added fields, and every message goes
 * through Log.
 */
package com.ralvidor.hearts.libuservoice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native class for call the UserVoice API.
 */
public class UserVoiceAPI {
    
    /**
     * Initialize UserVoice comm pipeline with given config
     * 
     */
    public static void Initialize(String UserVoiceJson) {
	Log("UserVoice json : " + UserVoiceJson);
	// Any failure in parsing or in the SDK call, such as malformed JSON or a field of the wrong
	// type, is caught at the end and only logged, so UserVoice is then left without this config.
	try {
	    JSONObject dataObj = new JSONObject(UserVoiceJson);

	    // isNull is true both for a missing key and for an explicit JSON null, so either case
	    // passes null to Config. site and key are trimmed, but secret is passed unchanged.
	    String site = dataObj.isNull("site") ? null : dataObj.getString("site").trim();
	    String key = dataObj.isNull("key") ? null : dataObj.getString("key").trim();
	    String secret = dataObj.isNull("secret") ? null : dataObj.getString("secret");

	    Config config = new Config(site, key, secret);

	    // Each optional setting is applied only when present and non-null. Otherwise the Config
	    // keeps whatever value it already holds.
	    if (!dataObj.isNull("forumId")) {
		config.setForumId(dataObj.getInt("forumId"));
	    }

	    if (!dataObj.isNull("topicId")) {
		config.setTopicId(dataObj.getInt("topicId"));
	    }

	    if (!dataObj.isNull("showForum")) {
		config.setShowForum(dataObj.getBoolean("showForum"));
	    }

	    if (!dataObj.isNull("showPostIdea")) {
		config.setShowPostIdea(dataObj.getBoolean("showPostIdea"));
	    }

	    if (!dataObj.isNull("showContactUs")) {
		config.setShowContactUs(dataObj.getBoolean("showContactUs"));
	    }

	    if (!dataObj.isNull("showKnowledgeBase")) {
		config.setShowKnowledgeBase(dataObj.getBoolean("showKnowledgeBase"));
	    }

	    String guid = dataObj.isNull("guid") ? null : dataObj.getString("guid").trim();
	    String name = dataObj.isNull("name") ? null : dataObj.getString("name").trim();
	    String email = dataObj.isNull("email") ? null : dataObj.getString("email").trim();
	    config.identifyUser(guid, name, email);

	    // Every custom field is read as a string and copied into a new map, which replaces any
	    // custom fields the Config had.
	    if (!dataObj.isNull("customFields")) {
		JSONObject customFieldsJson = dataObj.getJSONObject("customFields");
		Iterator<String> iter = customFieldsJson.keys();
		Map<String, String> customFields = new HashMap<String, String>(customFieldsJson.length());
		while (iter.hasNext()) {
		    String fieldKey = iter.next();
		    String value = customFieldsJson.getString(fieldKey);
		    customFields.put(fieldKey, value);
		}
		config.setCustomFields(customFields);
	    }
	    
	    String app_name = GetAppName();
	    String os_version = Build.VERSION.RELEASE;
	    String app_version = GetAppVersion();
	    String device = GetDeviceModelName();
	    String language = Locale.getDefault().getDisplayLanguage();

	    // The map is created when the JSON had no customFields. Each computed field below is added
	    // only if that key is absent, so a caller-supplied value wins: a JSON customFields entry
	    // "language":"fr" stays "fr" rather than the device language.
	    if (config.getCustomFields() == null) {
		config.setCustomFields(new HashMap<String, String>());
	    }
	    if (!config.getCustomFields().containsKey("app_name")) {
		config.getCustomFields().put("app_name", app_name);
	    }
	    if (!config.getCustomFields().containsKey("os_version")) {
		config.getCustomFields().put("os_version", os_version);
	    }
	    if (!config.getCustomFields().containsKey("device")) {
		config.getCustomFields().put("device", device);
	    }
	    if (!config.getCustomFields().containsKey("app_version")) {
		config.getCustomFields().put("app_version", app_version);
	    }
	    if (!config.getCustomFields().containsKey("language")) {
		config.getCustomFields().put("language", language);
	    }

	    Log("Start init uservoice");
	    UserVoice.init(config, UnityPlayer.currentActivity);
	} catch (Exception ex) {
	    Log(ex.getMessage());
	}
    }
    
    private static String GetAppName() {
	Context context = UnityPlayer.currentActivity.getApplicationContext();
	PackageManager packageManager = context.getPackageManager();
	ApplicationInfo applicationInformation = null;
	// If the package lookup fails, the method returns an empty string, not "Unknown". "Unknown"
	// applies only when the lookup returns null.
	String packageName = context.getApplicationInfo().packageName;
	try {
	    applicationInformation = packageManager.getApplicationInfo(packageName,0);
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	    return "";
	}
	return (String)
		(applicationInformation != null
		? packageManager.getApplicationLabel(applicationInformation)
		: "Unknown");
    }

    /**
     * Helper function to get the application version.
     */
    public static String GetAppVersion() {
	Context context = UnityPlayer.currentActivity.getApplicationContext();
	PackageInfo packageInfo;
	try {
	    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	} catch (PackageManager.NameNotFoundException ex) {
	    ex.printStackTrace();
	    return "";
	}
	// If the package lookup fails, the method returns an empty string instead of a version.
	return packageInfo.versionName;
    }

    /** Returns the consumer friendly device name */
    public static String GetDeviceModelName() {
	String manufacturer = Build.MANUFACTURER;
	String model = Build.MODEL;
	// The match is case-sensitive. With manufacturer "Google" and model "Pixel 7" the result is
	// "Google Pixel 7". A model "Samsung X" with manufacturer "Samsung" is returned as is, but
	// with manufacturer "samsung" the result is "samsung Samsung X".
	if (model.startsWith(manufacturer)) {
	    return model;
	} else {
	    return manufacturer + " " + model;
	}
    }

    /**
     * Launches the UserVoice portal.
     */
    public static void ShowUserVoice() {
	UserVoice.launchUserVoice(UnityPlayer.currentActivity);
    }

    /**
     * Shows a UserVoice forum
     */
    public static void ShowUserVoiceForum() {
	UserVoice.launchForum(UnityPlayer.currentActivity);
    }

    /**
     * Shows a UserVoice contact us form.
     */
    public static void ShowUserVoiceContactUsForm() {
	UserVoice.launchContactUs(UnityPlayer.currentActivity);
    }

    /**
     * Shows the UserVoice post idea form.
     */
    public static void ShowUserVoiceNewIdea() {
	UserVoice.launchPostIdea(UnityPlayer.currentActivity);
    }

    public static void Log(String message) {
	// Every message is logged at debug level under the "Unity" tag, so it appears with the game's
	// own logs.
	Log.d("Unity", "UserVoiceAPI-" + message);
    }
}
