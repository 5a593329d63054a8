/*
 * Settings screen built from R.xml.settings whose listeners hand username, password and privacy
 * changes to ServerUpdateManager and sign-out to AccountManager.
 */
package com.braretor.zmessage;

import General.AccountManager;
import General.ServerUpdateManager;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class SettingsScreen extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.settings, s);

        // Returning false leaves the stored preference unchanged. The lowercased name, matching
        // how login lowercases usernames, goes to ServerUpdateManager.checkUsernameFreeThenChange.
        findPreference("change_username").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newUsername = ((String)newValue).toLowerCase();

                ServerUpdateManager.checkUsernameFreeThenChange(newUsername);
                
                //WE DO NOT UPDATE IN THIS CASE
                return false;
            }
        });

        // Also returns false, so the typed password is not saved into the preference itself.
        findPreference("change_password").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ServerUpdateManager.changePassword((String)newValue);
                return false;
            }
        });

        // Returns true, so the switch keeps its new state locally as well as passing it to
        // ServerUpdateManager.
        findPreference("private_account").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ServerUpdateManager.setPrivateAccount((Boolean)newValue);

                return true;
            }
        });

        findPreference("sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Signs out through AccountManager using this fragment's context.
                AccountManager.logOut(getContext());
                return false;
            }
        });
    }
}
