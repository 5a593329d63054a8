/*
 * Keeps the app's saved account, friends, friend requests, suggestions and contact usernames in
 * step with the server. Each request goes through WebRequestHandler tagged with an action
 * constant, and the reply comes back as a broadcast with that action. The receivers registered
 * here read the reply text from BUNDLE_WEB_REQUEST_RETURN and update AccountManager,
 * FriendRequestManager or SuggestedUsersManager. appContext must be set before any call, and
 * registerBroadcastReceivers must run for replies to be handled. The static field checking carries
 * a pending username change from checkUsernameFreeThenChange to its reply receiver.
 */
package General;

import Networking.WebRequestHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.braretor.zmessage.LoginActivity;

import java.util.ArrayList;

/**
 * Abstract with only static members, so it is used as a static holder and is never instantiated.
 */
public abstract class ServerUpdateManager {
    /**
     * Every method here uses this for saved login details, toasts and receiver registration, so it
     * must be non-null before any of them run.
     */
    public static Context appContext;
    /**
     * A null field means that receiver is not registered; registerBroadcastReceivers tests only
     * updateUsernamesReceiver to decide whether all of them already exist.
     */
    private static BroadcastReceiver getFriendsReceiver, getFriendRequestReceiver, updateFriendsReceiver,
            checkPasswordReceiver, updateUsernamesReceiver, getSuggestedFriendsReceiver, usernameFreeReceiverChange;
    /**
     * Holds the name sent for a free-username check until its reply arrives; the reply receiver
     * reads it, then resets it to null.
     */
    private static String checking;

    /**
     * Updates everything needed to keep the android app intact with the server.
     * Usernames, friend requests, etc
     */
    public static void updateAll(){
        System.out.println("Updating everything from the server");
        // Each call sends its own request, and the matching receiver handles its reply, matched by
        // the action constant passed to sendWebRequest.
        checkLoggedIn();
        updateAllUsernames();
        updateFriendRequests();
        updateFriends();
        updateSuggestedUsers();

    }

