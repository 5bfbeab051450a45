/*
 * Shows WiFi networks supplied by the host activity in a list, marking the one whose SSID equals
 * the current network and choosing a signal icon from each entry's link quality. The host must
 * implement WiFiSettingsInterface: the fragment calls onRefreshNetworks when Refresh is tapped and
 * onNetworkSelected when a row is tapped, and the host pushes results back through setNetworks.
 * Until a non-null list arrives, a spinning indicator replaces the list and the Refresh button.
 * setNetworks uses views and the adapter created in onCreateView, so it must be called only after
 * the view exists.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsarix.RamiliBaby.R;

import ipc.sdk.connection.WlanConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the available WiFi networks and lets the user pick one.
 */
public class WiFiSettingsFragment extends Fragment {


    /**
     * Callback contract the host activity must implement; onAttach enforces it with a cast.
     */
    public interface WiFiSettingsInterface
    {
        public void onRefreshNetworks();
        public void onNetworkSelected(WlanConfigInfo networkInfo);
    }

    private WiFiSettingsInterface   _listener;
    private ListView                _listView;
    private Button                  _btnRefresh;
    /**
     * Backing list shared with the adapter; setNetworks fills it in place so the adapter sees the
     * new entries after notifyDataSetChanged.
     */
    private List<WlanConfigInfo>    _networks;
    private WiFiArrayAdapter        _adapter;
    private View                    _indicator;

    /**
     * Compared with each network's essid to show the checkmark; a null value matches no row.
     */
    private String _currentSSID;

    private class WiFiArrayAdapter extends ArrayAdapter<WlanConfigInfo> {

        private Context _context;
        private int     _resource;

        /**
         * The context is kept to reach the Activity's layout inflater, so it must be an Activity
         * or the cast in getView fails; onCreateView passes getActivity().
         */
        private WiFiArrayAdapter(Context context, int resource, List<WlanConfigInfo> objects) {
            super(context, resource, objects);

            _context = context;
            _resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View           view = convertView;
            Holder         holder = null;
            WlanConfigInfo network = getItem(position);

            // A recycled view reuses the Holder stored in its tag, avoiding findViewById on every
            // bind.
            if (view == null)
            {
                LayoutInflater inflater = ((Activity)_context).getLayoutInflater();

                view = inflater.inflate(_resource, parent, false);

                if (view != null)
                {
                    holder = new Holder();
                    holder._imgQuality = (ImageView)view.findViewById(R.id.img_quality);
                    holder._textSSID = (TextView)view.findViewById(R.id.text_ssid);
                    holder._imgChecked = (ImageView)view.findViewById(R.id.img_checked);

                    view.setTag(holder);
                }
            }
            else
            {
                holder = (Holder)view.getTag();
            }

            if (holder != null)
            {
                holder._textSSID.setText(network.essid);
                holder._imgQuality.setImageResource(getWiFiQualityResource(network.linkQuality));
                // A null essid never shows the checkmark, and the null check avoids calling equals
                // on it.
                holder._imgChecked.setVisibility(network.essid != null && network.essid.equals(_currentSSID) ? View.VISIBLE : View.INVISIBLE);
            }

            return view;
        }

        class Holder
        {
            ImageView   _imgQuality;
            TextView    _textSSID;
            ImageView   _imgChecked;
        }
    }

    /**
     * Maps a numeric string to one of four icons: up to 25 gives wifi_0, 26 to 50 wifi_1, 51 to 75
     * wifi_2, above 75 wifi_3; for example "60" gives wifi_2. A non-numeric string makes
     * Integer.valueOf throw NumberFormatException.
     */
    private static int getWiFiQualityResource(String linkQualityString)
    {
        Integer linkQuality = Integer.valueOf(linkQualityString);

        return linkQuality <= 25 ? R.drawable.wifi_0 :
               linkQuality <= 50 ? R.drawable.wifi_1 :
               linkQuality <= 75 ? R.drawable.wifi_2 : R.drawable.wifi_3;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so a host that lacks
            // the interface fails at attach time rather than on the first tap.
            _listener = (WiFiSettingsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement WiFiSettingsInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View    view;

        view = inflater.inflate(R.layout.fragment_local_settings_wifi_list, container, false);

        if (view != null)
        {
            _networks = new ArrayList<WlanConfigInfo>();
            _listView = (ListView)view.findViewById(R.id.listView);

            _btnRefresh = (Button)view.findViewById(R.id.btn_refresh);

            _adapter = new WiFiArrayAdapter(getActivity(), R.layout.list_item_network, _networks);
            _listView.setAdapter(_adapter);

            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Position indexes _networks directly, the same list the adapter displays.
                    _listener.onNetworkSelected(_networks.get(position));
                }
            });

            _btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hiding the list first means stale rows cannot be tapped while the host
                    // refreshes.
                    setLoadingState();
                    _listener.onRefreshNetworks();
                }
            });

            _indicator = view.findViewById(R.id.indicator);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            View imageView = view.findViewById(R.id.img_indicator);

            // The indicator image only spins if the animation resource loaded.
            if (animation != null)
            {
                imageView.startAnimation(animation);
            }

            TextView textView = ((TextView)view.findViewById(R.id.text_indicator_tip));
            textView.setText(getString(R.string.indicator_searching_wi_fi));
            textView.setVisibility(View.VISIBLE);

            // Starts in the loading state until the host's first setNetworks call with a non-null
            // list.
            setLoadingState();
        }

        return view;
    }

    private void setLoadingState()
    {
        _indicator.setVisibility(View.VISIBLE);
        _listView.setVisibility(View.INVISIBLE);
        _btnRefresh.setVisibility(View.INVISIBLE);
    }

    public void setNetworks(List<WlanConfigInfo> networks, String currentSSID)
    {
        // Stored before notifyDataSetChanged so rebound rows compare against the new SSID.
        _currentSSID = currentSSID;

        _networks.clear();

        // Null returns to the loading state with the list cleared; an empty non-null list instead
        // shows an empty list with Refresh available.
        if (networks != null)
        {
            for (WlanConfigInfo network : networks)
            {
                _networks.add(network);
            }

            _indicator.setVisibility(View.INVISIBLE);
            _listView.setVisibility(View.VISIBLE);
            _btnRefresh.setVisibility(View.VISIBLE);
        }
        else
        {
            setLoadingState();
        }

        // Runs in both branches so the cleared list is also reflected on screen.
        _adapter.notifyDataSetChanged();
    }
}
