// Stand-in for the Zendesk Chat SDK v2 / classic Messaging UI, which no registry serves.
// MessagingActivity: MessagingActivity.builder().withEngines(ChatEngine.engine()).show(context, config)
// opens a simple chat screen built in code: the visitor's name (with department and tags) at the
// top, the lines of this chat session, and a text field with a send button that adds the typed line.
// Lines are kept in Chat.INSTANCE's ChatProvider; nothing is sent to any server.
// Must be declared in the app's manifest.
package zendesk.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvider;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;

/**
 * Builds a local chat screen in code from Chat.INSTANCE's providers. The visitor name, department
 * and tags sit at the top, with this session's lines in a list below. The send button prefixes a
 * non-empty trimmed line with the visitor name, stores it in ChatProvider and appends it to the
 * list.
 */
public class MessagingActivity extends Activity {

    private ArrayAdapter<String> linesAdapter;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private ChatEngine[] engines;

        public Builder withEngines(ChatEngine... engines) {
            // The engines are stored but never read here, unlike the SDK, where they run the
            // conversation.
            this.engines = engines;
            return this;
        }

        /**
         * The configuration is ignored, unlike the SDK, which applies its pre-chat form settings.
         */
        public void show(Context context, ChatConfiguration configuration) {
            Intent intent = new Intent(context, MessagingActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
        final ChatProvider chatProvider = Chat.INSTANCE.providers().chatProvider();
        VisitorInfo visitorInfo = profileProvider.getVisitorInfo();
        final String visitorName = visitorInfo == null ? null : visitorInfo.getName();

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView visitorView = new TextView(this);
        visitorView.setTextSize(18);
        visitorView.setText(visitorName);
        root.addView(visitorView);

        TextView detailsView = new TextView(this);
        List<String> tags = profileProvider.getVisitorTags();
        String department = chatProvider.getDepartment();
        detailsView.setText((department == null ? "" : department)
                + (tags.isEmpty() ? "" : " [" + TextUtils.join(", ", tags) + "]"));
        root.addView(detailsView);

        ListView linesView = new ListView(this);
        linesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                chatProvider.getMessages());
        linesView.setAdapter(linesAdapter);
        root.addView(linesView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        final EditText input = new EditText(this);
        inputRow.addView(input, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(this);
        send.setText(android.R.string.ok);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                String line = (visitorName == null ? "" : visitorName + ": ") + text;
                chatProvider.sendMessage(line);
                linesAdapter.add(line);
                input.setText("");
            }
        });
        inputRow.addView(send);
        root.addView(inputRow);

        setContentView(root);
    }
}
