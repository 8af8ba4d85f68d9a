package llc.mis.progres.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;

public class PermissionDialogCreator {

    /**
     * Shown after the user denied a permission: explains that it is needed and offers the app's
     * settings screen, where it can be granted. The dialog belongs to the running
     * MainAppActivity.
     */
    public static void showPermissionDialog(String permission){
        final Activity activity = MainAppActivity.instance;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.need_permission) + " " + permission);
        builder.setPositiveButton(activity.getString(R.string.dialog_open_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
