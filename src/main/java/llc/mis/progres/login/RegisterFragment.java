/*
 * Runs a three-page sign-up inside one container. The pages are a user data form, a role list and
 * an SMS code form, and each is built by clearing processContainer and recording the page in
 * screenNumber. Form values are copied into the string fields once page 1 validates, so going back
 * refills the form. Choosing a role sends a register or guest-register request through ApiManager.
 * The shared callback routes each response by request type: success stores the returned user id
 * and opens the code page, and an accepted code marks the user as non-guest and asks the parent
 * LoginFragmentFlow for the main screen. The parent forwards back presses here after onStart
 * registers this fragment, stepping from page 3 to 2 to 1.
 */
package llc.mis.progres.login;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.EventsLogger;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ProjectLoader;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReRole;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.PhoneNumberUtils;
import llc.mis.progres.util.PhoneNumberWatcher;
import llc.mis.progres.util.RLogger;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

/**
 * Registration flow: user data form first,
 * then role choosing list
 * and finally SMS code confirmation form.
 */
public class RegisterFragment extends Fragment implements OnBackPressedListener {

    /**
     * Tag passed both when the activity's loading screen is shown and when it is hidden, so the
     * two calls use the same key.
     */
    private static final String LOADING_SCREEN_TAG = "register";

    // entered values, kept to refill the form
    // when the user goes back and forward between pages
    String nameValue;
    String phoneValue;
    String passValue;
    String emailValue;
    /**
     * Holds the role's name key, not its title, for example "foreman" for the third list entry;
     * startRegisterProcedure sends it, and the next button checks it for emptiness.
     */
    String chosenRoleName;

    /**
     * Views below are looked up again each time a page is built, so the current page's fields
     * point into the layout now on screen.
     */
    EditText nameField;
    EditText phoneField;
    EditText passwordField;
    EditText emailField;

    EditText smsField;

    /**
     * The pair swapped by showProgress; pages 1 and 3 both bind them from their own layouts.
     */
    View fillForm;
    ProgressBar loadingBar;
    ViewGroup processContainer;


    TextInputLayout phoneInputLayout;
    TextInputLayout emailInputLayout;
    TextInputLayout passwordInputLayout;

    RoundedBlueTextView sendRegData;
    RoundedBlueTextView checkEnteredSmsCode;

    /**
     * Id taken from a successful register response and sent with the SMS code, so the code page
     * needs the register request to have succeeded first.
     */
    String registeringUserId;

    /**
     * Current page: 1 user data, 2 role list, 3 SMS code; OnBackPressedEvent reads it to step back
     * one page.
     */
    int screenNumber;

