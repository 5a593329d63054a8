/*
 * Handles sign-in and sign-up. Each button reads the fields, lowercases the username and checks
 * both fields locally, then sends a request through WebRequestHandler. The reply is handled by the
 * broadcast receiver registered for the same action constant. Creating an account takes two steps:
 * a username check whose receiver then calls createAccount. Logging in is a single password check.
 * Both success paths store the returned numeric ID with AccountManager.saveLoginDetails and open
 * the chat list. The is_loading flag, set by showLoadingUI, blocks further taps while a request is
 * outstanding.
 */
package com.braretor.zmessage;

import General.AccountManager;
import General.Util;

import Networking.WebRequestHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends AppCompatActivity {

    /**
     * Alert texts shown under the username or password field; their wording matches the limits
     * checked by the validators below.
     */
    static final String UsernameTakenAlert = "Username taken!";
    static final String PasswordTooShortAlert = "Passwords must be at least 6 characters";
    static final String UsernameLengthInvalidAlert = "Username must be between 2 and 12 characters";
    static final String InvalidUsernameAlert = "Usernames can only contain letters, digits and underscores.";
    static final String InvalidPasswordAlert = "Passwords must contain at least one letter and one digit";
    static final String IncorrectPasswordAlert = "Password incorrect";
    static final String AccountNotCreatedAlert = "Account could not be created";

    BroadcastReceiver accountCreatedReceiver;
    BroadcastReceiver usernameFreeReceiver;
    BroadcastReceiver checkPasswordReceiver;
    /**
     * Last values read from the inputs; the receivers read these later when saving login details.
     */
    String username;
    String password;
    /**
     * True from when a request is sent until a receiver turns loading off; both click handlers
     * return early while it is set.
     */
    boolean is_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Receivers are registered before either button can send a request, so every reply has a
        // listener.
        setUpBroadcastReceivers();

        findViewById(R.id.loginCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccountClicked();
            }
        });

        findViewById(R.id.loginLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logInClicked();
            }
        });

        // Start with the loading text and both alerts hidden; this also sets is_loading to false.
        showLoadingUI(false);
        hideUsernameAlert();
        hidePasswordAlert();

        //LOOK AROUND FOR LOG IN
        System.out.println("AccountManager current ID = " + AccountManager.getID(this));
        // A stored ID other than "-1" is treated as a saved login, so the stored credentials are
        // loaded and the screen is skipped straight to the chat list.
        if (!AccountManager.getID(this).equals("-1")) {
            //LOGGED IN
            username = AccountManager.getUsername(this);
            password = AccountManager.getPassword(this);

            goToChat();
        }
    }

    /**
     * Accepts only ASCII letters, digits and underscore, checked char by char: "ab_1" passes and
     * "ab-1" fails on '-'. An empty string passes here, so usernameLengthValid must be checked as
     * well.
     */
    public static boolean usernameValid(String username) {
        username = username.toLowerCase();
        for (int i=0; i < username.length(); i++) {
            char thisChar = username.charAt(i);
            if (!isLetter(thisChar) && !isDigit(thisChar) && thisChar != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs at least one ASCII letter and one ASCII digit anywhere: "abc123" passes and "abcdef"
     * fails. Other characters are allowed but do not count toward either.
     */
    public static boolean passwordValid(String password) {
        boolean containsLetter = false;
        boolean containsDigit = false;
        for (int i=0; i < password.length(); i++) {
            char thisChar = password.charAt(i);
            if (isLetter(thisChar)) {
                containsLetter = true;
            }
            if (isDigit(thisChar)) {
                containsDigit = true;
            }
        }
        return containsLetter && containsDigit;
    }

    public static boolean usernameLengthValid(String username) {
        // Inclusive bounds: 2 and 12 characters pass, 1 and 13 fail.
        return username.length() >= 2 && username.length() <= 12;
    }

    public static boolean passwordLengthValid(String password) {
        return password.length() >= 6;
    }

    void updateUsername() {
        EditText usernameInput = (EditText)findViewById(R.id.loginUsernameInput);
        // Lowercased here, so validation and every request use the lowercase form; the password
        // keeps its case.
        this.username = usernameInput.getText().toString().toLowerCase();
    }

    void updatePassword() {
        EditText passwordInput = (EditText)findViewById(R.id.loginPasswordInput);
        this.password = passwordInput.getText().toString();
    }

    void usernameAlert(String text) {
        ((TextView)findViewById(R.id.loginUsernameTakenText)).setText(text);
        findViewById(R.id.loginUsernameTakenText).setVisibility(View.VISIBLE);
    }

    void hideUsernameAlert() {
        findViewById(R.id.loginUsernameTakenText).setVisibility(View.GONE);
    }

    void passwordAlert(String text) {
        ((TextView)findViewById(R.id.loginPasswordInvalidText)).setText(text);
        findViewById(R.id.loginPasswordInvalidText).setVisibility(View.VISIBLE);
    }

    void hidePasswordAlert() {
        findViewById(R.id.loginPasswordInvalidText).setVisibility(View.GONE);
    }

    void showLoadingUI(boolean isLoading) {
        findViewById(R.id.loginLoadingText).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        is_loading = isLoading;
    }

    /**
     * Runs all four checks rather than stopping at the first failure, so both fields can show an
     * alert at once. Each field has only one alert view, so a later failure overwrites an earlier
     * one: username "a!" fails both the length and character checks and shows only
     * InvalidUsernameAlert.
     */
    boolean checkUsernameAndPasswordValid() {
        hidePasswordAlert();
        hideUsernameAlert();

        boolean valid = true;
        if (!usernameLengthValid(username)) {
            valid = false;
            usernameAlert(UsernameLengthInvalidAlert);
        }

        if (!usernameValid(username)) {
            valid = false;
            usernameAlert(InvalidUsernameAlert);
        }

        if (!passwordLengthValid(password)) {
            valid = false;
            passwordAlert(PasswordTooShortAlert);
        }

        if (!passwordValid(password)) {
            valid = false;
            passwordAlert(InvalidPasswordAlert);
        }

        return valid;
    }

    void createAccountClicked() {
        // Ignore taps while a request is pending, so two requests never overlap.
        if (is_loading) { return; }

        updateUsername();
        updatePassword();

        if (!checkUsernameAndPasswordValid()) {
            return;
        }

        // Loading stays on through both the username check and the create request that may follow
        // it; only the receivers turn it off.
        showLoadingUI(true);
        WebRequestHandler.sendWebRequest("check_username_free.php", "username=" + username, WebRequestHandler.CHECK_USERNAME_FREE, this);
    }

    void createAccount() {
        // Timestamp in whole seconds. The hash is MD5 of timestamp, username and password joined
        // in that order with no separators: timestamp "100", username "ab" and password "abc123"
        // hash "100ababc123".
        String timeStamp = String.valueOf(System.currentTimeMillis()/1000);
        String hash = Util.MD5(timeStamp + username + password);
        // Only the password is URI-encoded; a username reaching this point holds only letters,
        // digits and underscores.
        WebRequestHandler.sendWebRequest("create_account.php", "username=" + username + "&password=" + Uri.encode(password) + "&timestamp=" + timeStamp + "&hash=" + hash, WebRequestHandler.CREATE_ACCOUNT, this);
    }

    void logInClicked() {
        if (is_loading) { return; }

        updateUsername();
        updatePassword();

        if (!checkUsernameAndPasswordValid()) {
            return;
        }

        login();
    }

    void login() {
        showLoadingUI(true);
        WebRequestHandler.sendWebRequest("check_password.php", "username=" + username + "&password=" + Uri.encode(password), WebRequestHandler.CHECK_PASSWORD, this);
    }

    void setUpBroadcastReceivers() {
        // Removes receivers left from an earlier call before creating new ones. onCreate and
        // onResume both call this, and without it each action would have two receivers, so each
        // reply would be handled twice.
        unregisterReceivers();

        usernameFreeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String results = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Check username free: " + results);
                // Only the exact reply "TRUE" means the name is free; any other reply shows the
                // taken alert.
                if (results.equals("TRUE")) {
                    //USERNAME IS FREE
                    //CREATE ACCOUNT!
                    createAccount();
                    // Return with loading still shown, since createAccount has just sent the
                    // second request.
                    return;
                }

                usernameAlert(UsernameTakenAlert);
                showLoadingUI(false);
            }
        };

        IntentFilter filter = new IntentFilter(WebRequestHandler.CHECK_USERNAME_FREE);
        registerReceiver(usernameFreeReceiver, filter);

        accountCreatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String results = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Create account: " + results);

                // Loading is cleared before parsing, so the buttons work again whether creation
                // succeeded or failed.
                showLoadingUI(false);

                try {
                    // A successful reply is the new numeric ID. Any non-numeric reply throws and
                    // lands in the catch, which shows AccountNotCreatedAlert under the username
                    // field.
                    Integer id = Integer.parseInt(results);
                    System.out.println("Account created!");
                    AccountManager.saveLoginDetails(getApplicationContext(), password, id.toString(), username);
                    goToChat();

                } catch (Exception e) {
                    //ACCOUNT NOT CREATED
                    System.out.println("Exception handling data: " + e.getMessage());
                    usernameAlert(AccountNotCreatedAlert);
                }
            }
        };

        filter = new IntentFilter(WebRequestHandler.CREATE_ACCOUNT);
        this.registerReceiver(accountCreatedReceiver, filter);

        checkPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String results = intent.getStringExtra(WebRequestHandler.BUNDLE_WEB_REQUEST_RETURN);
                System.out.println("Check password: " + results);

                showLoadingUI(false);

                // Any reply that does not start with "TRUE" is treated as a wrong password.
                if (results.startsWith("TRUE")) {
                    //LOGGED IN
                    //GET USER ID
                    try {
                        // substring(4) drops the "TRUE" prefix, so "TRUE42" yields ID 42. A bare
                        // "TRUE" leaves an empty string, parseInt throws, and the catch shows the
                        // incorrect-password alert.
                        Integer id = Integer.parseInt(results.substring(4));
                        System.out.println("First login");
                        AccountManager.saveLoginDetails(getApplicationContext(), password, id.toString(), username);
                        goToChat();

                    } catch (Exception e) {
                        //RESULT ERROR
                        passwordAlert(IncorrectPasswordAlert);
                    }
                } else {
                    //PASSWORD INCORRECT
                    passwordAlert(IncorrectPasswordAlert);
                }
            }
        };

        filter = new IntentFilter(WebRequestHandler.CHECK_PASSWORD);
        registerReceiver(checkPasswordReceiver, filter);
    }

    void unregisterReceivers() {
        // Each field is null until the first registration, so the first call, from onCreate, skips
        // all three.
        if (usernameFreeReceiver != null) {
            unregisterReceiver(usernameFreeReceiver);
        }

        if (accountCreatedReceiver != null) {
            unregisterReceiver(accountCreatedReceiver);
        }

        if (checkPasswordReceiver != null) {
            unregisterReceiver(checkPasswordReceiver);
        }
    }

    private void goToChat() {
        Intent chatIntent = new Intent(this, ChatListActivity.class);
        startActivity(chatIntent);

        // Finishing removes the login screen, so going back from the chat list does not return
        // here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers on every resume; setUpBroadcastReceivers removes the previous set first.
        setUpBroadcastReceivers();
    }

    @Override
    protected void onDestroy() {
        // The receivers are registered on this activity and are removed before it is destroyed.
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * ASCII-only checks: accented letters and non-Latin digits count as neither letter nor digit
     * in usernameValid and passwordValid.
     */
    public static boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    public static boolean isLetter(char c) {
        return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
    }
}
