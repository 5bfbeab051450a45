/*
 * Shows a username and password form as a dialog-style activity and hands the entry back through
 * the activity result. Optional USERNAME and PASSWORD extras prefill the fields. A text watcher
 * re-checks after every edit whether both fields are non-empty and enables OK to match; OK or the
 * keyboard's Done action returns the values under the same keys and closes, while Cancel closes
 * without setting a result.
 */
package com.garsarix.RamiliBaby.Settings.LocalSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.R;

public class AuthAdminDialog extends Activity {

    /**
     * Serve as extra keys both for the prefill input and for the returned result.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    private EditText _editUsername;
    private EditText _editPassword;
    private Button _btnOK;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auth_admin);
        // Widens the window to the screen while keeping its height fitted to the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        _editUsername = (EditText) findViewById(R.id.edit_username);
        _editPassword = (EditText) findViewById(R.id.edit_password);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _editUsername.setText(extras.getString(USERNAME));
            _editPassword.setText(extras.getString(PASSWORD));
        }
        // Listeners are attached after the prefill so the setText calls do not run
        // setButtonEnabled while _btnOK is still null.
        _editUsername.addTextChangedListener(textWatcher);
        _editPassword.addTextChangedListener(textWatcher);
        _editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only when OK is enabled, so empty fields cannot be returned this
                // way; _btnOK is assigned later in onCreate, before any key event can arrive.
                if (actionId == EditorInfo.IME_ACTION_DONE && _btnOK.isEnabled())
                    onOK();
                // Returning false leaves the default Done handling to the framework.
                return false;
            }
        });

        _btnOK = (Button) findViewById(R.id.btn_ok);
        _btnOK.setOnClickListener(onOkClickListener);
        findViewById(R.id.btn_cancel).setOnClickListener(onCancelClickListener);

        // Sets the initial state from the prefilled values, since the watcher has not fired yet.
        setButtonEnabled();

    }


    private void setButtonEnabled() {
        if (Helper.getText(_editUsername).equals("") || Helper.getText(_editPassword).equals("")) {
            _btnOK.setEnabled(false);
        } else {
            _btnOK.setEnabled(true);
        }
    }


    private void onOK() {

        Intent intent = new Intent(AuthAdminDialog.this, LocalSettingsActivity.class);
        intent.putExtra(USERNAME, Helper.getText(_editUsername));
        intent.putExtra(PASSWORD, Helper.getText(_editPassword));
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    //********************************************************************
    //region LISTENERS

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

    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            finish();
        }
    };

    private View.OnClickListener onOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onOK();
        }
    };


    //endregion
}
