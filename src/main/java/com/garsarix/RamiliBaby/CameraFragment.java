/*
 * Live-camera control panel with four preset slots (each with set and go-to buttons), a photo
 * button, audio and microphone toggles, and video recording with an elapsed-time display. The
 * hosting activity must implement CameraFragmentEventListener, and clicks are forwarded to it.
 * Several controls disable themselves until the activity re-enables them through
 * setLocationsEnabled, setPhotoButtonEnabled or setAudioState. Recording runs a Timer whose task
 * posts each elapsed second to a Handler, which updates the timer text; the timer is cancelled on
 * stop or when the fragment is destroyed. showVideo and showLoadingIndicator toggle the main
 * controls between the stream and loading states.
 */
package com.garsarix.RamiliBaby;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Helpers.DataHelper;

import java.util.Timer;
import java.util.TimerTask;

public class CameraFragment extends Fragment
{
    /**
     * Slot numbers passed to the listener for the four preset button pairs.
     */
    private static final int PRESET_NUM_1 = 1, PRESET_NUM_2 = 2, PRESET_NUM_3 = 3, PRESET_NUM_4 = 4;
    /**
     * Set by startTimer and cleared by stopTimer, so it is non-null only while a recording is
     * being timed.
     */
    private Timer _timer;
    private TextView _btnSet1, _btnGo1, _btnSet2, _btnGo2, _btnSet3, _btnGo3, _btnSet4, _btnGo4, _textTimer;
    private ImageButton _btnPhoto, _btnStopRecVideo, _btnStartRecVideo;
    private CheckBox _btnAudio, _btnMic;
    private CameraFragmentEventListener _listener;
    private LinearLayout _layoutShadow;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host without the listener interface fails at attach time with a descriptive
            // ClassCastException.
            _listener = (CameraFragmentEventListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement CameraFragmentEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        if (view != null)
        {
            initLocations(view);
            Animation animRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            View mImageView = view.findViewById(R.id.img_indicator);
            if (animRotation != null)
            {
                mImageView.startAnimation(animRotation);
            }

            _layoutShadow = (LinearLayout) view.findViewById(R.id.layout_shadow);
            // Shown while recording; it consumes every touch so the controls beneath it can't be
            // used until recording stops.
            _layoutShadow.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            _textTimer = (TextView) view.findViewById(R.id.text_timer);

            _btnStopRecVideo = (ImageButton) view.findViewById(R.id.btn_rec_video);
            _btnStopRecVideo.setOnClickListener(onStopRecordVideo);

            _btnPhoto = (ImageButton) view.findViewById(R.id.btn_photo);
            _btnMic = (CheckBox) view.findViewById(R.id.btn_mic);
            _btnStartRecVideo = (ImageButton) view.findViewById(R.id.btn_video);
            _btnAudio = (CheckBox) view.findViewById(R.id.btn_voice);
            _btnPhoto.setOnClickListener(onCapturePhoto);
            _btnStartRecVideo.setOnClickListener(onStartRecordVideo);
            _btnAudio.setOnClickListener(onSoundClicked);
            _btnMic.setOnClickListener(onMicClicked);
        }

        return view;
    }

    private void initLocations(View view)
    {
        _btnSet1 = (TextView) view.findViewById(R.id.btn_set_1);
        _btnGo1 = (TextView) view.findViewById(R.id.btn_goto_1);
        _btnSet2 = (TextView) view.findViewById(R.id.btn_set_2);
        _btnGo2 = (TextView) view.findViewById(R.id.btn_goto_2);
        _btnSet3 = (TextView) view.findViewById(R.id.btn_set_3);
        _btnGo3 = (TextView) view.findViewById(R.id.btn_goto_3);
        _btnSet4 = (TextView) view.findViewById(R.id.btn_set_4);
        _btnGo4 = (TextView) view.findViewById(R.id.btn_goto_4);

        _btnSet1.setOnClickListener(onSetPreset1);
        _btnGo1.setOnClickListener(onGoToPreset1);
        _btnSet2.setOnClickListener(onSetPreset2);
        _btnGo2.setOnClickListener(onGoToPreset2);
        _btnSet3.setOnClickListener(onSetPreset3);
        _btnGo3.setOnClickListener(onGoToPreset3);
        _btnSet4.setOnClickListener(onSetPreset4);
        _btnGo4.setOnClickListener(onGoToPreset4);
    }

