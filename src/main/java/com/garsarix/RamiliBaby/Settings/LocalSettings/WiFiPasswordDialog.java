/*
 * Asks for a WiFi password and returns it as the PASSWORD extra with RESULT_OK; Cancel finishes
 * without setting a result. The text watcher keeps OK enabled only while the field is non-empty,
 * and the keyboard's Done action clicks OK under the same condition, so both submit paths share
 * one rule.
 */
package com.garsarix.RamiliBaby.Settings.LocalSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.R;

public class WiFiPasswordDialog extends Activity {

    /**
     * Intent extra key for the password returned with RESULT_OK.
     */
    public static final String PASSWORD = "password";

    private EditText        _editPassword;
    private Button          _btnOK;

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Because of the isEnabled check an empty password cannot be submitted from the
            // keyboard; returning false lets default editor handling still run.
            if ((actionId == EditorInfo.IME_ACTION_DONE) && _btnOK.isEnabled())
            {
                _btnOK.performClick();
            }
            return false;
        }
    };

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

    private OnClickListener onCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            finish();
        }
    };

    private OnClickListener onOkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Any non-empty text is accepted here; no length or format check is made.
            Intent intent = new Intent(WiFiPasswordDialog.this, LocalSettingsActivity.class);

            intent.putExtra(PASSWORD, Helper.getText(_editPassword));

            setResult(RESULT_OK, intent);

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_password);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        _editPassword = (EditText)findViewById(R.id.edit_password);
        _editPassword.addTextChangedListener(textWatcher);
        _editPassword.setOnEditorActionListener(onEditorActionListener);

        _btnOK = (Button)findViewById(R.id.btn_ok);
        _btnOK.setOnClickListener(onOkClickListener);

        findViewById(R.id.btn_cancel).setOnClickListener(onCancelClickListener);

        // Sets OK's initial state before any text change fires the watcher.
        setButtonEnabled();
    }

    private void setButtonEnabled()
    {
        if (!Helper.getText(_editPassword).equals(""))
        {
            _btnOK.setEnabled(true);
        }
        else
        {
            _btnOK.setEnabled(false);
        }
    }
}
