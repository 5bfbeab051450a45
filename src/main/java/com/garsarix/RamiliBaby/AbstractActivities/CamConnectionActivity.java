/*
 * Screens that talk to the camera service extend this class, which hands them a single
 * CamConnection object stored in the application and registers the current activity as that
 * connection's callback target. Each operation helper copies its arguments into a new thread and
 * calls the matching CamConnection method with a fixed timeout, so the caller's thread returns at
 * once. Results come back through the CamConnectionInterface callbacks, which here only log, with
 * failures translated by getError; subclasses override the ones they need. Re-registering in
 * onResume makes the activity now in front the last one handed to the connection.
 */
package com.garsarix.RamiliBaby.AbstractActivities;

import android.os.Bundle;
import android.util.Log;

import com.garsarix.RamiliBaby.RamiliBabyApp;

import ipc.sdk.connection.CamConnection;
import ipc.sdk.connection.CamConnectionInterface;
import ipc.sdk.connection.DeviceInfo;

public abstract class CamConnectionActivity extends BaseActivity implements CamConnectionInterface {

    private static final String TAG = "RamiliBabyCamConnectionActivity";
    /**
     * Passed unchanged to every CamConnection call; its unit is whatever CamConnection expects.
     */
    private static final int CAM_CONNECTION_TIMEOUT = 10;
    /**
     * Shared with the application and every other subclass, not owned by this activity.
     */
    protected CamConnection _camConnection;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate, so BaseActivity's window flag and receiver are already set up
        // when the connection is attached.
        initConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switching activities leaves the previous one registered until this runs, so each resumed
        // screen reclaims the callbacks here.
        _camConnection.setCamConnectionInterface(this);
    }

    private void initConnection() {
        RamiliBabyApp appData = (RamiliBabyApp) getApplication();
        _camConnection = appData.getCamConnection();
        // The first activity to start creates the connection and stores it in the application;
        // later activities reuse that object, so every screen drives the same connection.
        if (_camConnection == null) {
            _camConnection = new CamConnection();
            appData.setCamConnection(_camConnection);
        }

        _camConnection.setCamConnectionInterface(this);
    }

    protected void login(final String username, final String password) {
        // Each helper starts its own thread, so two calls made back to back can reach the
        // connection in either order; chain dependent steps through the success callbacks instead.
        new Thread() {
            @Override
            public void run() {
                _camConnection.login(username, password, CAM_CONNECTION_TIMEOUT);
            }
        }.start();
    }

    protected void logout() {
        new Thread() {
            @Override
            public void run() {
                // A Thread subclass built without a Runnable has an empty run, so this super call
                // does nothing.
                super.run();
                _camConnection.logout(CAM_CONNECTION_TIMEOUT);
            }
        }.start();
    }

    protected void removeCamera(final String serialNo) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                _camConnection.removeCamera(serialNo, CAM_CONNECTION_TIMEOUT);
            }
        }.start();
    }

    protected void registerDevice(final String sn, final String vcode, final String username, final String password, final String email) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Serial and verify codes are upper-cased before sending, so "ab12cd" goes out as
                // "AB12CD"; a null sn or vcode throws on the worker thread, not in the caller.
                _camConnection.registerDevice(sn.toUpperCase(), vcode.toUpperCase(), username,
                        password, email, CAM_CONNECTION_TIMEOUT);
            }
        }.start();
    }

    protected void addCamera(final String sn, final String vcode) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Same upper-casing as registerDevice for the serial number and verify code.
                _camConnection.addCamera(sn.toUpperCase(), vcode.toUpperCase(), CAM_CONNECTION_TIMEOUT);
            }
        }.start();
    }

    protected void refreshDeviceList() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                _camConnection.refreshNetworkDeviceList(CAM_CONNECTION_TIMEOUT);
            }
        }.start();
    }

    protected void claimPassword(final String usernameOrMobileNumber) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                _camConnection.claimPassword(usernameOrMobileNumber, CAM_CONNECTION_TIMEOUT);
            }
        }.start();
    }

    /**
     * Default success callbacks only log; subclasses override them to move the UI on, and should
     * use showToast or showOkDialog if the callback arrives off the main thread.
     */
    @Override
    public void onLoginSuccess() {
        Log.d(TAG, "onLoginSuccess");
    }

    @Override
    public void onLoginFail(int errorCode) {
        // getError supplies the readable text, so each logged failure shows both the raw code and
        // its mapped message.
        Log.e(TAG, "onLoginFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onLogoutSuccess() {
        Log.d(TAG, "onLogoutSuccess");
    }

    @Override
    public void onLogoutFail(int errorCode) {
        Log.e(TAG, "onLogoutFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onClaimPasswordSuccess() {
        Log.d(TAG, "onClaimPasswordSuccess");
    }

    @Override
    public void onClaimPasswordFail(int errorCode){
        Log.e(TAG, "onClaimPasswordFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onRegisterDeviceSuccess() {
        Log.d(TAG, "onRegisterDeviceSuccess");
    }

    @Override
    public void onRegisterDeviceFail(int errorCode) {
        Log.e(TAG, "onRegisterDeviceFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onRefreshDeviceListSuccess() {
        Log.d(TAG, "onRefreshDeviceListSuccess");
    }

    @Override
    public void onRefreshDeviceListFail(int errorCode) {
        Log.e(TAG, "onRefreshDeviceListFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onAddDeviceSuccess() {
        Log.d(TAG, "onAddDeviceSuccess");
    }

    @Override
    public void onAddDeviceFail(int errorCode) {
        Log.e(TAG, "onAddDeviceFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onRemoveDeviceSuccess() {
        Log.d(TAG, "onRemoveDeviceSuccess");
    }

    @Override
    public void onRemoveDeviceFail(int errorCode) {
        Log.e(TAG, "onRemoveDeviceFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onModifyLoginInfoSuccess() {
        Log.d(TAG, "onModifyLoginInfoSuccess");
    }

    @Override
    public void onModifyLoginInfoFail(int errorCode) {
        Log.e(TAG, "onModifyLoginInfoFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    /**
     * The response string is ignored here; a subclass must override this callback to use it.
     */
    @Override
    public void onResetLoginInfoSuccess(String response) {
        Log.d(TAG, "onResetLoginInfoSuccess");
    }

    @Override
    public void onResetLoginInfoFail(int errorCode) {
        Log.e(TAG, "onResetLoginInfoFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onQueryDeviceInfoSuccess(DeviceInfo deviceInfo) {
        // The DeviceInfo argument is not read in this default; only the event name is logged.
        Log.d(TAG, "onQueryDeviceInfoSuccess");
    }

    @Override
    public void onQueryDeviceInfoFail(int errorCode) {
        Log.e(TAG, "onQueryDeviceInfoFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }

    @Override
    public void onConfigureDeviceInfoSuccess() {
        Log.d(TAG, "onConfigureDeviceInfoSuccess");
    }

    @Override
    public void onConfigureDeviceInfoFail(int errorCode) {
        Log.e(TAG, "onConfigureDeviceInfoFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
    }
}
