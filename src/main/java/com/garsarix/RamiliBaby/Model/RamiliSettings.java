/*
 * Holds one camera's settings (Wi-Fi network, flip, video quality, sensitivity, motion detection)
 * and passes them between Android components as a Parcelable. The flip flag is kept as a boolean
 * but converted to and from the string codes used for configuration values. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order, because the parcel is read
 * back by position.
 */
package com.garsarix.RamiliBaby.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class RamiliSettings implements Parcelable {

    private String _wiFiNetwork;
    private boolean _flipVideo;
    private RamiliVideoQuality _videoQuality;
    private int _sensitivity;
    private boolean _motionDetection;

    public RamiliSettings() {
    }

    public RamiliVideoQuality getVideoQuality() {
        return _videoQuality;
    }

    public void setVideoQuality(RamiliVideoQuality videoQuality) {
        this._videoQuality = videoQuality;
    }

    public String getWiFiNetwork() {
        return _wiFiNetwork;
    }

    public void setWiFiNetwork(String wiFiNetwork) {
        this._wiFiNetwork = wiFiNetwork;
    }

    public boolean flipVideo() {
        return _flipVideo;
    }

    public String flipVideoSettingsValue() {
        return getFlipVideoConfigValue(_flipVideo);
    }

    /**
     * Maps true to "2" and false to "0"; only these two codes are produced.
     */
    public static String getFlipVideoConfigValue(boolean flipVideo) {
        return flipVideo ? "2" : "0";
    }

    public void setFlipVideo(boolean flipVideo) {
        _flipVideo = flipVideo;
    }

    /**
     * Treats both "2" and "3" as flipped and any other string as not flipped, so "2" round-trips
     * through getFlipVideoConfigValue; a null argument throws NullPointerException.
     */
    public void setFlipVideo(String flipVideoSettingsValue) {
        _flipVideo = flipVideoSettingsValue.equals("2") || flipVideoSettingsValue.equals("3");
    }

    public int getSensitivity() {
        return _sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        _sensitivity = sensitivity;
    }

    public boolean motionDetection() {
        return _motionDetection;
    }

    public void setMotionDetection(boolean motionDetection) {
        _motionDetection = motionDetection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Booleans are stored as 1 or 0, and the constructor below turns them back by comparing
        // with 1.
        parcel.writeString(_wiFiNetwork);
        parcel.writeInt(_flipVideo ? 1 : 0);
        parcel.writeParcelable(_videoQuality, flags);
        parcel.writeInt(_sensitivity);
        parcel.writeInt(_motionDetection ? 1 : 0);

    }


    public static final Parcelable.Creator<RamiliSettings> CREATOR
            = new Parcelable.Creator<RamiliSettings>() {
        public RamiliSettings createFromParcel(Parcel in) {
            return new RamiliSettings(in);
        }

        public RamiliSettings[] newArray(int size) {
            return new RamiliSettings[size];
        }
    };


    private RamiliSettings(Parcel in) {
        _wiFiNetwork = in.readString();
        _flipVideo = in.readInt() == 1;
        // Uses the quality class's loader so its CREATOR can be found when reading the parcel.
        _videoQuality = in.readParcelable(RamiliVideoQuality.class.getClassLoader());
        _sensitivity = in.readInt();
        _motionDetection = in.readInt() == 1;
    }
}
