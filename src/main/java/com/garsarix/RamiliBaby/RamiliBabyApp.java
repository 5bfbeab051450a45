/*
 * Holds process-wide state for the app: a camera connection, a terminal device, a push API handle
 * and two flags, each readable and writable through accessors. onCreate first starts crash
 * reporting, then creates and initializes the push API.
 */
package com.garsarix.RamiliBaby;

import android.app.Application;

import ipc.sdk.connection.CamConnection;
import ipc.sdk.connection.TermDevice;
import ipc.sdk.push.PushApi;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are sent by mail after a dialog with a comment prompt, whose texts come from
 * string resources.
 */
@ReportsCrashes(formKey = "",
		mailTo = "crash-reports@mail.example",
		mode = ReportingInteractionMode.DIALOG,
		resDialogText = R.string.crash_dialog_text,
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt
)
public class RamiliBabyApp extends Application {
    /**
     * Both stay null until their setters are called.
     */
    private CamConnection camConnection;
    private TermDevice termDevice;
    /**
     * Null until onCreate runs.
     */
    private PushApi _pushApi;
    /**
     * Both flags default to false and change only through their setters.
     */
    private boolean mActive;
    private boolean mOpened;

    public void setCamConnection(CamConnection camConnection) {
        this.camConnection = camConnection;
    }

    public CamConnection getCamConnection() {
        return camConnection;
    }

    public void setTermDevice(TermDevice termDevice) {
        this.termDevice = termDevice;
    }

    public TermDevice getTermDevice() {
        return termDevice;
    }

    public PushApi getPushApi() {
        return _pushApi;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The following line triggers the initialization of ACRA
        ACRA.init(this);

        _pushApi=new PushApi();
        // Receives the Application as its Context.
        _pushApi.PushInit(this);
    }

}
