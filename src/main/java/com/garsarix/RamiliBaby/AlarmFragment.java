/*
 * Alarm settings panel with a motion-detection checkbox, a sensitivity slider and a reload button,
 * hosted by an activity that must implement AlarmFragmentInterface. Each user action shows a
 * touch-blocking loading overlay and forwards the request to that activity. The overlay stays
 * until the activity calls setSettings with the camera's settings, or with null when they couldn't
 * be loaded. setSettings therefore closes every request and also decides whether the controls are
 * usable. It touches the views, so it must be called after onCreateView.
 */
package com.garsarix.RamiliBaby;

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
import android.widget.SeekBar;

import com.garsarix.RamiliBaby.Model.RamiliSettings;

public class AlarmFragment extends Fragment
{
    private CheckBox _checkBox;
    private SeekBar _seekBar;
    private LinearLayout _layoutLoading;
    private View _indicator;
    private Button _btnReload;
    private AlarmFragmentInterface _listener;
    /**
     * Last sensitivity known to be applied or reported, used to skip slider releases that didn't
     * change the value.
     */
    private int _currentProgress;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails at attach time if the host can't receive the callbacks.
        try
        {
            _listener = (AlarmFragmentInterface) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement AlarmFragmentInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);

        if (view != null)
        {
            _indicator = view.findViewById(R.id.indicator_loading);
            Animation animRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            View mImageView = view.findViewById(R.id.img_indicator);
            if (animRotation != null)
            {
                mImageView.startAnimation(animRotation);
            }

            _layoutLoading = (LinearLayout) view.findViewById(R.id.layout_loading);
            // Consumes every touch so the controls beneath can't be used while a request is
            // pending.
            _layoutLoading.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            _checkBox = (CheckBox) view.findViewById(R.id.checkBox_push);
            _checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setLoadingState();
                    // isChecked already holds the new state, since the click listener runs after
                    // the checkbox has toggled.
                    _listener.onChangeMotionDetectionState(_checkBox.isChecked());
                }
            });

            _seekBar = (SeekBar) view.findViewById(R.id.seekBar_motion);
            _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                   //do nothing
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    //do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Only a release at a new value sends a request; for example, dragging from 3
                    // to 5 and back to 3 before letting go sends nothing. The stored value is
                    // updated before the callback, so the next comparison uses it.
                    if (_currentProgress != seekBar.getProgress())
                    {
                        _currentProgress = seekBar.getProgress();
                        setLoadingState();
                        int level = _currentProgress;
                        _listener.onChangeSensitivity(level);
                    }
                }
            });

            _btnReload = (Button) view.findViewById(R.id.btn_reload);
            _btnReload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setLoadingState();
                    _listener.onReloadAlarmSettings();
                }
            });
        }

        return view;
    }

    private void setLoadingState()
    {
        _indicator.setVisibility(View.VISIBLE);
        _layoutLoading.setVisibility(View.VISIBLE);
    }

    public void setSettings (RamiliSettings settings)
    {
        // Hiding the indicator and overlay here is what ends the loading state started by any
        // control.
        _indicator.setVisibility(View.INVISIBLE);
        _layoutLoading.setVisibility(View.INVISIBLE);

        _checkBox.setEnabled(settings != null);
        _seekBar.setEnabled(settings != null);
        // Null settings disable the controls and leave reload as the only action.
        _btnReload.setVisibility(settings == null ? View.VISIBLE : View.INVISIBLE);

        if (settings != null)
        {
            _checkBox.setChecked(settings.motionDetection());
            // Updating _currentProgress together with the slider keeps the next release compared
            // against the applied value.
            _currentProgress = settings.getSensitivity();
            _seekBar.setProgress(_currentProgress);
        }
        else
        {
            _checkBox.setChecked(false);
            // With no settings the controls fall back to unchecked and 0.
            _currentProgress = 0;
            _seekBar.setProgress(_currentProgress);
        }
    }

    /**
     * Implemented by the host activity. Every method is called after the loading overlay is shown,
     * and the host answers through setSettings.
     */
    public interface AlarmFragmentInterface
    {
        void onChangeMotionDetectionState (boolean enable);
        void onChangeSensitivity (int level);
        void onReloadAlarmSettings ();
    }
}
