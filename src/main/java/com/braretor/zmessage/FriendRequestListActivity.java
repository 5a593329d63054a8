package com.braretor.zmessage;

import DataStructures.ContactInfo;

import General.AccountManager;
import General.FriendRequestManager;
import General.Util;

import Networking.WebRequestHandler;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FriendRequestListActivity extends AppCompatActivity {
    LinearLayout friendReqLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request_list);

        // Get a reference to friendLayout
        friendReqLayout = (LinearLayout) findViewById(R.id.friendRequestListLinLayout);

        // Get the all the current friend requests
        for (FriendRequestManager.FriendRequest request : FriendRequestManager.friendRequests) {
            createButtonForFriendRequest(request);
        }

    }

    // Make a button to respond to the friend request
    void createButtonForFriendRequest(final FriendRequestManager.FriendRequest request) {

        if (!AccountManager.isContact(request.sender_id)) {
            // If they are not already a contact, add them
            AccountManager.makeContact(request.sender_id, null);
            AccountManager.saveContacts(this);
        }

        final ContactInfo senderInfo = AccountManager.getContact(request.sender_id);

        // Inflate a friend request template, and add it to the linearlayout
        final View friendReqView = LayoutInflater.from(friendReqLayout.getContext()).inflate(R.layout.friend_request_template, friendReqLayout, false);
        friendReqLayout.addView(friendReqView);

        TextView friendUsername = (TextView) friendReqView.findViewById(R.id.friendRequestTemplateUsername);
        friendUsername.setText(senderInfo.getUsername());

        TextView friendTimeText = (TextView) friendReqView.findViewById(R.id.friendRequestTemplateTimestamp);
        friendTimeText.setText(Util.getDisplayedTimeFromTimestamp(request.timestamp * 1000));

        // Accept button
        View acceptBtn = friendReqView.findViewById(R.id.friendRequestTemplateAccept);
        // Set the listener
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send server the request to accept the friend
                String packet = "username=" + AccountManager.getUsername(getApplicationContext()) +
                        "&password=" + Uri.encode(AccountManager.getPassword(getApplicationContext())) +
                        "&sender_id=" + request.sender_id;

                WebRequestHandler.sendWebRequest("accept_friend_request.php", packet, WebRequestHandler.NORETURN_UPDATE_FRIENDS, getApplicationContext());

                // Remove the friend request button
                ((ViewGroup) friendReqView.getParent()).removeView(friendReqView);

                // Actually remove the request internally
                FriendRequestManager.removeFriendRequestWithID(request.sender_id);
            }
        });

        // Reject button
        View rejectBtn = friendReqView.findViewById(R.id.friendRequestTemplateReject);
        // Set the listener
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send server the request to reject the friend
                String packet = "username=" + AccountManager.getUsername(getApplicationContext()) +
                        "&password=" + Uri.encode(AccountManager.getPassword(getApplicationContext())) +
                        "&sender_id=" + request.sender_id;

                WebRequestHandler.sendWebRequest("reject_friend_request.php", packet, WebRequestHandler.REJECT_FRIEND_REQUEST, getApplicationContext());

                // Remove the friend request button
                ((ViewGroup) friendReqView.getParent()).removeView(friendReqView);

                // Actually remove the request internally
                FriendRequestManager.removeFriendRequestWithID(request.sender_id);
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
