/*
 * Wraps a video-quality code string from "0" to "3" and derives a display name, a pixel size and
 * an integer from it. Codes outside that range give an empty name and a 0x0 size rather than an
 * error. Two instances are equal when their codes match, and the code is the only field written to
 * a Parcel.
 */
package com.garsarix.RamiliBaby.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class RamiliVideoQuality implements Parcelable {

    private String _quality;


    //********************************
    //region ~~~~~ STATIC

    public static RamiliVideoQuality createDefaultVideoQuality() {
        // Code "2" maps to QVGA and 320x240 in the methods below.
        return new RamiliVideoQuality("2");
    }

    //endregion
    //********************************
    //region ~~~~~ INIT

    public RamiliVideoQuality(String quality) {
        this._quality = quality;
    }

    public String getQualityNumber() {
        return _quality;
    }

    public int getQualityIntNumber() {
        // A null code gives 0; a non-numeric code throws NumberFormatException from
        // Integer.valueOf.
        return _quality != null ? Integer.valueOf(_quality) : 0;
    }

    /**
     * Returns an empty string for unknown codes; a null code throws NullPointerException on the
     * first comparison.
     */
    public String getQualityName() {
        String qualityName = "";
        if (_quality.equals("0")) {
            qualityName = "HD";
        } else if (_quality.equals("1")) {
            qualityName = "VGA";
        } else if (_quality.equals("2")) {
            qualityName = "QVGA";
        } else if (_quality.equals("3")) {
            qualityName = "QQVGA";
        }
        return qualityName;
    }

    public int[] getQualityResolution() {
        // Index 0 is width and 1 is height, e.g. "1" gives {640, 480}; unknown codes keep the
        // array's default {0, 0}.
        int[] size = new int[2];
        if (_quality.equals("0")) {
            size[0] = 1280;
            size[1] = 720;
        } else if (_quality.equals("1")) {
            size[0] = 640;
            size[1] = 480;
        } else if (_quality.equals("2")) {
            size[0] = 320;
            size[1] = 240;
        } else if (_quality.equals("3")) {
            size[0] = 160;
            size[1] = 120;
        }
        return size;
    }

    //endregion
    //********************************
    //region ~~~~~ HELPER METHODS

    @Override
    public boolean equals(Object o) {
        return
                (this == o) ||
                        ((o instanceof RamiliVideoQuality) && (_quality.equals(((RamiliVideoQuality) o)._quality)));
    }

    //endregion
    //******************************
    //region ~~~~~ PARCEL

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes only the code; the private constructor reads it back with readString.
        parcel.writeString(_quality);
    }

    public static final Parcelable.Creator<RamiliVideoQuality> CREATOR
            = new Parcelable.Creator<RamiliVideoQuality>() {
        public RamiliVideoQuality createFromParcel(Parcel in) {
            return new RamiliVideoQuality(in);
        }

        public RamiliVideoQuality[] newArray(int size) {
            return new RamiliVideoQuality[size];
        }
    };

    private RamiliVideoQuality(Parcel in) {
        _quality = in.readString();
    }

    //endregion
}
