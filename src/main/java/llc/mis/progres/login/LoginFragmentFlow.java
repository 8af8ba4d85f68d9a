package llc.mis.progres.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;

/**
 * The Flow is handled here. During showing Login, Reset Password or Register this Fragment is used and sets other fragments over this one in its container.
 * The order is like it is written below.
 *
 * Comes as first:      LoginFlow
 * Comes as second:     LoginFragment
 * Comes as third:      ResetPassword or RegisterFragment
 * Then show main screen and this whole flow will no longer be used.
 */

public class LoginFragmentFlow extends Fragment implements OnBackPressedListener {
    /**
     * Set by a child screen that handles back itself. It is cleared on every child replacement and
     * by LoginFragment.onStart.
     */
    public OnBackPressedListener childBackPressedListener;

    public LoginFragmentFlow(){
    }

    public static LoginFragmentFlow newInstance() {
        return new LoginFragmentFlow();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.flow_container, container, false);

        // Registers this flow as the activity's static back press handler each time its view is
        // created.
        if(getActivity() != null && getActivity() instanceof MainAppActivity){
            MainAppActivity.onBackPressedListener = this;
        }

        if(getActivity() != null && getActivity() instanceof MainAppActivity)
            ((MainAppActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.white));

        //unset the selected project
        User.getInstance().setCurrentSelectedProjectId(0L);
        // Together with the id of 0L, clears any project chosen in an earlier session.
        CurrentProjectHolder.getInstance().setCurrentUsedProject(null);
        // The login screen becomes the first back stack entry, the one back never pops. A flow
        // rebuilt by the system already has its screens back.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) showLogin();
        return rootView;
    }

    @Override
    public boolean OnBackPressedEvent() {
        //if a child fragment has its own back press handling, we call it
        if (childBackPressedListener != null && childBackPressedListener.OnBackPressedEvent()) {
            //child fragment will handle backpress event on his own, so we return true
            return true;
        } else {
            // Without this check, a detached fragment would reach the child fragment manager,
            // which needs an attached host.
            if (!isAdded())
                return false;
            // Pops only while more than one entry is left, so back stops at login. With only login
            // left it returns false, and the activity handles the press.
            if (getChildFragmentManager().getBackStackEntryCount() > 1) {
                getChildFragmentManager().popBackStack();
                return true;
            }
        }
        return false;
    }

    /**
     * Each screen replaces the current one and is added to the back stack, so back returns to the
     * previous screen.
     */
    public void startResetPassword() {
        childBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.flow_container, ResetPassword.newInstance()).addToBackStack(null).commit();
    }

    public void showLogin() {
        childBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.flow_container, LoginFragment.newInstance()).addToBackStack(null).commit();
    }

    public void showRegister() {
        childBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.flow_container, RegisterFragment.newInstance()).addToBackStack(null).commit();
    }

    /**
     * Leaves the flow; the activity switches to the logged-in screen only when it is a
     * MainAppActivity.
     */
    public void showMainScreen() {
        childBackPressedListener = null;
        if (getActivity() != null && getActivity() instanceof MainAppActivity)
            ((MainAppActivity) getActivity()).showLoggedInScreen();
    }
}
