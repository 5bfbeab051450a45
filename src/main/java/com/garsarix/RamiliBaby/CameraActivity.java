/*
 * Runs the live-view screen for a network camera. It loads the active device number, registers
 * every known device number as a push tag, sizes and attaches the video player, and opens the
 * device on a worker thread. Backend callbacks inherited from the base activity are passed on as
 * uiHandler messages, which activate the player, show errors, or push settings into whichever
 * fragment is tagged "TAG". The navigation buttons call showScreen, which swaps fragments and
 * queues start or stop play tasks in _tasks under Sync. Swipes on the player send pan and tilt
 * commands, and a screen capture either saves a photo or saves a thumbnail and then opens the
 * camera selector.
 */
package com.garsarix.RamiliBaby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.TermDeviceBackendActivity;
import com.garsarix.RamiliBaby.Data.IPCamErrors;
import com.garsarix.RamiliBaby.Gallery.UI.GalleryFragment;
import com.garsarix.RamiliBaby.Gallery.UI.GalleryPagerFragment;
import com.garsarix.RamiliBaby.Helpers.DataHelper;
import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;
import com.garsarix.RamiliBaby.Settings.NetworkSettings.NetworkSettingsFragment;

import ipc.sdk.push.PushApi;
import ipc.sdk.push.PushSetTagsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import player.PlayerAdapter;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;

/**
 * The CameraActivity class / activity
 * The main activity that the user can operate to make an observation using the ramili device
 */
public class CameraActivity extends TermDeviceBackendActivity implements RtpPlayerControllerInterface, GalleryFragment.GalleryFragmentEventListener, CameraFragment.CameraFragmentEventListener, NetworkSettingsFragment.SettingsFragmentEventListener, AlarmFragment.AlarmFragmentInterface {
    private static final String TAG = "RamiliBabyCameraActivity";
    /**
     * Intent extra key that carries the chosen device number back from the selector;
     * onActivityResult reads it when requestCode is CHANGE_CAMERA.
     */
    public static final String DEV_NO = "dev_no";
    /**
     * Extra key under which the selector intent is told why it was opened; selectCamera puts
     * CHANGE_CAMERA here.
     */
    public static final String REQUEST_CODE = "request_code";
    /**
     * Used both as the request code of startActivityForResult and as the REQUEST_CODE extra value.
     */
    public static final int CHANGE_CAMERA = 0;
    public static final int DELETE_CAMERA = 1;

    /**
     * Screen ids kept in _currentFragment and _prevFragment. FRAGMENT_CAMERA is the only id that
     * showFragment does not build a new fragment for; it shows the embedded camera fragment
     * instead.
     */
    private static final int FRAGMENT_GALLERY = 0;
    private static final int FRAGMENT_CAMERA = 1;
    private static final int FRAGMENT_ALARM = 2;
    private static final int FRAGMENT_SETTINGS = 3;
    private static final int FRAGMENT_GALLERY_PAGER = 4;
    /**
     * Message codes read by uiHandler.handleMessage; they only need to be distinct from one
     * another.
     */
    private static final int SET_LOCATION_ENABLED = 0;
    private static final int ACTIVATE_PLAYER = 1;
    private static final int INVALIDATE_SETTINGS = 2;
    private static final int INVALIDATE_ALARM_SETTINGS = 7;
    private static final int CHANGE_AUDIO_RESULT = 4;
    private static final int SHOW_OPEN_DEVICE_ERROR = 5;

    /**
     * Height-to-width ratio of the video picture. In landscape the video width is the usable
     * height divided by this, e.g. 1017 / 0.5625 = 1808 px.
     */
    private static final float ASPECT_RATIO_VIDEO = 0.5625f; //9:16;
    /**
     * Height-to-width ratio of the player box in portrait, e.g. a 1080 px wide screen gives an 810
     * px high box.
     */
    private static final float ASPECT_RATIO_PLAYER = 0.75f; //3:4
    /**
     * Written by both showScreen and showFragment; playerEnabled and onBackPressed decide from it.
     */
    private int _currentFragment = FRAGMENT_CAMERA;
    /**
     * Screen to restore when the device rotates back to portrait; set only on the switch to
     * landscape.
     */
    private int _prevFragment = FRAGMENT_CAMERA;
    /**
     * Built once in initLayout by PlayerAdapter.matchPlayer; it stays null if onCreate took the
     * logout branch.
     */
    private RtpPlayer _player;
    private RelativeLayout _layoutPlayer;
    private LinearLayout _layoutVideo;
    private ScrollView _scrollViewCamera;
    private TextView _textActivityTitle;
    private ImageView _imageError;
    private View _layoutIndicator;
    private View _layoutTitle;
    private View _layoutTitleShadow;
    private View _layoutNavigation;
    private View _layoutNavigationShadow;
    private View _layoutFragmentShadow;
    private View _layoutLocations;
    private View _buttonSelectCamera;
    private View _buttonLogOut;
    private View _buttonGallery, _buttonCamera, _buttonAlarm, _buttonSettings;
    private CameraFragment _cameraFragment;
    /**
     * False while the player is deactivated. It becomes true on activation and after any PTZ
     * result, and it is mirrored to the camera fragment's location controls.
     */
    private boolean _ptzEnabled = false;
    /**
     * Name of the last PTZ command sent; the PTZ success and fail callbacks read it to choose
     * which dialog to show.
     */
    private String _ptzOperationType = "";
    private Context _context;
    /**
     * Index of the gallery item to open, passed to GalleryPagerFragment by showFragment.
     */
    private int _currentGalleryItem;
    /**
     * Chooses the branch in onScreenCapturedSuccess and onScreenCapturedFail: true saves a photo
     * for the user, false saves an internal thumbnail of the current device and then opens the
     * camera selector.
     */
    private boolean _captureExternal = true;
    /**
     * True between onResume and onPause; the delayed start in activatePlayer checks it so playback
     * does not begin in the background.
     */
    private boolean _isVisible = false;

