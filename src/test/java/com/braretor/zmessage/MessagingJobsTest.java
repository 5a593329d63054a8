/*
 * Tests messaging through ConnectionService over XMPP with Smack: delivery and receipt, the
 * Messages.txt and Contacts.txt files, the chat list and the open chat. Tests either seed the
 * app's files directly with writeFile or set up accounts and friendships with web requests, then
 * start the app logged in. Other devices are Smack connections opened with peer, for other
 * accounts or the same one. startService must follow startLoggedIn, because it takes the service
 * request the app made. Judging by the seeded files, Contacts.txt holds "id username" lines and
 * each Messages.txt record begins with a newline and reads "senderId recipientId timestamp body".
 */
package com.braretor.zmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import DataStructures.ContactInfo;
import DataStructures.ZMessage;
import General.AccountManager;
import General.Util;
import Networking.ConnectionToServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class MessagingJobsTest extends AppTest {

    /** the chat's shown messages: text, and whether it sits on the right */
    static String shown(IndividualChatActivity chat, int index) {
        // Children follow message order, and only the horizontal part of the gravity is compared,
        // giving for example "hello bob (right)" for an own message.
        LinearLayout message = (LinearLayout) group(chat, R.id.individual_chat_linear_layout).getChildAt(index);
        return text(message, R.id.message_content) + ((message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? " (right)" : " (left)");
    }

    static String topContact(ChatListActivity list) {
        // The first row is the contact with the newest message.
        return text(group(list, R.id.contact_linear_layout).getChildAt(0), R.id.friendTemplateUsername);
    }

    static int background(ViewGroup contact) {
        // The drawable's shadow keeps the resource it was made from, which tells
        // rounded_corners_unread from rounded_corners_read.
        return shadowOf(find(contact, R.id.colour_image_view).getBackground()).getCreatedFromResId();
    }

    /** waits for the web refresh to give the contact its username */
    void awaitUsername(String id, String username) {
        // contactMap is filled by a web refresh, and the key is checked first so getContact is
        // only called for a contact that is present.
        await("username of " + id, () -> AccountManager.contactMap.containsKey(id) && AccountManager.getContact(id).getUsername().equals(username));
    }

    @Test
    public void serviceLogsInOverXmppAndDisconnectsWhenDestroyed() throws Exception {
        String me = newName("conn");
        String myId = newAccount(me);
        startLoggedIn(myId, me);
        startService();
        stopService();
        // No receiver is left for SEND_MESSAGE, so destroying the service also unregisters its
        // receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectionService.SEND_MESSAGE)).isEmpty());

        // stopped after a failed login, the service makes no retry, even with the right password by then
        AccountManager.saveLoginDetails(app, "wrong12", myId, me);
        // Built without an intent, the service logs in with the saved "wrong12" and fails.
        ServiceController<ConnectionService> failing = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        sleep(1000);
        failing.destroy();
        AccountManager.saveLoginDetails(app, PASSWORD, myId, me);
        // Moves the Robolectric clock past ten seconds so any timed retry would be due, and the
        // real sleep gives it time to run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        sleep(2000);
        assertFalse(ConnectionToServer.isLoggedIn);
    }

    @Test
    public void sentMessageReachesThePeerIsSavedShownOnTheRightAndMovesTheContactUp() throws Exception {
        String me = newName("send");
        String bob = newName("bob");
        String carol = newName("carol");
        String myId = newAccount(me);
        String bobId = newAccount(bob);
        String carolId = newAccount(carol);
        // Both contacts are saved, but the order of their messages, not the file order, decides
        // the list order.
        writeFile("Contacts.txt", bobId + " " + bob + "\n" + carolId + " " + carol + "\n");
        // Bob's message is at 1000 and Carol's at 2000, so Carol starts on top.
        writeFile("Messages.txt", "\n" + bobId + " " + myId + " 1000 old\n" + carolId + " " + myId + " 2000 newer");
        ChatListActivity list = startLoggedIn(myId, me);
        startService();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        peer(device(bobId), received);
        assertEquals(carol, topContact(list));

        // Row 1 is Bob, the older of the two.
        group(list, R.id.contact_linear_layout).getChildAt(1).performClick();
        IndividualChatActivity chat = follow(list, IndividualChatActivity.class);
        EditText input = (EditText) find(chat, R.id.message_input_box);
        // The leading spaces are trimmed before sending, as the next assertion shows.
        input.setText("  hello bob");
        click(chat, R.id.send_button);
        assertEquals("hello bob", received.poll(10, TimeUnit.SECONDS));
        // The sent message is appended as a record with the own ID first and a fresh timestamp.
        assertTrue(file("Messages.txt").matches("(?s).*\n" + myId + " " + bobId + " \\d+ hello bob"));
        // Index 1, because Bob's old message is shown at index 0.
        assertEquals("hello bob (right)", shown(chat, 1));
        // Sending moves Bob above Carol.
        assertEquals(bob, topContact(list));
        assertEquals("", input.getText().toString());

        // Both the blank input and the send after logout must leave the file, the peer and the
        // view unchanged, which the last assertions check.
        String saved = file("Messages.txt");
        input.setText("   ");
        click(chat, R.id.send_button);
        stopService();
        input.setText("while logged out");
        click(chat, R.id.send_button);
        assertNull(received.poll(1, TimeUnit.SECONDS));
        assertEquals(saved, file("Messages.txt"));
        assertEquals(2, group(chat, R.id.individual_chat_linear_layout).getChildCount());
    }

    @Test
    public void aSendThatFailsIsReportedAndLeavesTheLastOnlineMark() throws Exception {
        String me = newName("lost");
        String myId = newAccount(me);
        startLoggedIn(myId, me);
        startService();
        // the account logs in elsewhere under the app's resource, and the server closes the app's connection
        peer(device(myId).setResource("ZMessage"), new LinkedBlockingQueue<>());
        await("connection closed", () -> !ConnectionToServer.isLoggedIn);
        // The pause makes any last-online mark written during the failed send differ from the one
        // read next.
        sleep(1100);

        long mark = AccountManager.getLastOnlineTimestamp(app);
        // The broadcast carries the body and the full address "id@domain"; setPackage limits it to
        // the app's own receivers.
        app.sendBroadcast(new Intent(ConnectionService.SEND_MESSAGE).setPackage(app.getPackageName())
                .putExtra(ConnectionService.BUNDLE_MESSAGE_BODY, "lost").putExtra(ConnectionService.BUNDLE_TO, myId + "@" + DOMAIN));
        ShadowLooper.idleMainLooper();
        assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
        assertEquals(mark, AccountManager.getLastOnlineTimestamp(app));
    }

    @Test
    public void receivedMessageIsSavedCountedNotifiedAndShown() throws Exception {
        String me = newName("recv");
        String bob = newName("bob");
        String myId = newAccount(me);
        String bobId = newAccount(bob);
        // Makes the two accounts friends: the request goes from the own account to Bob, and Bob
        // accepts it.
        befriend(me, myId, bob, bobId);
        ChatListActivity list = startLoggedIn(myId, me);
        startService();
        // Waits for Bob's username so that the notification can be titled with it.
        awaitUsername(bobId, bob);
        XMPPTCPConnection bobsPhone = peer(bobId);

        send(bobsPhone, myId, "hi there");
        await("unread", () -> ContactInfo.getUnreadCountOf(app, bobId) == 1);
        assertTrue(file("Messages.txt").matches("(?s).*\n" + bobId + " " + myId + " \\d+ hi there"));
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals(bob, notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        await("chat list", () -> group(list, R.id.contact_linear_layout).getChildCount() == 1);
        assertEquals(bob, topContact(list));
        // The unread message gives the row the unread background.
        assertEquals(R.drawable.rounded_corners_unread, background((ViewGroup) group(list, R.id.contact_linear_layout).getChildAt(0)));

        // Opening the chat marks Bob as read, and his row switches to the read background.
        list.loadIndividualChat(bobId);
        IndividualChatActivity chat = follow(list, IndividualChatActivity.class);
        assertEquals(R.drawable.rounded_corners_read, background((ViewGroup) group(list, R.id.contact_linear_layout).getChildAt(0)));
        send(bobsPhone, myId, "are you there");
        // With the chat open, the new message is shown under the first one, on the left, and the
        // unread count stays 0.
        await("open chat", () -> group(chat, R.id.individual_chat_linear_layout).getChildCount() == 2);
        assertEquals("are you there (left)", shown(chat, 1));
        assertEquals(0, ContactInfo.getUnreadCountOf(app, bobId));
    }

    @Test
    public void friendsOnlyDropsMessagesFromNonFriends() throws Exception {
        String me = newName("fonly");
        String bob = newName("bob");
        String eve = newName("eve");
        String myId = newAccount(me);
        String bobId = newAccount(bob);
        String eveId = newAccount(eve);
        befriend(me, myId, bob, bobId);
        // The friends-only setting is stored before the app starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("friends_only", true).apply();
        startLoggedIn(myId, me);
        startService();
        awaitUsername(bobId, bob);

        send(peer(eveId), myId, "from a stranger");
        // The pause lets the stranger's message be handled before the friend's arrives, so a kept
        // copy would already be on file when the file is checked.
        sleep(1000);
        send(peer(bobId), myId, "from a friend");
        await("friend's message", () -> ContactInfo.getUnreadCountOf(app, bobId) == 1);
        assertFalse(file("Messages.txt").contains("from a stranger"));
        assertEquals(0, ContactInfo.getUnreadCountOf(app, eveId));
    }

    @Test
    public void missedMessagesArriveFromTheArchiveAtLogin() throws Exception {
        String me = newName("mam");
        String bob = newName("bob");
        String myId = newAccount(me);
        String bobId = newAccount(bob);
        startLoggedIn(myId, me);
        startService();
        // Logging out leaves a last-online mark; messages sent after it wait in the server's
        // archive.
        stopService();
        // archive stamps are whole seconds, and only those after the last-online mark are taken
        sleep(AccountManager.getLastOnlineTimestamp(app) + 1100 - System.currentTimeMillis());

        // One message comes from Bob, and the other is sent from a second session of the own
        // account, so both directions are archived.
        send(peer(bobId), myId, "while you were away");
        send(peer(myId), bobId, "sent from my laptop");
        sleep(300);
        // The restart keeps the files and the mark, and the next login fetches the archive.
        restart();
        ChatListActivity list = startLoggedIn(myId, me);
        startService();
        await("archive", () -> file("Messages.txt").contains("sent from my laptop") && file("Messages.txt").contains("while you were away"));
        String messages = file("Messages.txt");
        assertTrue(messages.matches("(?s).*\n" + bobId + " " + myId + " \\d+ while you were away.*"));
        assertTrue(messages.matches("(?s).*\n" + myId + " " + bobId + " \\d+ sent from my laptop.*"));
        // Only Bob's incoming message counts as unread, and the own sent copy does not.
        assertEquals(1, ContactInfo.getUnreadCountOf(app, bobId));
        await("chat list", () -> group(list, R.id.contact_linear_layout).getChildCount() == 1);
    }

    @Test
    public void chatListShowsContactsWithMessagesNewestFirstTruncatedAndRefreshed() throws Exception {
        String me = newName("list");
        // The 7-letter prefix plus five digits gives a 12-character name, long enough to be cut
        // when shown.
        String longName = newName("longnam");
        String other = newName("other");
        String silent = newName("silent");
        String myId = newAccount(me);
        String longId = newAccount(longName);
        String otherId = newAccount(other);
        String silentId = newAccount(silent);
        // The long-named contact is saved as "oldname" so the web refresh can be seen, and
        // "silent" has no messages.
        writeFile("Contacts.txt", longId + " oldname\n" + otherId + " " + other + "\n" + silentId + " " + silent + "\n");
        writeFile("Messages.txt", "\n" + longId + " " + myId + " 3000 newest message, and a long one"
                + "\n" + myId + " " + otherId + " 2000 older");
        // The unread count is set before the start, so the list opens with the unread background
        // on that row.
        ContactInfo.incrementUnreadOf(app, longId);
        ChatListActivity list = startLoggedIn(myId, me);

        ViewGroup contacts = group(list, R.id.contact_linear_layout);
        // Only contacts with messages are listed, so "silent" is left out.
        assertEquals(2, contacts.getChildCount());
        // The preview keeps 20 characters ("newest message, and ") plus "...". A timestamp of 3000
        // ms is not today, so the date form is shown on the next line.
        assertEquals("newest message, and ...\n" + Util.getDisplayedTimeFromTimestampShort(3000), text(contacts.getChildAt(0), R.id.last_message_text));
        assertEquals(R.drawable.rounded_corners_unread, background((ViewGroup) contacts.getChildAt(0)));
        assertEquals(other, text(contacts.getChildAt(1), R.id.friendTemplateUsername));
        assertEquals(R.drawable.rounded_corners_read, background((ViewGroup) contacts.getChildAt(1)));
        // The refreshed name is cut to 10 characters plus "...", for example 12 characters become
        // 10 then "...".
        await("name refreshed from the server", () -> topContact(list).equals(longName.substring(0, 10) + "..."));

        contacts.getChildAt(0).performClick();
        // Clicking a row sets the current chat ID and clears its unread count before the chat
        // opens.
        assertEquals(longId, AccountManager.idCurrentlyMessaging);
        assertEquals(0, ContactInfo.getUnreadCountOf(app, longId));
        follow(list, IndividualChatActivity.class);
        click(list, R.id.chatSocialBtn);
        follow(list, SocialScreenActivity.class);
        click(list, R.id.settingsBtn);
        follow(list, SettingsActivity.class);
    }

    @Test
    public void chatListStartsFromManyContactsWithoutMessagesAndAMessageOfAnUnsavedContact() throws Exception {
        String me = newName("many");
        String myId = newAccount(me);
        // 32 contacts, every other one without messages: enough for the sort to merge runs
        StringBuilder contacts = new StringBuilder();
        StringBuilder messages = new StringBuilder();
        for (int i = 1; i <= 32; i++) {
            // Contact IDs run from 100001 to 100032.
            contacts.append(100000 + i).append(" name").append(i).append('\n');
            // Only even contacts get a message, at i × 1000 ms, so 32 has the newest, at 32000.
            if (i % 2 == 0) messages.append('\n').append(100000 + i).append(' ').append(myId).append(' ').append(i * 1000).append(" hi");
        }
        writeFile("Contacts.txt", contacts.toString());
        // ID 100050 is not among the saved contacts, and its 50000 ms message is the newest
        // overall.
        writeFile("Messages.txt", messages + "\n" + myId + " 100050 50000 to one not saved");
        ChatListActivity list = startLoggedIn(myId, me);

        ViewGroup shown = group(list, R.id.contact_linear_layout);
        // 16 contacts with messages, plus one row for the unsaved ID, give 17; the odd contacts
        // are left out.
        assertEquals(17, shown.getChildCount());
        assertEquals("to one not saved\n" + Util.getDisplayedTimeFromTimestampShort(50000), text(shown.getChildAt(0), R.id.last_message_text));
        // The newest saved contact, 100032 at 32000, comes second.
        assertEquals("hi\n" + Util.getDisplayedTimeFromTimestampShort(32000), text(shown.getChildAt(1), R.id.last_message_text));
    }

    @Test
    public void conversationShowsTheLast40MessagesOwnOnesOnTheRightAfterARestart() throws Exception {
        String me = newName("hist");
        String bob = newName("bob");
        String myId = newAccount(me);
        String bobId = newAccount(bob);
        AccountManager.saveLoginDetails(app, PASSWORD, myId, me);
        // Sets the app up with no screens, so messages can be saved directly through
        // AccountManager.
        AccountManager.initialiseApp(app);
        // 45 messages with timestamps 1000 + i: even ones are sent ("mine i") and odd ones
        // received ("his i").
        for (int i = 0; i < 45; i++) {
            if (i % 2 == 0) AccountManager.saveSentMessage(app, ZMessage.fromSentMessage(bobId, 1000 + i, "mine " + i, app));
            else AccountManager.saveReceivedMessage(app, ZMessage.fromReceivedMessage(bobId, 1000 + i, "his " + i, app));
        }

        // The restart drops what is held in memory, so the chat must be read back from the files.
        restart();
        ChatListActivity list = startLoggedIn(myId, me);
        group(list, R.id.contact_linear_layout).getChildAt(0).performClick();
        IndividualChatActivity chat = follow(list, IndividualChatActivity.class);
        // Only the last 40 of the 45 are shown, numbers 5 to 44: number 5 is odd, so received and
        // on the left, and 44 is even, so sent and on the right.
        assertEquals(40, group(chat, R.id.individual_chat_linear_layout).getChildCount());
        assertEquals("his 5 (left)", shown(chat, 0));
        assertEquals("mine 44 (right)", shown(chat, 39));
    }
}
