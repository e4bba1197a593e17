/*
 * Opens a Zendesk chat from a button, with the visitor named after the host activity's user.
 * onAttach keeps the host as a ZendeskListener, and onCreateView wires the chat button to
 * showChat. showChat reads the user name through that listener, sets the visitor's name, tag and
 * department on the Chat providers, then launches the messaging screen, so it relies on onAttach
 * having run first.
 */
package com.quameto.android.pos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quameto.android.pos.R;

import java.util.Arrays;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvider;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;

/**
 * Help position of the drawer: its chat button opens the Zendesk chat as the user of the host.
 */
public class ZendeskFragment extends Fragment {

    /**
     * Set only in onAttach; showChat reads the user name through it on each click.
     */
    ZendeskListener mListener;

    public interface ZendeskListener {

        String getUserName();
    }

    /**
     * The host activity must implement ZendeskListener. Any other host fails here, at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (ZendeskListener) context;
        } catch (ClassCastException castException) {
            // The activity does not implement the listener.
            throw new ClassCastException(context.toString() + " must implement ZendeskListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_zendesk, container, false);

        view.findViewById(R.id.fragment_main_btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat();
            }
        });

        return view;
    }

    private void showChat() {
        // "N/A" stands in when the host has no user name yet.
        String username = mListener.getUserName();
        if (username == null) {
            username = "N/A";
        }

        ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
        ChatProvider chatProvider = Chat.INSTANCE.providers().chatProvider();

        // The null arguments mean no completion callbacks, so nothing waits for these provider
        // calls before the chat screen opens.
        profileProvider.setVisitorInfo(VisitorInfo.builder().withName(username).build(), null);

        // The same "POS" text serves as both the visitor tag and the chat department.
        profileProvider.addVisitorTags(Arrays.asList("POS"), null);
        chatProvider.setDepartment("POS", null);

        ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                .withPreChatFormEnabled(false)
                .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
                .withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL).build();

        // getActivity() is non-null here only while the fragment is attached, which holds when its
        // button is clicked.
        MessagingActivity.builder().withEngines(ChatEngine.engine())
                .show(getActivity(), chatConfiguration);
    }
}