    /**
     * This is the starting point of CameraActivity class / activity
     * This method will initialize the application - general initialization of components / UI
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_camera_portrait);
        _context = this;

        // The device to open is whatever was saved as active; onActivityResult and
        // onRefreshDeviceListSuccess replace it later.
        _reqCamDevNo = SPHelper.loadActiveDeviceNumber(this);

        // Register app for backend notifications
         RamiliBabyApp app = (RamiliBabyApp) getApplication();
        PushApi pushApi = app.getPushApi();

        pushApi.PushResume(this);
        // A null device list means there is no usable session, so the else branch logs out instead
        // of building the screen.
        String[] arrDeviceNumbers = _camConnection.getDeviceNumbers();

        if (arrDeviceNumbers != null) {
            HashMap<String, String> tags = new HashMap<>();
            Set<String> setTags = new HashSet<>();
            // Each device number becomes a tag twice: as a map key with an empty value for
            // PushRegTags and as a set entry for PushSetTags. Duplicate numbers collapse in both.
            for (String tag : arrDeviceNumbers) {
                tags.put(tag, "");
                setTags.add(tag);
            }
            pushApi.PushRegTags(this, tags);
            pushApi.PushSetTags(this, setTags, callback);

            // The layout is built before the device opens, because the open callbacks post
            // messages that use _cameraFragment, _player and the layout views.
            initLayout();

            // Asynchronously open the device
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    backendOpenTermDevice();
                }
            };
            thread.start();
        } else {
            // With no device list the user is logged out and sent to ConnectionActivity with
            // CLEAR_TOP. finish removes this activity so Back does not return to it.
            logout();

            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful CHANGE_CAMERA result switches devices, and its data must carry DEV_NO.
        if (resultCode == RESULT_OK) {
            if (requestCode == CHANGE_CAMERA) {
                _reqCamDevNo = data.getStringExtra(DEV_NO);
                _textActivityTitle.setText(_reqCamDevNo);
                // Cached settings belong to the previous device, so they are dropped. The player
                // is deactivated and the mic reset before the new device is opened on a worker
                // thread.
                _settings = null;
                deactivatePlayer();
                _cameraFragment.resetMic();

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        backendOpenTermDevice();
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Action to set the Ramili device PTZ preset and show if successful or not
     */
    @Override
    public void onSetPreset(int position) {
        // The type is stored before the command is sent so that onOperateTermPTZSuccess or
        // onOperateTermPTZFail can tell a preset save from other moves.
        _ptzOperationType = "SetAsPreset";
        _termDevice.operatePTZ("SetAsPreset", position, TERM_DEVICE_TIMEOUT);
    }

    /**
     * Action to go to the Ramili device PTZ position
     */
    @Override
    public void onGoToPreset(int position) {
        // Recorded so that a failure shows the go-to-preset error rather than the set-preset one.
        _ptzOperationType = "GotoPreset";
        _termDevice.operatePTZ("GotoPreset", position, TERM_DEVICE_TIMEOUT);
    }

    /**
     * Set sound or mute of the Ramili device
     */
    @Override
    public void onSoundClicked(boolean isSoundChecked) {
        // The outcome returns through onBackendSendSound, which posts CHANGE_AUDIO_RESULT to
        // update the fragment.
        backendSetSound(isSoundChecked);
    }

    @Override
    public void onPhotoClicked() {
        shootSound();

        // Marks this capture as a user photo, so onScreenCapturedSuccess saves it externally and
        // re-enables the photo button.
        _captureExternal = true;
        _player.captureScreen();
    }

    /**
     * Shutter sound player, created on first use by shootSound and released in onDestroy.
     */
    MediaPlayer _shootMP = null;

    @Override
    protected void onDestroy() {
        if (_shootMP != null) {
            _shootMP.release();
        }
        super.onDestroy();
    }

