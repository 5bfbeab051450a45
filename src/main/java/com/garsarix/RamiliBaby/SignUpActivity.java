/*
 * Registers a device with the camera service from a serial number, verification code, username,
 * password and email. On success it stores the username and password and opens ConnectionActivity.
 * The activity sets itself as listener on the application-wide CamConnection before the layout is
 * built, so registerDevice results arrive in onRegisterDeviceSuccess or onRegisterDeviceFail. The
 * sign-up button, and the Done action on the email field, only act once all five fields are
 * non-empty.
 */
package com.garsarix.RamiliBaby;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.CamConnectionActivity;
import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;

import ipc.sdk.connection.CamConnection;

public class SignUpActivity extends CamConnectionActivity {

    private static final String TAG = "SigUpActivity";
    private EditText _editSn;
    private EditText _editVcode;
    private EditText _editUsername;
    private EditText _editPassword;
    private EditText _editEmail;
    private Button _btnSignUp;

    /**
     * Kept from the request because the success callback, not onSignUp, is what saves the
     * credentials.
     */
    private String _username;
    private String _password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        initConnection();

        initLayout();
    }

    /**
     * One CamConnection lives in RamiliBabyApp and is shared across screens; it is created here
     * only when none exists yet. Setting this activity as its interface sends its callbacks here,
     * away from whichever screen held it before.
     */
    private void initConnection() {
        RamiliBabyApp appData = (RamiliBabyApp) getApplication();
        _camConnection = appData.getCamConnection();
        if (_camConnection == null) {
            _camConnection = new CamConnection();
            appData.setCamConnection(_camConnection);
        }
        _camConnection.setCamConnectionInterface(this);
    }

    private void initLayout() {
        setTitle(getString(R.string.title_activity_sign_up));

        _editSn = (EditText) findViewById(R.id.edt_sn);
        _editVcode = (EditText) findViewById(R.id.edt_vcode);
        _editUsername = (EditText) findViewById(R.id.edt_username);
        _editPassword = (EditText) findViewById(R.id.edt_password);
        _editEmail = (EditText) findViewById(R.id.edt_email);

        _editSn.addTextChangedListener(textWatcher);
        _editVcode.addTextChangedListener(textWatcher);
        _editUsername.addTextChangedListener(textWatcher);
        _editPassword.addTextChangedListener(textWatcher);
        _editEmail.addTextChangedListener(textWatcher);

        // The listener reads _btnSignUp only when invoked, and by then the button has been
        // assigned below.
        _editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && _btnSignUp.isEnabled())
                    onSignUp();

                return false;
            }
        });

        _btnSignUp = (Button) findViewById(R.id.btn_sign_up);

        _btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUp();
            }
        });

        // Starts the button disabled, since every field is empty on a new screen.
        setButtonEnabled();
    }

    private void onSignUp() {
        _username = Helper.getText(_editUsername);
        _password = Helper.getText(_editPassword);
        String sn = Helper.getText(_editSn);
        String vcode = Helper.getText(_editVcode);
        String email = Helper.getText(_editEmail);

        // The progress dialog stays up until one of the register callbacks dismisses it.
        showProgress(getString(R.string.title_register), getString(R.string.tip_wait));
        registerDevice(sn, vcode, _username, _password, email);
    }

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

    private void setButtonEnabled() {
        if (!Helper.getText(_editSn).equals("") && !Helper.getText(_editVcode).equals("") &&
                !Helper.getText(_editUsername).equals("") && !Helper.getText(_editPassword).equals("") &&
                !Helper.getText(_editEmail).equals(""))
            _btnSignUp.setEnabled(true);
        else
            _btnSignUp.setEnabled(false);
    }

    @Override
    public void onRegisterDeviceSuccess() {
        dismissProgress();
        SPHelper.saveCredentials(this, new RamiliCredentials(_username, _password));
        Intent intent = new Intent(this, ConnectionActivity.class);
        // If a ConnectionActivity is already in the task, the activities above it, this one
        // included, are cleared; otherwise this screen stays beneath the new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onRegisterDeviceFail(int errorCode) {
        Log.e(TAG, "onRegisterDeviceFail: " + getError(errorCode));
        dismissProgress();
        // The fields keep their contents, so the user can correct them and resubmit.
        showToast(getError(errorCode));
    }
}
