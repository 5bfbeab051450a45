/*
 * Collects a new admin username and password in a dialog-styled activity and returns them to the
 * caller as result extras. Three text watchers re-check the fields on each edit: each shows a tip
 * button beside a field that is too short or a confirmation that differs, then re-evaluates OK's
 * enabled state. Tapping a tip button opens a popup with the matching error text. OK clicks the
 * first visible tip instead of returning, so the user sees the problem; only with all tips hidden
 * does it set the result and finish.
 */
package com.garsarix.RamiliBaby.Settings.LocalSettings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.R;

public class SetAuthAdminDialog extends Activity {

    /**
     * Intent extra keys under which OK returns the entered values with RESULT_OK.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * A length below these shows the tip: a 3-character username shows the username tip, 4
     * characters hides it.
     */
    private final static int MIN_USERNAME_LENGTH = 4;
    private final static int MIN_PASSWORD_LENGTH = 6;

    private ImageButton     _btnTipUsername;
    private ImageButton     _btnTipPassword;
    private ImageButton     _btnTipConfirm;
    private Button          _btnOK;
    private EditText        _editUsername;
    private EditText        _editPassword;
    private EditText        _editConfirmPassword;

    private PopupWindow     _popupWindow;

    private TextWatcher textWatcherUsername = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // INVISIBLE rather than GONE keeps the tip's space in the layout, so the field row
            // does not shift as the tip toggles.
            _btnTipUsername.setVisibility(Helper.getText(_editUsername).length() < MIN_USERNAME_LENGTH ? View.VISIBLE : View.INVISIBLE);

            setButtonEnabled();
        }
    };

    private TextWatcher textWatcherPassword = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            _btnTipPassword.setVisibility(Helper.getText(_editPassword).length() < MIN_PASSWORD_LENGTH ? View.VISIBLE : View.INVISIBLE);

            // The confirmation is compared again, and OK's enabled state set there.
            textWatcherConfirm.afterTextChanged(s);
        }
    };

    /**
     * Reads both fields directly and ignores its Editable argument, which is why the password
     * watcher can call it with the password's text.
     */
    private TextWatcher textWatcherConfirm = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Edits to either password field re-run this comparison.
            if (Helper.getText(_editPassword).equals(Helper.getText(_editConfirmPassword)))
            {
                _btnTipConfirm.setVisibility(View.INVISIBLE);
            }
            else
            {
                _btnTipConfirm.setVisibility(View.VISIBLE);
            }

            setButtonEnabled();
        }
    };

    /**
     * One listener serves all three tip buttons; the clicked view's id picks the message, and any
     * other id keeps error_unknown.
     */
    private OnClickListener onTipBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            LayoutInflater layoutInflater    = (LayoutInflater)getBaseContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the popup's size comes from the WRAP_CONTENT given in
            // showPopup rather than from a parent.
            final View popupView = layoutInflater.inflate(R.layout.popup_window, null);

            int resId = R.string.error_unknown;

            switch (v.getId())
            {
                case R.id.btn_tip_username:
                    resId = R.string.error_short_username;
                    break;
                case R.id.btn_tip_password:
                    resId = R.string.error_short_password;
                    break;
                case R.id.btn_tip_confirm:
                    resId = R.string.error_confirmation;
                    break;
            }

            if (popupView != null)
            {
                ((TextView)popupView.findViewById(R.id.text_popup)).setText(resId);
                showPopup(popupView, v);
            }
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

            // Checks run in field order, so a short username and a mismatched confirmation show
            // only the username popup; performClick runs the tip listener as if the user had
            // tapped it.
            if (_btnTipUsername.getVisibility() == View.VISIBLE)
            {
                _btnTipUsername.performClick();
            }
            else if (_btnTipPassword.getVisibility() == View.VISIBLE)
            {
                _btnTipPassword.performClick();
            }
            else if (_btnTipConfirm.getVisibility() == View.VISIBLE)
            {
                _btnTipConfirm.performClick();
            }
            else
            {
                Intent intent = new Intent(SetAuthAdminDialog.this, LocalSettingsActivity.class);

                intent.putExtra(USERNAME, Helper.getText(_editUsername));
                intent.putExtra(PASSWORD, Helper.getText(_editPassword));

                // The intent is delivered to the activity that started this one for a result;
                // finishing without this call leaves the default cancelled result.
                setResult(RESULT_OK, intent);

                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_auth_admin);

        // Stretches the dialog-themed window to full width while keeping its height to the
        // content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        _editUsername = (EditText)findViewById(R.id.edit_username);
        _editPassword = (EditText)findViewById(R.id.edit_password);
        _editConfirmPassword = (EditText)findViewById(R.id.edit_confirm);

        _editUsername.addTextChangedListener(textWatcherUsername);
        _editPassword.addTextChangedListener(textWatcherPassword);
        _editConfirmPassword.addTextChangedListener(textWatcherConfirm);

        _editConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done acts as OK only when OK is enabled; returning false leaves the default
                // editor action handling in place.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && _btnOK.isEnabled())
                {
                    _btnOK.performClick();
                }
                return false;
            }
        });

        _btnTipUsername = (ImageButton)findViewById(R.id.btn_tip_username);
        _btnTipPassword = (ImageButton)findViewById(R.id.btn_tip_password);
        _btnTipConfirm = (ImageButton)findViewById(R.id.btn_tip_confirm);

        _btnTipUsername.setOnClickListener(onTipBtnClickListener);
        _btnTipPassword.setOnClickListener(onTipBtnClickListener);
        _btnTipConfirm.setOnClickListener(onTipBtnClickListener);

        _btnOK = (Button)findViewById(R.id.btn_ok);
        _btnOK.setOnClickListener(onOkClickListener);

        findViewById(R.id.btn_cancel).setOnClickListener(onCancelClickListener);

        // Sets OK's initial state, since no watcher has fired yet.
        setButtonEnabled();
    }

    /**
     * OK needs only three non-empty fields; length and match rules are enforced at click time
     * through the tips, so "abc", "abcdef", "abcdef" enables OK and clicking shows the username
     * popup.
     */
    private void setButtonEnabled()
    {
        if (!Helper.getText(_editUsername).equals("") && !Helper.getText(_editPassword).equals("") && !Helper.getText(_editConfirmPassword).equals(""))
        {
            _btnOK.setEnabled(true);
        }
        else
        {
            _btnOK.setEnabled(false);
        }
    }

    private void showPopup(View popupView, View parentView)
    {
        // Dismissing the previous popup keeps at most one tip popup on screen before the field is
        // replaced.
        if (_popupWindow != null && _popupWindow.isShowing())
        {
            _popupWindow.dismiss();
        }
        _popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background is what lets setOutsideTouchable dismiss the popup on outside
        // touches on older platform versions.
        _popupWindow.setBackgroundDrawable(new BitmapDrawable());
        _popupWindow.setOutsideTouchable(true);
        _popupWindow.showAsDropDown(parentView);
    }
}
