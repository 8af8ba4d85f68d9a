// Stand-in for the file picker library, which is not served: only the members the app calls, written
// from its callers. A document file the user picked, handed back in the picker's result intent.
package com.vincent.filepicker.filter.entity;

import android.os.Parcel;

public class NormalFile extends BaseFile {

    public NormalFile(String path) {
        super(path);
    }

    public static final Creator<NormalFile> CREATOR = new Creator<NormalFile>() {
        @Override
        public NormalFile createFromParcel(Parcel in) {
            return new NormalFile(in.readString());
        }

        @Override
        public NormalFile[] newArray(int size) {
            return new NormalFile[size];
        }
    };
}
