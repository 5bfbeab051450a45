/*
 * Lets a user request password recovery for a username and reports the outcome in a dialog. The
 * recover button and the keyboard Done action both call onRecover, but only while the username
 * field is non-empty. onRecover shows progress and starts claimPassword, and the inherited request
 * logic answers through the success or fail override here. Both overrides post a message to
 * uiHandler, and its what value decides whether dismissing the dialog also leaves the screen.
 */
package com.garsarix.RamiliBaby;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.CamConnectionActivity;
import com.garsarix.RamiliBaby.Helpers.Helper;

public class PasswordRecoveryActivity extends CamConnectionActivity {
    /**
     * Set by the failure callback so that a success callback arriving afterwards for the same
     * attempt shows no second dialog. Each new attempt resets it.
     */
    private boolean _recoveryFail = false;
    private EditText _editUsername;
    private Button _btnRecover;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setButtonEnabled();
        }
    };

    private View.OnClickListener onRecoverClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onRecover();
        }
    };

    private DialogInterface.OnClickListener onDialogOKClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onBackPressed();
        }
    };

    /**
     * Bound to the thread that constructs the activity, so the dialog is built on that thread
     * whichever thread sends the message.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AlertDialog.Builder bld = new AlertDialog.Builder(PasswordRecoveryActivity.this);
            bld.setTitle(R.string.title_dialog_password_recovery);
            bld.setMessage((CharSequence) msg.obj);
            // A what of 1 (success) leaves the screen via onBackPressed when OK is tapped. A what
            // of 0 (failure) passes no listener, so OK only closes the dialog and the user can
            // retry.
            bld.setPositiveButton(getResources().getString(R.string.btn_ok), (msg.what == 1) ? onDialogOKClickListener : null);
            AlertDialog alert = bld.show();
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setGravity(Gravity.CENTER);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_password_recovery);
        setTitle(getString(R.string.title_activity_password_recovery));

        _editUsername = (EditText) findViewById(R.id.edit_username);
        _editUsername.addTextChangedListener(textWatcher);
        _editUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Checking the button state keeps Done from submitting an empty username.
                // Returning false leaves the keyboard's default Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE && _btnRecover.isEnabled()) {
                    onRecover();
                }
                return false;
            }
        });

        _btnRecover = (Button) findViewById(R.id.btn_recover);
        _btnRecover.setOnClickListener(onRecoverClickListener);

        // The watcher fires only on edits, so the button state is set once here for the initial
        // text.
        setButtonEnabled();
    }

    private void setButtonEnabled() {
        if (Helper.getText(_editUsername).equals("")) {
            _btnRecover.setEnabled(false);
        } else {
            _btnRecover.setEnabled(true);
        }
    }

    private void onRecover() {
        // Cleared before the request so that a failure from an earlier attempt does not suppress
        // this attempt's success dialog.
        _recoveryFail = false;
        showProgress(getString(R.string.progress_title_password_recovery), getString(R.string.tip_wait));
        claimPassword(Helper.getText(_editUsername));
    }

    @Override
    public void onClaimPasswordSuccess() {
        if (!_recoveryFail) {
            dismissProgress();
            uiHandler.sendMessage(uiHandler.obtainMessage(1, getString(R.string.tip_dialog_password_recovery)));
        }
    }

    @Override
    public void onClaimPasswordFail(int errorCode) {
        _recoveryFail = true;
        dismissProgress();
        uiHandler.sendMessage(uiHandler.obtainMessage(0, getError(errorCode)));
    }
}
