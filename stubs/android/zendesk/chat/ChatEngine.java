// Stand-in for the Zendesk Chat SDK v2 / classic Messaging UI, which no registry serves.
// A plain local chat: the app sets the visitor name, tags and department through the providers and
// MessagingActivity shows a simple chat screen with them; nothing is sent to any server.
// ChatEngine: the engine handed to MessagingActivity.builder().withEngines(..).
package zendesk.chat;

public class ChatEngine {

    private static final ChatEngine ENGINE = new ChatEngine();

    private ChatEngine() {
    }

    public static ChatEngine engine() {
        return ENGINE;
    }
}
