// Stand-in for the Zendesk Chat SDK v2 / classic Messaging UI, which no registry serves.
// A plain local chat: the app sets the visitor name, tags and department through the providers and
// MessagingActivity shows a simple chat screen with them; nothing is sent to any server.
// ProfileProvider: holds the visitor's info and tags for the chat screen.
package zendesk.chat;

import java.util.ArrayList;
import java.util.List;

import zendesk.service.ZendeskCallback;

public class ProfileProvider {

    private VisitorInfo visitorInfo;
    private final List<String> visitorTags = new ArrayList<>();

    ProfileProvider() {
    }

    public synchronized void setVisitorInfo(VisitorInfo visitorInfo, ZendeskCallback<Void> callback) {
        this.visitorInfo = visitorInfo;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** Adds the tags not yet set; a tag is kept once. */
    public synchronized void addVisitorTags(List<String> tags, ZendeskCallback<Void> callback) {
        for (String tag : tags) {
            if (!visitorTags.contains(tag)) {
                visitorTags.add(tag);
            }
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public synchronized VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public synchronized List<String> getVisitorTags() {
        return new ArrayList<>(visitorTags);
    }
}
