// Stand-in for the file picker library, which is not served: only the members the app calls, written
// from its callers. Lists the document files on the device's external storage whose suffix is one of
// the caller's "Suffix" extra (all files when it is absent); the picked ones come back as NormalFile
// entries under "ResultPickFILE".
package com.vincent.filepicker.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ImageView;

import com.vincent.filepicker.filter.entity.NormalFile;

import java.io.File;
import java.util.Locale;

public class NormalFilePickActivity extends FilePickActivity {
    static final String EXTRA_SUFFIX = "Suffix";
    private String[] suffixes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        suffixes = getIntent().getStringArrayExtra(EXTRA_SUFFIX);
        super.onCreate(savedInstanceState);
    }

    @Override
    boolean accepts(File file) {
        if (suffixes == null || suffixes.length == 0) return true;
        String ext = extension(file);
        for (String suffix : suffixes) {
            if (suffix != null && ext.equals(suffix.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    @Override
    Parcelable toEntry(File file) {
        return new NormalFile(file.getAbsolutePath());
    }

    @Override
    String resultKey() {
        return "ResultPickFILE";
    }

    @Override
    String titleText() {
        return "Documents";
    }

    @Override
    void bindIcon(ImageView icon, File file) {
        icon.setImageResource(android.R.drawable.ic_menu_agenda);
    }
}
