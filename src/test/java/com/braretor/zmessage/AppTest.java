package com.braretor.zmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import General.AccountManager;
import General.FriendRequestManager;
import General.ServerUpdateManager;
import General.SuggestedUsersManager;
import General.Util;
import Networking.ConnectionToServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in Robolectric against the server stand-ins of stubs/ (stubs/start). Each test begins as a
 * fresh start of the app: Robolectric gives it new files and preferences, and the statics are cleared here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DOMAIN = "xmpp.zmessage.example";
    static final String PASSWORD = "s&cr+t=1%";   // a form must encode its symbols
    private static int nextName = 10000 + new Random().nextInt(80000);   // five digits: a prefix of up to 7 letters fits
    private static final OkHttpClient web = new OkHttpClient();

    Application app;
    private ServiceController<ConnectionService> service;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @Before
    public void freshStart() {
        app = RuntimeEnvironment.getApplication();
        AccountManager.isInitialised = false;
        AccountManager.contactMap = null;
        AccountManager.chatListActivity = null;
        AccountManager.individualChatActivity = null;
        AccountManager.socialScreenActivity = null;
        AccountManager.friendsSet = AccountManager.friendReqsSet = false;
        FriendRequestManager.friendRequests = null;
        SuggestedUsersManager.suggestedUsers = null;
        ConnectionToServer.isLoggedIn = false;
    }

    /** the app's process ends and starts again: its receivers go, its files and preferences stay */
    void restart() {
        ServerUpdateManager.unregisterBroadcastReceivers();
        ShadowLooper.idleMainLooper();
        freshStart();
    }

    /** the app's process ends with the test: its receivers go with it */
    @After
    public void stopConnections() {
        stopService();
        for (XMPPTCPConnection peer : peers) peer.disconnect();
        ServerUpdateManager.unregisterBroadcastReceivers();
    }

    static String newName(String prefix) {
        return prefix + nextName++;
    }

    /** a request straight to the web stand-in, as another device would make it */
    static String web(String php, String params) {
        Request request = new Request.Builder().url("https://" + DOMAIN + "/ZMessage/" + php)
                .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), params)).build();
        try (Response response = web.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String newAccount(String username) {
        String timestamp = "1700000000";
        return web("create_account.php", as(username) + "&timestamp=" + timestamp
                + "&hash=" + Util.MD5(timestamp + username + PASSWORD));
    }

    static String as(String username) {
        return "username=" + username + "&password=" + URLEncoder.encode(PASSWORD, StandardCharsets.UTF_8);
    }

    /** a friend request sent from another device */
    static void requestFriend(String username, String recipientId) {
        web("send_friend_request.php", as(username) + "&recipient_id=" + recipientId);
    }

    static void befriend(String username, String id, String otherUsername, String otherId) {
        requestFriend(username, otherId);
        web("accept_friend_request.php", as(otherUsername) + "&sender_id=" + id);
    }

    /** a saved login, then the app started as the launcher starts it */
    ChatListActivity startLoggedIn(String id, String username) {
        AccountManager.saveLoginDetails(app, PASSWORD, id, username);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return follow(login, ChatListActivity.class);
    }

    <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** the host's part of starting ConnectionService, once the app has asked for it */
    void startService() {
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), asked.getComponent().getClassName());
        service = Robolectric.buildService(ConnectionService.class, asked).create().startCommand(0, 1);
        await("XMPP login", () -> ConnectionToServer.isLoggedIn);
    }

    void stopService() {
        if (service == null) return;
        service.destroy();
        service = null;
        await("XMPP logout", () -> !ConnectionToServer.isLoggedIn);
    }

    /** another device's XMPP settings for the account */
    static XMPPTCPConnectionConfiguration.Builder device(String id) throws Exception {
        return XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(id, PASSWORD)
                .setXmppDomain(DOMAIN).setHostAddress(InetAddress.getByName(DOMAIN)).setPort(5222);
    }

    /** another device, logged in over XMPP; what it receives goes into the queue */
    XMPPTCPConnection peer(XMPPTCPConnectionConfiguration.Builder device, BlockingQueue<String> received) throws Exception {
        XMPPTCPConnection peer = new XMPPTCPConnection(device.build());
        peers.add(peer);
        peer.connect().login();
        ChatManager.getInstanceFor(peer).addIncomingListener((from, message, chat) -> received.add(message.getBody()));
        return peer;
    }

    XMPPTCPConnection peer(String id) throws Exception {
        return peer(device(id), new LinkedBlockingQueue<>());
    }

    static void send(XMPPTCPConnection from, String toId, String body) throws Exception {
        ChatManager.getInstanceFor(from).chatWith(JidCreate.entityBareFrom(toId + "@" + DOMAIN)).send(body);
    }

    /** runs the main looper, where replies and broadcasts arrive, until the condition holds */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    String file(String name) {
        try {
            return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void writeFile(String name, String contents) throws IOException {
        Files.write(new File(app.getFilesDir(), name).toPath(), contents.getBytes());
    }

    /** a view by id, in an activity or under a view */
    static View find(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    static ViewGroup group(Object root, int id) {
        return (ViewGroup) find(root, id);
    }

    static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    static void click(Object root, int id) {
        find(root, id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
