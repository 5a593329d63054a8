/*
 * Posts form data to PHP scripts under one base URL on a background thread. The response body goes
 * back to the app as a broadcast whose action is the caller's constant, with the body in the
 * BUNDLE_WEB_REQUEST_RETURN extra. NONE sends nothing back.
 */
package Networking;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebRequestHandler {
    private static final String myURL = "https://xmpp.zmessage.example/ZMessage/";
    /**
     * One client is shared by all requests, so its connections and threads are reused.
     */
    private static OkHttpClient client = new OkHttpClient();
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    /**
     * These are broadcast actions that callers pick to get a reply. NONE is checked before
     * broadcasting and suppresses the reply.
     */
    public static final String NONE = "com.braretor.zmessage.none";
    public static final String BUNDLE_WEB_REQUEST_RETURN = "com.braretor.zmessage.web_request_return";
    public static final String CHECK_USERNAME_FREE = "com.braretor.zmessage.check_username_free";
    public static final String CREATE_ACCOUNT = "com.braretor.zmessage.create_account";
    public static final String CHECK_PASSWORD = "com.braretor.zmessage.check_password";
    public static final String CHECK_LOGGED_IN = "com.braretor.zmessage.check_password2";
    public static final String CHECK_FREE_CHANGE_USERNAME = "com.braretor.zmessage.change_username";
    public static final String SEARCH_USER = "com.braretor.zmessage.search_user";
    public static final String REJECT_FRIEND_REQUEST = "com.braretor.zmessage.reject_friend_request";
    public static final String GET_FRIENDS = "com.braretor.zmessage.get_friends";
    public static final String NORETURN_UPDATE_FRIENDS = "com.braretor.zmessage.noreturn_update_friends";
    public static final String GET_FRIEND_REQUESTS = "com.braretor.zmessage.get_friend_requests";
    public static final String GET_SUGGESTED_USERS = "com.braretor.zmessage.get_suggested_users";
    public static final String GET_USERNAMES = "com.braretor.zmessage.get_usernames_from_ids";

    /**
     * Returns at once, and each call starts its own thread. Params must already be form-encoded.
     */
    public static void sendWebRequest(String filePHP, String params, final String broadcast, final Context context){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = postURL(myURL + filePHP, params);
                    System.out.println("Return = " + response);
                    // On an IOException nothing is broadcast, so a receiver waiting for a reply
                    // gets none.
                    if(!broadcast.equals(NONE)) {
                        Intent intent = new Intent(broadcast);
                        // setPackage keeps the response inside this app.
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(BUNDLE_WEB_REQUEST_RETURN,response);
                        context.sendBroadcast(intent);
                    }
                } catch(IOException ioe){
                    System.out.println("IO Exception when sending web request");
                }
            }
        });
        t.start();
    }

    //Posts the parameters (name=value pairs joined by &, each value URL-encoded) to url as a form, so that no password
    //stands in the url or the log, and returns the response body
    private static String postURL(String url, String parameters) throws IOException{
        System.out.println("Post to " + url);
        Request request = new Request.Builder().url(url).post(RequestBody.create(FORM, parameters)).build();
        // try-with-resources closes the response after the body is read in full. The body is
        // returned whatever the HTTP status is.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
