/*
 * Splash screen that logs in with the saved credentials and routes to the next screen. After a
 * one-second delay it calls login from the base class. On success it makes sure a device on the
 * account is stored as active, then opens either the tutorial or the camera screen. On failure it
 * resets the saved password and returns to sign-in with the error code. Every outcome finishes
 * this activity, and back sends the user to the home screen instead of closing it.
 */
package com.garsarix.RamiliBaby;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.CamConnectionActivity;
import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;

public class ConnectionActivity extends CamConnectionActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        Animation animRotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        View mImageView = findViewById(R.id.img_indicator);
        if (animRotation != null)
        {
            mImageView.startAnimation(animRotation);
        }

        TextView textTip = (TextView) findViewById(R.id.text_indicator_tip);
        textTip.setText(getString(R.string.indicator_connection_to_cameras));
        textTip.setVisibility(View.VISIBLE);

        // Loaded once here and captured by the delayed task, so the login uses the values stored
        // at creation.
        final RamiliCredentials credentials = SPHelper.loadCredentials(this);

        // Runs on the main thread after 1000 ms, while the rotating indicator and tip are shown.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                login(credentials.getUsername(), credentials.getPassword());
            }
        }, 1000);
    }

    @Override
    public void onLoginSuccess()
    {
        super.onLoginSuccess();

        String reqCamDevNo = SPHelper.loadActiveDeviceNumber(this);
        // The stored device number is checked against the devices that _camConnection holds after
        // this login.
        boolean isExist = Helper.deviceExist(_camConnection, reqCamDevNo);

        // If the stored active device isn't on the account, the first device becomes active and is
        // saved. An account with no camera goes to the start screen, as the camera screen does.
        if (!isExist)
        {
            if (_camConnection.getDeviceNumbers().length == 0)
            {
                Intent intent = new Intent(this, StartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }
            reqCamDevNo = _camConnection.getDeviceNumbers()[0];
            SPHelper.saveActiveDeviceNumber(this, reqCamDevNo);
        }

        // The tutorial flag only chooses the next screen; it isn't changed here.
        boolean showTutor = SPHelper.loadShowTutorFlag(this);

        if (showTutor)
        {
            Intent intent = new Intent(this, TutorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Finishing here removes the splash from the back stack, whichever screen was opened.
        finish();
    }

    @Override
    public void onLoginFail(int errorCode)
    {
        super.onLoginFail(errorCode);

        RamiliCredentials credentials = SPHelper.loadCredentials(this);
        // The credentials are written back after resetPassword, so the failed password isn't kept
        // in storage.
        credentials.resetPassword();
        SPHelper.saveCredentials(this, credentials);

        Intent intent = new Intent(this, SignInActivity.class);
        // SignInActivity receives the failure code under the 'error_code' extra.
        intent.putExtra("error_code", errorCode);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        //disabled back button
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        // Opening the home screen sends the app to the background without finishing this activity,
        // so the delayed login stays scheduled.
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
}
