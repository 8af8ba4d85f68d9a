/*
 * Runs the phone-and-password sign-in screen that LoginFragmentFlow places in its container. Two
 * text watchers run on each edit: the shared PhoneNumberWatcher on the phone field, and
 * autoChecker on both fields, which makes the login button activatable only while
 * validateLoginData passes. Sending a login swaps the form for a progress bar and gives the
 * stripped number and password to ApiManager, whose answer comes back through apiCallback. That
 * callback also handles a project-list result, makes a sole project the current one and hands
 * control to the parent flow's showMainScreen. The reset-password and register links first run a
 * health check, and only a successful one lets the parent flow open the matching screen.
 */
package llc.mis.progres.login;

import android.animation.Animator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ProjectLoader;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.PhoneNumberUtils;
import llc.mis.progres.util.PhoneNumberWatcher;
import llc.mis.progres.util.RLogger;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

public class LoginFragment extends Fragment{
    ProgressBar loginProgress;
    View loginForm;
    EditText phone, password;
    TextInputLayout phoneInputLayout;
    RoundedBlueTextView login;
    View resetPassword, register;
    View rootView;

    public LoginFragment(){

    }



    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.login_main, container, false);

        loginForm = rootView.findViewById(R.id.login_form);
        phoneInputLayout = rootView.findViewById(R.id.phone_input_layout);
        phone = rootView.findViewById(R.id.phone);
        password = rootView.findViewById(R.id.password);
        login = rootView.findViewById(R.id.login);
        resetPassword = rootView.findViewById(R.id.reset_password);
        register = rootView.findViewById(R.id.register);
        loginProgress = rootView.findViewById(R.id.login_progress);


        // Typed characters other than digits, plus, hyphen and space are dropped; startLogin
        // strips the hyphens and spaces again before the number is sent.
        phone.setKeyListener(DigitsKeyListener.getInstance("0123456789+- "));

        // Both watchers are registered here on the same field and each one runs on every change;
        // autoChecker then re-evaluates the login button.
        phone.addTextChangedListener(watcher);
        phone.addTextChangedListener(autoChecker);
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving a field that holds only the "+" added on focus clears it, so no bare
                // prefix is left behind. The watcher's mSelfChange flag is raised only for the
                // length of that setText call.
                if(!hasFocus){
                    if(phone.getText().toString().equals("+")){
                        watcher.mSelfChange = true;
                        phone.setText("");
                        watcher.mSelfChange = false;
                    }else if(!PhoneNumberUtils.phoneValid(phone.getText().toString())) {
                        phoneInputLayout.setError(getString(R.string.phone_incorrect));
                    }
                }

                // On focus the old error is cleared and an empty field gets a "+" prefix. For
                // example, tapping an empty field leaves "+" in it, and a later blur with nothing
                // typed clears it again.
                if(hasFocus){
                    phoneInputLayout.setError(null);
                    if(phone.getText().toString().equals("")){
                        phone.append("+");
                    }else{
                        phone.append("");
                    }
                }

            }
        });


        // The button starts inactive and only autoChecker changes its state.
        login.setActivatable(false);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startLogin itself checks only that neither field is empty; the fuller phone
                // check in validateLoginData runs through autoChecker and the editor action.
                startLogin();
            }
        });



        // With the same checker on the password field, an edit in either field re-validates both
        // fields.
        password.addTextChangedListener(autoChecker);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key of a hardware keyboard. The event is consumed even
                // when the data is invalid, so the keyboard still hides and no login starts.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                    if(validateLoginData()){
                        startLogin();
                    }


                    return true;
                }
                return false;
            }
        });
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens here: forgetCb moves on only if the health check succeeds.
                ApiManager.getInstance().healthCheck(forgetCb);
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like reset password, registration opens only from registerCb after a successful
                // health check.
                ApiManager.getInstance().healthCheck(registerCb);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        RLogger.log("On Start Login Fragment");

        // Clearing the flow's listener makes back presses fall through to the flow's own
        // back-stack handling. The login screen is the first entry there, so back does nothing
        // while it is the only one.
        if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow)
            ((LoginFragmentFlow) getParentFragment()).childBackPressedListener = null;
    }

    /**
     * Swaps the form and the progress bar with a short fade. The end listeners set the final
     * visibility again once the fade is done. Does nothing once the screen is gone (left or
     * rebuilt while a request ran).
     */
    private void showProgress(final boolean show) {
        if (getView() == null) return;
        // The platform's short animation duration, in milliseconds, is shared by both fades.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0f : 1f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // The progress bar always takes the opposite state to the form.
        loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1f : 0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void startLogin() {
        KeyboardUtil.hideSoftKeyboard(getActivity());


        // The two checks in the condition below short-circuit, so with both fields empty only the
        // phone field shows an error.
        String phoneNumber = phone.getText().toString();
        String pass = password.getText().toString();

        //validate input
        if(validatePhone(phoneNumber) && validatePassword(pass)){

            // The form stays hidden until apiCallback calls showProgress(false) again.
            showProgress(true);
            // Spaces and hyphens are removed before sending, so "+1 234-56 78" is sent as
            // "+12345678".
            phoneNumber = phoneNumber.replace(" ", "").replace("-", "").trim();
            ApiManager.getInstance().loginRequest(phoneNumber, pass, apiCallback);
        }
    }

    /**
     * Checks silently, without setting any error, so it can run on every keystroke. It is true
     * only when both fields are non-empty and phoneValid accepts the phone text as typed, spaces
     * and hyphens included.
     */
    private boolean validateLoginData(){
        String phoneNumber = phone.getText().toString();
        String pass = password.getText().toString();

        if (RStringUtils.isEmpty(phoneNumber) || RStringUtils.isEmpty(pass)) {
            return false;
        }else if(!PhoneNumberUtils.phoneValid(phoneNumber)){
            return false;
        }
        return true;
    }
    /**
     * Only emptiness is checked, and the error goes on the EditText itself, unlike the focus
     * handler, which uses the layout.
     */
    private boolean validatePhone(String phoneNumber){
        if (RStringUtils.isEmpty(phoneNumber)) {
            phone.setError(getString(R.string.field_must_not_be_empty));
            return false;
        }

        return true;
    }
    private boolean validatePassword(String pass){
        if (RStringUtils.isEmpty(pass)) {
            password.setError(getString(R.string.field_must_not_be_empty));
            return false;
        }

        return true;
    }
    /**
     * hideLoadingScreen is not called here; each caller in apiCallback does that just before
     * calling this.
     */
    private void showMainScreen() {
        showProgress(false);
        if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow)
            ((LoginFragmentFlow) getParentFragment()).showMainScreen();
    }

    /**
     * Field initialisers run during construction, so this watcher and autoChecker already exist
     * when onCreateView attaches them.
     */
    private PhoneNumberWatcher watcher = new PhoneNumberWatcher();

    private TextWatcher autoChecker = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // s is the field that just changed. If it is empty the button turns inactive at once;
            // otherwise both fields are checked. For example, clearing the password makes it
            // inactive, and typing a phone while the password is empty keeps it inactive.
            if(s != null && !RStringUtils.isEmpty(s.toString())){
                if(validateLoginData()){
                    login.setActivatable(true);
                }else{
                    login.setActivatable(false);
                }
            }else{
                login.setActivatable(false);
            }
        }

    };

    /**
     * Tag passed to the activity's hideLoadingScreen when a project-list result has been handled.
     */
    private static final String LOADING_SCREEN_TAG = "login_loading";
    /**
     * On failure a 7-second snackbar is shown, but only while the view still exists.
     */
    ApiRequestCallback registerCb = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse result) {
            if(ResponseStatus.isSuccess(result.code)) {
                if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow)
                    ((LoginFragmentFlow) getParentFragment()).showRegister();
            }else{
                if(getView() != null)
                    Snackbar.make(getView(), ReparoApplication.getInstance().getResources().getString(R.string.connection_error), 7 * 1000).show();
            }
        }
    };
    /**
     * The failure snackbar here is anchored to rootView, the view stored in onCreateView, with no
     * check on getView.
     */
    ApiRequestCallback forgetCb = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse result) {
            if(ResponseStatus.isSuccess(result.code)) {
                if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow)
                    ((LoginFragmentFlow) getParentFragment()).startResetPassword();
            }else{
                Snackbar.make(rootView, ReparoApplication.getInstance().getResources().getString(R.string.connection_error), 7 * 1000).show();
            }
        }
    };
    /**
     * Handles LOGIN_REQUEST and PROJECTS_REQUEST; results of any other type are ignored.
     */
    ApiRequestCallback apiCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse result) {
            //login request
            if (result.requestType == ApiManager.LOGIN_REQUEST) {
                //login was successful
                if (ResponseStatus.isSuccess(result.code)) {
                    // showProgress checks for a live view itself, so this branch needs no getView
                    // check. The user is marked as non-guest before the parent flow switches to
                    // the logged-in screen.
                    showProgress(false);
                    User.getInstance().setIsGuest(false);
                    if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow)
                        ((LoginFragmentFlow) getParentFragment()).showMainScreen();
                } else if (getView() != null) {
                    //login failed
                    showProgress(false);
                    // Messages are matched by substring in order, so a message with both phrases
                    // gives the wrong-password text. A null or empty message gets the generic
                    // failure text; each snackbar lasts 4 seconds.
                    if (!RStringUtils.isEmpty(result.message) && result.message.contains("wrong password"))
                        Snackbar.make(getView(), getString(R.string.wrong_password), 4 * 1000).show();
                    else if (!RStringUtils.isEmpty(result.message) && result.message.contains("user not found"))
                        Snackbar.make(getView(), getString(R.string.no_user), 4 * 1000).show();
                    else
                        Snackbar.make(getView(), getString(R.string.failed_login), 4 * 1000).show();
                }
            } else if (result.requestType == ApiManager.PROJECTS_REQUEST) {
                //load projects
                if (ResponseStatus.isSuccess(result.code)) {
                    if (result.extra != null) {
                        // extra arrives untyped and is cast to a raw ArrayList. A null or empty
                        // list skips the loader and goes straight to the main screen.
                        ArrayList projects = (ArrayList) result.extra;
                        if (projects != null && projects.size() > 0) {
                            // The loader reports back through this callback. Only a list of
                            // exactly one non-null project sets a current project id; with more
                            // projects none is chosen here.
                            ProjectLoader loader = new ProjectLoader(projects, new ProjectLoader.ProjectLoaderCallback() {
                                @Override
                                public void onProjectsLoaded(ArrayList<ReProject> projects, boolean result) {
                                    //if we have just one, we take it as default in whole application here
                                    if (projects.size() == 1 && projects.get(0) != null)
                                        User.getInstance().setCurrentSelectedProjectId(projects.get(0).id);
                                    // Every outcome of PROJECTS_REQUEST hides the loading screen and
                                    // moves to the main screen, whether it succeeded or not.
                                    if(getActivity() != null && getActivity() instanceof MainAppActivity)
                                        ((MainAppActivity) getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                                    showProgress(false);
                                    if (getParentFragment() != null && getParentFragment() instanceof LoginFragmentFlow)
                                        ((LoginFragmentFlow) getParentFragment()).showMainScreen();
                                }
                            });
                            // The loading screen stays up until onProjectsLoaded runs.
                            loader.start();
                        } else {
                            if(getActivity() != null && getActivity() instanceof MainAppActivity)
                                ((MainAppActivity) getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                            showMainScreen();
                        }
                    } else {
                        if(getActivity() != null && getActivity() instanceof MainAppActivity)
                            ((MainAppActivity) getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                        showMainScreen();
                    }
                } else {
                    if(getActivity() != null && getActivity() instanceof MainAppActivity)
                        ((MainAppActivity) getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                    showMainScreen();
                }
            }
        }
    };
}
