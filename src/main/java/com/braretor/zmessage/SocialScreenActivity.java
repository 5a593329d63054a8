/*
 * Hub screen that opens the friend list, friend requests, search and settings, and shows friend
 * and request counts plus suggested users. It stores itself in AccountManager.socialScreenActivity
 * on create and resume and clears that on destroy. SearchResultsActivity reads searchTerm through
 * that reference. Counts and suggestions are read from AccountManager, FriendRequestManager and
 * SuggestedUsersManager in onCreate, and the public update methods redraw from the same sources
 * whenever they are called.
 */
package com.braretor.zmessage;

import General.AccountManager;
import General.FriendRequestManager;
import General.SuggestedUsersManager;

import Networking.WebRequestHandler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SocialScreenActivity extends AppCompatActivity {

    public String searchTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_screen);

        AccountManager.socialScreenActivity = this;

        findViewById(R.id.socialFriendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent friendsIntent = new Intent(SocialScreenActivity.this, FriendListActivity.class);
                startActivity(friendsIntent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.socialFriendReqBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent reqIntent = new Intent(SocialScreenActivity.this, FriendRequestListActivity.class);
                startActivity(reqIntent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.socialMessageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message button just finishes this screen, returning to the activity beneath
                // it with no animation.
                finish();
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.socialSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String term = ((EditText)findViewById(R.id.socialSearchText)).getText().toString();
                searchFor(term);
            }
        });

        findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        updateFriendCount();
        updateFriendReqCount();

        updateSuggestedUsers();
    }

    public void updateFriendCount() {
        // Counts only contacts flagged as friends, so no contacts and no friends both show "0".
        Integer friendCount = 0;

        for (String ID : AccountManager.getContactIDs()) {
            if (AccountManager.getContact(ID).getIsFriend()) {
                friendCount++;
            }
        }

        ((TextView)findViewById(R.id.socialFriendCount)).setText(friendCount.toString());
    }

    public void updateFriendReqCount() {
        ((TextView)findViewById(R.id.socialFriendRequestCount)).setText(String.valueOf(FriendRequestManager.friendRequests.size()));
    }

    public void updateSuggestedUsers() {
        // Clears the list first so repeated calls do not duplicate rows.
        clearSuggestedUsers();

        for (SuggestedUsersManager.SuggestedUser suggestedUser : SuggestedUsersManager.suggestedUsers) {
            drawUser(suggestedUser);
        }
    }

    void clearSuggestedUsers() {
        ((LinearLayout)findViewById(R.id.socialSuggestedUsersLinLayout)).removeAllViews();
    }

    void drawUser(SuggestedUsersManager.SuggestedUser user) {
        System.out.println("Drawing user " + user.getID());

        LinearLayout suggestedUsers = (LinearLayout)findViewById(R.id.socialSuggestedUsersLinLayout);

        // Inflated with the parent to get its layout params, but attached only by the addView
        // below.
        View tempView = LayoutInflater.from(suggestedUsers.getContext()).inflate(R.layout.suggested_user_template, suggestedUsers, false);

        ((TextView)tempView.findViewById(R.id.suggestedUserTemplateUsername)).setText(user.getUsername());
        ((TextView)tempView.findViewById(R.id.suggestedUserTemplateStrength)).setText(user.getMutualFriends() + " mutual friends");

        final String id = user.getID();
        tempView.findViewById(R.id.suggestedUserTemplateRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a friend request for this suggested user with the stored credentials;
                // tagged NONE, so nothing here handles the reply.
                WebRequestHandler.sendWebRequest("send_friend_request.php", "username=" + AccountManager.getUsername(getApplicationContext()) + "&password=" + Uri.encode(AccountManager.getPassword(getApplicationContext())) + "&recipient_id=" + id, WebRequestHandler.NONE, getApplicationContext());
            }
        });

        suggestedUsers.addView(tempView);
        // Params are read after addView, then weight is set to 0 so each row keeps its own height
        // instead of sharing leftover space.
        LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams)tempView.getLayoutParams();
        tempParams.weight = 0;
        tempView.setLayoutParams(tempParams);
    }

    void searchFor(String term) {
        // Stored before starting SearchResultsActivity, whose onCreate reads it through
        // AccountManager.socialScreenActivity.
        this.searchTerm = term;

        Intent searchIntent = new Intent(this, SearchResultsActivity.class);
        startActivity(searchIntent);
        overridePendingTransition(0, 0);
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    @Override
    protected void onResume() {
        // Reassigned on resume so the static reference points at the instance now on screen.
        AccountManager.socialScreenActivity = this;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cleared so that nothing reaches this activity through the static reference after it is
        // destroyed.
        AccountManager.socialScreenActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Suppresses the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }
}
