// Stand-in for the file picker library, which is not served: only the members the app calls, written
// from its callers. An image file the user picked, handed back in the picker's result intent.
package com.vincent.filepicker.filter.entity;

import android.os.Parcel;

public class ImageFile extends BaseFile {

    public ImageFile(String path) {
        super(path);
    }

    public static final Creator<ImageFile> CREATOR = new Creator<ImageFile>() {
        @Override
        public ImageFile createFromParcel(Parcel in) {
            return new ImageFile(in.readString());
        }

        @Override
        public ImageFile[] newArray(int size) {
            return new ImageFile[size];
        }
    };
}
