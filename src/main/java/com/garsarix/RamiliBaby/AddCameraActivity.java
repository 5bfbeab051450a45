/*
 * Screen for registering a camera by serial number and verification code. Both text fields share
 * one watcher, so the add button is enabled only while both are non-empty. The button, or the
 * keyboard's done action, reads the values from the embedded AddDeviceFragment, shows a progress
 * dialog and starts addCamera from the base class. The base class reports back through
 * onAddDeviceSuccess or onAddDeviceFail. These close the dialog and then either return RESULT_OK
 * to the caller and finish, or keep the screen open with an error dialog.
 */
package com.garsarix.RamiliBaby;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.CamConnectionActivity;
import com.garsarix.RamiliBaby.Helpers.Helper;

public class AddCameraActivity extends CamConnectionActivity
{
    private static final String TAG = "AddCameraActivity";
    private View _btnAddDevice;
    private EditText _editSn, _editVcode;
    private AddDeviceFragment _fragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title bar is dropped before setContentView, since window features can't be requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_camera);
        initLayout();
    }

    private void initLayout()
    {
        _fragment = (AddDeviceFragment) getFragmentManager().findFragmentById(R.id.add_camera_fragment);
        _editSn = (EditText) findViewById(R.id.edt_sn);
        _editVcode = (EditText) findViewById(R.id.edt_vcode);
        // Because one watcher serves both fields, an edit in either one re-checks the button
        // state.
        _editSn.addTextChangedListener(textWatcher);
        _editVcode.addTextChangedListener(textWatcher);

        _editVcode.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The done key follows the same rule as a tap: it adds the device only while the
                // button is enabled. Returning false leaves the event unconsumed, so the
                // keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (_btnAddDevice.isEnabled())
                    {
                        onAddDevice();
                    }
                }
                return false;
            }
        });

        _btnAddDevice = findViewById(R.id.btn_add);
        _btnAddDevice.setVisibility(View.VISIBLE);
        _btnAddDevice.setOnClickListener(onAddClickListener);
        setTitle(getString(R.string.title_activity_add_camera));
        // Sets the initial state once the button exists; with both fields empty the button starts
        // disabled.
        setButtonEnabled();
    }

    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            //do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            //do nothing
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            setButtonEnabled();
        }
    };

    private void setButtonEnabled()
    {
        if (!Helper.getText(_editSn).equals("") && !Helper.getText(_editVcode).equals(""))
        {
            _btnAddDevice.setEnabled(true);
        }
        else
        {
            _btnAddDevice.setEnabled(false);
        }
    }

    private View.OnClickListener onAddClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onAddDevice();
        }
    };

    private void onAddDevice()
    {
        // Without the fragment nothing happens: no progress dialog is shown and no request is
        // sent.
        if (_fragment != null)
        {
            String sn = _fragment.getSN();
            String vcode = _fragment.getVCODE();
            showProgress(getString(R.string.title_register), getString(R.string.tip_wait));
            // The progress dialog stays up until one of the two result callbacks dismisses it.
            addCamera(sn, vcode);
        }
    }

    @Override
    public void onAddDeviceSuccess()
    {
        dismissProgress();
        Intent data = new Intent(this, SelectCameraActivity.class);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onAddDeviceFail(int errorCode)
    {
        // The detailed error goes only to the log; the user sees the generic message.
        Log.e(TAG, "onAddDeviceFail: " + getError(errorCode));
        dismissProgress();
        showOkDialog(getString(R.string.error_default));
    }
}
