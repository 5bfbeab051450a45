/*
 * Routes the app launch: saved credentials with a non-null password open ConnectionActivity, and
 * anything else opens StartActivity. finish then removes this screen, so the back key never
 * returns to it.
 */
package com.garsarix.RamiliBaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;

public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RamiliCredentials credentials = SPHelper.loadCredentials(this);
        Intent intent = new Intent(this, credentials != null && credentials.getPassword() != null ? ConnectionActivity.class : StartActivity.class);
        startActivity(intent);
        finish();
    }
}
