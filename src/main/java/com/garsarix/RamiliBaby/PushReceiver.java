/*
 * Filters broadcasts by the push SDK's action. Then, only while the app reports itself active, it
 * reads the camera number from the notification's JSON extra and broadcasts it again within this
 * package. Any other action, an inactive app, or a missing or malformed extra ends the call with
 * no alert.
 */
package com.garsarix.RamiliBaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsarix.RamiliBaby.AbstractActivities.BaseActivity;

import ipc.sdk.push.PushApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the push SDK's notification of a camera's motion alert. While a screen of the app is in
 * front, it hands the camera's number on as MESSAGE_RECEIVED_ACTION, which that screen shows as a
 * banner; otherwise the system's notification is left to tell of it.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PushApi.PUSH_NOTIFICATION_RECEIVED.equals(intent.getAction()))
            return;
        // Casts the application context, so the app's application class must be RamiliBabyApp.
        if (!((RamiliBabyApp) context.getApplicationContext()).isActive())
            return;
        // The notification's extra fields are a JSON object that names the camera.
        String devNo;
        try {
            // getString throws JSONException when the key is absent, so a JSON without a camera
            // number ends in the catch.
            devNo = new JSONObject(intent.getStringExtra(PushApi.PUSH_NOTIFICATION_EXTRA)).getString(BaseActivity.REQ_CAM_DEV_NO);
        } catch (JSONException | NullPointerException e) {
            return;
        }
        Intent alert = new Intent(BaseActivity.MESSAGE_RECEIVED_ACTION);
        alert.putExtra(BaseActivity.REQ_CAM_DEV_NO, devNo);
        // setPackage limits delivery to receivers in this app's package.
        alert.setPackage(context.getPackageName());
        context.sendBroadcast(alert);
    }
}