    public void shootSound() {
        //check whether the device is mute
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification stream volume serves as the mute check; a volume of 0 skips the sound
        // entirely.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume != 0) {
            // The player is created once and reused. MediaPlayer.create returns null when the file
            // cannot be opened, hence the second null check.
            if (_shootMP == null)
                _shootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (_shootMP != null) {
                _shootMP.start();
            }
        }
    }

    @Override
    public void onStartRecordVideo(boolean isError, String path) {
        // When isError is true, path holds the message to show instead of a file path.
        if (!isError) {
            // The three shadow overlays consume every touch (see initLayout), so navigation and
            // title buttons are blocked while recording.
            _layoutNavigationShadow.setVisibility(View.VISIBLE);
            _layoutTitleShadow.setVisibility(View.VISIBLE);
            _layoutFragmentShadow.setVisibility(View.VISIBLE);

            _player.recordStart(_videoFramerate, _videoWidth, _videoHeight, path);
            // Locks the current orientation, because a rotation runs onConfigurationChanged, which
            // stops playback and rebuilds the player view mid-recording.
            int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(orientation);
        } else {
            showOkDialog(path);
        }
    }

    @Override
    public void onStopRecordVideo() {
        // Reverses onStartRecordVideo: hides the touch-blocking shadows and returns rotation to
        // the sensor.
        _player.recordStop();
        _layoutNavigationShadow.setVisibility(View.INVISIBLE);
        _layoutTitleShadow.setVisibility(View.INVISIBLE);
        _layoutFragmentShadow.setVisibility(View.INVISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onMicClicked(boolean isMicChecked) {
        Log.d(TAG, "onMicClicked: checked = " + isMicChecked);
        // Starts or stops sending phone audio to the device; startPlay also resumes sending when
        // the fragment's mic is on.
        if (isMicChecked) {
            _player.startTransferringAudio();
        } else {
            _player.stopTransferringAudio();
        }
    }

    /**
     * Activity - When the activity goes to the background / hidden / minimized
     * This method occurs before the onStop() method
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so a pending delayed start in activatePlayer sees the activity as hidden.
        _isVisible = false;

        // Playback is stopped on a worker thread; onResume restarts it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                stopPlay();
            }
        };
        thread.start();
    }

    /**
     * Activity - When the activity is brought foreground / visible again from the background
     */
    @Override
    protected void onResume() {
        super.onResume();
        _isVisible = true;

        // Waits 100 ms before starting, and starts only if the camera screen with a visible player
        // is current.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerEnabled()) {
                    startPlay();
                }
            }
        }, 100);
    }

    /**
     * True only on the camera screen, with a player created and its view made visible by
     * activatePlayer; initLayout and deactivatePlayer keep the view invisible.
     */
    private boolean playerEnabled() {
        return _currentFragment == FRAGMENT_CAMERA && _player != null && _player.getView().getVisibility() == View.VISIBLE;
    }

    /**
     * Anything UI related that will change / occur, this method will be triggered
     * i.e. screen move from portrait to landscape
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        // Playback is stopped before the player view is detached and re-added for the new
        // orientation.
        stopPlay();

        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Landscape always shows the camera full-screen and remembers the current screen; the
        // gallery pager is remembered as the gallery, so rotating back from the pager lands on the
        // gallery list.
        if (isLandscape) {
            _prevFragment = _currentFragment == FRAGMENT_GALLERY_PAGER ? FRAGMENT_GALLERY : _currentFragment;
            showFragment(FRAGMENT_CAMERA);
        } else {
            // Portrait restores through showScreen, which also queues the start or stop task for
            // that screen.
            showScreen(_prevFragment);
        }

        _layoutTitle.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        _layoutNavigation.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        _layoutLocations.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        // invalidatePlayerView empties _layoutVideo, so the player view has to be added again just
        // after it.
        invalidatePlayerView();

        View view = _player.getView();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _layoutVideo.addView(view, param);
        // Recomputes the display size from the RtpPlayer sizes that invalidatePlayerView just set.
        setDisplayInfo();
    }

    private void initLayout() {
        // The camera fragment comes from the layout itself; every other screen is added into
        // R.id.layout_fragment by showFragment.
        _cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.f_camera);
        _layoutTitle = findViewById(R.id.layout_title);
        _layoutNavigation = findViewById(R.id.layout_navigation);
        _layoutLocations = findViewById(R.id.layout_locations);
        _layoutIndicator = findViewById(R.id.layout_indicator);

        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        _layoutTitle.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        _layoutNavigation.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        _layoutLocations.setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        _layoutPlayer = (RelativeLayout) findViewById(R.id.layout_player);
        // Swipes on the player area become PTZ commands through onSwipeListener.
        _layoutPlayer.setOnTouchListener(onSwipeListener);
        _layoutVideo = (LinearLayout) findViewById(R.id.layout_video);
        // Sizes are computed and the static RtpPlayer width and height set before the player is
        // created and its view attached.
        invalidatePlayerView();
        _player = PlayerAdapter.matchPlayer(this);

        View view = _player.getView();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _layoutVideo.addView(view, param);
        _player.setRtpplayerController(this);
        // Hidden until activatePlayer, which keeps playerEnabled false until the device has
        // opened.
        _player.getView().setVisibility(View.INVISIBLE);
        _imageError = (ImageView) findViewById(R.id.image_error);

        // _ptzEnabled is still false here, so the location controls start disabled.
        _cameraFragment.setLocationsEnabled(_ptzEnabled);

        _textActivityTitle = (TextView) findViewById(R.id.txt_activity_title);

        _buttonSelectCamera = findViewById(R.id.btn_select_camera);
        _buttonLogOut = findViewById(R.id.btn_log_out);
        _buttonGallery = findViewById(R.id.btn_gallery);
        _buttonCamera = findViewById(R.id.btn_camera);
        _buttonAlarm = findViewById(R.id.btn_alarm);
        _buttonSettings = findViewById(R.id.btn_settings);

        _buttonSelectCamera.setOnClickListener(selectCamera);
        _buttonLogOut.setOnClickListener(onLogout);
        _buttonGallery.setOnClickListener(onShowGallery);
        _buttonCamera.setOnClickListener(onShowCamera);
        _buttonAlarm.setOnClickListener(onShowAlarm);
        _buttonSettings.setOnClickListener(onShowSettings);

        // The camera screen shows first, so its own button starts disabled like in
        // showCameraScreen.
        _buttonCamera.setEnabled(false);

        _textActivityTitle.setText(_reqCamDevNo);

        _scrollViewCamera = (ScrollView) findViewById(R.id.scrollview_camera);
        _layoutTitleShadow = findViewById(R.id.layout_title_shadow);
        // Each shadow overlay swallows all touches while visible; onStartRecordVideo shows them to
        // block input during recording.
        _layoutTitleShadow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        _layoutNavigationShadow = findViewById(R.id.layout_navigation_shadow);
        _layoutNavigationShadow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        _layoutFragmentShadow = findViewById(R.id.layout_fragment_shadow);
        _layoutFragmentShadow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Portrait: the box is full width and width × 0.75 high, e.g. 1080 → 1080×810, with the same
     * RtpPlayer size. Landscape: the height is the screen height minus the status bar, e.g. 1080 −
     * 63 = 1017 on a 1920 px wide screen, giving a 1920×1017 box and a 1808×1017 video.
     */
    private void invalidatePlayerView() {
        int[] size = new int[2];
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            size[0] = metric.widthPixels;
            size[1] = (int) (metric.widthPixels * ASPECT_RATIO_PLAYER);

            RtpPlayer.width = size[0];
            RtpPlayer.height = size[1];
        } else {
            int statusBarHeight = getStatusBarHeight();
            size[0] = metric.widthPixels;
            size[1] = metric.heightPixels - statusBarHeight;

            RtpPlayer.width = (int) (size[1] / ASPECT_RATIO_VIDEO);
            RtpPlayer.height = size[1];
        }

        // Removes the player view as well; both callers add it back right after.
        _layoutVideo.removeAllViews();

        setPlayerLayoutParams(size[0], size[1]);
        setVideoLayoutParams(RtpPlayer.width, RtpPlayer.height);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name and returns 0 when the resource is
        // absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    private void setPlayerLayoutParams(int width, int height) {
        // Reuses the existing params and only changes their size; the cast requires the player
        // box's parent to be a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) _layoutPlayer.getLayoutParams();

        if (param != null) {
            param.width = width;
            param.height = height;
        } else {
            param = new LinearLayout.LayoutParams(width, height);
        }

        _layoutPlayer.setLayoutParams(param);
    }

    private void setVideoLayoutParams(int width, int height) {
        // Same approach as setPlayerLayoutParams; the cast requires the video layout to sit inside
        // a RelativeLayout.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) _layoutVideo.getLayoutParams();

        if (param != null) {
            param.width = width;
            param.height = height;
        } else {
            param = new RelativeLayout.LayoutParams(width, height);
        }

        _layoutVideo.setLayoutParams(param);
    }

    /**
     * Each show*Screen method calls this first and then disables only its own button, so the
     * current screen's button is never clickable.
     */
    private void enableNavigationButtons() {
        _buttonGallery.setEnabled(true);
        _buttonCamera.setEnabled(true);
        _buttonAlarm.setEnabled(true);
        _buttonSettings.setEnabled(true);
    }

    /**
     * The gallery shows a fixed title and hides both the camera selector and logout buttons.
     */
    private void showGalleryScreen() {
        _layoutNavigation.setVisibility(View.VISIBLE);
        _textActivityTitle.setText(getString(R.string.title_activity_gallery));
        _buttonSelectCamera.setVisibility(View.INVISIBLE);
        _buttonLogOut.setVisibility(View.INVISIBLE);
        enableNavigationButtons();
        _buttonGallery.setEnabled(false);

        showFragment(FRAGMENT_GALLERY);
    }

    private void showCameraScreen() {
        _layoutNavigation.setVisibility(View.VISIBLE);
        _textActivityTitle.setText(_reqCamDevNo);
        // The camera selector is visible only on the camera screen.
        _buttonSelectCamera.setVisibility(View.VISIBLE);
        _buttonLogOut.setVisibility(View.INVISIBLE);
        enableNavigationButtons();
        _buttonCamera.setEnabled(false);

        showFragment(FRAGMENT_CAMERA);
    }

    private void showAlarmScreen() {
        _layoutNavigation.setVisibility(View.VISIBLE);
        _textActivityTitle.setText(_reqCamDevNo);
        _buttonSelectCamera.setVisibility(View.INVISIBLE);
        _buttonLogOut.setVisibility(View.INVISIBLE);
        enableNavigationButtons();
        _buttonAlarm.setEnabled(false);

        showFragment(FRAGMENT_ALARM);
        // Settings are requested after the fragment is added, so INVALIDATE_ALARM_SETTINGS can
        // find the AlarmFragment by its tag.
        getAlarmSettings();
    }

    private void showSettingsScreen() {
        _layoutNavigation.setVisibility(View.VISIBLE);
        _textActivityTitle.setText(_reqCamDevNo);
        _buttonSelectCamera.setVisibility(View.INVISIBLE);
        // Logout is offered only on the settings screen.
        _buttonLogOut.setVisibility(View.VISIBLE);
        enableNavigationButtons();
        _buttonSettings.setEnabled(false);

        showFragment(FRAGMENT_SETTINGS);
        // Requested after adding NetworkSettingsFragment so the INVALIDATE_SETTINGS message finds
        // it by tag.
        getSettings();
    }

    private void getSettings() {
        backendGetDeviceSettings();
    }

    private void getAlarmSettings() {
        backendGetAlarmSettings();
    }

    /**
     * Returns the new queue size, or 0 when the task is dropped. A task equal to the last one is
     * ignored; a full queue of 3 loses its last entry and gets nothing added. E.g. [1] + 0 → [1,0]
     * returns 2; [1,0] + 0 → 0; [1,0,1] + 0 → [1,0] returns 0. Callers start a processor only on a
     * return of 1.
     */
    private int addTask(int type) {
        synchronized (Sync) {
            if (_tasks.size() > 0 && _tasks.get(_tasks.size() - 1) == type) {
                Log.d("RamiliBabyTasks", "the same");
                return 0;
            }
            if (_tasks.size() == 3) {
                _tasks.remove(2);
                Log.d("RamiliBabyTasks", "duplicate");
                return 0;
            }

            _tasks.add(type);
            Log.d("RamiliBabyTasks", "addTask: " + _tasks.size());

            return _tasks.size();
        }
    }

    /**
     * Removes the head task, the one processTask just ran, and returns how many remain.
     */
    private int cancelTask() {
        synchronized (Sync) {
            if (_tasks.size() > 0) {
                _tasks.remove(0);
            }

            Log.d("RamiliBabyTasks", "cancelTask: " + _tasks.size());

            return _tasks.size();
        }
    }

    /**
     * Runs the queued start / stop play tasks in order
     */
    private void processTask() {
        // A head value of 1 starts playback only if the camera screen is still active at run time;
        // any other value stops playback.
        if (_tasks.get(0) == 1) {
            if (playerEnabled()) {
                startPlay();
            }
        } else {
            stopPlay();
        }

        // Recurses until the queue is empty, so tasks queued while one runs are handled by the
        // same processor.
        if (cancelTask() > 0) {
            processTask();
        }
    }

    /**
     * A procedure that is responsible for showing a specific fragment / screen based on the ID
     */
    private void showScreen(final int id) {
        // Set before the screen methods run, so playerEnabled in the delayed start already sees
        // the new screen.
        _currentFragment = id;

        if (id == FRAGMENT_CAMERA) {
            showCameraScreen();

            // Starts run on the main looper after 100 ms. Only the first queued task spawns a
            // processor; later ones are drained by its recursion.
            if (addTask(1) == 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processTask();
                    }
                }, 100);
            }
        } else {
            if (id == FRAGMENT_ALARM) {
                showAlarmScreen();
            } else if (id == FRAGMENT_GALLERY) {
                showGalleryScreen();
            } else if (id == FRAGMENT_SETTINGS) {
                showSettingsScreen();
            }

            // Stops for the other screens run on a new worker thread.
            if (addTask(0) == 1) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        processTask();
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * A procedure that is responsible for showing a specific fragment based on the ID
     */
    private void showFragment(int id) {
        // Each non-camera id builds a fresh fragment, removes the one previously tagged "TAG",
        // hides the camera fragment and adds the new one. FRAGMENT_CAMERA only removes the tagged
        // fragment and shows the camera fragment again.
        _currentFragment = id;

        Fragment fragment = null;
        if (id == FRAGMENT_GALLERY) {
            fragment = new GalleryFragment();
        } else if (id == FRAGMENT_SETTINGS) {
            fragment = new NetworkSettingsFragment();
        } else if (id == FRAGMENT_GALLERY_PAGER) {
            fragment = new GalleryPagerFragment(_currentGalleryItem);
        } else if (id == FRAGMENT_ALARM) {
            fragment = new AlarmFragment();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fragment != null) {
            ft.hide(_cameraFragment);
            Fragment fg = fm.findFragmentByTag("TAG");
            if (fg != null) {
                ft.remove(fg);
            }

            ft.add(R.id.layout_fragment, fragment, "TAG");
        } else {
            Fragment fg = fm.findFragmentByTag("TAG");
            if (fg != null) {
                ft.remove(fg);
            }

            ft.show(_cameraFragment);
        }

        // commitAllowingStateLoss lets the switch go ahead even after the activity state has been
        // saved, e.g. from handler callbacks.
        ft.commitAllowingStateLoss();

    }

    /**
     * Starts only the parts not already running, so repeated calls from resume, surface creation
     * and tasks are harmless. The mic transfer resumes only if the fragment's mic toggle is on.
     */
    public void startPlay() {
        Log.d(TAG, "Start play");

        if (_player != null) {
            if (!_player.videoIsPlaying()) {
                _player.startPlayVideo();
            }
        }
        if (_player != null) {
            if (!_player.audioIsPlaying()) {
                _player.startPlayAudio();
            }
        }

        if (_player != null && _cameraFragment != null) {
            if (_cameraFragment.isMicEnabled()) {
                _player.startTransferringAudio();
            }
        }
    }

    /**
     * Stops each part only if it is running; it runs on the UI thread or a worker thread depending
     * on the caller.
     */
    public void stopPlay() {
        Log.d(TAG, "Stop play");
        if (_player != null) {
            if (_player.videoIsPlaying()) {
                _player.stopPlayVideo();
            }
        }
        if (_player != null) {
            if (_player.audioIsPlaying()) {
                _player.stopPlayAudio();
            }
        }
        if (_player != null) {
            if (_player.audioIsTransferring()) {
                _player.stopTransferringAudio();
            }
        }
    }

    /**
     * The method responsible for re-creating the visual aspects
     * of the player or the live stream
     */
    private void activatePlayer() {
        // Called from uiHandler once the device opens: hides the indicator and error image and
        // shows the video in the fragment.
        _layoutIndicator.setVisibility(View.INVISIBLE);
        _imageError.setVisibility(View.INVISIBLE);
        _cameraFragment.showVideo();

        // Display size is set before setRtpInfo and before the view becomes visible, which also
        // makes playerEnabled true.
        setDisplayInfo();
        _termDevice.setRtpInfo();
        _player.getView().setVisibility(View.VISIBLE);

        // PTZ is allowed once video is live; deactivatePlayer clears it again.
        _ptzEnabled = true;
        _cameraFragment.setLocationsEnabled(_ptzEnabled);

        _layoutPlayer.setBackgroundColor(getResources().getColor(android.R.color.black));

        // Gated on _isVisible rather than playerEnabled, so it also fires when another screen is
        // current but the activity is in the foreground.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_isVisible) {
                    startPlay();
                }
            }
        }, 100);
    }

    /**
     * Portrait draws the video at 9:16 inside the 3:4 box, e.g. 1080 wide → 607 high. Landscape
     * uses the full RtpPlayer size from invalidatePlayerView.
     */
    private void setDisplayInfo() {
        int width, height;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = RtpPlayer.width;
            height = (int) (RtpPlayer.width * ASPECT_RATIO_VIDEO);
        } else {
            width = RtpPlayer.width;
            height = RtpPlayer.height;
        }
        _player.setDisplayInfo(width, height);

    }

    /**
     * Reverses activatePlayer: shows the loading indicator, hides the video, and disables PTZ and
     * the location controls until the next activation.
     */
    private void deactivatePlayer() {
        _layoutIndicator.setVisibility(View.VISIBLE);
        _cameraFragment.showLoadingIndicator();
        _player.getView().setVisibility(View.INVISIBLE);
        _imageError.setVisibility(View.INVISIBLE);
        _ptzEnabled = false;
        _cameraFragment.setLocationsEnabled(_ptzEnabled);

        _layoutPlayer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

    }

    /**
     * Lock for _tasks in addTask and cancelTask.
     */
    private final Object Sync = new Object();
    /**
     * Pending play tasks in order: 1 means start, 0 means stop.
     */
    private ArrayList<Integer> _tasks = new ArrayList<>();


    /**
     * Logout clears only the saved password, keeps the other credentials, and returns to
     * StartActivity with CLEAR_TOP.
     */
    private View.OnClickListener onLogout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RamiliCredentials credentials = SPHelper.loadCredentials(CameraActivity.this);
            credentials.resetPassword();
            SPHelper.saveCredentials(CameraActivity.this, credentials);
            logout();

            Intent intent = new Intent(CameraActivity.this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener onShowGallery = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each navigation button hides any notification before switching screens.
            hideNotification();
            showScreen(FRAGMENT_GALLERY);
        }
    };

    private View.OnClickListener onShowCamera = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideNotification();
            showScreen(FRAGMENT_CAMERA);
        }
    };

    private View.OnClickListener onShowAlarm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideNotification();
            showScreen(FRAGMENT_ALARM);
        }
    };

    private View.OnClickListener onShowSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideNotification();
            showScreen(FRAGMENT_SETTINGS);
        }
    };

    /**
     * While video plays, a frame is captured first with _captureExternal false, and the selector
     * is opened from the capture callbacks. Otherwise the selector opens at once.
     */
    private View.OnClickListener selectCamera = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_player.videoIsPlaying()) {
                _captureExternal = false;
                _player.captureScreen();
            } else {
                Intent intent = new Intent(CameraActivity.this, SelectCameraActivity.class);
                intent.putExtra(REQUEST_CODE, CHANGE_CAMERA);
                startActivityForResult(intent, CHANGE_CAMERA);
            }
        }
    };

    /**
     * Created on the UI thread at construction, so every message handled here runs on the UI
     * thread, whatever thread the backend callbacks use.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
             switch (msg.what) {
                case CHANGE_AUDIO_RESULT:
                    // The sound result is 1 on success; the fragment takes whether it failed.
                    boolean audioEnabled = msg.arg1 == 1;
                    _cameraFragment.setAudioState(!audioEnabled);
                    break;
                case SET_LOCATION_ENABLED:
                    _cameraFragment.setLocationsEnabled(_ptzEnabled);
                    break;
                case ACTIVATE_PLAYER:
                    // The open code "yes" means the device supports audio; any other code or null
                    // disables the audio control.
                    audioEnabled = msg.obj != null && msg.obj.equals("yes");
                    _cameraFragment.setAudioEnabled(audioEnabled);
                    activatePlayer();
                    break;
                // Replaces the loading indicator with the error image and shows the message made
                // from the error code.
                case SHOW_OPEN_DEVICE_ERROR:
                    _layoutIndicator.setVisibility(View.INVISIBLE);
                    _imageError.setVisibility(View.VISIBLE);
                    showOkDialog((String) msg.obj);
                    break;
                // Settings go only to a NetworkSettingsFragment that is still shown. A null
                // _settings shows an error dialog and is still passed to the fragment.
                case INVALIDATE_SETTINGS:
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG");
                    if (fragment != null && fragment instanceof NetworkSettingsFragment) {
                        if (_settings == null) {
                            showOkDialog(getString(R.string.error_apply_camera_settings));
                        }
                        ((NetworkSettingsFragment) fragment).setSettings(_settings);
                    }
                    break;
                // Same delivery as INVALIDATE_SETTINGS, but to an AlarmFragment.
                case INVALIDATE_ALARM_SETTINGS:
                    fragment = getSupportFragmentManager().findFragmentByTag("TAG");
                    if (fragment != null && fragment instanceof AlarmFragment) {
                        if (_settings == null) {
                            showOkDialog(getString(R.string.error_apply_camera_settings));
                        }
                        ((AlarmFragment) fragment).setSettings(_settings);
                    }
                    break;
             }
        }
    };

    private View.OnTouchListener onSwipeListener = new OnSwipeTouchListener(_context) {
        public boolean onTouch(View v, MotionEvent event) {
            // Stops the scroll view from taking over the gesture so horizontal and vertical swipes
            // reach the swipe detector.
            _scrollViewCamera.requestDisallowInterceptTouchEvent(true);
            return super.onTouch(v, event);
        }

        @Override
        public void onSwipeRight() {
            // Each swipe sends the opposite direction with step 3, e.g. a right swipe sends
            // "left". Swipes are ignored unless the camera screen's player is live.
            if (playerEnabled()) {
                _ptzOperationType = "left";
                _termDevice.operatePTZ("left", 3, TERM_DEVICE_TIMEOUT);
            }
        }

        @Override
        public void onSwipeLeft() {
            if (playerEnabled()) {
                _ptzOperationType = "right";
                _termDevice.operatePTZ("right", 3, TERM_DEVICE_TIMEOUT);
            }
        }

        @Override
        public void onSwipeTop() {
            if (playerEnabled()) {
                _ptzOperationType = "bottom";
                _termDevice.operatePTZ("bottom", 3, TERM_DEVICE_TIMEOUT);
            }
        }

        @Override
        public void onSwipeBottom() {
            if (playerEnabled()) {
                _ptzOperationType = "top";
                _termDevice.operatePTZ("top", 3, TERM_DEVICE_TIMEOUT);
            }
        }
    };

    @Override
    protected void onBackendOpenTermDeviceSuccess(String code) {
        super.onBackendOpenTermDeviceSuccess(code);
        // The open code is forwarded as msg.obj; ACTIVATE_PLAYER reads it as the audio flag.
        uiHandler.sendMessage(uiHandler.obtainMessage(ACTIVATE_PLAYER, code));
    }

    @Override
    protected void onBackendOpenTermDeviceFail(int errorCode) {
        super.onBackendOpenTermDeviceFail(errorCode);
        // The error code is converted to a message here, and the UI thread shows it.
        uiHandler.sendMessage(uiHandler.obtainMessage(SHOW_OPEN_DEVICE_ERROR, getError(errorCode)));
    }

    @Override
    protected void onBackendGetDeviceSettings() {
        super.onBackendGetDeviceSettings();
        uiHandler.sendEmptyMessage(INVALIDATE_SETTINGS);
    }

    @Override
    protected void onBackendGetAlarmSettings() {
        super.onBackendGetAlarmSettings();
        uiHandler.sendEmptyMessage(INVALIDATE_ALARM_SETTINGS);
    }

    @Override
    protected void onBackendSendSound(int result) {
        super.onBackendSendSound(result);
        // The handler reads the result from arg1
        uiHandler.sendMessage(uiHandler.obtainMessage(CHANGE_AUDIO_RESULT, result, 0));
    }

    @Override
    protected void onBackendCloseToRemoveSuccess() {
        super.onBackendCloseToRemoveSuccess();
        // The device has closed, so the removal continues with the stored device number.
        removeCamera(_reqCamDevNo);
    }

    @Override
    protected void onBackendCloseToRemoveFail(int errorCode) {
        super.onBackendCloseToRemoveFail(errorCode);

        // A close timeout stops the removal and shows an error. Any other code still removes the
        // camera.
        if (errorCode == IPCamErrors.TIMEOUT_ERROR) {
            dismissProgress();
            showOkDialog(getError(IPCamErrors.TIMEOUT_ERROR));
        } else {
            removeCamera(_reqCamDevNo);
        }
    }

    @Override
    public void onOperateTermPTZSuccess() {
        super.onOperateTermPTZSuccess();
        // Only a successful preset save is announced; moves and go-to-preset succeed silently.
        if (_ptzOperationType.equals("SetAsPreset")) {
            showOkDialog(getString(R.string.preset_success));
        }
        // Both results re-enable PTZ; the fragment is updated through uiHandler on the UI thread.
        _ptzEnabled = true;
        uiHandler.sendEmptyMessage(SET_LOCATION_ENABLED);
    }

    @Override
    public void onOperateTermPTZFail(int errorCode) {
        super.onOperateTermPTZFail(errorCode);

        // Swipe moves fail silently; only the two preset operations show an error.
        if (_ptzOperationType.equals("SetAsPreset")) {
            showOkDialog(getString(R.string.error_set_preset));
        } else if (_ptzOperationType.equals("GotoPreset")) {
            showOkDialog(getString(R.string.error_go_preset));
        }
        _ptzEnabled = true;
        uiHandler.sendEmptyMessage(SET_LOCATION_ENABLED);
    }

    @Override
    public void onReceiveRtpTimeout() {
        Log.d(TAG, "onReceiveRtpTimeout");
        // When the stream times out, playback stops and the screen returns to loading on the UI
        // thread, then the device is reopened with forced relay. The open callbacks then
        // reactivate the player or show the error.
        stopPlay();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                deactivatePlayer();
            }
        });
        backendOpenTermDeviceForceRelay();
    }

    @Override
    public void onReceiveBufferOverflow() {
    }

    @Override
    public void onScreenCapturedSuccess(Bitmap bitmap) {
        // A user photo is saved externally and its file name shown; otherwise the frame is saved
        // internally under the current device number as its thumbnail, then the selector opens.
        if (_captureExternal) {
            String fileName = DataHelper.saveScreenExternal(this, bitmap);
            showOkDialog(fileName);
            _cameraFragment.setPhotoButtonEnabled(true);
        } else {
            DataHelper.saveScreenInternal(this, bitmap, _reqCamDevNo);
            Intent intent = new Intent(this, SelectCameraActivity.class);
            startActivityForResult(intent, CHANGE_CAMERA);
        }
    }

    @Override
    public void onScreenCapturedFail(String message) {
        // The photo button is re-enabled on failure too, so the user can try again.
        _cameraFragment.setPhotoButtonEnabled(true);
        // The camera selector still opens without its thumbnail.
        if (!_captureExternal) {
            startActivityForResult(new Intent(this, SelectCameraActivity.class), CHANGE_CAMERA);
        }
    }

    @Override
    public void onSurfaceCreated() {
        // Playback starts only after the player surface exists, with the usual 100 ms delay and
        // screen check.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerEnabled()) {
                    startPlay();
                }
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        // Back from the pager returns to the gallery. On the camera screen it sends the user to
        // the home screen without finishing this activity. Any other screen goes back to the
        // camera.
        if (_currentFragment == FRAGMENT_GALLERY_PAGER) {
            showGalleryScreen();
        } else if (_currentFragment == FRAGMENT_CAMERA) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            showScreen(FRAGMENT_CAMERA);
        }
    }

    @Override
    public void onShowGalleryItem(int itemIndex) {
        // The pager takes the navigation area; showGalleryScreen makes it visible again.
        _layoutNavigation.setVisibility(View.GONE);
        _currentGalleryItem = itemIndex;
        showFragment(FRAGMENT_GALLERY_PAGER);
    }

    @Override
    public void onRemoveDevice() {
        // The confirmation dialog is built inside dialogHandler.
        dialogHandler.sendEmptyMessage(0);
    }

    @Override
    public void onFlipVideoVertical(boolean isChecked) {
        backendSetFlipVideo(isChecked);
    }

    @Override
    public void onChangeVideoQuality(int quality) {
        backendSetVideoQuality(quality);
    }

    @Override
    public void onReloadSettings() {
        getSettings();
    }

    @Override
    public void onChangeMotionDetectionState(boolean isChecked) {
        backendSetMotionDetection(isChecked);
    }

    @Override
    public void onChangeSensitivity(int sensitivity) {
        backendSetMotionSensitivity(sensitivity);
    }

    @Override
    public void onReloadAlarmSettings() {
        getAlarmSettings();
    }

    /**
     * Confirming shows a progress dialog and runs the removal on a worker thread. Both removal
     * callbacks refresh the device list, and onRefreshDeviceListSuccess or Fail dismiss the
     * progress.
     */
    private DialogInterface.OnClickListener onDeleteCameraDialogOKClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgress(getString(R.string.title_remove_device), getString(R.string.tip_wait));

            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    backendRemoveDevice();
                }
            };
            thread.start();
        }
    };

    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Asks for confirmation before removal and centres the message text when its view can
            // be found.
            AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
            builder.setTitle(R.string.title_dialog_delete_camera);
            builder.setMessage(R.string.text_dialog_delete_camera);
            builder.setPositiveButton(R.string.btn_ok, onDeleteCameraDialogOKClickListener);
            builder.setNegativeButton(R.string.btn_cancel, null);
            AlertDialog dialog = builder.show();
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }
        }
    };

    @Override
    public void onRemoveDeviceSuccess() {
        super.onRemoveDeviceSuccess();
        refreshDeviceList();
    }

    @Override
    public void onRemoveDeviceFail(int errorCode) {
        super.onRemoveDeviceFail(errorCode);
        // Kept for onRefreshDeviceListSuccess, which shows it if the device is still listed.
        _errorCode = errorCode;

        refreshDeviceList();
    }

    /**
     * Last removal error code, shown after the list refresh when the removal did not take effect.
     */
    private int _errorCode;

    @Override
    public void onRefreshDeviceListSuccess() {
        super.onRefreshDeviceListSuccess();
        dismissProgress();

        // With no devices left, the app returns to StartActivity. If the current device is still
        // listed, the removal failed and its error is shown. Otherwise the screen resets and the
        // first remaining device opens.
        if (_camConnection.getDeviceNumbers().length == 0) {
            openStartActivity();
        } else {
            if (Helper.deviceExist(_camConnection, _reqCamDevNo)) {
                showOkDialog(getError(_errorCode));
            } else {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deactivatePlayer();
                        showCameraScreen();
                    }
                });

                // The first device in the refreshed list becomes the current one and is opened
                // directly from this callback.
                _reqCamDevNo = _camConnection.getDeviceNumbers()[0];
                backendOpenTermDevice();
            }
        }
    }

    @Override
    public void onRefreshDeviceListFail(int nErrorCode) {
        super.onRefreshDeviceListFail(nErrorCode);
        dismissProgress();

        // Without a device list the screen cannot continue, so it goes back to the start screen.
        openStartActivity();
    }

    /**
     * CLEAR_TOP plus finish removes this activity from the back stack.
     */
    private void openStartActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The tag result is only logged; a failure has no effect on the screen.
     */
    private PushSetTagsCallback callback = new PushSetTagsCallback() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "PushSetTagsCallback: onSuccess");
        }

        @Override
        public void onFailure(int errorCode) {
            Log.d(TAG, "PushSetTagsCallback: onFailure");
        }
    };
}
