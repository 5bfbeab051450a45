/*
 * Wires three buttons to start one screen each, through a helper that builds a click listener for
 * a given activity class. This activity is not finished, so it stays on the back stack under the
 * screen opened.
 */
package com.garsarix.RamiliBaby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsarix.RamiliBaby.AbstractActivities.BaseActivity;
import com.garsarix.RamiliBaby.Settings.LocalSettings.LocalSettingsActivity;

/**
 * First screen without a signed-in account: sign in, sign up, or set a camera up on the LAN.
 */
public class StartActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        findViewById(R.id.btn_signin).setOnClickListener(opener(SignInActivity.class));
        findViewById(R.id.btn_signup).setOnClickListener(opener(SignUpActivity.class));
        findViewById(R.id.btn_wi_fi).setOnClickListener(opener(LocalSettingsActivity.class));
    }

    /**
     * StartActivity.this is the context because inside the listener, this is the listener.
     */
    private View.OnClickListener opener(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, screen));
            }
        };
    }
}
