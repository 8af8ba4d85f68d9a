/*
 * Shows a dialog telling the user they have reached their limits, filled from a custom layout with
 * the project and member caps held by User.getInstance(). onCreateDialog inflates the layout,
 * wires its close button and its email button, fills the two limit labels, then keeps the built
 * AlertDialog in the dialog field. onPause dismisses that stored dialog, so onCreateDialog must
 * have run before the fragment pauses. The email button goes through mail(), which logs an
 * analytics event and then opens a chooser for a message to support.
 */
package llc.mis.progres.project

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import llc.mis.progres.EventsLogger
import llc.mis.progres.R
import llc.mis.progres.User
import llc.mis.progres.widgets.RobotoTextView

class ProjectLimitFragment : DialogFragment() {

    val TAG = "ProjectLimitFragment"
    /**
     * Set at the end of onCreateDialog and read by onPause.
     */
    lateinit var dialog: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val inflater = activity.layoutInflater
        // No parent is given here because setView on the builder places the view inside the
        // dialog.
        val view: View? = inflater.inflate(R.layout.dialog_limit, null, false)

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)

        val dialog: AlertDialog = builder.create()

        // Each view lookup is null-checked, so a layout without one of these ids only skips that
        // wiring.
        view?.let {
            view.findViewById<RobotoTextView>(R.id.dialog_reg)?.apply {
                setOnClickListener {
                    // mail() calls getString and startActivity, which need the fragment to be
                    // attached to an activity.
                    if (getActivity() != null) {
                        mail()
                    }
                }
            }
        }

        view?.let {
            view.findViewById<RobotoTextView>(R.id.close)?.apply {
                setOnClickListener {
                    dialog.dismiss()
                }
            }
        }

        view?.let {
            view.findViewById<RobotoTextView>(R.id.limit_projects)?.apply {
                // The number is appended straight after the resource text with no separator, so a
                // cap of 5 shows as the label followed by 5.
                text = "${getString(R.string.limit_reached_projects)}${User.getInstance().maxProjects}"
            }
        }

        view?.let {
            view.findViewById<RobotoTextView>(R.id.limit_members)?.apply {
                text = "${getString(R.string.limit_reached_members)}${User.getInstance().usersMax}"
            }
        }

        // Stored so that onPause can dismiss the same dialog that is returned here.
        this.dialog = dialog

        return dialog

    }

    override fun onPause() {
        // The dialog closes whenever the host pauses, which includes the moment another app's
        // chooser comes to the front.
        dialog.dismiss()
        super.onPause()
    }

    fun mail() {

        // The event is logged before the chooser opens, so it is counted even if the user then
        // backs out.
        EventsLogger.getFirebaseAnalytics().logEvent("project_more", EventsLogger.createUserEventBundle())
        val sendIntent = Intent(Intent.ACTION_SENDTO)
        // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email.
        sendIntent.data = Uri.parse("mailto:support@company.example")
        sendIntent.putExtra(Intent.EXTRA_EMAIL, "support@company.example")
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Limit")
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "I need more projects"
        )
        startActivity(
                Intent.createChooser(
                        sendIntent,
                        getString(R.string.write_us)
                )
        )

    }

}
