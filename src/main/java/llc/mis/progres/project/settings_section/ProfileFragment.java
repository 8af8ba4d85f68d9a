/*
 * Shows the user's profile: name, initials, phone and e-mail from the User singleton, plus an info
 * block with the app version and plan limits. The info block is drawn at once from the cached user
 * data and redrawn when the getUserData request returns. Buttons lead to profile editing through
 * the MainProjectFlow parent, to logout on the hosting MainAppActivity, to a rate dialog and back.
 * The fromExpense passed to newInstance decides where back goes: the project chooser when it is
 * null, otherwise that expense's details.
 */
package llc.mis.progres.project.settings_section;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import llc.mis.progres.MainAppActivity;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.RateFragment;
import llc.mis.progres.services.FCMService;
import llc.mis.progres.util.LocaleUtils;
import llc.mis.progres.util.Plural;
import llc.mis.progres.util.RStringUtils;

public class ProfileFragment extends Fragment implements OnBackPressedListener {
    private static final String TAG = "ProfileFragment";

    /**
     * Set only through newInstance and not saved in the fragment arguments; null means back goes
     * to the project chooser.
     */
    ReExpense fromExpense;
    TextView infoTextField;

    public static ProfileFragment newInstance(ReExpense fromExpense) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.fromExpense = fromExpense;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile, container, false);
        infoTextField = view.findViewById(R.id.info_text);
        // Drawn at once from cached data so the text is not blank while the request runs.
        updateInfoText();
        ApiManager.getInstance().getUserData(new ApiRequestCallback() {
            @Override
            public void onApiRequestResult(ApiResponse response) {
                // The response is ignored; the redraw re-reads the User singleton, and
                // updateInfoText's isAdded guard skips it if the fragment has been detached
                // meanwhile.
                updateInfoText();
            }
        });
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow) getParentFragment()).showFullScreenProfileEdit();
                }
            }
        });
        // The settings entry and notification switch are hidden, yet the switch is still
        // initialised from FCMService and wired.
        view.findViewById(R.id.settings).setVisibility(View.GONE);
        Switch notificationSwitch = view.findViewById(R.id.notification_switch);
        notificationSwitch.setVisibility(View.GONE);
        notificationSwitch.setChecked(FCMService.getInstance().isEnabled());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, String.valueOf(notificationSwitch.getThumbTintList()));
                // Enables or disables notifications in FCMService to match the switch.
                FCMService.getInstance().setEnabled(isChecked);
            }
        });
        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be MainAppActivity; any other activity would throw
                // ClassCastException.
                if (getActivity() != null) {
                    ((MainAppActivity) getActivity()).logout();

                }
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdded also prevents a back press from a fragment that is no longer attached.
                if (getActivity() != null && isAdded()) {
                    getActivity().onBackPressed();
                }
            }
        });
        view.findViewById(R.id.profile_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the rating dialog under the tag "dialog_rate_us".
                new RateFragment().show(getFragmentManager(), "dialog_rate_us");
            }
        });
        ((TextView)view.findViewById(R.id.username)).setText(User.getInstance().getName());
        TextView initialsView = view.findViewById(R.id.initials);
        if (!RStringUtils.isEmpty(User.getInstance().getName())) {
            // Upper-cased first letter of the name; an empty name gets empty text and avoids
            // substring on an empty string.
            initialsView.setText(User.getInstance().getName().substring(0, 1).toUpperCase());
        } else {
            initialsView.setText("");
        }
        ((TextView)view.findViewById(R.id.userphone)).setText(User.getInstance().getPhone());
        ((TextView)view.findViewById(R.id.email)).setText(User.getInstance().getEmail());
        TextView localeView = view.findViewById(R.id.locale);
        // The locale row is filled but hidden.
        localeView.setVisibility(View.GONE);
        localeView.setText(LocaleUtils.getCurrentLocale());
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).fullScreenChildBackPressedListener = this;
        }
        return view;
    }

    private void updateInfoText() {
        // getContext and getString need an attached fragment, which matters when the network
        // callback arrives late.
        if (!isAdded()) {
            return;
        }
        String versionText = "";
        try {
            // Any failure reading the package info leaves versionText empty, so the version line
            // shows only its label.
            versionText = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName + "\n";
        } catch (Exception e) {
        }
        StringBuilder builder = new StringBuilder();
        // The account type is always shown as Free.
        builder.append(getString(R.string.account) + ": ").append(" Free \n");
        builder.append(getString(R.string.version) + ": ").append(versionText);
        // A value of -1 leaves the limits sentence out. Otherwise the count is followed by the
        // text Plural.format picks from three strings, e.g. 3 projects and 5 users give "<can_add>
        // 3 <projects form>,\n 5 <users form>.".
        if (User.getInstance().getMaxProjects() != -1) {
            builder.append(getString(R.string.can_add) + " ")
                    .append(User.getInstance().getMaxProjects() + " ")
                    .append(Plural.format(User.getInstance().getMaxProjects(), getString(R.string.projects_plural1),
                            getString(R.string.projects_plural2),
                            getString(R.string.projects_plural3)));

            // The users limit is added only inside the projects branch, so it is never shown when
            // the projects limit is -1.
            if (User.getInstance().getUsersMax() != -1) {
                builder.append(",\n ").append(User.getInstance().getUsersMax() + " ")
                        .append(Plural.format(User.getInstance().getUsersMax(), getString(R.string.users_plural1),
                                getString(R.string.users_plural2),
                                getString(R.string.users_plural3))).append(".");

            }
        }
        infoTextField.setText(builder.toString());
    }

    @Override
    public boolean OnBackPressedEvent() {
        // Returns true after routing the press, and false when there is no MainProjectFlow parent
        // to route it to.
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {

            if (fromExpense == null) {
                ((MainProjectFlow) getParentFragment()).showFullScreenChooseProjectFragment();
            } else {
                ((MainProjectFlow) getParentFragment()).showFullScreenExpenseDetails(fromExpense);
            }
            return true;
        }
        return false;
    }
}
