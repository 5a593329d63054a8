package com.braretor.zmessage;

import DataStructures.ContactInfo;

import General.AccountManager;

import Networking.WebRequestHandler;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FriendListActivity extends AppCompatActivity {
    LinearLayout friendLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);

        // Get a reference to friendLayout
        friendLayout = (LinearLayout) findViewById(R.id.friendListLinLayout);

        // All friends are at least contacts, so get the users who are my friends
        for (String id : AccountManager.getContactIDs()) {
            // Get the contact information corresponding to this id
            ContactInfo possibleFriend = AccountManager.getContact(id);
            if (possibleFriend.getIsFriend()) {
                // This is a friend! Add a new button
                createButtonForFriend(possibleFriend);
            }
        }

    }


    void createButtonForFriend(final ContactInfo friendInfo) {
        // Inflate a friend template, and add it to the linearlayout
        final View friendView = LayoutInflater.from(friendLayout.getContext()).inflate(R.layout.friend_template, friendLayout, false);
        friendLayout.addView(friendView);

        TextView friendUsername  = (TextView) friendView.findViewById(R.id.friendTemplateUsername);

        friendUsername.setText(friendInfo.getUsername());

        // Message friend button
        View messageFriendBtn = friendView.findViewById(R.id.friendTemplateMessage);
        // Set the listener
        messageFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountManager.chatListActivity.loadIndividualChat(friendInfo.getID());
            }
        });


        // Remove friend button
        View removeFriendBtn = friendView.findViewById(R.id.friendTemplateRemove);
        // Set the listener
        removeFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Send server the request to remove the friend
                String packet = "username=" + AccountManager.getUsername(getApplicationContext()) +
                        "&password=" + Uri.encode(AccountManager.getPassword(getApplicationContext())) +
                        "&friend_id=" + friendInfo.getID();
                WebRequestHandler.sendWebRequest("remove_friend.php", packet, WebRequestHandler.NORETURN_UPDATE_FRIENDS, getApplicationContext());

                // Remove the contact view
                ((ViewGroup) friendView.getParent()).removeView(friendView);

                // Update the friend count
                AccountManager.socialScreenActivity.updateFriendCount();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // No animation
        overridePendingTransition(0, 0);
    }
}
