package llc.mis.progres.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import llc.mis.progres.R;
import llc.mis.progres.api.ResponseStatus;

public class DialogUtils {

    /**
     * Shows the caller's message in a long snackbar on view. Code 999 (no response from the server)
     * shows the connection error instead, and an empty message the generic request error. The
     * code is not checked otherwise, so a success code with a message just shows that message.
     */
    public static void showSnackBarRequestError(int code, View view, String message){
        Resources resources = view.getResources();
        String text;
        if(code == ResponseStatus.CODE_UNKNOWN_ERROR){
            text = resources.getString(R.string.connection_error);
        }else if(RStringUtils.isEmpty(message)){
            text = resources.getString(R.string.failed_request);
        }else{
            text = message;
        }
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showLogoutConfirmation(Activity activity, final DialogCallback callback){
        showConfirmation(activity, activity.getString(R.string.dialog_logout_message),
                activity.getString(R.string.dialog_logout), callback);
    }

    /**
     * message is the question shown, e.g. the "delete task" text; the positive button deletes.
     */
    public static void showDeleteConfirmation(Activity activity, String message, final DialogCallback callback){
        showConfirmation(activity, message, activity.getString(R.string.dialog_delete), callback);
    }

    public static void showTaskCompleteConfirmation(Activity activity, final DialogCallback callback){
        showConfirmation(activity, activity.getString(R.string.dialog_task_complete_message),
                activity.getString(R.string.complete), callback);
    }

    /**
     * The positive button calls onAccepted; the negative button and a cancel only close the
     * dialog.
     */
    private static void showConfirmation(Activity activity, String message, String positive, final DialogCallback callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onAccepted();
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

    public interface DialogCallback {
        void onAccepted();
    }
}
