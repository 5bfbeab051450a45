/*
 * Displays the selected camera's settings: a flip-video checkbox, the Wi-Fi SSID, a credentials
 * entry, a loading overlay and a reload button. User actions go to the host activity through
 * LocalSettingsInterface, and the host sends results back through setSettings and setLoadingState.
 * Reload and flip show the overlay at once, and only the next setSettings call hides it.
 */
package com.garsarix.RamiliBaby.Settings.LocalSettings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Model.RamiliSettings;
import com.garsarix.RamiliBaby.R;

public class LocalSettingsFragment extends Fragment {

    private LocalSettingsInterface _listener;

    private CheckBox _checkFlipVideo;
    private RelativeLayout _layoutWiFi;
    private TextView _txtWiFi;
    private RelativeLayout _layoutCredentials;
    private LinearLayout _layoutLoading;
    private Button _btnReload;

    /**
     * The host activity must implement LocalSettingsInterface; otherwise the cast failure is
     * rethrown with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _listener = (LocalSettingsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LocalSettingsInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_settings, container, false);

        if (view != null) {
            _txtWiFi = (TextView) view.findViewById(R.id.txt_wifi);

            // Starts the spinner on the indicator image; it is skipped if the animation fails to
            // load.
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            View v = view.findViewById(R.id.img_indicator);
            if (anim != null) {
                v.startAnimation(anim);
            }

            _layoutLoading = (LinearLayout) view.findViewById(R.id.layout_loading);
            // Swallow touches so the controls underneath stay blocked while loading
            _layoutLoading.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            _btnReload = (Button) view.findViewById(R.id.btn_reload);
            _btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLoadingState();
                    _listener.onRefreshSettings();
                }
            });

            _checkFlipVideo = (CheckBox) view.findViewById(R.id.cb_flip_video);
            // Listens for clicks rather than check changes, so setChecked in setSettings never
            // triggers a device write.
            _checkFlipVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLoadingState();
                    _listener.onFlipVideoVertical(_checkFlipVideo.isChecked());
                }
            });

            _layoutWiFi = (RelativeLayout) view.findViewById(R.id.layout_wifi);
            _layoutWiFi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _listener.onWiFiSelected();
                }
            });

            _layoutCredentials = (RelativeLayout) view.findViewById(R.id.layout_credentials);
            _layoutCredentials.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _listener.onChangeCredentials();
                }
            });
        }

        return view;
    }

    /**
     * Only valid after onCreateView has run, because the overlay field is assigned there.
     */
    public void setLoadingState() {
        _layoutLoading.setVisibility(View.VISIBLE);
    }

    /**
     * A null value means loading failed: controls are disabled, the reload button is shown, the
     * checkbox is unchecked and the SSID reads "N/A". The loading overlay is hidden in both cases.
     */
    public void setSettings(RamiliSettings settings) {
        _layoutLoading.setVisibility(View.INVISIBLE);
        _checkFlipVideo.setEnabled(settings != null);
        _layoutWiFi.setEnabled(settings != null);
        _layoutCredentials.setEnabled(settings != null);
        _btnReload.setVisibility(settings == null ? View.VISIBLE : View.INVISIBLE);
        if (settings != null) {
            _checkFlipVideo.setChecked(settings.flipVideo());
            _txtWiFi.setText(settings.getWiFiNetwork());
        } else {
            _checkFlipVideo.setChecked(false);
            _txtWiFi.setText("N/A");
        }
    }

    public interface LocalSettingsInterface {
        void onFlipVideoVertical(boolean checked);
        void onWiFiSelected();
        void onRefreshSettings();
        void onChangeCredentials();
    }
}
