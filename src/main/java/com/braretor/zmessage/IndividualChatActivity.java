package com.braretor.zmessage;

import DataStructures.ContactInfo;
import DataStructures.ZMessage;

import General.AccountManager;
import General.Util;

import Networking.ConnectionToServer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class IndividualChatActivity extends AppCompatActivity {

    ScrollView scroller;

    ContactInfo currentContact;

    LinearLayout messageLinearLayout;
    EditText messageInputText;
    Button sendButton;

    private final int maxMessageDisplayCount = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AccountManager.individualChatActivity = this;

        // Load the contact of the person being messaged
        currentContact = AccountManager.getContact(AccountManager.idCurrentlyMessaging);

        // Set the title to the username
        setTitle(currentContact.getUsername());

        // Get a reference to messageLinearLayout
        messageLinearLayout = (LinearLayout) findViewById(R.id.individual_chat_linear_layout);

        // Get a reference to messageInputText
        messageInputText = (EditText) findViewById(R.id.message_input_box);

        // Get a reference to the scroller
        scroller = (ScrollView) findViewById(R.id.individual_chat_scroll);

        // Get a reference to the send button
        sendButton = (Button) findViewById(R.id.send_button);

        // Set the listener
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!ConnectionToServer.isLoggedIn) return;

                String messageContent = messageInputText.getText().toString();

                sendMessage(messageContent);

                // Clear the input text
                messageInputText.setText("");
            }
        });

        String idMessaging = currentContact.getID();

        // Get ALL past messages
        List<ZMessage> allMessages = currentContact.getAllMessages();

        System.out.println("Loading " + allMessages.size() + " past messages from ID " + idMessaging);

        // Get display for each message
        String userID = AccountManager.getID(this);

        // Limit the number of messages to display (we don't want a billion items in a scroll)
        // We want to display the most recent ones
        int displayFrom = Math.max(0, allMessages.size() - maxMessageDisplayCount);

        // Display each message in the list
        for (int i = displayFrom; i < allMessages.size(); i++) {
            ZMessage msg = allMessages.get(i);
            String timestamp = Util.getDisplayedTimeFromTimestamp(msg.getTimestamp());
            printMessage(msg.getContent(), timestamp, msg.getSenderID().equals(userID));
        }

        // Go to the bottom of the messages
        moveToBottom();
    }

    void sendMessage(String messageContent) {
        // Check start character(s) for any spaces
        while (messageContent.length() > 0 && messageContent.charAt(0) == ' ') messageContent = messageContent.substring(1);

        // If messageContent is empty or only contains spaces, return
        if (messageContent.isEmpty()) return;

        String idMessaging = currentContact.getID();

        // Construct the message
        Intent intent = new Intent(ConnectionService.SEND_MESSAGE);
        intent.setPackage(getPackageName());
        intent.putExtra(ConnectionService.BUNDLE_MESSAGE_BODY, messageContent);
        intent.putExtra(ConnectionService.BUNDLE_TO, idMessaging + "@xmpp.zmessage.example");

        // send the message
        sendBroadcast(intent);

        // Display the message
        printMessage(messageContent, Util.getTime(System.currentTimeMillis()), true);

        // Scroll
        scrollToBottom();

        // Save the sent message
        ZMessage sent = ZMessage.fromSentMessage(idMessaging, System.currentTimeMillis(), messageContent, this);
        AccountManager.saveSentMessage(this, sent);

        AccountManager.chatListActivity.moveContactHolderToTop(currentContact.getID());
    }

    public void printMessage(String messageText, String dateText, boolean right) {
        // Inflate a message object, and add it to the linearlayout
        View messageView = LayoutInflater.from(messageLinearLayout.getContext()).inflate(R.layout.message_template, messageLinearLayout, false);

        // Get references to the new elements
        TextView contentFrame = (TextView) messageView.findViewById(R.id.message_content);

        // Add text
        contentFrame.setText(messageText);

        // Set the time
        TextView timestampFrame = (TextView) messageView.findViewById(R.id.message_timestamp);
        timestampFrame.setText(dateText);

        // Set the linear layout to align right if the text is from you
        LinearLayout template = (LinearLayout) messageView.findViewById(R.id.message_template_linear_layout);
        template.setGravity(right ? Gravity.RIGHT : Gravity.LEFT);

        // Set alignment
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = (right ? Gravity.RIGHT : Gravity.LEFT);

        contentFrame.setLayoutParams(layoutParams);

        // Display
        messageLinearLayout.addView(messageView);

    }

    // Put the scroller at the bottom of the screen
    void moveToBottom() {
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.setSmoothScrollingEnabled(false);
                scroller.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }


    // Smoothly scroll to the bottom of the screen
    public void scrollToBottom() {
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.setSmoothScrollingEnabled(true);
                scroller.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Set reference to open activity to null
        AccountManager.individualChatActivity = null;
        super.onDestroy();
    }
}
