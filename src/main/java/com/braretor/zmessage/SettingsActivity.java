/*
 * Puts a new SettingsScreen fragment in place of android.R.id.content when the activity is
 * created, so the fragment fills the whole screen.
 */
package com.braretor.zmessage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the settings screen as the whole content
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsScreen()).commit();
    }
}
