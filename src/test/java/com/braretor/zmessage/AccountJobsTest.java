/*
 * Runs the account flows end to end: LoginActivity built in Robolectric, with each result checked
 * both in AccountManager's saved login and by direct web requests made through the AppTest
 * helpers. Every test makes its own accounts with newName, so names do not clash with accounts
 * already on the server. The helpers open, submit and dataCleared share the login field, so open
 * must run before submit. Any activity the app starts is picked up with follow, which also asserts
 * its class.
 */
package com.braretor.zmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.EditText;

import General.AccountManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTest {

    /**
     * Set by open and read by submit and the tests; each open replaces it with a newly built
     * activity.
     */
    LoginActivity login;

    void open() {
        // setup() takes the activity through create, start and resume, so its input views exist
        // before submit fills them.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * click also idles the main looper, so checks that the app makes at once, such as the
     * validation alerts, can be asserted straight after; server replies still need await.
     */
    void submit(int button, String username, String password) {
        ((EditText) login.findViewById(R.id.loginUsernameInput)).setText(username);
        ((EditText) login.findViewById(R.id.loginPasswordInput)).setText(password);
        click(login, button);
    }

    boolean dataCleared() {
        // Robolectric's ActivityManager shadow records whether the app asked to clear its user
        // data, and the tests take that as the sign of being logged out.
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared();
    }

    @Test
    public void appStartsOnTheLoginScreen() {
        open();
        assertTrue(login.findViewById(R.id.loginUsernameInput) instanceof EditText);
        assertTrue(login.findViewById(R.id.loginPasswordInput) instanceof EditText);
        assertEquals("Log in", text(login, R.id.loginLogin));
        assertEquals("Create account", text(login, R.id.loginCreateAccount));
        // The loading text stays hidden until a request is under way.
        assertEquals(View.GONE, login.findViewById(R.id.loginLoadingText).getVisibility());
    }

    @Test
    public void createAccountSavesTheLoginAndOpensTheChatList() {
        String name = newName("new");
        open();
        // The name is typed in upper case but expected back in lower case at the next assertion,
        // so the app must fold the case before saving.
        submit(R.id.loginCreateAccount, name.toUpperCase(), PASSWORD);
        // "-1" is the ID AccountManager reports while no login is saved, so this waits for the
        // server's reply to be handled.
        await("account created", () -> !AccountManager.getID(app).equals("-1"));
        assertEquals(name, AccountManager.getUsername(app));
        assertEquals(PASSWORD, AccountManager.getPassword(app));
        // check_password.php answers "TRUE" followed by the account ID, which proves that the
        // server got the same password, symbols included, after form encoding.
        assertEquals("TRUE" + AccountManager.getID(app), web("check_password.php", as(name)));
        follow(login, ChatListActivity.class);
    }

    @Test
    public void createAccountRefusesATakenNameAndInvalidDetails() {
        String taken = newName("taken");
        newAccount(taken);
        open();
        submit(R.id.loginCreateAccount, taken, PASSWORD);
        // The taken name passes the local checks, so the alert appears only after the server
        // answers.
        await("taken alert", () -> login.findViewById(R.id.loginUsernameTakenText).getVisibility() == View.VISIBLE);
        assertEquals(LoginActivity.UsernameTakenAlert, text(login, R.id.loginUsernameTakenText));
        assertEquals(View.GONE, login.findViewById(R.id.loginLoadingText).getVisibility());

        String free = newName("free");
        // Each row holds a username, a password, the expected username alert and the expected
        // password alert, where null means that text stays hidden. "a" is too short and
        // "thirteenchars" (13 letters) too long. "no-dash" has a refused character. "abc12" has
        // only 5 characters, and passwords made of only letters or only digits are refused. The
        // rows use the valid free name wherever only the password is tested.
        String[][] cases = {
                {"a", PASSWORD, LoginActivity.UsernameLengthInvalidAlert, null},
                {"thirteenchars", PASSWORD, LoginActivity.UsernameLengthInvalidAlert, null},
                {"no-dash", PASSWORD, LoginActivity.InvalidUsernameAlert, null},
                {free, "abc12", null, LoginActivity.PasswordTooShortAlert},
                {free, "abcdefg", null, LoginActivity.InvalidPasswordAlert},
                {free, "1234567", null, LoginActivity.InvalidPasswordAlert},
        };
        for (String[] c : cases) {
            submit(R.id.loginCreateAccount, c[0], c[1]);
            // The message prefix names the row, so a failure shows which case broke.
            assertEquals(c[0] + "/" + c[1], c[2] == null ? View.GONE : View.VISIBLE, login.findViewById(R.id.loginUsernameTakenText).getVisibility());
            assertEquals(c[0] + "/" + c[1], c[3] == null ? View.GONE : View.VISIBLE, login.findViewById(R.id.loginPasswordInvalidText).getVisibility());
            if (c[2] != null) assertEquals(c[2], text(login, R.id.loginUsernameTakenText));
            if (c[3] != null) assertEquals(c[3], text(login, R.id.loginPasswordInvalidText));
            // The rows are asserted with no await, and the loading text stays hidden, so every row
            // must be refused before any request starts.
            assertEquals(View.GONE, login.findViewById(R.id.loginLoadingText).getVisibility());
        }
        // Gives any request sent by mistake time to reach the server before the name is checked.
        sleep(300);
        // "TRUE" means no account was made under the free name by any row.
        assertEquals("TRUE", web("check_username_free.php", "username=" + free));
        assertEquals("-1", AccountManager.getID(app));
    }

    @Test
    public void logInWithTheRightPasswordOnlyOpensTheChatListAndIsSaved() {
        String name = newName("log");
        String id = newAccount(name);
        open();
        // "wrong12" passes the local password rules, so the refusal can only come from the server.
        submit(R.id.loginLogin, name, "wrong12");
        await("password alert", () -> login.findViewById(R.id.loginPasswordInvalidText).getVisibility() == View.VISIBLE);
        assertEquals(LoginActivity.IncorrectPasswordAlert, text(login, R.id.loginPasswordInvalidText));
        assertEquals("-1", AccountManager.getID(app));

        submit(R.id.loginLogin, name, PASSWORD);
        // The ID that create_account.php returned must be the one the login saves.
        await("login saved", () -> AccountManager.getID(app).equals(id));
        assertEquals(name, AccountManager.getUsername(app));
        follow(login, ChatListActivity.class);
        // With a saved login, a new LoginActivity finishes at once and starts the chat list;
        // startLoggedIn relies on this path.
        open();
        assertTrue(login.isFinishing());
        follow(login, ChatListActivity.class);
    }

    @Test
    public void sessionCheckKeepsAValidLoginAndLogsOutARefusedOne() {
        String name = newName("sess");
        String id = newAccount(name);
        startLoggedIn(id, name);
        // Starting with a saved login asks for ConnectionService; the test leaves it unstarted, so
        // only the web session check runs.
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // These flags turn true once the friend list and the friend requests have been fetched.
        await("friends and requests", () -> AccountManager.friendsSet && AccountManager.friendReqsSet);
        // Extra time and a looper pass let a late session reply land before the check that the
        // login was kept.
        sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(dataCleared());

        // Changes the password from outside the app: the "password" key of as() becomes
        // "old_password", and the new one is added.
        web("change_password.php", as(name).replace("password", "old_password") + "&new_password=changed1");
        // Files and preferences survive the restart, so the app still holds the old password.
        restart();
        startLoggedIn(id, name);
        // The server refuses the saved password, so the session check clears the data and shows a
        // toast.
        await("logged out", this::dataCleared);
        assertEquals("You have been logged out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChangeUsernameAndPassword() {
        String name = newName("set");
        String id = newAccount(name);
        String taken = newName("taken");
        newAccount(taken);
        ChatListActivity list = startLoggedIn(id, name);
        click(list, R.id.settingsBtn);
        SettingsScreen screen = (SettingsScreen) follow(list, SettingsActivity.class)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);

        String renamed = newName("re");
        // callChangeListener runs the preference's listener with the value as if it had been
        // entered, without opening a dialog. The upper-case name is expected to be saved in lower
        // case.
        screen.findPreference("change_username").callChangeListener(renamed.toUpperCase());
        await("rename", () -> ("Username changed to '" + renamed + "'").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(renamed, AccountManager.getUsername(app));
        // "FALSE" shows that the new name is now held on the server.
        assertEquals("FALSE", web("check_username_free.php", "username=" + renamed));
        screen.findPreference("change_username").callChangeListener(taken);
        await("taken", () -> ("Username '" + taken + "' is taken").equals(ShadowToast.getTextOfLatestToast()));
        // "x" is refused with no await, so it is checked locally before any request.
        screen.findPreference("change_username").callChangeListener("x");
        assertEquals("Invalid username", ShadowToast.getTextOfLatestToast());
        assertEquals(renamed, AccountManager.getUsername(app));

        Preference password = screen.findPreference("change_password");
        password.callChangeListener("short");
        assertEquals("Password invalid", ShadowToast.getTextOfLatestToast());
        password.callChangeListener("newpass2");
        // The password is saved locally and reported at once, while the server update is awaited
        // separately below.
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass2", AccountManager.getPassword(app));
        await("password on the server", () -> web("check_password.php", "username=" + renamed + "&password=newpass2").equals("TRUE" + id));
    }

    @Test
    public void settingsPrivateAccountFriendsOnlyAndSignOut() {
        String name = newName("priv");
        String id = newAccount(name);
        ChatListActivity list = startLoggedIn(id, name);
        click(list, R.id.settingsBtn);
        SettingsScreen screen = (SettingsScreen) follow(list, SettingsActivity.class)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);

        // search_user.php lists matches as "id;name", and a public account shows up in the list.
        assertTrue(web("search_user.php", "term=" + name).contains(id + ";" + name));
        screen.findPreference("private_account").performClick();
        assertEquals("Private account enabled", ShadowToast.getTextOfLatestToast());
        // A private account drops out of search results entirely.
        await("private on the server", () -> web("search_user.php", "term=" + name).isEmpty());

        assertFalse(AccountManager.getFriendsOnly(app));
        screen.findPreference("friends_only").performClick();
        // Friends-only is a local setting and is stored as the click runs.
        assertTrue(AccountManager.getFriendsOnly(app));

        screen.findPreference("sign_out").performClick();
        // Signing out clears the app's data at once, with no wait.
        assertTrue(dataCleared());
    }
}
