package com.braretor.zmessage;

import DataStructures.ContactInfo;

import General.Util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// This class holds information for a contact, and controls the visuals of their contact view
class ContactHolder {
    private TextView contactUsernameTextView;
    private TextView contactLastMessage;
    private ImageView backgroundImage;
    View myContactView;
    private final int maxLastMessageCharacters = 20;
    private final int maxUsernameCharacters = 10;
    private ContactInfo myContactInfo;
    ChatListActivity activity;

    ContactHolder(ContactInfo ci, final ChatListActivity ca) {

        activity = ca;

        // Create a new view
        myContactView = ca.newContactViewTop();


        myContactInfo = ci;

        contactUsernameTextView = (TextView) myContactView.findViewById(R.id.friendTemplateUsername);
        contactLastMessage = (TextView) myContactView.findViewById(R.id.last_message_text);
        backgroundImage = (ImageView) myContactView.findViewById(R.id.colour_image_view);

        // Set an OnClickListener
        myContactView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { ca.loadIndividualChat(myContactInfo.getID()); }
        });

        // Make all the TextViews display the correct data
        updateViews();
    }

    public void updateViews() {
        // Set the username for the displayed holder
        String username = Util.TruncateString(myContactInfo.getUsername(), maxUsernameCharacters);
        contactUsernameTextView.setText(username);


        // Set the message preview
        String lastMessageShort = Util.TruncateString(myContactInfo.getLastMessage().getContent(), maxLastMessageCharacters);
        String lastMessageTime = Util.getDisplayedTimeFromTimestampShort(myContactInfo.getLastMessage().getTimestamp());
        contactLastMessage.setText(lastMessageShort + "\n" + lastMessageTime);

        // If there are any unread messages:
        boolean hasNewMessages = ContactInfo.getUnreadCountOf(activity,myContactInfo.getID()) > 0;

        // Pick the unread or read background accordingly
        backgroundImage.setBackgroundResource(hasNewMessages ? R.drawable.rounded_corners_unread : R.drawable.rounded_corners_read);
    }

    public void destroyView() {
        ((ViewGroup) myContactView.getParent()).removeView(myContactView);
    }
}