    ///checks if the username is free to change to, then changes it if it is. Sends a Toast otherwise.
    public static void checkUsernameFreeThenChange(String name){
        // While a check is pending, further calls return without sending anything or showing a
        // toast.
        if (checking != null) return; //not allowed to check too much at once
        // Both the length and the allowed characters must pass; an invalid name never sets
        // checking, so it cannot block later checks.
        if (LoginActivity.usernameLengthValid(name) && LoginActivity.usernameValid(name)){
            System.out.println("New username is " + name);
            // Set before sending so usernameFreeReceiverChange knows which name to apply when the
            // reply comes.
            checking = name;
            WebRequestHandler.sendWebRequest("check_username_free.php", "username="+name, WebRequestHandler.CHECK_FREE_CHANGE_USERNAME, appContext);
        }else{
            Toast.makeText(appContext, "Invalid username", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Called only from usernameFreeReceiverChange after the server answered TRUE. The toast reads
     * checking, which still equals name here because the receiver clears it only after this call
     * returns.
     */
    private static void changeUsername(String name){
        // The old username must be read before saveLoginDetails below replaces it, since the
        // server identifies the account by it.
        WebRequestHandler.sendWebRequest("change_username.php", "username="+ AccountManager.getUsername(appContext)+ "&" + "password=" + Uri.encode(AccountManager.getPassword(appContext))+ "&"+"new_username="+name, WebRequestHandler.NONE, appContext);
        System.out.println("Changing saved username to " + name);
        // The new name is saved locally straight after sending, because NONE means no reply is
        // handled for this request.
        AccountManager.saveLoginDetails(appContext, AccountManager.getPassword(appContext), AccountManager.getID(appContext), name);
        Toast.makeText(appContext, "Username changed to '" + checking+"'", Toast.LENGTH_SHORT).show();
    }

    /**
     * Check if the new password is valid and change it on the server and in the saved login details
     * @param newPass
     */
    public static void changePassword(String newPass){
        // Invalid passwords send nothing and leave the saved details untouched.
        if (LoginActivity.passwordLengthValid(newPass) && LoginActivity.passwordValid(newPass)){
            // The old password is read from saved details before the save below overwrites it.
            WebRequestHandler.sendWebRequest("change_password.php", "username="+ AccountManager.getUsername(appContext)+ "&" + "old_password=" + Uri.encode(AccountManager.getPassword(appContext))+ "&"+"new_password="+Uri.encode(newPass), WebRequestHandler.NONE, appContext);
            System.out.println("Changing saved password");
            // Keeps the saved ID and username and replaces only the password.
            AccountManager.saveLoginDetails(appContext, newPass, AccountManager.getID(appContext), AccountManager.getUsername(appContext));
            Toast.makeText(appContext, "Password changed", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(appContext, "Password invalid", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set the account as private on the server. Also makes a toast displaying new status
     * @param isPrivate
     */
    public static void setPrivateAccount(boolean isPrivate){
        // The flag is sent as the literal TRUE or FALSE, for example private_account=TRUE when
        // isPrivate is true.
        WebRequestHandler.sendWebRequest("set_private_account.php", "username="+ AccountManager.getUsername(appContext)+ "&" + "password=" + Uri.encode(AccountManager.getPassword(appContext))+ "&"+"private_account="+(isPrivate ? "TRUE":"FALSE"), WebRequestHandler.NONE, appContext);
        Toast.makeText(appContext, "Private account "+(isPrivate ? "enabled":"disabled"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a web request to check if we are still logged in (TRUE followed by the account id if the saved details are valid)
     * The receiver logs out if we aren't logged in
     */
    private static void checkLoggedIn(){
        String username = AccountManager.getUsername(appContext);
        String password = AccountManager.getPassword(appContext);
        // The reply is judged by checkPasswordReceiver, which logs out unless it reads TRUE
        // followed by the saved account ID.
        WebRequestHandler.sendWebRequest("check_password.php", "username="+username+"&password="+Uri.encode(password), WebRequestHandler.CHECK_LOGGED_IN, appContext);
    }

    /**
     * Builds numbered parameters from the contact IDs, for example IDs 7 and 12 give
     * id0=7&id1=12&id_count=2, and no contacts give just id_count=0.
     */
    public static void updateAllUsernames(){
        String idRequest = "";
        int i = 0;
        for (String id:AccountManager.getContactIDs()){
                idRequest+="id"+i+"="+id+"&";
                i++;
        }
        idRequest+="id_count="+i;
        WebRequestHandler.sendWebRequest("get_usernames_from_ids.php", idRequest, WebRequestHandler.GET_USERNAMES, appContext);
    }

    private static void updateFriends(){
        String reqContent = "username="+ AccountManager.getUsername(appContext)+"&password="+ Uri.encode(AccountManager.getPassword(appContext));
        WebRequestHandler.sendWebRequest("get_friends.php", reqContent, WebRequestHandler.GET_FRIENDS, appContext);
    }

    private static void updateFriendRequests(){
        // The list is emptied before sending, so it stays empty until getFriendRequestReceiver
        // fills it from the reply.
        FriendRequestManager.friendRequests = new ArrayList<>();
        WebRequestHandler.sendWebRequest("get_friend_requests.php","username="+AccountManager.getUsername(appContext)+"&password="+Uri.encode(AccountManager.getPassword(appContext)),WebRequestHandler.GET_FRIEND_REQUESTS,appContext);
    }

    private static void updateSuggestedUsers(){
        // Emptied before sending; getSuggestedFriendsReceiver rebuilds it through
        // setSuggestedUsers when the reply arrives.
        SuggestedUsersManager.suggestedUsers = new ArrayList<>();
        WebRequestHandler.sendWebRequest("suggest_friends.php", "username="+AccountManager.getUsername(appContext)+"&password="+Uri.encode(AccountManager.getPassword(appContext)), WebRequestHandler.GET_SUGGESTED_USERS, appContext);
    }


    /**
     * The overload with an export flag exists from API 33; RECEIVER_NOT_EXPORTED limits delivery
     * to broadcasts from this app.
     */
    private static void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterBroadcastReceivers(){
        try {
            // Each receiver is unregistered only when its field is non-null.
            if (updateUsernamesReceiver != null) appContext.unregisterReceiver(updateUsernamesReceiver);
            if (getFriendsReceiver != null) appContext.unregisterReceiver(getFriendsReceiver);
            if (getFriendRequestReceiver != null)appContext.unregisterReceiver(getFriendRequestReceiver);
            if (updateFriendsReceiver != null)appContext.unregisterReceiver(updateFriendsReceiver);
            if (getSuggestedFriendsReceiver != null)appContext.unregisterReceiver(getSuggestedFriendsReceiver);
            if (checkPasswordReceiver != null)appContext.unregisterReceiver(checkPasswordReceiver);
            if (usernameFreeReceiverChange != null)appContext.unregisterReceiver(usernameFreeReceiverChange);
        }catch (IllegalArgumentException e){
            System.out.println("Not unregistering as they weren't registered");
        }
        // Nulling every field lets registerBroadcastReceivers pass its guard and build fresh
        // receivers next time.
        updateUsernamesReceiver = getFriendsReceiver = getFriendRequestReceiver = updateFriendsReceiver =
                getSuggestedFriendsReceiver = checkPasswordReceiver = usernameFreeReceiverChange = null;

    }

    /**
     * register broadcast receivers for updating usernames, getting friends, etc.
     */
    public static void registerBroadcastReceivers(){

        // Receivers already registered stay in place, so no reply is missed while they would be replaced
        if (updateUsernamesReceiver != null) return;

        // Maps the reply to contacts by position, so it relies on getContactIDs returning the IDs
        // in the order updateAllUsernames sent them. For example IDs 7 and 12 with reply ann;bob
        // give contact 7 the name ann and contact 12 the name bob.
        updateUsernamesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcast = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("ID -> Usernames: " + broadcast);
                String[] usernames = broadcast.split(";");
                int i = 0;
                for (String id:AccountManager.getContactIDs()){
                    // A reply with fewer names than contacts leaves the remaining contacts
                    // unchanged.
                    if (i >= usernames.length) break;
                    // Only changed names are updated, and the chat list is refreshed only when it
                    // is open.
                    if (!usernames[i].equals(AccountManager.getContact(id).getUsername())) {
                        AccountManager.getContact(id).updateUsername(usernames[i]);
                        if (AccountManager.chatListActivity != null)
                            AccountManager.chatListActivity.updateUsernameOf(id);
                    }
                    i++;
                }
                // Contacts are saved after every reply, even when no name changed.
                AccountManager.saveContacts(appContext);
            }
        };
        IntentFilter updateUsernamesReceiverIntentFilter=new IntentFilter(WebRequestHandler.GET_USERNAMES);
        registerAppReceiver(updateUsernamesReceiver, updateUsernamesReceiverIntentFilter);

        getFriendsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcast = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Got friends: " + broadcast);
                // The friends reply is a semicolon-separated list handed whole to
                // AccountManager.setFriends.
                AccountManager.setFriends(broadcast.split(";"), appContext);
                // Whichever of the friends and friend-request replies finds the other's flag
                // already set triggers the username refresh, so it runs once both lists have
                // arrived.
                if (AccountManager.friendReqsSet) updateAllUsernames();
                AccountManager.friendsSet = true;
            }
        };
        IntentFilter getFriendsReceiverIntentFilter=new IntentFilter(WebRequestHandler.GET_FRIENDS);
        registerAppReceiver(getFriendsReceiver, getFriendsReceiverIntentFilter);

        getFriendRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcast = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Got friend requests: " + broadcast);
                // Friend requests arrive one per line, unlike friends, which are separated by
                // semicolons.
                FriendRequestManager.setFriendRequests(broadcast.split("\n"), appContext);
                if (AccountManager.friendsSet) updateAllUsernames();
                AccountManager.friendReqsSet = true;
            }
        };
        IntentFilter getFriendReqsReceiverIntentFilter=new IntentFilter(WebRequestHandler.GET_FRIEND_REQUESTS);
        registerAppReceiver(getFriendRequestReceiver, getFriendReqsReceiverIntentFilter);

        getSuggestedFriendsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcast = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Got suggested friends: " + broadcast);
                // Each line holds id;mutualFriends;username, and setSuggestedUsers stops at the
                // first empty line.
                SuggestedUsersManager.setSuggestedUsers(broadcast.split("\n"), appContext);
            }
        };
        IntentFilter getSuggestedFriendsReceiverIntentFilter=new IntentFilter(WebRequestHandler.GET_SUGGESTED_USERS);
        registerAppReceiver(getSuggestedFriendsReceiver, getSuggestedFriendsReceiverIntentFilter);

        // This broadcast carries no reply to read; it only triggers a refetch of friends and
        // suggested users.
        updateFriendsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Friends changed, updating");
                updateFriends();
                updateSuggestedUsers();
            }
        };
        IntentFilter updateFriendsReceiverIntentFilter=new IntentFilter(WebRequestHandler.NORETURN_UPDATE_FRIENDS);
        registerAppReceiver(updateFriendsReceiver, updateFriendsReceiverIntentFilter);

        checkPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcast = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Still logged in?: " + broadcast);
                // The reply is expected as TRUE followed directly by the account ID, for example
                // TRUE42.
                String isLoggedIn = broadcast.substring(0, 4);
                boolean loggedIn = false;
                if (isLoggedIn.equals("TRUE")){
                    try{
                        // Parsing and reformatting drops leading zeros, so TRUE042 yields 42; a
                        // non-numeric remainder throws and counts as logged out.
                        String id = String.valueOf(Integer.parseInt(broadcast.substring(4)));
                        loggedIn = (id.equals(AccountManager.getID(appContext)));
                    }catch (Exception e){
                        loggedIn = false;
                    }
                }
                // A reply not starting with TRUE, or one whose ID differs from the saved ID, logs
                // the account out.
                if (!loggedIn){
                    System.out.println("We are no longer logged in!");
                    Toast.makeText(appContext, "You have been logged out", Toast.LENGTH_SHORT).show();
                    AccountManager.logOut(appContext);
                }

            }
        };
        IntentFilter checkLoggedInIntentFilter=new IntentFilter(WebRequestHandler.CHECK_LOGGED_IN);
        registerAppReceiver(checkPasswordReceiver, checkLoggedInIntentFilter);

        usernameFreeReceiverChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcast = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Check username free: " + broadcast);
                // Only an exact TRUE applies the change; any other reply is reported as the name
                // being taken.
                if (broadcast.equals("TRUE")) changeUsername(checking);
                else Toast.makeText(appContext, "Username '"+checking+"' is taken", Toast.LENGTH_SHORT).show();
                // Cleared after either branch so checkUsernameFreeThenChange accepts the next
                // request.
                checking = null;
            }
        };
        IntentFilter usernameFreeIntentFilterChange=new IntentFilter(WebRequestHandler.CHECK_FREE_CHANGE_USERNAME);
        registerAppReceiver(usernameFreeReceiverChange, usernameFreeIntentFilterChange);
    }
}
