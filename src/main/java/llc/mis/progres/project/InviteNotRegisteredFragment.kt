package llc.mis.progres.project

import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import llc.mis.progres.R
import llc.mis.progres.db.models.ReUserNotRegistered

/**
 * Dialog listing the phone numbers of users who are not registered, with an option to share an
 * invite text. The numbers are kept in the arguments, so a dialog the system restores through the
 * no-argument constructor still lists them.
 */
class InviteNotRegisteredFragment() : DialogFragment() {

    constructor(projectNotregisteredUsers: List<ReUserNotRegistered>) : this() {
        arguments = Bundle().apply { putStringArrayList("to_whom", ArrayList(projectNotregisteredUsers.map { it.phone })) }
    }

    val toWhom: List<String>
        get() = arguments?.getStringArrayList("to_whom").orEmpty()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // Numbers go one per line, then a blank line, then the description. Example: "+1" and
            // "+2" give "+1\n+2\n\n<desc>".
            val message = toWhom.joinToString("\n", "") + "\n\n${getString(R.string.user_not_found_dialog_desc)}"
            builder.setTitle(R.string.user_not_found_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.user_not_found_dialog_ok) { _, _ ->
                    sendInvite()
                }
                .setNegativeButton(R.string.user_not_found_dialog_cancel) { _, _ -> }
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    /**
     * No recipient is set, so the user picks both the app and the contact in the chooser.
     */
    fun sendInvite() {
        val textIntent = Intent(Intent.ACTION_SEND)
        textIntent.type = "text/plain"
        textIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.user_not_found_invite_msg))
        startActivity(Intent.createChooser(textIntent, getString(R.string.user_not_found_invite)))
    }
}
