/*
 * Shows user search results. onCreate takes the term stored on
 * AccountManager.socialScreenActivity, puts it in the search box and starts the search at once;
 * the search button repeats the search with the edited text. beginSearch clears the list and sends
 * the request. searchUserReceiver parses the reply into the parallel ResultID and ResultUsername
 * lists, and drawResults turns each pair into a row. The resultsPending flag blocks a new search
 * until the current reply has been drawn.
 */
package com.braretor.zmessage;

import General.AccountManager;

import Networking.WebRequestHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchResultsActivity extends AppCompatActivity {

    LinearLayout resultLinLayout;
    /**
     * Parallel lists: index i in ResultID and in ResultUsername describe the same user.
     * beginSearch replaces both before each request.
     */
    ArrayList<String> ResultID;
    ArrayList<String> ResultUsername;
    boolean resultsPending;

    private BroadcastReceiver searchUserReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        setUpBroadcastReceivers();

        resultLinLayout = (LinearLayout)findViewById(R.id.searchLinLayout);

        resultsPending = false;

        //STARTING SEARCH AUTOMATICALLY
        String term = AccountManager.socialScreenActivity.searchTerm;
        // This must come after resultLinLayout is assigned, because beginSearch clears that
        // layout.
        beginSearch(term);
        ((EditText)findViewById(R.id.searchSearchText)).setText(term);

        findViewById(R.id.searchSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String term = ((EditText)findViewById(R.id.searchSearchText)).getText().toString();
                beginSearch(term);
            }
        });
    }

    private void beginSearch(String term) {
        // Set here and cleared only by the receiver, so searches started while a reply is pending
        // are ignored.
        if (resultsPending) {return;}

        resultsPending = true;

        // Lowercased, as LoginActivity lowercases usernames, then URI-encoded before sending.
        term = term.toLowerCase();

        resultLinLayout.removeAllViews();
        ResultID = new ArrayList<>();
        ResultUsername = new ArrayList<>();

        WebRequestHandler.sendWebRequest("search_user.php", "term=" + Uri.encode(term), WebRequestHandler.SEARCH_USER, this);
    }

    private void unregisterBroadcastReceivers() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch treats that as nothing to remove.
            if (searchUserReceiver != null) {
                unregisterReceiver(searchUserReceiver);
            }
        }
        catch (IllegalArgumentException e) {
            //RECEIVER NOT REGISTERED
        }
    }

    private void setUpBroadcastReceivers() {
        unregisterBroadcastReceivers();

        searchUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);

                // The reply is one "id;username" pair per line. Java's split drops trailing empty
                // strings, so "7;ab\n9;cd\n" gives two lines. An empty reply gives a single empty
                // string, and the break stops at once with no results.
                String[] results = result.split("\n");

                for (String resultLine : results) {
                    if (resultLine.isEmpty()) { break; }
                    String[] subResults = resultLine.split(";");
                    ResultID.add(subResults[0]);
                    ResultUsername.add(subResults[1]);
                }

                drawResults();

                // Cleared only after drawing, so a new search cannot reset the lists while rows
                // are being built.
                resultsPending = false;
            }
        };

        IntentFilter filter = new IntentFilter(WebRequestHandler.SEARCH_USER);
        registerReceiver(searchUserReceiver, filter);
    }

    private void drawResults() {

        for (int resultNum = 0; resultNum < ResultID.size(); resultNum++) { //FOR EACH RESULT
            final String id = ResultID.get(resultNum);
            final String username = ResultUsername.get(resultNum);

            // Inflated against the layout to get its layout params, but not attached until the
            // explicit addView.
            View searchTemplate = LayoutInflater.from(resultLinLayout.getContext()).inflate(R.layout.search_template, resultLinLayout, false);
            resultLinLayout.addView(searchTemplate);

            TextView usernameText = (TextView)searchTemplate.findViewById(R.id.searchTemplateUsername);
            usernameText.setText(username);
            searchTemplate.findViewById(R.id.searchTemplateMessage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is added and saved as a contact if not one already, then
                    // AccountManager.chatListActivity opens the chat for that ID.
                    if (!AccountManager.isContact(id)) {
                        AccountManager.makeContact(id, username);
                        AccountManager.saveContacts(getApplicationContext());
                    }

                    AccountManager.chatListActivity.loadIndividualChat(id);
                }
            });

            boolean isFriend = false;
            if (AccountManager.isContact(id) && AccountManager.getContact(id).getIsFriend()) {
                isFriend = true;
            }

            if (id.equals(AccountManager.getID(this))) { isFriend = true; } //CANT FRIEND YOURSELF

            // Friends and the signed-in user get a greyed button that cannot be clicked; everyone
            // else gets a friend-request action.
            if (isFriend) {
                searchTemplate.findViewById(R.id.searchTemplateRequest).setClickable(false);
                searchTemplate.findViewById(R.id.searchTemplateRequest).getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            else {
                searchTemplate.findViewById(R.id.searchTemplateRequest).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the stored credentials with the recipient ID; the request is
                        // tagged NONE, so no receiver in this activity handles the reply.
                        WebRequestHandler.sendWebRequest("send_friend_request.php", "username=" + AccountManager.getUsername(getApplicationContext()) + "&password=" + Uri.encode(AccountManager.getPassword(getApplicationContext())) + "&recipient_id=" + id, WebRequestHandler.NONE, getApplicationContext());
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpBroadcastReceivers();
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animation ids suppress the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }
}
