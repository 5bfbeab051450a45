/*
 * Shows local cameras in a list and forwards user actions to the host activity, which must
 * implement LocalDeviceListInterface. The view starts in a loading state with a spinning
 * indicator; the host later calls setLocalAttributes to fill and reveal the list, or setLoading to
 * go back to the spinner. The fragment's list is the adapter's backing list, so updates change it
 * in place and then notify the adapter.
 */
package com.garsarix.RamiliBaby.Settings.LocalSettings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garsarix.RamiliBaby.R;

import ipc.sdk.connection.LocalAttribute;

import java.util.ArrayList;
import java.util.List;

public class LocalDeviceListFragment extends Fragment {

    //***********************************************************************
    //region Class : LocalDeviceListInterface

    public interface LocalDeviceListInterface {
        /**
         * Receives the sn of the tapped camera.
         */
        public void onDeviceSelected(String deviceNumber);

        /**
         * Called when Refresh is tapped; the fragment does not change state itself, so the host
         * decides whether to call setLoading.
         */
        public void onRefreshDeviceList();
    }
    //endregion
    //***********************************************************************
    //region PRIVATE VARIABLES

    private View _indicator;
    private ListView _listView;
    /**
     * Created in onCreateView and shared with the adapter, so it is only ever modified in place,
     * never reassigned.
     */
    private List<LocalAttribute> _localAttributes;
    private Button _btnRefresh;
    private CameraArrayAdapter _adapter;
    private LocalDeviceListInterface _listener;

    //endregion
    //***********************************************************************
    //region LIFECYCLE

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message, so a host without the interface fails at
            // attach time instead of at the first click.
            _listener = (LocalDeviceListInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoadDeviceListFragmentEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_local_settings_device_list, container, false);
        if (view != null) {

            // Must exist before CameraArrayAdapter is built, because its constructor hands this
            // list to ArrayAdapter.
            _localAttributes = new ArrayList<>();
            _indicator = view.findViewById(R.id.indicator);
            _listView = (ListView) view.findViewById(R.id.listView);
            _btnRefresh = (Button) view.findViewById(R.id.btn_refresh);

            _adapter = new CameraArrayAdapter(getActivity());
            _listView.setAdapter(_adapter);
            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row position indexes the same list the adapter shows, so position 0 is the
                    // first attribute from the last setLocalAttributes call.
                    _listener.onDeviceSelected(_localAttributes.get(position).sn);
                }
            });
            _btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _listener.onRefreshDeviceList();
                }
            });

            // Hides the list and button until setLocalAttributes reveals them.
            _listView.setVisibility(View.INVISIBLE);
            _btnRefresh.setVisibility(View.INVISIBLE);
            //*********
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            View indicator = view.findViewById(R.id.img_indicator);
            // The null check guards only the rotation; the tip text is set either way.
            if (animation != null)
                indicator.startAnimation(animation);
            TextView textTip = (TextView) view.findViewById(R.id.text_indicator_tip);
            textTip.setText(getString(R.string.indicator_searching_cameras));
            textTip.setVisibility(View.VISIBLE);

        }
        return view;
    }

    //endregion
    //************************************************************************
    //region PUBLIC METHODS

    public void setLocalAttributes(List<LocalAttribute> attributes) {
        // Clears before copying so earlier results never linger; a null argument leaves the list
        // empty. Requires onCreateView to have run, since the list, adapter and views are created
        // there.
        _localAttributes.clear();
        if (attributes != null) {
            for (LocalAttribute localAttribute : attributes) {
                _localAttributes.add(localAttribute);
            }
        }
        // Notifies after the in-place update because the adapter reads this same list.
        _adapter.notifyDataSetChanged();
        _indicator.setVisibility(View.INVISIBLE);
        _listView.setVisibility(View.VISIBLE);
        _btnRefresh.setVisibility(View.VISIBLE);

    }

    public void setLoading() {
        // Reverses the visibility changes of setLocalAttributes without clearing the list.
        _indicator.setVisibility(View.VISIBLE);
        _listView.setVisibility(View.INVISIBLE);
        _btnRefresh.setVisibility(View.INVISIBLE);
    }

    //endregion
    //*********************************************************************
    //region ---  2. Adapter METHODS

    private class CameraArrayAdapter extends ArrayAdapter<LocalAttribute> {

        public CameraArrayAdapter(Context context) {
            super(context, R.layout.list_item_camera, _localAttributes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            LocalAttribute localAttribute = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflates only when no recycled row is given; a recycled row is reused and only
                // its text is reset.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_local_camera, parent, false);
            }
            // Shows the camera name, falling back to its sn when the name is null.
            if (convertView != null) {
                ((TextView) convertView.findViewById(R.id.textView)).setText(localAttribute.name != null ? localAttribute.name : localAttribute.sn);
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }

    //endregion
    //*********************************************************************
}
