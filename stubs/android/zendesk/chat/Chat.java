// Stand-in for the Zendesk Chat SDK v2 / classic Messaging UI, which no registry serves.
// A plain local chat: the app sets the visitor name, tags and department through the providers and
// MessagingActivity shows a simple chat screen with them; nothing is sent to any server.
// Chat: the SDK entry point, Chat.INSTANCE.providers().
package zendesk.chat;

public enum Chat {
    INSTANCE;

    private final Providers providers = new Providers();

    public Providers providers() {
        return providers;
    }
}
