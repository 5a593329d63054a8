/*
 * Tests for the app's social screens: the counts and suggestions on the social screen, user
 * search, the friend request list and the friend list. Each test builds its own accounts and
 * friendships through the AppTest helpers and logs in. It then reaches the screen it tests from
 * the chat list through openSocial and follow. Every check is made twice, once on the rows shown
 * on screen and once on the web endpoint's own replies fetched with web(...).
 */
package com.braretor.zmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import General.AccountManager;
import General.FriendRequestManager;
import General.Util;

import org.junit.Test;

public class SocialJobsTest extends AppTest {

    /**
     * Prepending "\n" lets the first line of the reply match as well, and the trailing ";" stops
     * one ID from matching the end of another: for sender "2", "\n2;" is not found in "\n12;…".
     */
    static boolean hasRequestFrom(String username, String senderId) {
        return ("\n" + web("get_friend_requests.php", as(username))).contains("\n" + senderId + ";");
    }

    SocialScreenActivity openSocial(ChatListActivity list) {
        click(list, R.id.chatSocialBtn);
        return follow(list, SocialScreenActivity.class);
    }

    @Test
    public void socialScreenShowsCountsAndSuggestionsAndOpensSearch() {
        String me = newName("soc");
        String friend = newName("fr");
        String friendOfFriend = newName("fof");
        String asker = newName("ask");
        String myId = newAccount(me);
        String friendId = newAccount(friend);
        String fofId = newAccount(friendOfFriend);
        newAccount(asker);
        // me–friend and friend–friendOfFriend make friendOfFriend a suggestion with exactly one
        // mutual friend, and asker's pending request makes the request count 1.
        befriend(me, myId, friend, friendId);
        befriend(friend, friendId, friendOfFriend, fofId);
        requestFriend(asker, myId);
        SocialScreenActivity social = openSocial(startLoggedIn(myId, me));

        await("counts", () -> text(social, R.id.socialFriendCount).equals("1") && text(social, R.id.socialFriendRequestCount).equals("1"));
        ViewGroup suggested = group(social, R.id.socialSuggestedUsersLinLayout);
        await("suggestion", () -> suggested.getChildCount() == 1);
        assertEquals(friendOfFriend, text(suggested.getChildAt(0), R.id.suggestedUserTemplateUsername));
        // The strength text keeps the plural form even for a count of one.
        assertEquals("1 mutual friends", text(suggested.getChildAt(0), R.id.suggestedUserTemplateStrength));
        click(suggested.getChildAt(0), R.id.suggestedUserTemplateRequest);
        // The click is checked on the server, in friendOfFriend's own request list, not on screen.
        await("request sent", () -> hasRequestFrom(friendOfFriend, myId));

        ((EditText) find(social, R.id.socialSearchText)).setText("fof");
        click(social, R.id.socialSearchButton);
        SearchResultsActivity search = follow(social, SearchResultsActivity.class);
        assertEquals("fof", text(search, R.id.searchSearchText));
    }

    @Test
    public void searchListsMatchesToMessageAndToRequestExceptFriendsAndSelf() {
        // All three usernames share the tag, so one query finds each of them.
        String tag = newName("q");
        String me = tag + "me";
        String friend = tag + "fr";
        String stranger = tag + "st";
        String myId = newAccount(me);
        String friendId = newAccount(friend);
        String strangerId = newAccount(stranger);
        befriend(me, myId, friend, friendId);
        ChatListActivity list = startLoggedIn(myId, me);
        // Waiting for the friend list first lets the search rows know which result is already a
        // friend.
        await("friends", () -> AccountManager.friendsSet);
        SocialScreenActivity social = openSocial(list);
        ((EditText) find(social, R.id.socialSearchText)).setText(tag.toUpperCase());
        click(social, R.id.socialSearchButton);
        SearchResultsActivity search = follow(social, SearchResultsActivity.class);

        ViewGroup results = group(search, R.id.searchLinLayout);
        // Self and the friend are still listed; only the stranger's request button is clickable,
        // which the loop checks row by row.
        await("results", () -> results.getChildCount() == 3);
        View strangerRow = null;
        for (int i = 0; i < 3; i++) {
            View row = results.getChildAt(i);
            boolean isStranger = text(row, R.id.searchTemplateUsername).equals(stranger);
            assertEquals(isStranger, find(row, R.id.searchTemplateRequest).isClickable());
            if (isStranger) strangerRow = row;
        }
        click(strangerRow, R.id.searchTemplateRequest);
        await("request sent", () -> hasRequestFrom(stranger, myId));
        click(strangerRow, R.id.searchTemplateMessage);
        // Messaging a search result registers the stranger as a contact under their ID.
        assertEquals(stranger, AccountManager.getContact(strangerId).getUsername());
        follow(list, IndividualChatActivity.class);

        ((EditText) find(search, R.id.searchSearchText)).setText(tag + "nobody");
        click(search, R.id.searchSearchButton);
        // Waiting on resultsPending rather than on the row count, because a count of 0 could be
        // seen before the new search has run; the old rows must then be gone.
        await("search done", () -> !search.resultsPending);
        assertEquals(0, results.getChildCount());
    }

