/*
 * Input panel with serial-number and verification-code fields that the hosting screen reads
 * through getSN and getVCODE. A scan button opens ScanQRActivity, and it is disabled on devices
 * without a camera. The scan result comes back to onActivityResult, which parses the scanned text
 * and fills both fields. A parse failure is reported as a toast posted through toastHandler.
 */
package com.garsarix.RamiliBaby;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garsarix.RamiliBaby.Helpers.Helper;

public class AddDeviceFragment extends Fragment
{
    private EditText _editSN, _editVCODE;
    private static final int REQUEST_QR = 0;
    /**
     * Positions of the serial-number and code pairs among the '&'-separated parts of a scanned
     * code.
     */
    private static final int SN_INDEX = 2, VCODE_INDEX = 3;
    private Context _context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);
        _context = getActivity();

        if (view != null)
        {
            _editSN = (EditText) view.findViewById(R.id.edt_sn);
            _editVCODE = (EditText) view.findViewById(R.id.edt_vcode);
            View btnScan = view.findViewById(R.id.btn_scan);

            if (!checkCameraHardware(_context))
            {
                btnScan.setEnabled(false);
            }

            btnScan.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getActivity(), ScanQRActivity.class);
                    // Started from the fragment, so the result is delivered to this fragment's
                    // onActivityResult with REQUEST_QR.
                    startActivityForResult(intent, REQUEST_QR);
                }
            });
        }
        return view;
    }

    public String getSN ()
    {
        return Helper.getText(_editSN);
    }

    public String getVCODE ()
    {
        return Helper.getText(_editVCODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_QR)
            {
                String stringResult = data.getStringExtra("qr_code");

                if (stringResult != null)
                {
                    try
                    {
                        // Example: 'a=1&b=2&sn=X&vc=Y' splits into four parts; part 2 gives 'X'
                        // and part 3 gives 'Y'. Fewer than four parts, or a part like 'sn=' whose
                        // split leaves no value at index 1, throws and lands in the catch.
                        String[] results = stringResult.split("&");
                        String SN = results[SN_INDEX].split("=")[1];
                        String VCODE = results[VCODE_INDEX].split("=")[1];
                        _editSN.setText(SN);
                        _editVCODE.setText(VCODE);
                    }
                    catch (Exception e)
                    {
                        Message toastMessage = new Message();
                        toastMessage.obj = _context.getResources().getString(R.string.error_default);
                        toastHandler.sendMessage(toastMessage);
                    }
                }
            }
        }
    }

    private boolean checkCameraHardware(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // A missing package manager counts as no camera, which disables the scan button.
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private Handler toastHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Toast.makeText(_context, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
        }
    };
}
