/*
 * Opens files that the app stores locally. loadFile asks ApiManager to download a file record; on
 * success it hands the returned record to openFile, and on failure it shows an error snackbar.
 * openFile wraps the record's local path in a FileProvider content URI and sends a view intent for
 * its content type. A lazily created singleton holds the application context that both methods
 * use.
 */
package llc.mis.progres.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.util.DialogUtils;

/**
 * Service for handling files.
 */
public class FilesService {
    private static final String TAG = "FilesService";

    private Context context;

    private static volatile FilesService instance;

    /**
     * Double-checked lazy creation. The lock is FCMService.class, so this getter shares one
     * monitor with the getters that lock on that same class. Each call fills in the context if it
     * is still null.
     */
    public static FilesService getInstance() {
        if (instance == null) {
            synchronized (FCMService.class) {
                if (instance == null)
                    instance = new FilesService();
            }
        }
        if (instance.context == null) {
            instance.context = ReparoApplication.getInstance();
        }
        return instance;
    }

    public void openFile(ReFile reFile, final View view) {
        File fileForUri = new File(reFile.localFilePath);
        // The authority string has to match a FileProvider declared by the app. getUriForFile
        // throws IllegalArgumentException when the path lies outside that provider's configured
        // roots.
        Uri contentUri = FileProvider.getUriForFile(context, "llc.mis.progres.provider", fileForUri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, reFile.contentType);
        // The flag is required because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Verify that we can receive intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // Shown for 4000 ms when no installed app handles this content type.
            Snackbar.make(view,
                    ReparoApplication.getInstance().getResources().getString(R.string.cannot_open_file),
                    4000)
                    .show();
        }
    }

    public void loadFile(ReFile reFile, final View view) {
        ApiManager.getInstance()
                .loadFile(reFile, new ApiRequestCallback() {
                    @Override
                    public void onApiRequestResult(final ApiResponse response) {
                        if (ResponseStatus.isSuccess(response.code)) {
                            // On success the response extra is cast to ReFile, and openFile then
                            // relies on its localFilePath and contentType.
                            ReFile responseFile = (ReFile) response.extra;
                            openFile(responseFile, view);
                        } else {
                            Resources resources = instance.context.getResources();
                            DialogUtils.showSnackBarRequestError(response.code, view,
                                    resources.getString(R.string.failed_loading_file));
                        }
                    }
                });
    }
}
