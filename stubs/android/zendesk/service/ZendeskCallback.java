// Stand-in for the Zendesk Chat SDK v2 / classic Messaging UI, which no registry serves.
// A plain local chat: the app sets the visitor name, tags and department through the providers and
// MessagingActivity shows a simple chat screen with them; nothing is sent to any server.
// ZendeskCallback: result of a provider call; the app always passes null.
package zendesk.service;

public interface ZendeskCallback<T> {

    void onSuccess(T result);
}
