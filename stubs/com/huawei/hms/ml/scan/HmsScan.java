// Stand-in for the phone maker's scan kit (see README): one code found.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class HmsScan implements Parcelable {
    public final String originalValue;
    /** The frame the code was found in, when the view was built with enableReturnBitmap. */
    public final Bitmap originalBitmap;

    public HmsScan(String originalValue, Bitmap originalBitmap) {
        this.originalValue = originalValue;
        this.originalBitmap = originalBitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
        dest.writeParcelable(originalBitmap, flags);
    }

    public static final Parcelable.Creator<HmsScan> CREATOR = new Parcelable.Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in.readString(), in.readParcelable(Bitmap.class.getClassLoader()));
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };
}