    /**
     * One callback for every request started here; it branches on response.requestType, and the
     * register and code branches return early when getParentFragment() is null, so no view work is
     * done without a parent flow.
     */
    ApiRequestCallback callback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            if (response.requestType == ApiManager.REGISTER_REQUEST || response.requestType == ApiManager.REGISTER_GUEST_USER) {
                if (getParentFragment() == null) {
                    return;
                }
                // Progress is hidden before either outcome, so the form is usable again for a
                // retry or for the next page.
                showProgress(false);
                if (ResponseStatus.isSuccess(response.code)) {
                    // the returned user id is sent together with the SMS code
                    registeringUserId = (String)response.extra;
                    RLogger.log("Success Register, received user id " + registeringUserId);
                    showConfirmSmsScreen();
                } else {
                    // user already exists or session is lost: return to the first form
                    if (!RStringUtils.isEmpty(response.message) &&
                            (response.message.contains("user already exists") ||
                            response.message.contains("session not found"))) {
                        Snackbar.make(getView(),
                                getString(R.string.user_exists), Snackbar.LENGTH_LONG).show();
                        // Rebuilding page 1 refills name, email, password and phone from the saved
                        // values, so the user can correct them without retyping.
                        showStartRegisterScreen();
                    } else {
                        // Any other failure keeps the role page, so the user can press next again
                        // with the same choice.
                        Snackbar.make(getView(),
                                getString(R.string.failed_sending_data), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else if (response.requestType == ApiManager.REGISTER_SEND_CODE_REQUEST) {
                if (getParentFragment() == null) {
                    return;
                }
                if (ResponseStatus.isSuccess(response.code)) {
                    // Completion is reported to three analytics loggers through EventsLogger
                    // before the UI switches.
                    EventsLogger.getFbLogger().logEvent("EVENT_NAME_COMPLETED_REGISTRATION", EventsLogger.createUserEventBundle());
                    EventsLogger.getFirebaseAnalytics().logEvent("registration_finished", EventsLogger.createUserEventBundle());
                    EventsLogger.getAppsFlyer().logEvent(getContext(),
                            EventsLogger.AppsFlyerEvent.af_complete_registration.getName(), EventsLogger.createUserEventMap());
                    // The loading screen is shown here and hidden only in the PROJECTS_REQUEST branch
                    // below, which hides it and moves to the main screen on every outcome.
                    if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                        ((MainAppActivity)getActivity()).showLoadingScreen(true, LOADING_SCREEN_TAG);
                    }
                    showProgress(false);
                    // With the guest flag cleared, a later startRegisterProcedure would call
                    // registerRequest instead of registerGuest.
                    User.getInstance().setIsGuest(false);
                    if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                        ((LoginFragmentFlow) getParentFragment()).showMainScreen();
                    }
                } else {
                    // A rejected code leaves page 3 and registeringUserId unchanged, so the user
                    // can correct the code and send it again; 4000 is a custom snackbar duration
                    // in milliseconds.
                    showProgress(false);
                    Snackbar.make(getView(),
                            getString(R.string.wrong_code), 4000).show();
                }
            } else if (response.requestType == ApiManager.PROJECTS_REQUEST) {
                // Only a successful response with a non-empty list runs ProjectLoader first; the
                // other three paths (null extra, empty list, failure) hide the loading screen and
                // navigate at once.
                if (ResponseStatus.isSuccess(response.code)) {
                    if (response.extra != null) {
                        // Raw cast: for this request type the response's extra is taken to be the
                        // project list.
                        final ArrayList projects = (ArrayList) response.extra;
                        if (projects != null && projects.size() > 0) {
                            // Here navigation happens only inside onProjectsLoaded, after the
                            // loader has reported back.
                            new ProjectLoader(projects, new ProjectLoader.ProjectLoaderCallback() {
                                @Override
                                public void onProjectsLoaded(ArrayList<ReProject> loadedProjects, boolean needToUpdate) {
                                    if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                                        ((MainAppActivity)getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                                    }
                                    // With exactly one project, it is preselected; a single loaded
                                    // project with id 42 becomes the current project id 42, while
                                    // two or more leave the selection unchanged.
                                    if (loadedProjects.size() == 1 && loadedProjects.get(0) != null) {
                                        User.getInstance().setCurrentSelectedProjectId(loadedProjects.get(0).id);
                                    }
                                    showProgress(false);
                                    if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                                        ((LoginFragmentFlow) getParentFragment()).showMainScreen();
                                    }
                                }
                            }).start();
                        } else {
                            if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                                ((MainAppActivity)getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                            }
                            if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                                ((LoginFragmentFlow) getParentFragment()).showMainScreen();
                            }
                        }
                    } else {
                        if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                            ((MainAppActivity)getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                        }
                        if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                            ((LoginFragmentFlow) getParentFragment()).showMainScreen();
                        }
                    }
                } else {
                    if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                        ((MainAppActivity)getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                    }
                    if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                        ((LoginFragmentFlow) getParentFragment()).showMainScreen();
                    }
                }
            }
        }
    };


    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is created once per view creation, and every page is inflated into it, so
        // switching pages never replaces the fragment's root view.
        processContainer = (ViewGroup) inflater.inflate(R.layout.sub_container, container, false);
        showStartRegisterScreen();
        return processContainer;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here makes the parent forward back presses to OnBackPressedEvent.
        if(getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
            ((LoginFragmentFlow) getParentFragment()).childBackPressedListener = this;
        }
    }

    /**
     * Returns true when the press was used to move back one page (3 to 2, 2 to 1); on page 1 it
     * returns false, so the parent handles it.
     */
    @Override
    public boolean OnBackPressedEvent() {
        if (screenNumber == 2) {
            showStartRegisterScreen();
            return true;
        }
        if (screenNumber == 3) {
            showChooseRoleScreen();
            return true;
        }
        return false;
    }

    private void showStartRegisterScreen() {
        screenNumber = 1;
        // Clearing first keeps only one page in the container; inflate with a root attaches the
        // page and returns the container, so findViewById below searches the new page.
        processContainer.removeAllViews();
        View layout = getLayoutInflater().inflate(R.layout.register_userdata, processContainer);
        fillForm = layout.findViewById(R.id.fill_form);
        loadingBar = layout.findViewById(R.id.loading_bar);

        nameField = layout.findViewById(R.id.name);
        // Saved values refill the form after coming back from the role page or after a user-exists
        // response; empty values leave the layout defaults.
        if (!RStringUtils.isEmpty(nameValue)) {
            nameField.setText(nameValue);
        }
        nameField.addTextChangedListener(regDataChecker);

        phoneInputLayout = layout.findViewById(R.id.phone_input_layout);
        emailInputLayout = layout.findViewById(R.id.email_input_layout);
        passwordInputLayout = layout.findViewById(R.id.password_layout);

        phoneField = layout.findViewById(R.id.phone);
        phoneField.addTextChangedListener(regDataChecker);

        emailField = layout.findViewById(R.id.email);
        if (!RStringUtils.isEmpty(emailValue)) {
            emailField.setText(emailValue);
        }
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Errors appear only when focus leaves and are cleared when focus returns, so
                // typing never shows a stale email error; an empty field also fails the pattern
                // and gets the error.
                if (hasFocus == false && !Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
                    emailInputLayout.setError(getString(R.string.email_incorrect));
                }
                if (hasFocus) {
                    emailInputLayout.setError(null);
                }
            }
        });
        emailField.addTextChangedListener(regDataChecker);

        passwordField = layout.findViewById(R.id.password);
        if (!RStringUtils.isEmpty(passValue)) {
            passwordField.setText(passValue);
        }
        passwordField.addTextChangedListener(regDataChecker);

        sendRegData = layout.findViewById(R.id.start_reg);
        View goLogin = layout.findViewById(R.id.go_login);
        View goTerms = layout.findViewById(R.id.go_terms);

        // Only digits, plus, hyphen and space can be typed; the number's format is checked by
        // PhoneNumberUtils, and the stored value drops spaces and hyphens.
        phoneField.setKeyListener(DigitsKeyListener.getInstance("0123456789+- "));
        // PhoneNumberWatcher handles typed input; the focus listener below raises its mSelfChange
        // flag around its own setText, so that edit is marked as not coming from the user.
        phoneField.addTextChangedListener(watcher);
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    // A lone "+" is the prefix added on focus gain; if nothing followed it, it is
                    // cleared instead of being reported as an invalid number.
                    if (phoneField.getText().toString().equals("+")) {
                        watcher.mSelfChange = true;
                        phoneField.setText("");
                        watcher.mSelfChange = false;
                    } else {
                        if (!PhoneNumberUtils.phoneValid(phoneField.getText().toString())) {
                            phoneInputLayout.setError(getString(R.string.phone_incorrect));
                        }
                    }
                }
                if (hasFocus) {
                    phoneInputLayout.setError(null);
                    // An empty field gets a "+" prefix when it gains focus, so the user starts
                    // typing after the plus.
                    if (phoneField.getText().toString().equals("")) {
                        phoneField.append("+");
                    } else {
                        phoneField.append("");
                    }
                }
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Enter on the password field does what the submit button does; the action
                // is consumed even when validation fails.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    if (validateRegData()) {
                        nameValue = nameField.getText().toString().trim();
                        // Spaces and hyphens are removed, for example "+7 912-345" becomes
                        // "+7912345", before the value is stored for the request.
                        phoneValue = phoneField.getText().toString().replace(" ", "").replace("-", "").trim();
                        passValue = passwordField.getText().toString().trim();
                        emailValue = emailField.getText().toString().trim();
                        RLogger.log("validated reg data, "+nameValue+", "+phoneValue);
                        showChooseRoleScreen();
                    }
                    return true;
                }
                return false;
            }
        });
        // The button starts inactive; regDataChecker turns it on once every field passes
        // validateRegData.
        sendRegData.setActivatable(false);
        sendRegData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click validates again, so the page cannot advance with invalid data whatever
                // the button's activatable state.
                if (validateRegData()) {
                    nameValue = nameField.getText().toString().trim();
                    phoneValue = phoneField.getText().toString().replace(" ", "").replace("-", "").trim();
                    passValue = passwordField.getText().toString().trim();
                    emailValue = emailField.getText().toString().trim();
                    RLogger.log("validated reg data, "+nameValue+", "+phoneValue);
                    showChooseRoleScreen();
                }
            }
        });
        // The phone is refilled after all listeners are attached, so this setText runs
        // regDataChecker, which re-enables the button when the restored form is complete.
        if (!RStringUtils.isEmpty(phoneValue)) {
            phoneField.setText(phoneValue);
        }

        // Opens the policy document in whatever app handles ACTION_VIEW for that address.
        layout.findViewById(R.id.go_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/docs/policy.pdf"));
                startActivity(intent);
            }
        });
        // Opens the user agreement document the same way.
        goTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/docs/agreement.pdf"));
                startActivity(intent);
            }
        });
        // Leaves registration by asking the parent flow for the login page; values saved so far
        // stay in this instance's fields.
        goLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow) {
                    ((LoginFragmentFlow) getParentFragment()).showLogin();
                }
            }
        });
    }

    private void showChooseRoleScreen() {
        screenNumber = 2;
        processContainer.removeAllViews();
        View layout = getLayoutInflater().inflate(R.layout.register_roles, processContainer);
        final LinearLayout rolesContainer = layout.findViewById(R.id.roles_list);
        final RoundedBlueTextView next = layout.findViewById(R.id.next);

        final ArrayList<View> existingRoles = new ArrayList<>();

        // Roles are a fixed local list in display order; ids 1 to 5 and name keys are set here,
        // while titles come from string resources.
        final List<ReRole> roles = new ArrayList<ReRole>() {{
            add(new ReRole(1L, "owner", getString(R.string.new_role_owner), ""));
            add(new ReRole(2L, "designer", getString(R.string.new_role_designer), ""));
            add(new ReRole(3L, "foreman", getString(R.string.new_role_contractor), ""));
            add(new ReRole(4L, "developer", getString(R.string.new_role_developer), ""));
            add(new ReRole(5L, "other", getString(R.string.new_role_other), ""));
        }};

        for (int i = 0 ; i < roles.size() ; i++) {
            final ReRole role = roles.get(i);
            // Items are inflated with attachToRoot false and added by hand, so each click listener
            // can capture its own item view.
            final View roleItem = getLayoutInflater().inflate(R.layout.register_roles_item,rolesContainer, false);
            ImageView icon = roleItem.findViewById(R.id.role_icon);
            icon.setImageDrawable(role.getIcon());
            TextView title = roleItem.findViewById(R.id.title);
            title.setText(roles.get(i).getTitle());
            TextView description = roleItem.findViewById(R.id.description);

            // A tap resets every item to the gray background and then marks the tapped one blue,
            // so at most one item looks selected; the first tap also activates next.
            roleItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chosenRoleName = role.name;
                    for (int j = 0 ; j < rolesContainer.getChildCount() ; j++) {
                        rolesContainer.getChildAt(j).setBackground(getResources().getDrawable(R.drawable.bg_white_smallrounded_gray_stroked));
                    }
                    roleItem.setBackground(getResources().getDrawable(R.drawable.bg_white_rounded_blue_stroked));
                    next.setActivatable(true);
                }
            });
            rolesContainer.addView(roleItem);
            existingRoles.add(roleItem);
        }
        // The empty check covers a press on next before any item was tapped on this or an earlier
        // visit.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RStringUtils.isEmpty(chosenRoleName)) {
                    startRegisterProcedure();
                } else {
                    Snackbar.make(getView(), getString(R.string.choose_role), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showConfirmSmsScreen() {
        screenNumber = 3;
        processContainer.removeAllViews();
        View layout = getLayoutInflater().inflate(R.layout.register_sms, processContainer);

        // The on-screen back control reuses the back-press logic, so it leads to the role page.
        layout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBackPressedEvent();
            }
        });

        fillForm = layout.findViewById(R.id.fill_form);
        loadingBar = layout.findViewById(R.id.loading_bar);

        smsField = layout.findViewById(R.id.sms_field);

        checkEnteredSmsCode = layout.findViewById(R.id.proceed);
        // Starts inactive; the watcher below activates it once the code field holds text.
        checkEnteredSmsCode.setActivatable(false);

        smsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validateCodeData()) {
                    checkEnteredSmsCode.setActivatable(true);
                }
            }
        });
        // Done or Enter submits only a non-empty code; otherwise returning false lets the editor
        // handle the action.
        smsField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    if (validateCodeData()) {
                        sendReceivedCode();
                        return true;
                    }
                }
                return false;
            }
        });

        // The button sends the field's current text as the code.
        checkEnteredSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReceivedCode();
            }
        });
    }

    /**
     * Hides the keyboard and the form, then picks the endpoint by the current guest flag; both
     * calls carry the values saved from page 1 plus the chosen role and report to callback.
     */
    private void startRegisterProcedure() {
        RLogger.log("start reg procedure, " + nameValue + ", " + phoneValue);
        KeyboardUtil.hideSoftKeyboard(getActivity());
        showProgress(true);
        if (User.getInstance().isGuest()) {
            ApiManager.getInstance().registerGuest(nameValue, phoneValue, passValue, chosenRoleName, emailValue, callback);
        } else {
            ApiManager.getInstance().registerRequest(nameValue, phoneValue, passValue, chosenRoleName, emailValue, callback);
        }
    }

    /**
     * Sends the typed code with the user id from the register response; the reply comes back to
     * callback as REGISTER_SEND_CODE_REQUEST.
     */
    private void sendReceivedCode() {
        KeyboardUtil.hideSoftKeyboard(getActivity());
        String code = smsField.getText().toString();
        showProgress(true);
        ApiManager.getInstance().registerSendReceivedCodeRequest(code, registeringUserId, callback);
    }

    /**
     * Checks every field without stopping at the first failure, so the password error is updated
     * even when other fields fail; only the password gets an inline error here, while phone and
     * email errors come from the focus listeners.
     */
    private boolean validateRegData() {
        boolean valid = true;

        if (RStringUtils.isEmpty(nameField.getText().toString())) {
            valid = false;
        }
        if (RStringUtils.isEmpty(phoneField.getText().toString()) ||
                !PhoneNumberUtils.phoneValid(phoneField.getText().toString())) {
            valid = false;
        }

        String password = passwordField.getText().toString();
        if (RStringUtils.isEmpty(password)) {
            valid = false;
            passwordInputLayout.setError(null);
        } else {
            // For example, "abc12" has 5 characters and shows the length error, while "abc123"
            // passes; an empty password clears the error instead, so an untouched field shows
            // nothing.
            if (password.length() < 6) {
                passwordInputLayout.setError(getString(R.string.password_length));
                valid = false;
            } else {
                passwordInputLayout.setError(null);
            }
        }

        String emailText = emailField.getText().toString();
        if (RStringUtils.isEmpty(emailText) || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            valid = false;
        }

        return valid;
    }

    /**
     * A code counts as valid whenever it is non-empty; its length and characters are not checked.
     */
    private boolean validateCodeData() {
        boolean valid = true;

        if (RStringUtils.isEmpty(smsField.getText().toString())) {
            valid = false;
        }
        return valid;
    }

    /**
     * Swaps the form for the progress bar when show is true, and back when false; visibility is
     * set at once and again when each fade ends, so both views end in the state that matches show.
     */
    private void showProgress(final boolean show) {
        // The platform's short animation time, shared by both fades.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        fillForm.setVisibility(show ? View.GONE : View.VISIBLE);
        fillForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fillForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        loadingBar.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * One formatter instance for the phone field, reused each time page 1 is rebuilt.
     */
    private PhoneNumberWatcher watcher = new PhoneNumberWatcher();

    /**
     * Attached to all four fields of page 1; after each edit it reruns full validation and sets
     * the submit button, and an emptied field always disables it.
     */
    private TextWatcher regDataChecker = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && !RStringUtils.isEmpty(s.toString())) {
                if (validateRegData()) {
                    sendRegData.setActivatable(true);
                } else {
                    sendRegData.setActivatable(false);
                }
            } else {
                sendRegData.setActivatable(false);
            }
        }
    };

    /**
     * Enables the code button only while the text it watches is non-empty, and disables it
     * otherwise.
     */
    private TextWatcher smsChecker = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && !RStringUtils.isEmpty(s.toString())) {
                checkEnteredSmsCode.setActivatable(true);
            } else {
                checkEnteredSmsCode.setActivatable(false);
            }
        }
    };


}