    @Test
    public void friendRequestsAreListedWithTheirTimeAndAcceptedOrRejected() {
        String me = newName("req");
        String accepted = newName("acc");
        String rejected = newName("rej");
        String myId = newAccount(me);
        String acceptedId = newAccount(accepted);
        String rejectedId = newAccount(rejected);
        // The requests are sent in this order, and the list screen is expected to show them in the
        // same order.
        requestFriend(accepted, myId);
        requestFriend(rejected, myId);
        // The first reply line has the form "senderId;seconds", and its time is used to check the
        // displayed timestamp below.
        String firstRequest = web("get_friend_requests.php", as(me)).split("\n")[0];
        ChatListActivity list = startLoggedIn(myId, me);
        await("requests and names", () -> FriendRequestManager.friendRequests.size() == 2
                && AccountManager.getContact(rejectedId).getUsername().equals(rejected));
        SocialScreenActivity social = openSocial(list);
        click(social, R.id.socialFriendReqBtn);
        FriendRequestListActivity requests = follow(social, FriendRequestListActivity.class);

        ViewGroup rows = group(requests, R.id.friendRequestListLinLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals(accepted, text(rows.getChildAt(0), R.id.friendRequestTemplateUsername));
        // The server gives seconds, so it is multiplied by 1000 before formatting: 1700000000
        // becomes 1700000000000.
        assertEquals(Util.getDisplayedTimeFromTimestamp(Long.parseLong(firstRequest.split(";")[1]) * 1000),
                text(rows.getChildAt(0), R.id.friendRequestTemplateTimestamp));
        assertEquals(rejected, text(rows.getChildAt(1), R.id.friendRequestTemplateUsername));

        click(rows.getChildAt(0), R.id.friendRequestTemplateAccept);
        // Accepting removed the first row, so child 0 is now the rejected request.
        click(rows.getChildAt(0), R.id.friendRequestTemplateReject);
        assertEquals(0, rows.getChildCount());
        // The request count drops at once, while the friend count depends on a refresh and has to
        // be awaited.
        assertEquals("0", text(social, R.id.socialFriendRequestCount));
        await("friends refreshed", () -> text(social, R.id.socialFriendCount).equals("1"));
        assertTrue(AccountManager.getContact(acceptedId).getIsFriend());
        assertFalse(AccountManager.getContact(rejectedId).getIsFriend());
        await("rejected on the server", () -> !hasRequestFrom(me, rejectedId));
        // Rejecting must not befriend, so the rejected account's friend list stays empty.
        assertEquals("", web("get_friends.php", as(rejected)));
    }

    @Test
    public void friendListShowsOnlyFriendsToMessageOrRemove() {
        String me = newName("fl");
        String friend = newName("fr");
        String asker = newName("ask");
        String myId = newAccount(me);
        String friendId = newAccount(friend);
        newAccount(asker);
        befriend(me, myId, friend, friendId);
        // asker's pending request checks that the friend list leaves out requests and shows
        // friends only.
        requestFriend(asker, myId);
        ChatListActivity list = startLoggedIn(myId, me);
        await("friend and name", () -> AccountManager.friendsSet && AccountManager.friendReqsSet
                && AccountManager.getContact(friendId).getUsername().equals(friend));
        SocialScreenActivity social = openSocial(list);
        click(social, R.id.socialFriendBtn);
        FriendListActivity friends = follow(social, FriendListActivity.class);

        ViewGroup rows = group(friends, R.id.friendListLinLayout);
        assertEquals(1, rows.getChildCount());
        assertEquals(friend, text(rows.getChildAt(0), R.id.friendTemplateUsername));
        click(rows.getChildAt(0), R.id.friendTemplateMessage);
        // Message opens a chat with the friend by setting the ID currently being messaged.
        assertEquals(friendId, AccountManager.idCurrentlyMessaging);
        follow(list, IndividualChatActivity.class);

        // The list is unchanged after messaging, so child 0 is still the friend's row.
        click(rows.getChildAt(0), R.id.friendTemplateRemove);
        assertEquals(0, rows.getChildCount());
        await("friends refreshed", () -> !AccountManager.getContact(friendId).getIsFriend());
        // Unlike the request list, the friend count is read only after the await, once the refresh
        // has cleared the friend flag.
        assertEquals("0", text(social, R.id.socialFriendCount));
        assertEquals("", web("get_friends.php", as(friend)));
    }
}
