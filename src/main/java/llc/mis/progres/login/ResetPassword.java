/*
 * Runs a three-step password reset inside one container: enter a phone number, enter the SMS code,
 * then set a new password. Each step clears the shared container and inflates its own layout, so
 * only the current step's views are live. All three server requests report to one callback. On
 * success it stores the returned userId or resetToken and opens the next step; on failure it shows
 * a snackbar and keeps the current step. A loading overlay marks a request in flight, and while it
 * is visible both back navigation and the back buttons do nothing.
 */
package llc.mis.progres.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.PhoneNumberUtils;
import llc.mis.progres.util.PhoneNumberWatcher;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

public class ResetPassword extends Fragment implements OnBackPressedListener {
    /**
     * Inflated once in onCreateView. Each step calls removeAllViews on it and inflates into it, so
     * fields bound to an earlier step's views point at detached views afterwards.
     */
    ViewGroup processContainer;
    /**
     * Lives inside the container layout and is removed with each step. Its visibility serves as
     * the request-in-flight flag for OnBackPressedEvent and the back buttons.
     */
    View loadingScreen;
    /**
     * Set to 1, 2 or 3 by the show methods; only the value 2 is read, in OnBackPressedEvent.
     */
    int screenNumber;

    //
    // screen 1: enter phone
    //
    RoundedBlueTextView sendSms;
    TextInputLayout phoneInputLayout;
    EditText phoneField;
    View phoneVerified;


    //
    // screen 2: enter sms code
    //
    RoundedBlueTextView checkSms;
    EditText smsCodeField;
    /**
     * Holds 0 until a successful SMS request stores the server's value. Both the code confirmation
     * and the password change send it.
     */
    long userId;

    //
    // screen 3: set new password
    //
    RoundedBlueTextView sendNewPassword;
    EditText newPassword;
    EditText newPasswordRepeat;
    TextInputLayout newPassLayout;
    TextInputLayout newPassRepeatLayout;
    /**
     * Stays null until a successful code confirmation; changePassword sends it together with
     * userId.
     */
    String resetToken;

