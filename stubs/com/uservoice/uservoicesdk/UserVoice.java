package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for the UserVoice SDK's entry point (the SDK and its screens are not served here). init
 * keeps the config; each launch starts an activity intent whose action names the screen and whose
 * extras carry the config. Nothing is started before init.
 */
public class UserVoice {
    public static final String ACTION_PREFIX = "com.uservoice.uservoicesdk.";

    private static Config sConfig;

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        launch(context, "portal");
    }

    public static void launchForum(Context context) {
        launch(context, "forum");
    }

    public static void launchContactUs(Context context) {
        launch(context, "contact_us");
    }

    public static void launchPostIdea(Context context) {
        launch(context, "post_idea");
    }

    private static void launch(Context context, String screen) {
        if (sConfig == null) {
            return;
        }
        Intent intent = new Intent(ACTION_PREFIX + screen);
        intent.putExtra("site", sConfig.site);
        intent.putExtra("key", sConfig.key);
        intent.putExtra("secret", sConfig.secret);
        intent.putExtra("forumId", sConfig.forumId);
        intent.putExtra("topicId", sConfig.topicId);
        intent.putExtra("showForum", sConfig.showForum);
        intent.putExtra("showPostIdea", sConfig.showPostIdea);
        intent.putExtra("showContactUs", sConfig.showContactUs);
        intent.putExtra("showKnowledgeBase", sConfig.showKnowledgeBase);
        intent.putExtra("guid", sConfig.userGuid);
        intent.putExtra("name", sConfig.userName);
        intent.putExtra("email", sConfig.userEmail);
        intent.putExtra("customFields", (Serializable) sConfig.getCustomFields());
        context.startActivity(intent);
    }
}
