/*
 * Keeps one XMPP session open through Smack for the stored account. It turns incoming chat
 * messages into saved ZMessages, in-app broadcasts and notifications, and sends the messages that
 * UI code asks for by broadcast. attemptConnect must run first: it builds the connection, logs in,
 * turns on automatic reconnection and registers the incoming-message listener and the send
 * receiver. On authentication the message archive (MAM) is queried for messages newer than the
 * stored last-online mark, and each one goes to incoming or own-message handling. The listener
 * callbacks and disconnect keep the static isLoggedIn flag and the last-online mark in step with
 * the connection.
 */
package Networking;

import DataStructures.ZMessage;

import General.AccountManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.braretor.zmessage.ChatListActivity;
import com.braretor.zmessage.ConnectionService;
import com.braretor.zmessage.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.mam.element.MamElements;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

public class ConnectionToServer implements ConnectionListener {
    /**
     * Used as the host and the XMPP domain, and as the only domain whose senders
     * handleIncomingMessage accepts.
     */
    private static final String server = "xmpp.zmessage.example";
    /**
     * Static, so it is shared by all instances; authenticated sets it, and every close path and
     * disconnect clear it.
     */
    public static boolean isLoggedIn = false;

    private Context applicationContext;
    XMPPTCPConnection conn;
    private String JID, PWD;
    private BroadcastReceiver receiveIntentFromUI;

    /**
     * Contacts are loaded first because later friend checks and notification names read them
     * through AccountManager.
     */
    public ConnectionToServer(Context applicationContext) {
        AccountManager.loadContacts(applicationContext);
        // The application context is kept, and later receiver registration and broadcasts go
        // through it.
        this.applicationContext = applicationContext.getApplicationContext();
        this.JID = AccountManager.getID(applicationContext);
        this.PWD = AccountManager.getPassword(applicationContext);
    }

