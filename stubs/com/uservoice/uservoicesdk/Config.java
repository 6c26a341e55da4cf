package com.uservoice.uservoicesdk;

import java.util.Map;

/**
 * Stand-in for the UserVoice SDK's configuration (the SDK is not served here): it keeps what it is
 * given, and UserVoice hands it to the screens it starts.
 */
public class Config {
    final String site;
    final String key;
    final String secret;
    int forumId = -1;
    int topicId = -1;
    boolean showForum = true;
    boolean showPostIdea = true;
    boolean showContactUs = true;
    boolean showKnowledgeBase = true;
    String userGuid;
    String userName;
    String userEmail;
    private Map<String, String> customFields;

    public Config(String site, String key, String secret) {
        this.site = site;
        this.key = key;
        this.secret = secret;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setShowForum(boolean showForum) {
        this.showForum = showForum;
    }

    public void setShowPostIdea(boolean showPostIdea) {
        this.showPostIdea = showPostIdea;
    }

    public void setShowContactUs(boolean showContactUs) {
        this.showContactUs = showContactUs;
    }

    public void setShowKnowledgeBase(boolean showKnowledgeBase) {
        this.showKnowledgeBase = showKnowledgeBase;
    }

    public void identifyUser(String guid, String name, String email) {
        this.userGuid = guid;
        this.userName = name;
        this.userEmail = email;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }
}
