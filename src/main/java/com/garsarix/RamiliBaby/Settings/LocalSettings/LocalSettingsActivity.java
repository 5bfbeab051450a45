/*
 * Configures a camera found on the local network: it searches for devices, authenticates with
 * admin credentials, reads and writes two general config values, changes the admin credentials and
 * picks a Wi-Fi network. Most LocalSetting calls run on short-lived background threads, and their
 * results come back through the LocalSettingInterface callbacks overridden below, which update the
 * fragments through uiHandler or runOnUiThread. Control moves from the device list through
 * onDeviceSelected to authentication, then to the settings fragment and refreshSettings. _devNo,
 * _username and _password set at that point are reused by every later device call, and credentials
 * that authenticate or are changed are stored per device through SPHelper.
 */
package com.garsarix.RamiliBaby.Settings.LocalSettings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.garsarix.RamiliBaby.AbstractActivities.BaseActivity;
import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliAdminCredentials;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;
import com.garsarix.RamiliBaby.Model.RamiliSettings;
import com.garsarix.RamiliBaby.R;

import ipc.sdk.connection.LocalAttribute;
import ipc.sdk.connection.LocalSetting;
import ipc.sdk.connection.LocalSettingInterface;
import ipc.sdk.connection.WifiConfigInfo;
import ipc.sdk.connection.WlanConfigInfo;

import java.util.ArrayList;
import java.util.List;