    public void attemptConnect() throws SmackException, IOException, XMPPException, InterruptedException {
        System.out.println("Attempting to connect");
        // Credentials are read again on each attempt, so an account changed after construction is
        // used.
        JID = AccountManager.getID(applicationContext);
        PWD = AccountManager.getPassword(applicationContext);
        // The host is resolved once here, and setHostAddress makes Smack connect to that address.
        InetAddress addr = InetAddress.getByName(server);
        XMPPTCPConnectionConfiguration.Builder builder =
                XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(JID, PWD)
                .setResource("ZMessage").setHost(server).setXmppDomain(server).setHostAddress(addr);
        // 5222 is the standard XMPP client-to-server port.
        builder.setPort(5222);
        // A connection left by a failed attempt is closed, without its close counting as going offline
        if (conn != null) { conn.removeConnectionListener(this); conn.disconnect(); }
        conn = new XMPPTCPConnection(builder.build());
        conn.addConnectionListener(this);
        System.out.println("Attempting login...");
        conn.connect();
        // A successful login fires authenticated(), which loads archived messages and moves the
        // last-online mark.
        conn.login();
        ReconnectionManager.setEnabledPerDefault(true);
        // setEnabledPerDefault covers connections made later, so reconnection is also enabled
        // explicitly for this one.
        ReconnectionManager rm = ReconnectionManager.getInstanceFor(conn);
        rm.enableAutomaticReconnection();
        // Registration happens only after connect and login succeed, so a throw from either leaves
        // no listener or receiver for this attempt.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        ChatManager manager = ChatManager.getInstanceFor(conn);
        manager.addIncomingListener(new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
                System.out.println("Message received: " + message.getBody() + " from " + message.getFrom());
                // Live messages are stamped with the local clock, and the mark is moved after
                // saving so the next archive query starts past this message.
                handleIncomingMessage(message, System.currentTimeMillis());
                AccountManager.updateLastOnlineTimestamp(applicationContext);
            }
        });

        receiveIntentFromUI = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The body and the recipient come from ConnectionService's extra keys, and the
                // recipient must be a bare JID.
                sendMessage(intent.getStringExtra(ConnectionService.BUNDLE_MESSAGE_BODY), intent.getStringExtra(ConnectionService.BUNDLE_TO));
            }
        };
        IntentFilter intentFilterSendMessage = new IntentFilter();
        intentFilterSendMessage.addAction(ConnectionService.SEND_MESSAGE);
        // From Android 13 a receiver must state whether it is exported, and RECEIVER_NOT_EXPORTED
        // limits it to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(receiveIntentFromUI,intentFilterSendMessage,Context.RECEIVER_NOT_EXPORTED);
        } else {
            applicationContext.registerReceiver(receiveIntentFromUI,intentFilterSendMessage);
        }
    }

    private void handleIncomingMessage(Message message, long timestamp){
        String address = message.getFrom().toString();
        // Example: "alice@host/phone" splits on "@" to "host/phone", then on "/" to "host", which
        // is then compared with server.
        String addressServer = address.split("@")[1].split("/")[0];
        if(!addressServer.equals(server)){
            System.out.println("Wrong address!");
            return;
        }
        String addressName = address.split("@")[0];
        // In friends-only mode, a sender who is not a contact or not marked as a friend is dropped
        // without saving, broadcasting or notifying.
        if(AccountManager.getFriendsOnly(applicationContext)){
            if(!AccountManager.isContact(addressName)) return;
            if(!AccountManager.getContact(addressName).getIsFriend()) return;
        }
        ZMessage zMessage = ZMessage.fromReceivedMessage(addressName,timestamp,message.getBody(),applicationContext);
        AccountManager.saveReceivedMessage(applicationContext,zMessage);
        Intent updateList = new Intent(ConnectionService.NEW_MESSAGE);
        // setPackage limits delivery of the broadcast to this app's receivers.
        updateList.setPackage(applicationContext.getPackageName());
        updateList.putExtra(ConnectionService.BUNDLE_FROM,addressName);
        updateList.putExtra(ConnectionService.BUNDLE_MESSAGE_BODY,message.getBody());
        applicationContext.sendBroadcast(updateList);
        sendNotification(zMessage);
    }

    /**
     * Archived messages this account sent are saved as sent to the local part of the recipient. A
     * message with no recipient is skipped.
     */
    private void handlePastMessageFromMyself(Message message, long timestamp){
        if(message.getTo() == null) return;
        String address = message.getTo().toString();
        String addressName = address.split("@")[0];
        ZMessage zMessage = ZMessage.fromSentMessage(addressName,timestamp,message.getBody(),applicationContext);
        AccountManager.saveSentMessage(applicationContext,zMessage);
        Intent updateList = new Intent(ConnectionService.NEW_MESSAGE);
        updateList.setPackage(applicationContext.getPackageName());
        updateList.putExtra(ConnectionService.BUNDLE_FROM,zMessage.getSenderID());
        updateList.putExtra(ConnectionService.BUNDLE_TO,zMessage.getRecipientID());
        updateList.putExtra(ConnectionService.BUNDLE_MESSAGE_BODY,zMessage.getContent());
        applicationContext.sendBroadcast(updateList);
    }

    private void sendNotification(ZMessage zMessage){
        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent chatListIntent = new Intent(applicationContext, ChatListActivity.class);
        PendingIntent pendingChatListIntent = PendingIntent.getActivity(applicationContext, 0, chatListIntent, 0);
        // This fallback stays when the contact lookup throws a NullPointerException, which is the
        // case for a sender with no stored contact.
        String userName = "User"+zMessage.getSenderID();
        try{
            userName = AccountManager.getContact(zMessage.getSenderID()).getUsername();
        } catch(NullPointerException e){
            System.out.println("Couldn't find username of " + zMessage.getSenderID());
        }
        Notification notification = new Notification.Builder(applicationContext)
                .setContentTitle(userName)
                .setWhen(System.currentTimeMillis())
                .setContentText(zMessage.getContent())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingChatListIntent)
                .setAutoCancel(true)
                .build();
        // The ID comes from the sender's ID, so a new message from the same sender replaces that
        // sender's earlier notification.
        notificationManager.notify(zMessage.getSenderID().hashCode(), notification);
    }

    /**
     * Fetches up to 100 archived messages newer than the last-online mark. Messages and their
     * result extensions are paired by index, and any exception is printed rather than thrown.
     */
    public void getMAMMessages(){
        try{
            MamManager mamManager = MamManager.getInstanceFor(conn);
            if (!mamManager.isSupported()) {
                System.out.println("MAM not supported!");
            }
            // Enable MAM
            mamManager.enableMamForAllMessages();
            long lastOnline = AccountManager.getLastOnlineTimestamp(applicationContext);
            System.out.println("Loading from lastOnline = " + lastOnline);
            // Get the messages
            Date dateStart = new Date(lastOnline);
            // queryLastPage with a page size of 100 returns only the newest 100 matches since
            // dateStart.
            MamManager.MamQuery historyQuery = mamManager.queryArchive(MamManager.MamQueryArgs.builder()
                    .setResultPageSize(100)
                    .queryLastPage()
                    .limitResultsSince(dateStart)
                    .build());
            List<MamElements.MamResultExtension> mamExt = historyQuery.getMamResultExtensions();
            List<Message> messages = historyQuery.getMessages();
            for(int i=0;i<messages.size();i++){
                Message message = messages.get(i);
                MamElements.MamResultExtension result = mamExt.get(i);
                if(message.getBody() == null) continue;
                // The archive's delay stamp is used, so saved messages keep their server time
                // rather than the time of the query.
                long timestamp = result.getForwarded().getDelayInformation().getStamp().getTime();
                // The strict comparison drops a message stamped exactly at the mark. For example,
                // with lastOnline 1000, a stamp of 1000 is skipped and a stamp of 1001 is kept.
                if(timestamp <= lastOnline) continue;
                System.out.println("MAM message from " + message.getFrom() + ": " + message.getBody() + "; Timestamp = " + timestamp);
                System.out.println("Last online = " + lastOnline);
                // A sender whose local part equals JID is this account, so the message is stored
                // as sent rather than received.
                if(!message.getFrom().toString().split("@")[0].equals(JID)) handleIncomingMessage(message, timestamp);
                else handlePastMessageFromMyself(message, timestamp);
            }
        } catch (Exception e) {
            System.out.println("Error while getting MAM messages: " + e.getMessage());
            e.printStackTrace();
        }
    }

    //to must be a bare JID of the form name@server
    private void sendMessage(String body, String to) {
        System.out.println("SENDING " + body + " TO " + to);
        try{
            // A malformed address throws here, and the catch below shows the "not sent" toast.
            EntityBareJid jid = JidCreate.entityBareFrom(to);
            ChatManager chatManager = ChatManager.getInstanceFor(conn);
            Chat chat = chatManager.chatWith(jid);
            Message newMessage = new Message(jid, Message.Type.chat);
            newMessage.setBody(body);
            System.out.println("SENDING " +newMessage.toXML("namespace"));
            chat.send(newMessage);
            // Only a message that went out moves the mark, so the archive still gives what came in while offline
            AccountManager.updateLastOnlineTimestamp(applicationContext);
        } catch(Exception e){
            System.out.println("Error while sending message: " + e.getMessage());
            Toast.makeText(applicationContext, "Message not sent", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * conn is set to null, so a second call only refreshes the mark and the flag. The UI's send
     * receiver goes with the connection, so a later connection's is the only one.
     */
    public void disconnect(){
        System.out.println("Disconnecting...");
        // The receiver is unregistered before the connection closes, so no send request reaches a
        // null conn.
        if(receiveIntentFromUI != null) applicationContext.unregisterReceiver(receiveIntentFromUI);
        receiveIntentFromUI = null;
        if(conn != null) conn.disconnect();
        conn = null;
        AccountManager.updateLastOnlineTimestamp(applicationContext);
        isLoggedIn = false;
    }

    @Override
    public void connected(XMPPConnection connection) {
        System.out.println("Connected! :D");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // The flag is set before the archive query, and the mark is moved only after it, so the
        // query still uses the previous mark. This also runs after an automatic reconnection,
        // which loads what was missed.
        isLoggedIn = true;
        System.out.println("Authenticated successfully!");
        getMAMMessages();
        AccountManager.updateLastOnlineTimestamp(applicationContext);
    }

    @Override
    public void connectionClosed() {
        // Closing and closing on error both clear the flag and move the mark to the moment the
        // connection went away.
        isLoggedIn = false;
        System.out.println("Connection closed :(");
        AccountManager.updateLastOnlineTimestamp(applicationContext);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        isLoggedIn = false;
        System.out.println("Connection closed due to error");
        System.out.println("Error: " + e.getMessage());
        AccountManager.updateLastOnlineTimestamp(applicationContext);
    }
}
