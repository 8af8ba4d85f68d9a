/*
 * Asks the user to rate the app in a dialog built from a custom layout, and logs an analytics
 * event for each outcome. The yes button calls review(), which dismisses the dialog and then runs
 * the Play in-app review flow asynchronously. The no button calls mail(), which opens an email
 * chooser with a feedback subject, and the close button only dismisses. As in the limit dialog,
 * onCreateDialog stores the AlertDialog in the dialog field, and onPause dismisses it from there.
 */
package llc.mis.progres.project

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.play.core.review.ReviewManagerFactory

import llc.mis.progres.EventsLogger
import llc.mis.progres.R

class RateFragment : DialogFragment() {

    val TAG = "RateFragment"
    /**
     * Assigned at the end of onCreateDialog; both onPause and review() rely on it being set.
     */
    lateinit var dialog: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        // This runs on every call of onCreateDialog, so a dialog the system recreates is logged
        // again.
        EventsLogger.getFirebaseAnalytics().logEvent("show_feedback_alert", EventsLogger.createUserEventBundle())

        val inflater = activity.layoutInflater
        val view: View? = inflater.inflate(R.layout.dialog_rate_us, null)

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)

        val dialog: AlertDialog = builder.create()

        view?.let {
            view.findViewById<Button>(R.id.dialog_rate_us_yes)?.apply {
                setOnClickListener {
                    // The host activity is handed on because review() still uses it after the
                    // dialog is gone.
                    getActivity()?.let {
                        review(it)
                    }
                }
            }
        }

        view?.let {
            view.findViewById<Button>(R.id.dialog_rate_us_no)?.apply {
                setOnClickListener {
                    // mail() needs an attached fragment for getString and startActivity.
                    if (getActivity() != null) {
                        mail()
                    }
                }
            }
        }

        view?.let {
            view.findViewById<Button>(R.id.dialog_rate_us_close)?.apply {
                setOnClickListener {
                    dialog.dismiss()
                }
            }
        }

        // Kept so that onPause and review() can dismiss the same instance that is returned.
        this.dialog = dialog

        return dialog

    }

    override fun onPause() {
        // Dismissing on pause also closes the dialog when the email chooser or the review screen
        // comes to the front.
        dialog.dismiss()
        super.onPause()
    }

    fun review(activity: Activity) {

        // The dismiss happens before the asynchronous request, so the dialog is already closed
        // whether the request succeeds or fails.
        dialog.dismiss()
        EventsLogger.getFirebaseAnalytics().logEvent("feedback_yes", EventsLogger.createUserEventBundle())

        val manager = ReviewManagerFactory.create(activity)
        // requestReviewFlow returns a Task, and the listener added below runs once it completes.
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {

                val reviewInfo = task.result
                // The ReviewInfo from a successful request is what launchReviewFlow needs; the
                // completion listener below only logs the finished task.
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { pass ->
                    Log.d(TAG, "$pass")
                }

            } else {
                // Any failed request shows this message, whatever the cause.
                // The dialog is dismissed by now, so the activity, not the fragment, gives the text.
                Toast.makeText(activity, activity.getString(R.string.rate_us_dialog_already), Toast.LENGTH_SHORT).show()
            }
        }

    }

    fun mail() {

        // Logged before the chooser opens, just as feedback_yes is logged before the review
        // request.
        EventsLogger.getFirebaseAnalytics().logEvent("feedback_no", EventsLogger.createUserEventBundle())
        val sendIntent = Intent(Intent.ACTION_SENDTO)
        // The mailto data restricts the chooser to apps that handle email.
        sendIntent.data = Uri.parse("mailto:support@company.example")
        sendIntent.putExtra(Intent.EXTRA_EMAIL, "support@company.example")
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rate_us_dialog_mail))
        startActivity(
                Intent.createChooser(
                        sendIntent,
                        getString(R.string.write_us)
                )
        )

    }

}
