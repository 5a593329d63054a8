package com.braretor.zmessage;

import DataStructures.ContactInfo;

import General.AccountManager;
import General.ServerUpdateManager;
import General.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListActivity extends AppCompatActivity {
    LinearLayout contactLinearLayout;

    Map<String, ContactHolder> holders;

    private BroadcastReceiver newMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        // Initialise the app
        if (!AccountManager.isInitialised) AccountManager.initialiseApp(getApplicationContext());

        // Registers a broadcast receiver to receive new messages
        registerBroadcastReceiver();

        // Register the listeners with the server
        ServerUpdateManager.registerBroadcastReceivers();

        // Get a reference to the activity
        AccountManager.chatListActivity = this;

        ServerUpdateManager.appContext = getApplicationContext();

        // Get the latest updates from the server
        ServerUpdateManager.updateAll();

        // Set listener on social screen button
        View socialScreenBtn = findViewById(R.id.chatSocialBtn);
        socialScreenBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openSocialScreen(); } });

        // Set listener on settings button
        View settingsBtn = findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { openSettings(); }
        });

        // Get reference to message list layout
        contactLinearLayout = (LinearLayout) findViewById(R.id.contact_linear_layout);

        // Initialise the holders for the contacts
        initialiseContactHolders();
    }

    // Open the social screen
    private void openSocialScreen() {
        Intent startSocialScreen = new Intent(this, SocialScreenActivity.class);
        startActivity(startSocialScreen);
        overridePendingTransition(0, 0);
    }

    // Start messaging person with id idC
    public void loadIndividualChat(String idC) {
        System.out.println("Loading individual chat for ID = " + idC);
        // Zero number of unread for this contact
        ContactInfo.zeroNumUnreadOf(getApplicationContext(),idC);

        // Set reference in AccountManager
        AccountManager.idCurrentlyMessaging = idC;

        // Start activity
        Intent startIndividualChat = new Intent(this, IndividualChatActivity.class);
        startActivity(startIndividualChat);

        if (holders.containsKey(idC)) {
            holders.get(idC).updateViews();
        }
    }

    // Update a holder of a contact with a changed username
    public void updateUsernameOf(String id) {
        if (!holders.containsKey(id)) return;

        holders.get(id).updateViews();
    }

    private void initialiseContactHolders() {
        // Instantiate the map of holders
        holders = new HashMap<>();

        System.out.println("Initialise contact holders");

        // Sort the contacts in order of most recent message
        List<ContactInfo> contactInfoList = AccountManager.getAllContacts();
        Collections.sort(contactInfoList, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo ci1, ContactInfo ci2) {
                if (ci1.getLastMessage() == null) {
                    return ci2.getLastMessage() == null ? 0 : -1;
                } else if (ci2.getLastMessage() == null) {
                    return 1;
                }
                return Long.compare(ci1.getLastMessage().getTimestamp(), ci2.getLastMessage().getTimestamp());
            }
        });

        // Initialise the holder for a person
        for (ContactInfo ci : contactInfoList) {
            System.out.println("Making holder for " + ci.getUsername());
            if (ci.getLastMessage() == null) continue;

            // Put the holder into map
            holders.put(ci.getID(), new ContactHolder(ci,this));
        }
    }

    // Returns a new view for a contact in the ChatListActivity
    protected View newContactViewTop() {
        View messageView = LayoutInflater.from(contactLinearLayout.getContext()).inflate(R.layout.contact_template, contactLinearLayout, false);
        contactLinearLayout.addView(messageView, 0);

        return messageView;
    }


    public void moveContactHolderToTop(String idC) {
        if (!holders.containsKey(idC)) {

            // Only happens when we first get added to another person's contacts
            if (!AccountManager.isContact(idC)) {
                // Make them a contact
                AccountManager.makeContact(idC, null);
                AccountManager.saveContacts(this);
            }

            // Get their username
            ServerUpdateManager.updateAllUsernames();
        } else {
            // Destroy their old view
            holders.get(idC).destroyView();
        }

        // We must create a new holder because we must add the view at the top
        // It should go to the top of the screen, because it is the most recent message
        // (it was either sent or recieved more recently than any other conversation)
        ContactInfo ci = AccountManager.getContact(idC);
        holders.put(idC, new ContactHolder(ci, this));
    }


    // Updates the views for the individual chat screen with the new message
    public void updateIndividualChatScreen(String idC, String message, long time, boolean right) {
        if (AccountManager.individualChatActivity == null) return;
        if (!AccountManager.idCurrentlyMessaging.equals(idC)) return;

        AccountManager.individualChatActivity.printMessage(message, Util.getDisplayedTimeFromTimestamp(time), right);
        AccountManager.individualChatActivity.scrollToBottom();

        // Zero the number unread for this chat
        ContactInfo.zeroNumUnreadOf(this,idC);

        // Update corresponding holder
        if (!holders.containsKey(idC)) {
            holders.put(idC, new ContactHolder(AccountManager.getContact(idC),this));
        }

        holders.get(idC).updateViews();
    }

    private void unregisterBroadcastReceiver() {
        if (newMessageReceiver != null) {
            unregisterReceiver(newMessageReceiver);
        }
    }

    private void registerBroadcastReceiver() {

        unregisterBroadcastReceiver();

        newMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // retrieve the data from the intent
                String from = intent.getStringExtra(ConnectionService.BUNDLE_FROM);
                String body = intent.getStringExtra(ConnectionService.BUNDLE_MESSAGE_BODY);

                if (!from.equals(AccountManager.getID(getApplicationContext()))) {
                    // A new message has been sent to us
                    moveContactHolderToTop(from);
                    updateIndividualChatScreen(from,body,System.currentTimeMillis(),false);
                } else {
                    // A message has been sent from us to someone else (meaning it is sent from another device)
                    String to = intent.getStringExtra(ConnectionService.BUNDLE_TO);

                    moveContactHolderToTop(to);
                    updateIndividualChatScreen(to,body,System.currentTimeMillis(),true);
                }
            }

        };

        IntentFilter filter = new IntentFilter(ConnectionService.NEW_MESSAGE);
        registerReceiver(newMessageReceiver, filter);
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    @Override
    protected void onResume() {
        // Get a reference to the activity
        AccountManager.chatListActivity = this;
        super.onResume();

        ServerUpdateManager.appContext = getApplicationContext();
        registerBroadcastReceiver();

        // Register the listeners with the server
        ServerUpdateManager.registerBroadcastReceivers();

    }

    @Override
    protected void onDestroy() {

        unregisterBroadcastReceiver();

        ServerUpdateManager.unregisterBroadcastReceivers();

        // Set reference to open activity to null
        AccountManager.chatListActivity = null;

        super.onDestroy();
    }
}