    public static ResetPassword newInstance() {
        return new ResetPassword();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view for the framework to attach.
        // The container must be assigned before showEnterPhoneScreen, which inflates into it.
        processContainer = (ViewGroup)inflater.inflate(R.layout.sub_container_with_loading, container, false);
        loadingScreen = processContainer.findViewById(R.id.loading_container);
        showEnterPhoneScreen();
        return processContainer;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration happens on every start, and only when the parent is a LoginFragmentFlow;
        // otherwise this fragment never receives back events.
        if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
            ((LoginFragmentFlow) getParentFragment()).childBackPressedListener = this;
        }
    }

    @Override
    public boolean OnBackPressedEvent() {
        // Returning true swallows the press, so the flow cannot be left while a request's callback
        // is still pending.
        if(loadingScreen != null && loadingScreen.getVisibility() == View.VISIBLE) {
            // consume
            return true;
        }

        // Only the SMS-code step goes back to the phone step. Steps 1 and 3 return false and leave
        // the press to the caller.
        if(screenNumber == 2) {
            showEnterPhoneScreen();
            return true;
        }
        return false;
    }



    /**
     * Builds step 1. A fresh EditText is inflated on every call, so the two text watchers are
     * attached once per view and do not pile up when returning from step 2.
     */
    private void showEnterPhoneScreen() {
        processContainer.removeAllViews();
        screenNumber = 1;

        View content = getLayoutInflater().inflate(R.layout.reset_password_send_sms, processContainer);
        phoneVerified = content.findViewById(R.id.phone_verified);
        phoneInputLayout = content.findViewById(R.id.phone_input_layout);

        phoneField = content.findViewById(R.id.phone);
        phoneField.addTextChangedListener(phoneChecker);
        phoneField.addTextChangedListener(new PhoneNumberWatcher());
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // IME_NULL is also matched so that a hardware Enter key submits. Only this path
                // checks validatePhone before sending; the button's click handler calls the send
                // directly.
                if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_NULL) {
                    if (validatePhone()) sendPhoneForRedeemingPassword();
                    return true;
                }

                return false;
            }
        });

        sendSms = content.findViewById(R.id.send_sms);
        // Starts inactive; phoneChecker switches it on once validatePhone passes.
        sendSms.setActivatable(false);
        sendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPhoneForRedeemingPassword();
            }
        });

        content.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to login only when the overlay is GONE, as showLoading(false) leaves it,
                // and the parent is a LoginFragmentFlow. A tap during a request, or with no
                // overlay found, does nothing.
                if(loadingScreen != null && loadingScreen.getVisibility() == View.GONE &&
                        getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                    ((LoginFragmentFlow) getParentFragment()).showLogin();
                }
            }
        });
    }


    /**
     * Builds step 2, which is reached only from the callback after a successful SMS request, so
     * userId is already set.
     */
    private void showEnterSmsCode() {
        processContainer.removeAllViews();
        screenNumber = 2;

        View content = getLayoutInflater().inflate(R.layout.reset_password_confirm, processContainer);
        content.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loadingScreen != null && loadingScreen.getVisibility() == View.GONE &&
                        getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                    ((LoginFragmentFlow) getParentFragment()).showLogin();
                }
            }
        });

        smsCodeField = content.findViewById(R.id.sms_code);
        // The watcher uses checkSms, which is assigned further down. This works because it fires
        // only on later text edits, after this method has returned.
        smsCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text activates the button; the code's length and format are not
                // checked here.
                if (validateSmsCode()) {
                    checkSms.setActivatable(true);
                } else {
                    checkSms.setActivatable(false);
                }
            }
        });
        smsCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_NULL) {
                    if(validateSmsCode()) sendSmsCodeToServer();
                    return true;
                }

                return false;
            }
        });

        checkSms = content.findViewById(R.id.check_code);
        checkSms.setActivatable(false);
        checkSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSmsCodeToServer();
            }
        });
    }


    /**
     * Builds step 3, which is reached only after a successful code confirmation, so resetToken is
     * set. Back presses on this step are not consumed by OnBackPressedEvent.
     */
    private void showSetNewPassword() {
        processContainer.removeAllViews();
        screenNumber = 3;

        View content = getLayoutInflater().inflate(R.layout.reset_password_new_password, processContainer);
        sendNewPassword = content.findViewById(R.id.send_new_password);

        content.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loadingScreen != null && loadingScreen.getVisibility() == View.GONE &&
                        getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                    ((LoginFragmentFlow) getParentFragment()).showLogin();
                }
            }
        });

        newPassword = content.findViewById(R.id.new_pass);
        // Both fields share passwordChecker, so editing either one re-validates both and refreshes
        // both error messages.
        newPassword.addTextChangedListener(passwordChecker);
        newPasswordRepeat = content.findViewById(R.id.new_pass_repeat);
        newPasswordRepeat.addTextChangedListener(passwordChecker);
        newPassLayout = content.findViewById(R.id.new_pass_layout);
        newPassRepeatLayout = content.findViewById(R.id.new_pass_repeat_layout);
        // Only the repeat field submits from the keyboard, and it does so only when
        // validateNewPassword passes.
        newPasswordRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_NULL) {
                    if(validateNewPassword()) sendNewPasswordToServer();
                    return true;
                }

                return false;
            }
        });


        sendNewPassword.setActivatable(false);
        sendNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNewPasswordToServer();
            }
        });
    }




    /**
     * Does nothing when the overlay view was not found. Each step clears the container, the
     * overlay with it, so the overlay is put back on top of the step before it is shown.
     */
    private void showLoading(boolean show) {
        if (loadingScreen != null) {
            if (show && loadingScreen.getParent() == null) processContainer.addView(loadingScreen);
            loadingScreen.setVisibility(show? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An empty string returns false before PhoneNumberUtils is consulted.
     */
    private boolean validatePhone() {
        String phone = phoneField.getText().toString();

        if (RStringUtils.isEmpty(phone)) {
            return false;
        } else {
            return PhoneNumberUtils.phoneValid(phone);
        }
    }

    /**
     * Whitespace counts as content if RStringUtils.isEmpty does not trim, while
     * sendSmsCodeToServer trims before sending.
     */
    private boolean validateSmsCode() {
        return !RStringUtils.isEmpty(smsCodeField.getText().toString());
    }

    /**
     * Validates the fields and also sets or clears their error text, so every call updates the UI.
     * Example: "abc12" in both fields gives a length error on both and returns false. "secret1"
     * against "secret2" sets no error but returns false because match is false. If either field is
     * empty, errors are cleared only for the empty fields and the result is false.
     */
    private boolean validateNewPassword() {
        String pass = newPassword.getText().toString();
        String passRepeat = newPasswordRepeat.getText().toString();

        boolean result = true;
        boolean match = false;

        // match is computed only when both fields are filled; otherwise it stays false and result
        // is forced false.
        if(!RStringUtils.isEmpty(pass) && !RStringUtils.isEmpty(passRepeat)) {
            match = pass.equals(passRepeat);
        } else {
            newPassLayout.setError(null);
            newPassRepeatLayout.setError(null);
            result = false;
        }

        if (RStringUtils.isEmpty(pass)) {
            newPassLayout.setError(null);
            result = false;
        } else if(pass.length() < 6) {
            newPassLayout.setError(getString(R.string.password_length));
            result = false;
        } else {
            newPassLayout.setError(null);
        }

        if (RStringUtils.isEmpty(passRepeat)) {
            newPassRepeatLayout.setError(null);
        } else if(passRepeat.length() < 6) {
            newPassRepeatLayout.setError(getString(R.string.password_length));
            result = false;
        } else {
            newPassRepeatLayout.setError(null);
        }

        // A mismatch never shows an error message; it only keeps the send button inactive.
        return result? match : false;
    }


    /**
     * As a field initializer this exists before onCreateView runs showEnterPhoneScreen, which
     * attaches it.
     */
    private TextWatcher phoneChecker = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // An empty or null text hides the check mark and deactivates the button without
            // calling validatePhone.
            if (editable != null && !RStringUtils.isEmpty(editable.toString())) {
                if(validatePhone()) {
                    phoneVerified.setVisibility(View.VISIBLE);
                    sendSms.setActivatable(true);
                } else {
                    phoneVerified.setVisibility(View.INVISIBLE);
                    sendSms.setActivatable(false);
                }
            } else {
                phoneVerified.setVisibility(View.INVISIBLE);
                sendSms.setActivatable(false);
            }
        }
    };

    private TextWatcher passwordChecker = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // Only the shared send button is toggled; the error texts are already set inside
            // validateNewPassword.
            if(validateNewPassword()) {
                sendNewPassword.setActivatable(true);
            } else {
                sendNewPassword.setActivatable(false);
            }
        }
    };


    /**
     * Shows the overlay before sending, so back navigation stays blocked until the callback hides
     * it. Dashes and spaces are stripped before sending, for example "12-34 56" becomes "123456".
     */
    private void sendPhoneForRedeemingPassword() {
        KeyboardUtil.hideSoftKeyboard(getActivity());
        showLoading(true);

        String phone = phoneField.getText().toString().replace("-", "").replace(" ", "").trim();
        ApiManager.getInstance().getSmsForPasswordReset(phone, callback);
    }


    /**
     * The code is trimmed before sending, and the userId stored by the step-1 callback goes with
     * it.
     */
    private void sendSmsCodeToServer() {
        KeyboardUtil.hideSoftKeyboard(getActivity());
        showLoading(true);

        String code = smsCodeField.getText().toString().trim();
        ApiManager.getInstance().confirmCodeForPasswordReset(code, userId, callback);
    }


    /**
     * Unlike the phone and code, the password is sent exactly as typed, with no trimming.
     */
    private void sendNewPasswordToServer() {
        KeyboardUtil.hideSoftKeyboard(getActivity());
        showLoading(true);

        String newPass = newPassword.getText().toString();
        ApiManager.getInstance().changePassword(newPass, userId, resetToken, callback);
    }






    /**
     * All three requests share this callback, so it dispatches on requestType. The code confirmation
     * sends the userId saved after the sms request, and the password change sends both userId and
     * the resetToken saved after the code confirmation.
     */
    public ApiRequestCallback callback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse apiResponse) {
            // The screen was left or rebuilt while the request ran: nothing to show.
            if (getView() == null) return;
            // Every branch hides the overlay before acting. On failure the current step stays in
            // place with its text, so the user can submit again.
            if(apiResponse.requestType == ApiManager.RESET_PASSWORD_GET_SMS) {
                showLoading(false);

                if (ResponseStatus.isSuccess(apiResponse.code)) {
                    // extra is cast to Long and unboxed into the long field, so a null extra
                    // throws here instead of storing a value.
                    ResetPassword.this.userId = (Long) apiResponse.extra;
                    // Switching steps discards the phone step's views, so going back with
                    // OnBackPressedEvent rebuilds step 1 with an empty field.
                    showEnterSmsCode();
                } else {
                    Snackbar.make(getView(), getString(R.string.failed_request), Snackbar.LENGTH_LONG).show();
                }
            } else if(apiResponse.requestType == ApiManager.RESET_PASSWORD_CONFIRM_CODE) {
                showLoading(false);

                if (ResponseStatus.isSuccess(apiResponse.code)) {
                    // This token is required by changePassword in the last step.
                    ResetPassword.this.resetToken = (String) apiResponse.extra;
                    showSetNewPassword();
                } else {
                    Snackbar.make(getView(), getString(R.string.failed_request), Snackbar.LENGTH_LONG).show();
                }
            } else if(apiResponse.requestType == ApiManager.RESET_PASSWORD_CHANGE_PASSWORD) {
                // On success the snackbar is posted on this fragment's view before the parent
                // switches to the login screen.
                showLoading(false);

                if (ResponseStatus.isSuccess(apiResponse.code)) {
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.password_reset_success), Snackbar.LENGTH_LONG).show();
                    }

                    if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                        ((LoginFragmentFlow) getParentFragment()).showLogin();
                    }
                } else {
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.failed_request), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
}
