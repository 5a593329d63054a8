// Stand-in for the app's web endpoint, https://xmpp.zmessage.example/ZMessage/<name>.php (Networking/WebRequestHandler):
// HTTPS on 127.0.0.1:443 with the JDK alone, the parameters posted as a form. Accounts, friendships, friend requests
// and private flags are kept in memory; an account's ID and password are registered with the XMPP stand-in through prosodyctl.
// Run by stubs/start: java stubs/WebEndpoint.java <server.p12> <prosody config>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebEndpoint {

    static final String XMPP_DOMAIN = "xmpp.zmessage.example";

    static class Account {
        final String id;
        String username, password;
        boolean isPrivate;
        final Set<String> friends = new LinkedHashSet<>();
        final Map<String, Long> requestsToMe = new LinkedHashMap<>();   // sender ID -> time in seconds

        Account(String id, String username, String password) {
            this.id = id;
            this.username = username;
            this.password = password;
        }
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();   // ID -> account
    static String prosodyConfig;

    public static void main(String[] args) throws Exception {
        prosodyConfig = args[1];
        char[] storePassword = "zmessage".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/ZMessage/", WebEndpoint::handle);
        server.start();
        System.out.println("Web endpoint stand-in listening on 127.0.0.1:443");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/ZMessage/".length()).replace(".php", "");
        Map<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String reply = answer(name, params);
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        System.out.println(name + " " + params + " -> " + reply);
        exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String answer(String name, Map<String, String> p) {
        switch (name) {
            case "check_username_free":
                return byName(p.get("username")) == null ? "TRUE" : "FALSE";
            case "create_account":
                return createAccount(p.get("username"), p.get("password"), p.get("timestamp"), p.get("hash"));
            case "check_password": {
                Account me = login(p.get("username"), p.get("password"));
                return me == null ? "FALSE" : "TRUE" + me.id;
            }
            case "get_usernames_from_ids": {
                List<String> names = new ArrayList<>();
                for (int i = 0; i < Integer.parseInt(p.get("id_count")); i++) {
                    Account a = accounts.get(p.get("id" + i));
                    names.add(a == null ? "" : a.username);
                }
                return String.join(";", names);
            }
            case "search_user": {
                StringBuilder lines = new StringBuilder();
                for (Account a : accounts.values()) {
                    if (!a.isPrivate && a.username.contains(p.get("term"))) lines.append(a.id).append(';').append(a.username).append('\n');
                }
                return lines.toString();
            }
        }

        String password = p.containsKey("old_password") ? p.get("old_password") : p.get("password");
        Account me = login(p.get("username"), password);
        switch (name) {
            case "get_friends":
                return me == null ? "" : String.join(";", me.friends);
            case "get_friend_requests": {
                if (me == null) return "";
                StringBuilder lines = new StringBuilder();
                for (Map.Entry<String, Long> request : me.requestsToMe.entrySet()) {
                    lines.append(request.getKey()).append(';').append(request.getValue()).append('\n');
                }
                return lines.toString();
            }
            case "suggest_friends":
                return me == null ? "" : suggestFriends(me);
        }

        if (me == null) return "FALSE";
        switch (name) {
            case "send_friend_request": {
                Account to = accounts.get(p.get("recipient_id"));
                if (to == null || to == me || me.friends.contains(to.id) || to.requestsToMe.containsKey(me.id)) return "FALSE";
                to.requestsToMe.put(me.id, System.currentTimeMillis() / 1000);
                return "TRUE";
            }
            case "accept_friend_request": {
                Account from = accounts.get(p.get("sender_id"));
                if (from == null || me.requestsToMe.remove(from.id) == null) return "FALSE";
                me.friends.add(from.id);
                from.friends.add(me.id);
                from.requestsToMe.remove(me.id);
                return "TRUE";
            }
            case "reject_friend_request":
                return me.requestsToMe.remove(p.get("sender_id")) == null ? "FALSE" : "TRUE";
            case "remove_friend": {
                Account friend = accounts.get(p.get("friend_id"));
                if (friend == null || !me.friends.remove(friend.id)) return "FALSE";
                friend.friends.remove(me.id);
                return "TRUE";
            }
            case "change_username": {
                String newName = p.get("new_username");
                if (byName(newName) != null) return "FALSE";
                me.username = newName;
                return "TRUE";
            }
            case "change_password": {
                String newPassword = p.get("new_password");
                if (!registerWithXmpp(me.id, newPassword)) return "FALSE";
                me.password = newPassword;
                return "TRUE";
            }
            case "set_private_account":
                me.isPrivate = "TRUE".equals(p.get("private_account"));
                return "TRUE";
        }
        return null;
    }

    static String createAccount(String username, String password, String timestamp, String hash) {
        if (username == null || password == null || byName(username) != null) return "FALSE";
        if (!md5(timestamp + username + password).equals(hash)) return "FALSE";
        String id = String.valueOf(accounts.size() + 1);
        if (!registerWithXmpp(id, password)) return "FALSE";
        accounts.put(id, new Account(id, username, password));
        return id;
    }

    /** friends of my friends who are not me, not my friends and not private; most mutual friends first */
    static String suggestFriends(Account me) {
        Map<String, Integer> mutual = new LinkedHashMap<>();
        for (String friendId : me.friends) {
            for (String candidateId : accounts.get(friendId).friends) {
                if (candidateId.equals(me.id) || me.friends.contains(candidateId) || accounts.get(candidateId).isPrivate) continue;
                mutual.merge(candidateId, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(mutual.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, Integer> entry : ranked) {
            lines.append(entry.getKey()).append(';').append(entry.getValue()).append(';').append(accounts.get(entry.getKey()).username).append('\n');
        }
        return lines.toString();
    }

    static Account byName(String username) {
        for (Account a : accounts.values()) {
            if (a.username.equals(username)) return a;
        }
        return null;
    }

    static Account login(String username, String password) {
        Account a = byName(username);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** creates the XMPP account, or replaces its password */
    static boolean registerWithXmpp(String id, String password) {
        try {
            Process prosodyctl = new ProcessBuilder("prosodyctl", "--config", prosodyConfig, "register", id, XMPP_DOMAIN, password)
                    .inheritIO().start();
            return prosodyctl.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
