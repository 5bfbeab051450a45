/*
 * A settings screen that shows a device's video-flip and quality settings and reports user changes
 * to the host activity through SettingsFragmentEventListener. Every change, and Reload, first
 * shows a touch-blocking loading overlay and then calls the listener; the overlay stays up until
 * the host pushes fresh data back through setSettings. setSettings either fills the controls from
 * a RamiliSettings or resets them to a disabled placeholder state. _qualityIndex is shared between
 * setSettings and the spinner callback, so that selections made by code are not reported back as
 * user changes.
 */
package com.garsarix.RamiliBaby.Settings.NetworkSettings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Data.VideoQualityData;
import com.garsarix.RamiliBaby.Model.RamiliSettings;
import com.garsarix.RamiliBaby.Model.RamiliVideoQuality;
import com.garsarix.RamiliBaby.R;

import java.util.ArrayList;

public class NetworkSettingsFragment extends Fragment {
    /**
     * The host activity must implement this; onAttach casts the activity to it, and every button,
     * checkbox and spinner action goes through it.
     */
    public interface SettingsFragmentEventListener {
        public void onFlipVideoVertical(boolean flipTheImage);
        public void onChangeVideoQuality(int qualityIndex);
        public void onReloadSettings();
        public void onRemoveDevice();
    }

    private QualityArrayAdapter _adapter;
    private Spinner _spinner;
    private CheckBox _cbFlipVideo;
    private Button _btnReload;
    private LinearLayout _layoutLoading;
    private ArrayList<String> _qualityNames;
    private SettingsFragmentEventListener _listener;
    /**
     * -1 means the spinner holds only the "N/A" placeholder, so selection callbacks are ignored;
     * otherwise it is the quality position last applied by setSettings.
     */
    private int _qualityIndex = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time with a readable message rather than later at the first click,
        // when _listener is first used.
        try {
            _listener = (SettingsFragmentEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SettingsFragmentEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        if (view != null) {
            // The indicator rotation only starts if the animation resource loads; a null result
            // simply leaves the image still.
            final Animation rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            View img = view.findViewById(R.id.img_indicator);

            if (rotationAnimation != null) {
                img.startAnimation(rotationAnimation);
            }

            // Loading layout
            _layoutLoading = (LinearLayout)view.findViewById(R.id.layout_loading);
            // The reason we do this is because we prevent clicks for the views below the overlay layout
            _layoutLoading.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Delete button
            view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other actions, removal does not show the loading overlay, so the
                    // screen stays interactive.
                    _listener.onRemoveDevice();
                }
            });

            // Reload button
            _btnReload = (Button)view.findViewById(R.id.btn_reload);
            _btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay is shown before the listener call so that, whether the reply
                    // comes back synchronously or later, setSettings is the one that hides it
                    // again.
                    setLoadingState();
                    _listener.onReloadSettings();
                }
            });

            // CheckBox
            _cbFlipVideo = (CheckBox)view.findViewById(R.id.cb_flip_video);
            _cbFlipVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handler runs after the checkbox has toggled, so isChecked() is
                    // already the new value the user chose.
                    setLoadingState();
                    _listener.onFlipVideoVertical(_cbFlipVideo.isChecked());
                }
            });

            // Spinner
            _qualityNames = new ArrayList<>();
            // A single placeholder entry keeps the spinner non-empty until real settings arrive;
            // setSettings clears and refills this same list, which the adapter is backed by.
            _qualityNames.add("N/A");
            _adapter = new QualityArrayAdapter(getActivity(), _qualityNames);
            _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            _spinner = (Spinner)view.findViewById(R.id.spinner_quality);
            _spinner.setAdapter(_adapter);
            _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignored while no real list is loaded (index -1) and when the position equals
                    // the one setSettings applied, so only a real user change triggers a request;
                    // for example, with _qualityIndex 2, picking position 2 does nothing and
                    // picking 0 sends onChangeVideoQuality(0).
                    if (_qualityIndex != -1 && _qualityIndex != position) {
                        setLoadingState();
                        _listener.onChangeVideoQuality(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        return view;
    }

    /**
     * Only ever shows the overlay; the one place that hides it again is setSettings.
     */
    private void setLoadingState() {
        _layoutLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called after onCreateView, since it uses the views created there. A null settings
     * disables the controls and shows Reload; a non-null one enables them and hides Reload.
     */
    public void setSettings(RamiliSettings settings) {
        _layoutLoading.setVisibility(View.INVISIBLE);

        // UI adjustment
        boolean enable = settings != null;
        _cbFlipVideo.setEnabled(enable);
        _spinner.setEnabled(enable);
        _btnReload.setVisibility((settings == null) ? View.VISIBLE : View.INVISIBLE);

        if (settings != null) {
            RamiliVideoQuality quality = settings.getVideoQuality();
            // A settings object without a video quality falls through to the placeholder reset
            // below, but the checkbox and spinner stay enabled, because enable was computed from
            // settings alone.
            if (quality != null) {
                _cbFlipVideo.setChecked(settings.flipVideo());

                _qualityNames.clear();
                for (RamiliVideoQuality q : VideoQualityData.QUALITIES)
                    _qualityNames.add(q.getQualityName());

                _adapter.notifyDataSetChanged();
                // getQualityIntNumber() is used both as the spinner position and as the stored
                // index, so it must be a valid position in the list just built from
                // VideoQualityData.QUALITIES.
                _spinner.setSelection(quality.getQualityIntNumber());
                _qualityIndex = quality.getQualityIntNumber();

                return;
            }
        }

        // Reset path for null settings or a missing quality: unchecked flip, a single "N/A" entry,
        // and selection 0.
        _cbFlipVideo.setChecked(false);

        _qualityNames.clear();
        _qualityNames.add("N/A");
        _adapter.notifyDataSetChanged();
        // Set to -1 before setSelection(0), so any selection callback that the reset causes is
        // ignored by the guard in onItemSelected.
        _qualityIndex = -1;
        _spinner.setSelection(0);
    }

    /**
     * Binds the quality names into R.layout.spinner_item rows for the closed spinner; the
     * drop-down rows use the platform layout set in onCreateView, because getDropDownView is not
     * overridden.
     */
    private static class QualityArrayAdapter extends ArrayAdapter<String>{
        private Context _context;

        public QualityArrayAdapter(Context context, ArrayList<String> objects) {
            super(context, R.layout.spinner_item, objects);
            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            // A fresh row gets a ViewHolder stored as its tag; a recycled convertView reuses that
            // tag, so findViewById runs once per row view.
            if(rowView == null) {
                rowView = LayoutInflater.from(_context).inflate(R.layout.spinner_item, parent, false);
                holder = new ViewHolder();
                holder._textView = (TextView)rowView.findViewById(R.id.textView);

                rowView.setTag(holder);
            } else
                holder = (ViewHolder)rowView.getTag();

            holder._textView.setText(getItem(position));

            return rowView;
        }

        private static class ViewHolder {
            TextView _textView;
        }
    }
}
