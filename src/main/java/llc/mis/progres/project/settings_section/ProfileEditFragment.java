/*
 * Edits the user's name, e-mail and phone, pre-filled from the User singleton. Save validates all
 * three fields, then chains requests. updateUser runs first when the name or e-mail differs, and
 * only after it succeeds does sendNewPhoneNumber run for a changed phone; a successful phone
 * update asks the MainProjectFlow parent to show the SMS confirmation screen. Because the
 * updateUser callback runs later, the phone decision is kept in the phoneChanged field rather than
 * in a local. A locale picker is wired up but hidden.
 */
package llc.mis.progres.project.settings_section;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.LocaleUtils;
import llc.mis.progres.util.PhoneNumberUtils;
import llc.mis.progres.util.RStringUtils;

public class ProfileEditFragment extends Fragment implements OnBackPressedListener {

    /**
     * Reset at every Save click and read later inside the updateUser callback to decide whether
     * the phone request follows.
     */
    private boolean phoneChanged;
    EditText  userName;
    EditText phone;
    EditText email;

    public static ProfileEditFragment newInstance() {
        return new ProfileEditFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_edit, container, false);
        userName = view.findViewById(R.id.name);
        userName.setText(User.getInstance().getName());
        phone = view.findViewById(R.id.phone);
        phone.setText(User.getInstance().getPhone());
        email = view.findViewById(R.id.email);
        email.setText(User.getInstance().getEmail());
        AutoCompleteTextView chooseLocale = view.findViewById(R.id.choose_locale);
        chooseLocale.setText(LocaleUtils.getCurrentLocale());
        // Each entry pairs a locale tag with its display label; the adapter shows the label
        // through MLocale.toString.
        MLocale[] locales = {new MLocale("ru_RU", getString(R.string.lang_ru)),
                new MLocale("en_US",  getString(R.string.lang_enUS))};
        ArrayAdapter<MLocale> localesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, locales);
        chooseLocale.setAdapter(localesAdapter);
        chooseLocale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseLocale.dismissDropDown();
                // Applies the picked tag through LocaleUtils and then shows the picked label in
                // the field.
                LocaleUtils.setLocale(new Locale(localesAdapter.getItem(position).language));
                chooseLocale.setText(localesAdapter.getItem(position).string);
            }
        });
        chooseLocale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                // Opens the list on tap after hiding the keyboard, so the field works as a picker
                // rather than a text input.
                chooseLocale.showDropDown();
            }
        });
        // Fully wired, but hidden, so the user cannot reach it.
        chooseLocale.setVisibility(View.GONE);
        TextView initialsView = view.findViewById(R.id.initials);
        if (!RStringUtils.isEmpty(User.getInstance().getName())) {
            // Shows the upper-cased first character, e.g. "anna" gives "A"; an empty name skips
            // substring, which would throw on an empty string.
            initialsView.setText(User.getInstance().getName().substring(0, 1).toUpperCase());
        } else {
            initialsView.setText("");
        }
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneChanged = false;
                String name = userName.getText().toString();
                // A field counts as changed only when it is non-empty and differs from the stored
                // value; an empty field is not treated as changed, and validation rejects it
                // anyway.
                boolean nameChanged = !RStringUtils.isEmpty(name) && !name.equals(User.getInstance().getName());
                String email = ProfileEditFragment.this.email.getText().toString();
                boolean emailChanged = !RStringUtils.isEmpty(email) && !email.equals(User.getInstance().getEmail());
                String phone = ProfileEditFragment.this.phone.getText().toString();
                if (!RStringUtils.isEmpty(phone) && !phone.equals(User.getInstance().getPhone())) {
                    phoneChanged = true;
                }
                // All three fields are validated even when unchanged, so an invalid stored phone
                // also blocks saving a new name.
                if (validateFields(name, email, phone)) {
                    // Name and e-mail are saved first; the phone is sent only if that save
                    // succeeds, so a failed updateUser also stops the phone change.
                    if (nameChanged || emailChanged) {
                        ApiManager.getInstance().updateUser(name, email, new ApiRequestCallback() {
                            @Override
                            public void onApiRequestResult(ApiResponse response) {
                                if (ResponseStatus.isSuccess(response.code)) {
                                    if (phoneChanged) {
                                        sendNewPhoneNumber();
                                    } else {
                                        showUpdatedProfile();
                                    }
                                } else if (getView() != null) {
                                    DialogUtils.showSnackBarRequestError(response.code,  getView(), getString(R.string.failed_updating_user));
                                }
                            }
                        });
                    } else {
                        // With only the phone changed, the phone request is sent directly.
                        if (phoneChanged) {
                            sendNewPhoneNumber();
                        }
                    }
                    // A changed name or e-mail stays here until the server has saved it, and a
                    // changed phone until its answer opens the SMS code screen.
                    if (!nameChanged && !emailChanged && !phoneChanged) {
                        showUpdatedProfile();
                    }
                }
            }
        });
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).fullScreenChildBackPressedListener = this;
        }
        return view;
    }

    private boolean validateFields(String newName, String newEmail, String newPhone) {
        // Checks run in order and stop at the first failure with one snackbar, e.g. an empty name
        // plus a bad e-mail shows only the name message.
        if (RStringUtils.isEmpty(newName)) {
            Snackbar.make(getView(), getString(R.string.name_empty), Snackbar.LENGTH_SHORT).show();
            return false;
        }
        if (RStringUtils.isEmpty(newEmail)) {
            Snackbar.make(getView(), getString(R.string.email_empty), Snackbar.LENGTH_SHORT).show();
            return false;
        }
        // Uses Android's built-in e-mail pattern after the emptiness check.
        if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            Snackbar.make(getView(), getString(R.string.email_incorrect), Snackbar.LENGTH_SHORT).show();
            return false;
        }
        if (RStringUtils.isEmpty(newPhone)) {
            Snackbar.make(getView(), getString(R.string.phone_empty), Snackbar.LENGTH_SHORT).show();
            return false;
        }
        // Phone format is judged by PhoneNumberUtils.phoneValid.
        if (!PhoneNumberUtils.phoneValid(newPhone)) {
            Snackbar.make(getView(), getString(R.string.phone_incorrect), Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Tells the user the profile is saved and goes back to it, under a MainProjectFlow parent only.
     */
    private void showUpdatedProfile() {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            // The snackbar is attached to this fragment's view just before the parent switches
            // screens.
            Snackbar.make(getView(), getString(R.string.updated_user), Snackbar.LENGTH_SHORT).show();
            ((MainProjectFlow) getParentFragment()).showFullScreenProfileFragment(null);
        }
    }

    private void sendNewPhoneNumber() {
        // Reads the phone field again at send time instead of taking the value from the Save
        // click.
        String phoneNumber = phone.getText().toString();
        ApiManager.getInstance().updateUserPhone(phoneNumber, new ApiRequestCallback() {
            @Override
            public void onApiRequestResult(ApiResponse response) {
                if (ResponseStatus.isSuccess(response.code)) {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showFullScreenConfirmSms();
                    }
                } else if (getView() != null) {
                    // A server message containing "user already exists" gets its own text; any
                    // other failure gets the generic update error.
                    if (!RStringUtils.isEmpty(response.message) && response.message.contains("user already exists")) {
                        DialogUtils.showSnackBarRequestError(response.code,  getView(), getString(R.string.user_exists));
                    } else {
                        DialogUtils.showSnackBarRequestError(response.code,  getView(), getString(R.string.failed_updating_user));
                    }
                }
            }
        });
    }

    @Override
    public boolean OnBackPressedEvent() {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).showFullScreenProfileFragment(null);
            return true;
        }
        return false;
    }

    /**
     * Holds a locale tag and its display label; ArrayAdapter renders items through toString, so
     * the label is what appears in the list.
     */
    class MLocale {
        String language;
        String string;
        public MLocale(String language, String string) {
            this.language = language;
            this.string = string;
        }

        @NonNull
        @Override
        public String toString() {
            return string;
        }
    }
}
