// Stand-in for the file picker library, which is not served: only the members the app calls, written
// from its callers. What a picked file of either kind holds and writes to a parcel.
package com.vincent.filepicker.filter.entity;

import android.os.Parcel;
import android.os.Parcelable;

abstract class BaseFile implements Parcelable {
    private final String path;

    BaseFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }
}
