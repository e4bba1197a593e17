// Stand-in for the Zendesk Chat SDK v2 / classic Messaging UI, which no registry serves.
// A plain local chat: the app sets the visitor name, tags and department through the providers and
// MessagingActivity shows a simple chat screen with them; nothing is sent to any server.
// ChatProvider: holds the department the chat goes to and the lines sent in this session.
package zendesk.chat;

import java.util.ArrayList;
import java.util.List;

import zendesk.service.ZendeskCallback;

public class ChatProvider {

    private String department;
    private final List<String> messages = new ArrayList<>();

    ChatProvider() {
    }

    public synchronized void setDepartment(String departmentName, ZendeskCallback<Void> callback) {
        this.department = departmentName;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public synchronized String getDepartment() {
        return department;
    }

    public synchronized void sendMessage(String message) {
        messages.add(message);
    }

    /** The lines sent so far, oldest first. */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }
}
