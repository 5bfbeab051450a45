/*
 * Base screen for the app that keeps the display awake, lays a notification banner over
 * RelativeLayout-rooted screens, and shows a motion-alert banner when a matching broadcast
 * arrives. Toasts and OK dialogs are posted through main-thread handlers, so subclasses can
 * request them from worker threads. onResume and onPause keep a private visibility flag and the
 * application's active flag in step, and the flag gates the banner. Helpers also map IPCamErrors
 * codes to user-facing strings, manage one progress dialog, and fill in the title bar views that
 * subclass layouts are expected to contain.
 */
package com.garsarix.RamiliBaby.AbstractActivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarix.RamiliBaby.Custom.NotificationView;
import com.garsarix.RamiliBaby.Data.IPCamErrors;
import com.garsarix.RamiliBaby.R;
import com.garsarix.RamiliBaby.RamiliBabyApp;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * A broadcast must carry exactly this action, with the device number stored under
     * REQ_CAM_DEV_NO, to raise the motion-alert banner.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static String REQ_CAM_DEV_NO = "req_cam_dev_no";

    private ProgressDialog _dialog;
    private NotificationView _notificationView;
    /**
     * True only between onResume and onPause, so notifications requested while the activity is
     * paused are dropped, not queued.
     */
    private boolean _isVisible = false;
    private MessageReceiver mMessageReceiver;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registered once per instance here and unregistered in onDestroy, so the receiver listens
        // for the whole lifetime, including while paused.
        registerMessageReceiver();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // The content frame's first child is the root of the layout just inflated by
        // super.setContentView.
        FrameLayout contentViewGroup = (FrameLayout) findViewById(android.R.id.content);
        View contentView = contentViewGroup.getChildAt(0);
        // Only a RelativeLayout root gets the banner; any other root leaves _notificationView
        // null, which makes showNotification and hideNotification do nothing.
        if (contentView instanceof RelativeLayout) {
            // Full width and title-bar height with no placement rules, so the banner sits at the
            // top-left and, being added last, draws over the title bar.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.height_title_bar));
            _notificationView = new NotificationView(this);
            ((RelativeLayout)contentView).addView(_notificationView, params);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        _isVisible = false;
        ((RamiliBabyApp)getApplication()).setActive(false);

    }

    @Override
    protected void onResume() {
        super.onResume();

        _isVisible = true;
        ((RamiliBabyApp)getApplication()).setActive(true);

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();

        // Priority 1000 places this receiver early among receivers of an ordered broadcast for the
        // same action.
        filter.setPriority(1000);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    protected void showNotification(String notification) {
        if (_notificationView != null && _isVisible) {
            _notificationView.setText(notification);
            _notificationView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideNotification() {
        // INVISIBLE rather than GONE keeps the banner's space in the layout.
        if (_notificationView != null && _notificationView.getVisibility() == View.VISIBLE) {
            _notificationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Created without a Looper, this Handler binds to the thread constructing the activity,
     * normally the main thread, so toasts show there whatever thread called showToast.
     */
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // A finishing activity gets no toast, so late worker-thread results are dropped
            // instead of shown.
            if (!BaseActivity.this.isFinishing())
                Toast.makeText(BaseActivity.this, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
        }
    };

    protected void showToast(String toast) {
        Message msg = new Message();
        msg.obj = toast;
        toastHandler.sendMessage(msg);
    }

    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!BaseActivity.this.isFinishing()) {
                // A null listener on the OK button means a tap only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this).setMessage((CharSequence) msg.obj)
                        .setPositiveButton(getResources().getString(R.string.btn_ok), null);
                AlertDialog dialog = builder.show();
                // The message view exists only after show(); the null check covers dialog layouts
                // without it.
                TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
                if (messageView != null)
                    messageView.setGravity(Gravity.CENTER);
            }
        }
    };

    protected void showOkDialog(String dialog) {
        Message msg = new Message();
        msg.obj = dialog;
        dialogHandler.sendMessage(msg);
    }

    protected void showProgress(String title, String message) {
        // Indeterminate and not cancelable, so the back key cannot close it; each call must be
        // matched by dismissProgress, which reaches only the most recently shown dialog.
        _dialog = ProgressDialog.show(this, title, message, true, false);
    }

    protected void dismissProgress() {
        if (_dialog != null)
            _dialog.dismiss();
    }

    /**
     * Maps an SDK error code to a string resource; for example NETWORK_ERROR gives
     * error_no_network, while INVALID_ARGUMENTS, NETWORK_BUSY, WRONG_OEMID, WRONG_RTP_KEY and any
     * unlisted code all give error_unknown.
     */
    protected String getError(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case IPCamErrors.UNKNOWN_ERROR:
                errorMessage = getString(R.string.error_unknown);
                break;
            case IPCamErrors.TIMEOUT_ERROR:
                errorMessage = getString(R.string.error_timeout);
                break;
            case IPCamErrors.INVALID_ARGUMENTS:
                errorMessage = getString(R.string.error_unknown);
                break;
            case IPCamErrors.NETWORK_BUSY:
                errorMessage = getString(R.string.error_unknown);
                break;
            case IPCamErrors.NETWORK_ERROR:
                errorMessage = getString(R.string.error_no_network);
                break;
            case IPCamErrors.SERVER_ERROR:
                errorMessage = getString(R.string.error_server);
                break;
            case IPCamErrors.INVALID_NAME_OR_PASSWORD:
                errorMessage = getString(R.string.error_invalid_name_or_password);
                break;
            case IPCamErrors.INVALID_DEVICE_NUMBER_OR_VERIFY_CODE:
                errorMessage = getString(R.string.error_register_invalid_serial_no_or_ver_no);
                break;
            case IPCamErrors.DEVICE_OFFLINE:
                errorMessage = getString(R.string.error_device_offline);
                break;
            case IPCamErrors.WRONG_OEMID:
                errorMessage = getString(R.string.error_unknown);
                break;
            case IPCamErrors.WRONG_RTP_KEY:
                errorMessage = getString(R.string.error_unknown);
                break;
            case IPCamErrors.USER_NOT_LOGGED_IN:
                errorMessage = getString(R.string.error_not_logged_in);
                break;
            case IPCamErrors.DEVICE_NOT_CONNECTED:
                errorMessage = getString(R.string.error_device_not_connected);
                break;
            default:
                errorMessage = getString(R.string.error_unknown);
                break;
        }

        return errorMessage;
    }

    protected void setTitle(String title) {
        // The layout must contain txt_title; otherwise findViewById returns null and setText
        // throws.
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(title);
    }

    protected void setTopRightButton(String text, View.OnClickListener clickListener) {
        // The layout must contain btn_top_right; the button is made visible here, so layouts can
        // keep it hidden until a subclass sets it.
        TextView btnTopRight = (TextView)findViewById(R.id.btn_top_right);
        btnTopRight.setText(text);
        btnTopRight.setOnClickListener(clickListener);
        btnTopRight.setVisibility(View.VISIBLE);
    }

    /**
     * Non-static so it can reach the outer activity's showNotification; motion_alert is formatted
     * with the device number taken from the broadcast.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String devId = intent.getStringExtra(REQ_CAM_DEV_NO);
                showNotification(String.format(getString(R.string.motion_alert), devId));
            }
        }
    }
}