public class LocalSettingsActivity extends BaseActivity implements LocalSettingInterface,
        LocalDeviceListFragment.LocalDeviceListInterface, LocalSettingsFragment.LocalSettingsInterface,
        WiFiSettingsFragment.WiFiSettingsInterface {

    /**
     * Request codes for the dialogs started with startActivityForResult; onActivityResult
     * dispatches on them.
     */
    private static final int REQUEST_AUTH = 0;
    private static final int REQUEST_WIFI = 1;
    private static final int REQUEST_SET_ADMIN_INFO = 2;

    /**
     * Identifiers accepted by showFragment.
     */
    private static final int FRAGMENT_DEVICE_LIST = 0;
    private static final int FRAGMENT_DEVICE_SETTINGS = 1;
    private static final int FRAGMENT_WIFI_SETTINGS = 2;

    /**
     * Message "what" values handled by uiHandler; they only need to be distinct from each other.
     */
    private static final int SHOW_LOADING_DEVICE_LIST = 0;
    private static final int SHOW_DEVICE_LIST = 1;
    private static final int SHOW_NETWORK_LIST = 5;
    private static final int INVALIDATE_SETTINGS = 3;

    private LocalSetting _localSetting;
    private TextView _txtTitle;

    private LocalDeviceListFragment _fragmentDeviceList;
    private LocalSettingsFragment _fragmentDeviceSettings;
    private WiFiSettingsFragment _fragmentWiFiSettings;

    private List<LocalAttribute> _localAttributes;
    private String _devNo;
    private String _username;
    private String _password;
    /**
     * Passed as the last argument of every LocalSetting call.
     */
    private static final int TIMEOUT = 5;
    private String _newUsername;
    private String _newPassword;
    private WlanConfigInfo _currentNetwork;
    private List<WlanConfigInfo> _networks;
    private RamiliSettings _settings;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it handles
     * messages on that thread's looper. Messages carry no data: each case reads a field that the
     * sender must assign before sending.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DEVICE_LIST:
                    _fragmentDeviceList.setLocalAttributes(_localAttributes);
                    break;
                case SHOW_LOADING_DEVICE_LIST:
                    _fragmentDeviceList.setLoading();
                    break;
                case INVALIDATE_SETTINGS:
                    _fragmentDeviceSettings.setSettings(_settings);
                    break;
                case SHOW_NETWORK_LIST:
                    _fragmentWiFiSettings.setNetworks(_networks, _settings.getWiFiNetwork());
                    break;
            }
        }
    };
    /**
     * Saved record for the selected device, looked up in onDeviceSelected and updated in place by
     * the auth and set-admin callbacks before being saved.
     */
    private RamiliAdminCredentials _credentials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_settings);

        _txtTitle = (TextView) findViewById(R.id.txt_activity_title);

        // The activity registers itself as the listener, so every result of a LocalSetting call
        // arrives through the overridden callbacks.
        _localSetting = new LocalSetting(this);
        _localSetting.setLocalSettingInterface(this);
        _localAttributes = new ArrayList<LocalAttribute>();
        _networks = new ArrayList<WlanConfigInfo>();

        FragmentManager fm = getSupportFragmentManager();
        _fragmentDeviceList = (LocalDeviceListFragment) fm.findFragmentById(R.id.f_device_list);
        _fragmentDeviceSettings = (LocalSettingsFragment) fm.findFragmentById(R.id.f_device_settings);
        _fragmentWiFiSettings = (WiFiSettingsFragment) fm.findFragmentById(R.id.f_wifi_settings);

        // The list starts in its loading state, and the device search then fills it through
        // onSearchCameraFinished.
        showFragment(FRAGMENT_DEVICE_LIST);

        refreshDeviceList();

    }

    /**
     * Switches between the three fragments declared in the layout by hiding and showing them,
     * without replacing them. Only the settings and Wi-Fi steps are added to the back stack, so
     * Back goes from Wi-Fi to settings and from settings to the list. The list branch also resets
     * the list to loading.
     */
    private void showFragment(int fragmentId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentId == FRAGMENT_DEVICE_LIST) {
            _fragmentDeviceList.setLoading();
            fragmentTransaction.hide(_fragmentWiFiSettings);
            fragmentTransaction.hide(_fragmentDeviceSettings);
            fragmentTransaction.show(_fragmentDeviceList);
        } else if (fragmentId == FRAGMENT_DEVICE_SETTINGS) {
            fragmentTransaction.hide(_fragmentDeviceList);
            // Without the back stack entry, Back would leave the activity instead of undoing this
            // hide and show.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.show(_fragmentDeviceSettings);
        } else if (fragmentId == FRAGMENT_WIFI_SETTINGS) {
            fragmentTransaction.hide(_fragmentDeviceSettings);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.show(_fragmentWiFiSettings);
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled dialog changes nothing; cancelling the auth dialog leaves the user on the
        // device list.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_AUTH) {
                _username = data.getStringExtra("username");
                _password = data.getStringExtra("password");
                // A rejected login reopens the dialog through onAuthAdminInfoFinished, so this
                // repeats until success or cancel.
                authAdminInfo();
            } else if (requestCode == REQUEST_WIFI) {
                String password = data.getStringExtra("password");
                setWiFiConfig(password);
            } else if (requestCode == REQUEST_SET_ADMIN_INFO) {
                _newUsername = data.getStringExtra("username");
                _newPassword = data.getStringExtra("password");
                setAdminInfo();
            }
        }
    }

    /**
     * Shows a progress dialog that onAuthAdminInfoFinished dismisses.
     */
    private void authAdminInfo() {
        showProgress(getString(R.string.title_dialog_auth), getString(R.string.tip_wait));
        new Thread() {
            @Override
            public void run() {
                super.run();
                _localSetting.authenAdminInfo(_devNo, _username, _password, TIMEOUT);
            }
        }.start();
    }

    /**
     * Builds two parallel lists in which name i pairs with value i. _currentNetwork must already
     * be set by onNetworkSelected.
     */
    private void setWiFiConfig(final String password) {
        showProgress(getString(R.string.title_dialog_connection), getString(R.string.tip_wait));
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<String> config_name = new ArrayList<>();
                List<String> config_value = new ArrayList<>();

                // The flags are strings, and "1" means set. WPA or WPA2 maps to "WPA-PSK",
                // otherwise "WEP". The open branch sends the auth mode, "NONE" and the SSID.
                if (_currentNetwork.bEncryptionEnable.equals("1")) {

                    config_name.add("CONFIG_WIFI_WEPAUTH");
                    config_value.add("SharedKey");

                    config_name.add("CONFIG_WIFI_SECURITY_OPTION");

                    if (_currentNetwork.bWpa2Enable.equals("1") || _currentNetwork.bWpaEnable.equals("1")) {
                        config_value.add("WPA-PSK");
                    } else {
                        config_value.add("WEP");
                    }

                    config_name.add("CONFIG_WIFI_SSID");
                    config_value.add(_currentNetwork.essid);

                    config_name.add("CONFIG_WIFI_SECURITY_PASSWORD");
                    config_value.add(password);

                    config_name.add("CONFIG_WIFI_DNS_STATIC");
                    config_value.add("no");
                } else {
                    config_name.add("CONFIG_WIFI_WEPAUTH");
                    config_value.add("OpenSystem");

                    config_name.add("CONFIG_WIFI_SECURITY_OPTION");
                    config_value.add("NONE");

                    config_name.add("CONFIG_WIFI_SSID");
                    config_value.add(_currentNetwork.essid);
                }

                // The result arrives in onSetGeneralConfigFinished, which closes the progress
                // dialog and goes back because the Wi-Fi fragment is still visible.
                _localSetting.setGeneralConfig(_devNo, _username, _password, config_name, config_value, TIMEOUT);

            }
        }.start();
    }

    /**
     * Authenticates with the current credentials while sending the new ones; _username and
     * _password are replaced only when onSetAdminInfoFinished reports success.
     */
    private void setAdminInfo() {
        showProgress(getString(R.string.title_dialog_set_auth), getString(R.string.tip_wait));
        new Thread() {
            @Override
            public void run() {
                super.run();
                _localSetting.setAdminInfo(_devNo, _username, _password, _newUsername, _newPassword, TIMEOUT);
            }
        }.start();
    }


    /**
     * The loading state goes through uiHandler; the search result arrives in
     * onSearchCameraFinished.
     */
    private void refreshDeviceList() {
        uiHandler.sendEmptyMessage(SHOW_LOADING_DEVICE_LIST);
        new Thread() {
            @Override
            public void run() {
                super.run();
                _localSetting.searchIPCam(TIMEOUT);
            }
        }.start();
    }

    /**
     * Results arrive in onSearchWifiFinished, which filters them before display.
     */
    private void refreshNetworks() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                _localSetting.searchWifi(_devNo, _username, _password, TIMEOUT);
            }
        }.start();
    }


    /**
     * Runs on the calling thread, unlike the other device calls. The order of names matters
     * because onGetGeneralConfigFinished reads index 0 as the flip value and index 1 as the SSID.
     */
    private void refreshSettings() {
        List<String> config_name = new ArrayList<>();
        config_name.add("CONFIG_VIDEO_MFLIP");
        config_name.add("CONFIG_WIFI_SSID");
        _localSetting.getGeneralConfig(_devNo, _username, _password, config_name, TIMEOUT);
    }

    /**
     * Linear search by device number. When nothing is saved it returns a new record without
     * credentials, which onDeviceSelected treats as needing the auth dialog; that record is stored
     * only after authentication succeeds.
     */
    private RamiliAdminCredentials getCredentials(String devNo) {
        ArrayList<RamiliAdminCredentials> credentials = SPHelper.loadAdminCredentials(this);

        for (RamiliAdminCredentials entry : credentials) {
            if (entry.getDevNo().equals(devNo)) {
                return entry;
            }
        }

        return new RamiliAdminCredentials(devNo);
    }

    /**
     * Loads the whole stored list, finds the record with indexOf (that is, by
     * RamiliAdminCredentials.equals) and either replaces that entry's credentials or appends the
     * record, then writes the whole list back.
     */
    private void saveCredentials(RamiliAdminCredentials cred) {
        ArrayList<RamiliAdminCredentials> credentials = SPHelper.loadAdminCredentials(this);
        int index = credentials.indexOf(cred);
        if (index == -1) {
            credentials.add(cred);
        } else {
            credentials.get(index).setCredentials(cred.getCredentials());
        }

        SPHelper.saveAdminCredentials(this, credentials);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Checked after the pop, so the title returns to the activity title only when Back has
        // reached the list; onAuthAdminInfoFinished sets it to the device number.
        if (_fragmentDeviceList.isVisible()) {
            _txtTitle.setText(getString(R.string.title_activity_local_settings));
        }

    }

    @Override
    public void onSearchCameraFinished(boolean success, List<LocalAttribute> localAttributes) {
        // Assigned before the message is sent because the handler reads this field.
        _localAttributes = localAttributes;
        uiHandler.sendEmptyMessage(SHOW_DEVICE_LIST);
    }

    @Override
    public void onAuthAdminInfoFinished(boolean success) {
        dismissProgress();
        // On failure the auth dialog reopens prefilled with the rejected values.
        if (success) {
            _credentials.setCredentials(new RamiliCredentials(_username, _password));
            saveCredentials(_credentials);
            // Runs the title change and fragment transaction on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _txtTitle.setText(_devNo);
                    showFragment(FRAGMENT_DEVICE_SETTINGS);
                }
            });
            // The loaded values reach the now-visible settings fragment through
            // INVALIDATE_SETTINGS.
            refreshSettings();
        } else {
            showAuthDialog();
        }
    }

    private void showAuthDialog() {
        Intent intent = new Intent(this, AuthAdminDialog.class);
        intent.putExtra("username", _username);
        intent.putExtra("password", _password);
        startActivityForResult(intent, REQUEST_AUTH);
    }

    @Override
    public void onSetAdminInfoFinished(boolean success) {
        dismissProgress();
        String message = (success ? getString(R.string.set_auth_success) : getString(R.string.set_auth_error));
        showToast(message);
        if (success) {
            _username = _newUsername;
            _password = _newPassword;

            _credentials.setCredentials(new RamiliCredentials(_username, _password));
            saveCredentials(_credentials);
        }
    }

    @Override
    public void onSetEthernetConfigFinished(boolean success) {

    }

    @Override
    public void onGetEthernetConfigFinished(boolean success, WifiConfigInfo wifiConfigInfo) {

    }

    /**
     * Values arrive in the order of names sent by refreshSettings. A shorter list leaves the
     * missing field as RamiliSettings sets it. On failure _settings becomes null, which makes the
     * fragment disable its controls and show the reload button.
     */
    @Override
    public void onGetGeneralConfigFinished(boolean success, List<String> configValue) {
        if (success) {
            _settings = new RamiliSettings();
            if (configValue.size() > 0) {
                _settings.setFlipVideo(configValue.get(0));
            }

            if (configValue.size() > 1) {
                _settings.setWiFiNetwork(configValue.get(1));
            }
        } else {
            _settings = null;
            showOkDialog(getString(R.string.error_apply_local_settings));
        }

        uiHandler.sendEmptyMessage(INVALIDATE_SETTINGS);
    }

    /**
     * Called for both the flip-video write and the Wi-Fi write; Wi-Fi fragment visibility tells
     * them apart. After a Wi-Fi write, the settings fragment is put into loading and Back returns
     * to it. In both cases the settings are read again, and success is not checked.
     */
    @Override
    public void onSetGeneralConfigFinished(boolean success) {
        if (_fragmentWiFiSettings.isVisible()) {
            dismissProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _fragmentDeviceSettings.setLoadingState();
                    onBackPressed();
                }
            });
        }
        refreshSettings();
    }

    @Override
    public void onSetWifiConfigFinished(boolean success) {

    }

    @Override
    public void onGetWifiConfigFinished(boolean success, WifiConfigInfo wifiConfigInfo) {

    }

    /**
     * Drops networks with a null or empty SSID and keeps only the first network for each SSID, in
     * input order; null input gives an empty list. Example: SSIDs [A, "", A, B] give [A, B].
     */
    private List<WlanConfigInfo> filterNetworks(List<WlanConfigInfo> networks) {
        ArrayList<WlanConfigInfo> filteredList = new ArrayList<>();

        if (networks != null) {
            for (WlanConfigInfo network : networks) {
                if (network.essid != null && !network.essid.equals("")) {
                    boolean exist = false;
                    for (WlanConfigInfo newNetwork : filteredList) {
                        exist = newNetwork.essid.equals(network.essid);
                        if (exist) {
                            break;
                        }
                    }
                    if (!exist) {
                        filteredList.add(network);
                    }
                }
            }
        }

        return filteredList;
    }

    @Override
    public void onSearchWifiFinished(boolean success, List<WlanConfigInfo> wlanConfigInfos) {
        _networks = filterNetworks(wlanConfigInfos);

        uiHandler.sendEmptyMessage(SHOW_NETWORK_LIST);
    }

    @Override
    public void onGetTimeFinished(boolean success, String mDateAndTime) {

    }

    @Override
    public void onSetTimeFinished(boolean success) {

    }

    @Override
    public void onRestoreConfigFinished(boolean success) {

    }

    @Override
    public void onRestartSystemFinished(boolean success) {

    }

    @Override
    public void onRestartHttpFinished(boolean success) {

    }

    @Override
    public void onRestartVideoServiceFinished(boolean success) {

    }

    @Override
    public void onRestartSnapshotFinished(boolean success) {

    }

    @Override
    public void onFormatMemoryCardFinished(boolean success) {

    }

    /**
     * With no saved credentials the user is asked for them; otherwise the saved ones are tried
     * directly, and a rejection still falls back to the dialog.
     */
    @Override
    public void onDeviceSelected(String devNo) {
        _devNo = devNo;
        _credentials = getCredentials(_devNo);

        if (_credentials.getCredentials() == null) {
            _username = "";
            _password = "";
            showAuthDialog();
        } else {
            _username = _credentials.getCredentials().getUsername();
            _password = _credentials.getCredentials().getPassword();
            authAdminInfo();
        }
    }

    @Override
    public void onRefreshDeviceList() {
        refreshDeviceList();
    }

    @Override
    public void onFlipVideoVertical(boolean checked) {
        // Sends only the flip value. The fragment has already shown its loading overlay, which is
        // hidden when onSetGeneralConfigFinished reloads the settings and setSettings runs.
        final List<String> config_name = new ArrayList<>();
        config_name.add("CONFIG_VIDEO_MFLIP");

        final List<String> config_value = new ArrayList<>();
        config_value.add(RamiliSettings.getFlipVideoConfigValue(checked));
        new Thread() {
            @Override
            public void run() {
                super.run();
                _localSetting.setGeneralConfig(_devNo, _username, _password, config_name, config_value, TIMEOUT);
            }
        }.start();

    }

    @Override
    public void onWiFiSelected() {
        // Clears the previous list before showing the fragment; the new search fills it through
        // onSearchWifiFinished.
        _fragmentWiFiSettings.setNetworks(null, null);
        showFragment(FRAGMENT_WIFI_SETTINGS);
        refreshNetworks();
    }

    /**
     * refreshSettings starts no thread of its own, so this callback wraps it in one.
     */
    @Override
    public void onRefreshSettings() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                refreshSettings();
            }
        }.start();
    }

    @Override
    public void onChangeCredentials() {
        startActivityForResult(new Intent(this, SetAuthAdminDialog.class), REQUEST_SET_ADMIN_INFO);
    }

    @Override
    public void onNetworkSelected(WlanConfigInfo network) {
        // Kept for setWiFiConfig, which runs once the password dialog returns.
        _currentNetwork = network;
        Intent intent = new Intent(this, WiFiPasswordDialog.class);
        startActivityForResult(intent, REQUEST_WIFI);
    }

    @Override
    public void onRefreshNetworks() {
        refreshNetworks();
    }
}
