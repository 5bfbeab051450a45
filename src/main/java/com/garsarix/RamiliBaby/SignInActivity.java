/*
 * Collects a username and password, saves them through SPHelper when the user signs in by button
 * or by the keyboard's Done action, and then opens ConnectionActivity. Previously saved
 * credentials prefill the username and decide which field gets focus. The sign-in button stays
 * disabled until both fields are non-empty, and one shared TextWatcher rechecks this after every
 * edit.
 */
package com.garsarix.RamiliBaby;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.BaseActivity;
import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;

public class SignInActivity extends BaseActivity {

    /**
     * Extra key a launching screen uses to pass an error code, which is shown as a dialog on
     * creation.
     */
    public static final String ERROR_CODE = "error_code";
    private EditText _userEdit;
    private EditText _passwordEdit;
    private Button _btnSignIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        initLayout();

        Integer errorCode = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            errorCode = extras.getInt(ERROR_CODE);
        if (errorCode != null) {
            // getError turns the code into the message text for the dialog.
            showOkDialog(getError(errorCode));
        }
    }

    private void initLayout() {
        _userEdit = (EditText) findViewById(R.id.edt_username);
        _passwordEdit = (EditText) findViewById(R.id.edt_password);

        RamiliCredentials credentials = SPHelper.loadCredentials(this);
        // With no saved credentials, both fields start empty and focus stays where the layout puts
        // it.
        if (credentials != null) {
            _userEdit.setText(credentials.getUsername());
            // Focus moves to the password field only when a non-empty username was saved, so a
            // returning user only has to type the password.
            if (credentials.getUsername() != null && !credentials.getUsername().equals(""))
                _passwordEdit.requestFocus();
            else
                _userEdit.requestFocus();
        }

        setTitle(getString(R.string.title_activity_sign_in));

        _btnSignIn = (Button) findViewById(R.id.btn_sign_in);
        _btnSignIn.setOnClickListener(onSignInClickListener());

        findViewById(R.id.btn_forgot_pass).setOnClickListener(onForgotPasswordClickListener());

        _passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key uses the same enabled check as the button, so an empty field never
                // starts a sign-in; returning false leaves the key event to its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && _btnSignIn.isEnabled())
                    onSignIn();
                return false;
            }
        });

        _userEdit.addTextChangedListener(textWatcher);
        _passwordEdit.addTextChangedListener(textWatcher);

        // The watchers are attached only after the username is prefilled, so this first call sets
        // the button state that the prefill alone would not.
        setButtonEnabled();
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
        if (!Helper.getText(_userEdit).equals("") && !Helper.getText(_passwordEdit).equals(""))
            _btnSignIn.setEnabled(true);
        else
            _btnSignIn.setEnabled(false);
    }

    private View.OnClickListener onForgotPasswordClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, PasswordRecoveryActivity.class));
            }
        };
    }

    private View.OnClickListener onSignInClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignIn();
            }
        };
    }

    private void onSignIn() {
        RamiliCredentials credentials = new RamiliCredentials(Helper.getText(_userEdit), Helper.getText(_passwordEdit));
        // Credentials are saved before navigating, so ConnectionActivity and SplashActivity can
        // read them back; this screen stays on the back stack.
        SPHelper.saveCredentials(this, credentials);

        Intent intent = new Intent(this, ConnectionActivity.class);
        startActivity(intent);
    }
}
