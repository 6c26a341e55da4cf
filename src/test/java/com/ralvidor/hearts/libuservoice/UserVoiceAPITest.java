/*
 * Checks UserVoiceAPI's JSON setup and the screens it opens. Initialize reads the settings from a
 * JSON string, and each Show call starts an activity whose intent carries them as extras.
 * GetDeviceModelName combines the device maker and model. show() takes the next intent from
 * Robolectric's list of started activities, so each call must follow exactly one Show.
 */
package com.ralvidor.hearts.libuservoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.ralvidor.UnityHostExample;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UserVoiceAPITest {
    private Activity activity;

    @Before
    public void startEngine() {
        activity = UnityHostExample.startEngine();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls each see the next
     * screen.
     */
    private Intent show() {
        UserVoiceAPI.ShowUserVoice();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void initializeConfiguresUserVoiceFromJSON() {
        // Site, key and guid are trimmed, but secret keeps its spaces. customFields keeps the
        // entries given and adds app_name, app_version, os_version and device.
        UserVoiceAPI.Initialize("{\"site\":\" help.example.org \",\"key\":\" key-1 \",\"secret\":\" s \",\"forumId\":7,"
                + "\"showContactUs\":false,\"guid\":\" g-1 \",\"name\":\"Ann\",\"email\":\"ann@example.org\","
                + "\"customFields\":{\"tier\":\"gold\",\"language\":\"xx\"}}");

        Intent screen = show();
        assertEquals("help.example.org", screen.getStringExtra("site"));
        assertEquals("key-1", screen.getStringExtra("key"));
        assertEquals(" s ", screen.getStringExtra("secret"));
        assertEquals(7, screen.getIntExtra("forumId", 0));
        // With no topicId in the JSON the extra is -1, and showForum comes out true.
        assertEquals(-1, screen.getIntExtra("topicId", 0));
        assertFalse(screen.getBooleanExtra("showContactUs", true));
        assertTrue(screen.getBooleanExtra("showForum", false));
        assertEquals("g-1", screen.getStringExtra("guid"));
        assertEquals("ann@example.org", screen.getStringExtra("email"));

        // customFields travels as a Serializable map of string to string.
        Map<String, String> fields = (Map<String, String>) screen.getSerializableExtra("customFields");
        assertEquals("gold", fields.get("tier"));
        assertEquals("xx", fields.get("language"));
        assertEquals("Card Game", fields.get("app_name"));
        assertEquals("5.5.8", fields.get("app_version"));
        assertEquals(Build.VERSION.RELEASE, fields.get("os_version"));
        assertEquals(UserVoiceAPI.GetDeviceModelName(), fields.get("device"));
        // Six entries: the two given plus the four added.
        assertEquals(6, fields.size());
    }

    @Test
    public void invalidJSONOrANonNumericForumIdLeavesUserVoiceAsItWas() {
        UserVoiceAPI.Initialize("{\"site\":\"first.example.org\",\"key\":\"k\"}");

        // Both calls are rejected whole: the first does not parse, and the second has a forumId
        // that is not a number. The first site therefore stays.
        UserVoiceAPI.Initialize("{\"site\":");
        UserVoiceAPI.Initialize("{\"site\":\"second.example.org\",\"key\":\"k\",\"forumId\":\"seven\"}");

        assertEquals("first.example.org", show().getStringExtra("site"));
    }

    @Test
    public void eachShowCallStartsItsOwnScreen() {
        UserVoiceAPI.Initialize("{\"site\":\"help.example.org\",\"key\":\"k\"}");

        // Each of the four Show methods starts its own screen with a distinct intent action, read
        // here in call order.
        UserVoiceAPI.ShowUserVoice();
        assertEquals("com.uservoice.uservoicesdk.portal", shadowOf(activity).getNextStartedActivity().getAction());
        UserVoiceAPI.ShowUserVoiceForum();
        assertEquals("com.uservoice.uservoicesdk.forum", shadowOf(activity).getNextStartedActivity().getAction());
        UserVoiceAPI.ShowUserVoiceContactUsForm();
        assertEquals("com.uservoice.uservoicesdk.contact_us", shadowOf(activity).getNextStartedActivity().getAction());
        UserVoiceAPI.ShowUserVoiceNewIdea();
        assertEquals("com.uservoice.uservoicesdk.post_idea", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deviceModelNameDoesNotRepeatTheMaker() {
        // A model that already starts with the maker is used as it is. Otherwise the maker is put
        // in front, so "X1" becomes "Acme X1".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme X1");
        assertEquals("Acme X1", UserVoiceAPI.GetDeviceModelName());

        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", UserVoiceAPI.GetDeviceModelName());
    }
}
