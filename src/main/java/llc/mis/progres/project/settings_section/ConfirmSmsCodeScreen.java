/*
 * Shows the SMS confirmation screen that follows a phone-number change: the user types the
 * received code, and it is sent with the current user's id. On a successful response the
 * MainProjectFlow parent is told to show the profile screen, and an error shows a snackbar
 * instead. The proceed button starts inactive and is switched on by a text watcher once the field
 * holds text; the keyboard Done action can also submit. The views are bound in onCreateView, so
 * that method must run before sendReceivedCode or showProgress touch the fields. The screen also
 * stores itself as the parent's full-screen back listener, so a back press can lead to the profile
 * edit screen.
 */
package llc.mis.progres.project.settings_section;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

public class ConfirmSmsCodeScreen extends Fragment implements OnBackPressedListener {

    /**
     * Starts inactive in onCreateView; the text watcher switches it on the first time the code
     * field holds text.
     */
    RoundedBlueTextView proceed;
    /**
     * Visible only while the code request is in flight.
     */
    ProgressBar loadingBar;
    EditText codeField;

    public static ConfirmSmsCodeScreen newInstance() {
        return new ConfirmSmsCodeScreen();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the register_sms layout; the upper title is blanked and the lower title gets the
        // confirm-number text.
        View view = getLayoutInflater().inflate(R.layout.register_sms, container, false);
        TextView upperTitle = view.findViewById(R.id.upper_title);
        TextView lowerTitle = view.findViewById(R.id.lower_title);
        upperTitle.setText("");
        lowerTitle.setText(getString(R.string.confirm_number));
        codeField = view.findViewById(R.id.sms_field);
        loadingBar = view.findViewById(R.id.loading_bar);
        proceed = view.findViewById(R.id.proceed);
        proceed.setActivatable(false);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReceivedCode();
            }
        });
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only ever activates the button; any non-empty text, even a single character, is
                // enough.
                if (validateCodeData()) {
                    proceed.setActivatable(true);
                }
            }
        });
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the action id Android reports for the Enter key, so the hardware
                // Enter key and the soft keyboard's Done both submit.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    if (validateCodeData()) {
                        sendReceivedCode();
                        // Returning true consumes the action; with an empty field the method
                        // returns false and the default editor handling runs.
                        return true;
                    }
                }
                return false;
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
        // Stores this screen in the parent's fullScreenChildBackPressedListener field, so the
        // parent can call OnBackPressedEvent below.
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).fullScreenChildBackPressedListener = this;
        }
        return view;
    }


    private boolean validateCodeData() {
        // The code counts as valid when RStringUtils.isEmpty rejects it as empty; there is no
        // length or digit check.
        return !RStringUtils.isEmpty(codeField.getText().toString());
    }

    private void sendReceivedCode() {
        // Hides the keyboard before showing progress, so the loading bar is not covered.
        KeyboardUtil.hideSoftKeyboard(getActivity());
        String code = codeField.getText().toString();
        showProgress(true);
        // The numeric user id is turned into a string by concatenation, so an id of 42 is sent as
        // "42".
        ApiManager.getInstance().registerSendReceivedCodeRequest(code, User.getInstance().getId() + "", new ApiRequestCallback() {
            @Override
            public void onApiRequestResult(ApiResponse response) {
                // Progress is hidden before the branch, so both success and error clear it.
                showProgress(false);
                if (ResponseStatus.isSuccess(response.code)) {
                    // On success the flow returns to the profile screen. An error leaves the user
                    // here to retry with the same field contents, unless the user has left.
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showFullScreenProfileFragment(null);
                    }
                } else if (getView() != null) {
                    DialogUtils.showSnackBarRequestError(response.code,  getView(), getString(R.string.failed_updating_user));
                }
            }
        });
    }

    private void showProgress(boolean show) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean OnBackPressedEvent() {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).showFullScreenProfileEdit();
            return true;
        }
        return false;
    }
}