    /**
     * Each pair of listeners maps one slot's buttons to setPreset or goToPreset with that slot
     * number.
     */
    private View.OnClickListener onSetPreset1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setPreset(PRESET_NUM_1);
        }
    };

    private View.OnClickListener onGoToPreset1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            goToPreset(PRESET_NUM_1);
        }
    };

    private View.OnClickListener onSetPreset2 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setPreset(PRESET_NUM_2);
        }
    };

    private View.OnClickListener onGoToPreset2 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            goToPreset(PRESET_NUM_2);
        }
    };

    private View.OnClickListener onSetPreset3 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setPreset(PRESET_NUM_3);
        }
    };

    private View.OnClickListener onGoToPreset3 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            goToPreset(PRESET_NUM_3);
        }
    };

    private View.OnClickListener onSetPreset4 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setPreset(PRESET_NUM_4);
        }
    };

    private View.OnClickListener onGoToPreset4 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            goToPreset(PRESET_NUM_4);
        }
    };

    private View.OnClickListener onCapturePhoto = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Stays disabled until the host calls setPhotoButtonEnabled(true), so a second capture
            // can't be clicked while one is in progress.
            _btnPhoto.setEnabled(false);
            _listener.onPhotoClicked();
        }
    };

    private View.OnClickListener onStartRecordVideo = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // The file name is obtained first, so if it throws, none of the UI below has
                // changed. The host then gets fail true with the exception message in place of a
                // file name.
                String fileName = DataHelper.getVideoFileName(getActivity());
                setVideoVisibility(View.INVISIBLE);
                _textTimer.setVisibility(View.VISIBLE);
                _textTimer.setText("00:00");
                _btnStopRecVideo.setVisibility(View.VISIBLE);
                _layoutShadow.setVisibility(View.VISIBLE);
                startTimer();
                // On success the host receives fail false and the file name to record to.
                _listener.onStartRecordVideo(false, fileName);
            }
            catch (Exception e)
            {
                _listener.onStartRecordVideo(true, e.getMessage());
            }
        }
    };

    private View.OnClickListener onStopRecordVideo = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setVideoVisibility(View.VISIBLE);
            _textTimer.setVisibility(View.INVISIBLE);
            _btnStopRecVideo.setVisibility(View.INVISIBLE);
            _layoutShadow.setVisibility(View.INVISIBLE);
            // Stops the timer before notifying the host. The timer text is hidden but keeps its
            // last value until the next recording resets it to 00:00.
            stopTimer();
            _listener.onStopRecordVideo();
        }
    };

    private View.OnClickListener onSoundClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The audio toggle stays disabled until the host reports the outcome through
            // setAudioState.
            _btnAudio.setEnabled(false);
            _listener.onSoundClicked(_btnAudio.isChecked());
        }
    };

    private View.OnClickListener onMicClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The microphone toggle isn't disabled, so each click is forwarded at once.
            _listener.onMicClicked(_btnMic.isChecked());
        }
    };

    private void setPreset(int preset)
    {
        // All eight preset buttons stay disabled until the host calls setLocationsEnabled(true),
        // so no second preset command can be clicked before the host answers.
        setLocationsEnabled(false);
        _listener.onSetPreset(preset);
    }

    private void goToPreset (int preset)
    {
        setLocationsEnabled(false);
        _listener.onGoToPreset(preset);
    }

    public void setLocationsEnabled (boolean enabled)
    {
        _btnSet1.setEnabled(enabled);
        _btnSet2.setEnabled(enabled);
        _btnSet3.setEnabled(enabled);
        _btnSet4.setEnabled(enabled);

        _btnGo1.setEnabled(enabled);
        _btnGo2.setEnabled(enabled);
        _btnGo3.setEnabled(enabled);
        _btnGo4.setEnabled(enabled);
    }

    public void setAudioEnabled (boolean enabled)
    {
        // Sets only the checked state; re-enabling the toggle is handled by setAudioState.
        _btnAudio.setChecked(enabled);
    }

    public void setAudioState (boolean fail)
    {
        _btnAudio.setEnabled(true);
        // On failure the checkbox is flipped back, undoing the toggle the user made before
        // onSoundClicked.
        if (fail)
        {
            _btnAudio.setChecked(!_btnAudio.isChecked());
        }
    }

    public boolean isMicEnabled ()
    {
        return _btnMic.isChecked();
    }

    public void resetMic ()
    {
        _btnMic.setChecked(false);
    }

    public void setPhotoButtonEnabled (boolean value)
    {
        _btnPhoto.setEnabled(value);
    }

    public void showVideo ()
    {
        setVideoVisibility(View.VISIBLE);
    }

    public void showLoadingIndicator ()
    {
        setVideoVisibility(View.INVISIBLE);
    }

    private void setVideoVisibility (int visibility)
    {
        _btnPhoto.setVisibility(visibility);
        _btnAudio.setVisibility(visibility);
        _btnStartRecVideo.setVisibility(visibility);
        _btnMic.setVisibility(visibility);
    }

    private void startTimer ()
    {
        _timer = new Timer();
        // The first run is immediate, so the display starts at 00:00, followed by one tick every
        // 1000 ms.
        _timer.schedule(new RecordVideoTimerTask(), 0, 1000);
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        // A recording's timer stops with the fragment.
        if (_timer != null)
        {
            stopTimer();
        }
    }

    private void stopTimer ()
    {
        // Expects _timer to have been set by startTimer. cancel ends the schedule and purge drops
        // the cancelled task.
        _timer.cancel();
        _timer.purge();
        _timer = null;
    }

    private class RecordVideoTimerTask extends TimerTask
    {
        /**
         * Seconds elapsed, counted per task instance, so each recording starts again at 0.
         */
        private int interval = 0;
        @Override
        public void run()
        {
            // Runs on the Timer's thread, so the value is passed to the Handler instead of
            // touching the view here. Example: interval 75 sends arg1 1 and arg2 15, shown as
            // 01:15.
            handler.sendMessage(handler.obtainMessage(0, interval / 60, interval % 60));
            interval++;
        }
    }

    /**
     * Created with the fragment, so it delivers messages on the thread that created the fragment,
     * where the TextView can be updated.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // %02d pads to two digits but doesn't cap them; after 100 minutes the text reads
            // 100:00.
            _textTimer.setText(String.format("%02d:%02d", msg.arg1, msg.arg2));
        }
    };

    /**
     * Implemented by the host activity. The message passed to onStartRecordVideo is a file name
     * when fail is false and an error text when fail is true.
     */
    public interface CameraFragmentEventListener
    {
        void onSetPreset (int presetNum);
        void onGoToPreset (int presetNum);
        void onPhotoClicked();
        void onStartRecordVideo(boolean fail, String message);
        void onStopRecordVideo();
        void onSoundClicked(boolean isAudioEnable);
        void onMicClicked (boolean enabled);
    }
}
