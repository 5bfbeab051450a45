/*
 * Shows the camera device numbers that the shared camera connection knows about, and returns the
 * one the user taps to the caller as the "dev_no" extra with RESULT_OK. A refresh is started when
 * the screen is created and again whenever the add-camera screen returns. The success or fail
 * callback copies the numbers into _devices, which is also the adapter's backing list. It then
 * posts to uiHandler, which swaps the loading indicator for the list.
 */
package com.garsarix.RamiliBaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.CamConnectionActivity;
import com.garsarix.RamiliBaby.Helpers.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SelectCameraActivity extends CamConnectionActivity {

    private static final String TAG = "SelectCameraActivity";
    private CameraArrayAdapter _adapter;
    private ListView _listView;
    private ArrayList<String> _devices;
    /**
     * Stays -1 when the launching intent carries no "request_code"; only the value 1 changes how
     * the back key behaves.
     */
    private int _requestCode = -1;
    private View _indicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_camera);

        _requestCode = getIntent().getIntExtra("request_code", -1);

        _devices = new ArrayList<>();

        _indicator = findViewById(R.id.indicator);
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is never checked later: onActivityResult reloads the list for any
                // result, a cancelled add included.
                startActivityForResult(new Intent(SelectCameraActivity.this, AddCameraActivity.class), 0);
            }
        });

        _adapter = new CameraArrayAdapter(this);
        _listView = (ListView) findViewById(R.id.listView);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SelectCameraActivity.this, CameraActivity.class);
                // position indexes _devices directly, which holds because the adapter is built on
                // that same list.
                intent.putExtra("dev_no", _devices.get(position));
                // The CameraActivity component of this intent plays no part in setResult; the
                // caller only gets the intent back with its extra.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });


        refreshDeviceList();
    }

    @Override
    public void onBackPressed() {
        // When opened while connecting, back leaves to the home screen instead
        if (_requestCode != 1)
            super.onBackPressed();
        else {
            // Starting the home activity sends this task to the background without finishing this
            // screen, so it is still showing when the user returns.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the list and notifying the adapter before the refresh keeps stale rows from
        // showing while the indicator is up.
        _devices.clear();
        _listView.setVisibility(View.INVISIBLE);
        _indicator.setVisibility(View.VISIBLE);
        _adapter.notifyDataSetChanged();
        refreshDeviceList();
    }

    private void refreshDevices() {
        _devices.clear();
        // getDeviceNumbers gives an array; addAll appends its elements in order, so the rows
        // follow the connection's order.
        Collections.addAll(_devices, _camConnection.getDeviceNumbers());
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread, so these view changes run there even when the refresh callbacks post from elsewhere.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            _indicator.setVisibility(View.INVISIBLE);
            _listView.setVisibility(View.VISIBLE);
            _adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onRefreshDeviceListSuccess() {
        refreshDevices();
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onRefreshDeviceListFail(int errorCode) {
        Log.e(TAG, getError(errorCode));
        // A failed refresh still reloads whatever numbers the connection currently holds, so the
        // list replaces the indicator in both outcomes.
        refreshDevices();
        uiHandler.sendEmptyMessage(0);
    }

    private class CameraArrayAdapter extends ArrayAdapter<String> {

        public CameraArrayAdapter(Context context) {
            // Passing _devices makes it the adapter's backing list; refreshDevices changes it in
            // place and notifyDataSetChanged redraws the rows.
            super(context, R.layout.list_item_camera, _devices);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            Holder holder;
            // Rows are inflated once and then reused through convertView; the Holder kept in the
            // tag saves the findViewById lookups on reuse.
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_camera, parent, false);
                holder = new Holder();
                holder._textView = (TextView) rowView.findViewById(R.id.txt_name);
                holder._imageView = (ImageView) rowView.findViewById(R.id.img_camera);
                rowView.setTag(holder);
            } else
                holder = (Holder) rowView.getTag();

            String device = getItem(position);
            holder._textView.setText(device);

            // A saved screen image for the device number replaces the logo when its file exists;
            // setting the logo in the other branch also clears a picture left over from a recycled
            // row.
            File file = Helper.getDeviceScreenFile(getContext(), device);
            if (file.exists()) {
                // The file is decoded at full size on every bind, on the UI thread.
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder._imageView.setImageBitmap(bitmap);
            } else
                holder._imageView.setImageResource(R.drawable.ramili_logo);
            return rowView;
        }

        private class Holder {
            private TextView _textView;
            private ImageView _imageView;
        }
    }
}
