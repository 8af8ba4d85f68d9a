/*
 * Collects phone-and-role invitations for a project and sends them to the server one at a time.
 * One container swaps between two layouts: the list of pending invitations with its invite button,
 * and a form for a new invitation with role choice and phone validation. showingUserData tracks
 * which one is up, so back returns from the form to the list. Pressing invite copies the list into
 * usersQueue, and inviteUsers sends its head through ApiManager. Each ADD_USER_REQUEST result
 * triggers the next send; when the queue is empty it requests user data, and that GET_USER result
 * calls finishInvites, which hands control to whichever parent flow hosts the fragment.
 */
package llc.mis.progres.create_project;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReRole;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.ReUserNotRegistered;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.ProjectLimitFragment;
import llc.mis.progres.util.PhoneNumberUtils;
import llc.mis.progres.util.PhoneNumberWatcher;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.RolesUtil;
import llc.mis.progres.util.UsersUtil;

public class InviteUsersFragment extends Fragment implements OnBackPressedListener {
    /**
     * Given through newInstance or, if null when the view is created, taken from
     * CurrentProjectHolder. The callback adds each successful invitee to it.
     */
    ReProject project;
    TextView inviteButton;
    LinearLayout inviteUsersFlowContainer;
    /**
     * Pending invitations; recreated empty in every onCreateView, so entries do not survive a view
     * rebuild.
     */
    ArrayList<UserToInvite> invitedUsers;
    /**
     * Bound only while the list layout is shown; showInviteUserData sets this and inviteButton to
     * null.
     */
    View loadingContainer;
    EditText userPhone;
    private ReRole chosenRole;
    private Dialog limitDialog;
    private TextInputLayout phoneInput;
    /**
     * True while the new-invitation form is displayed; read by OnBackPressedEvent.
     */
    private boolean showingUserData;

    /**
     * One instance, added to the phone field each time the form is built.
     */
    private PhoneNumberWatcher watcher = new PhoneNumberWatcher();
    /**
     * Filled from invitedUsers on each invite press and drained one request at a time by
     * inviteUsers.
     */
    private Queue<UserToInvite> usersQueue = new ConcurrentLinkedQueue<>();
    /**
     * The invitation whose request is in flight; the failure message reads its phone.
     */
    private UserToInvite currentUploadingUser;

    public static InviteUsersFragment newInstance(ReProject project) {
        InviteUsersFragment fragment = new InviteUsersFragment();
        fragment.project = project;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_project_invite_users, container, false);
        inviteUsersFlowContainer = view.findViewById(R.id.invite_users_flow_container);
        invitedUsers = new ArrayList<>();
        if(project == null) project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        // invitedUsers must already exist here, because fillUsersList iterates over it.
        showUsersList();
        if(getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow)
            ((CreateProjectFlow)getParentFragment()).childBackPressedListener = this;
        return view;
    }

    @Override
    public boolean OnBackPressedEvent() {
        // Consumed only in form mode. In list mode this returns false, so the press goes to other
        // handling.
        if(showingUserData){
            showUsersList();
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
        // layout.
        if(getActivity() != null && getActivity().getWindow() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void showUsersList(){
        // inflate with a root attaches to that root and returns it, so old views are cleared first
        // and the lookups below search the container.
        inviteUsersFlowContainer.removeAllViews();
        showingUserData = false;
        View view = getLayoutInflater().inflate(R.layout.invite_users_userslist, inviteUsersFlowContainer);
        loadingContainer = view.findViewById(R.id.loading_container);
        inviteButton = view.findViewById(R.id.invite_button);
        inviteButton.setVisibility(View.VISIBLE);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first makes a repeated press start again from the full current list
                // instead of appending duplicates to the queue.
                usersQueue.clear();
                if(invitedUsers != null)
                for(int i = 0; i < invitedUsers.size(); i++){
                    usersQueue.add(invitedUsers.get(i));
                }
                // With an empty list the queue stays empty and inviteUsers goes straight to
                // getUserData, so "do later" simply finishes the flow.
                inviteUsers();
            }
        });
        fillUsersList(view.findViewById(R.id.invited_users_container));
    }

    private void showInviteUserData(){
        // Resets the form state. loadingContainer and inviteButton are nulled because their views
        // are removed just below.
        chosenRole = null;
        loadingContainer = null;
        inviteButton = null;
        showingUserData = true;
        inviteUsersFlowContainer.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.invite_users_person_data, inviteUsersFlowContainer);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBackPressedEvent();
            }
        });

        LinearLayout rolesContainer = view.findViewById(R.id.roles_list);
        List<ReRole> invitableRoles = RolesUtil.getInstance().getInvitableRoles();
        for(int i = 0; i < invitableRoles.size(); i++){
            final ReRole userRole = invitableRoles.get(i);
            final View roleView = getLayoutInflater().inflate(R.layout.role_item, rolesContainer, false);
            ((ImageView)roleView.findViewById(R.id.role_image)).setImageDrawable(RolesUtil.getInstance().getDrawableForRole(getContext(), userRole.name));
            ((TextView)roleView.findViewById(R.id.role_title)).setText(userRole.getTitle());
            ((TextView)roleView.findViewById(R.id.role_description)).setText(userRole.getInviteDescription());
            roleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chosenRole = userRole;
                    // Single selection: every role row is cleared, then the tapped one is marked.
                    for(int i = 0; i < rolesContainer.getChildCount(); i++){
                        rolesContainer.getChildAt(i).setSelected(false);
                    }
                    roleView.setSelected(true);
                }
            });
            rolesContainer.addView(roleView);
        }

        phoneInput = view.findViewById(R.id.phone_input_layout);
        userPhone = view.findViewById(R.id.phone);
        final ImageView phoneVerifiedImage = view.findViewById(R.id.phone_verified);
        userPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phone = s.toString();
                // A valid phone clears the error and shows the check mark. Otherwise the end icon
                // and the check mark are hidden.
                if(!RStringUtils.isEmpty(phone) && PhoneNumberUtils.phoneValid(phone)){
                    phoneInput.setError(null);
                    phoneVerifiedImage.setVisibility(View.VISIBLE);
                } else {
                    phoneInput.setEndIconVisible(false);
                    phoneVerifiedImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Added after the validation watcher, so both run on each change.
        userPhone.addTextChangedListener(watcher);

        view.findViewById(R.id.add_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateUserData guarantees chosenRole is non-null for the lines below.
                if(validateUserData()){
                    UserToInvite user = new UserToInvite();
                    user.phone = userPhone.getText().toString();
                    user.roleName = chosenRole.name;
                    user.roleId = chosenRole.id;
                    invitedUsers.add(user);
                    showUsersList();
                }
            }
        });

    }

    /**
     * The role is checked before the phone, so with both missing only the role snackbar appears.
     */
    private boolean validateUserData(){
        if(chosenRole == null){
            Snackbar.make(getView(), getString(R.string.choose_role), Snackbar.LENGTH_LONG).show();
            return false;
        }
        String phone = userPhone.getText().toString();
        if(RStringUtils.isEmpty(phone) || !PhoneNumberUtils.phoneValid(phone)) {
            phoneInput.setError(getString(R.string.wrong_phone));
            return false;
        }
        return true;
    }

    private void fillUsersList(final LinearLayout container){
        // The list is rebuilt from scratch on every change; the remove handler calls this method
        // again with the same container.
        container.removeAllViews();
        for(int i = 0; i < invitedUsers.size(); i++){
            final UserToInvite user = invitedUsers.get(i);

            View v = getLayoutInflater().inflate(R.layout.invite_users_userslist_item, container, false);
            ((ImageView) v.findViewById(R.id.user_role_icon)).setImageDrawable(RolesUtil.getInstance().getDrawableForRole(getContext(), user.roleName));
            ((TextView) v.findViewById(R.id.user_phone)).setText(user.phone);
            v.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ArrayList.remove uses UserToInvite.equals, so it removes the first entry
                    // with the same phone.
                    invitedUsers.remove(user);
                    fillUsersList(container);
                }
            });
            container.addView(v);
        }
        // The trailing "add" row reuses the item layout. Its remove icon is INVISIBLE rather than
        // GONE, so the row keeps the same spacing.
        View lastRow = getLayoutInflater().inflate(R.layout.invite_users_userslist_item, container, false);
        TextView addLabel = lastRow.findViewById(R.id.user_phone);
        addLabel.setText(getString(R.string.add_invitation));
        addLabel.setTextColor(getResources().getColor(R.color.main_blue));
        lastRow.findViewById(R.id.remove).setVisibility(View.INVISIBLE);
        lastRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means there is no invite limit
                if (    invitedUsers != null && User.getInstance().getInvitesLeft() != -1 &&
                        invitedUsers.size() >= User.getInstance().getInvitesLeft()){
                    showLimitDialog();
                } else showInviteUserData();
            }
        });
        container.addView(lastRow);
        // This relies on inviteButton being bound, which holds because fillUsersList runs only
        // while the list layout is shown.
        if(invitedUsers.size() == 0){
            inviteButton.setBackground(getResources().getDrawable(R.drawable.bg_white_rounded_gray_stroked));
            inviteButton.setTextColor(getResources().getColor(R.color.main_blue));
            inviteButton.setText(getString(R.string.do_later));
        } else {
            inviteButton.setBackground(getResources().getDrawable(R.drawable.bg_deepblue_rounded));
            inviteButton.setTextColor(getResources().getColor(R.color.white));
            inviteButton.setText(getString(R.string.invite));
        }
    }

    private void inviteUsers(){
        // Sends one request per call; the next call comes from the callback, so requests never
        // overlap.
        if(usersQueue.size() > 0) {
            if (loadingContainer.getVisibility() != View.VISIBLE)
                loadingContainer.setVisibility(View.VISIBLE);

            // poll removes the head, so a failed invitation is not retried.
            currentUploadingUser = usersQueue.poll();

            EventsLogger.getAppsFlyer().logEvent(ReparoApplication.getInstance(), EventsLogger.AppsFlyerEvent.af_invite.getName(), EventsLogger.createUserEventMap());

            // The phone is sent with spaces and dashes removed.
            ApiManager.getInstance().addUserToProject(currentUploadingUser.trimmedPhone(), currentUploadingUser.roleId, project.id, callback);
        } else ApiManager.getInstance().getUserData(callback);
        // Runs on every call, both for each invitee and at the end. Its response reaches the same
        // callback, which acts only on the two request types below.
        if(project != null) ApiManager.getInstance().getProjectsUsersAndRoles(project.id, callback);
    }

    private ApiRequestCallback callback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            // Only ADD_USER_REQUEST results move the queue forward, and GET_USER ends the flow. Responses of
            // any other type do nothing here.
            if (response.requestType == ApiManager.ADD_USER_REQUEST) {
                if (ResponseStatus.isSuccess(response.code)) {
                    Bundle bundle = EventsLogger.createUserEventBundle();
                    if(response.extra instanceof ReUser) {
                        ReUser user = (ReUser) response.extra;
                        // An id of 0 is treated as no user: nothing is added, but the queue still
                        // advances.
                        if (user != null && user.id != 0) {
                            project.projectUsers.add(user);
                            // Also takes the id out of project.deletedUsersIds.
                            project.deletedUsersIds.remove(user.id);
                            // Only registered users get their id attached to the analytics event.
                            bundle.putLong("added_user_id", user.id);
                        }
                    } else if (response.extra instanceof ReUserNotRegistered) {
                        ReUserNotRegistered user = (ReUserNotRegistered) response.extra;
                        if (user != null && user.id != 0){
                            project.projectNotregisteredUsers.add(user);
                            project.deletedUsersIds.remove(user.id);
                        }
                    }
                    EventsLogger.getFirebaseAnalytics().logEvent("send_invite", bundle);
                    // Advances the queue; once it is empty, this call issues the final GET_USER
                    // request.
                    inviteUsers();
                } else {
                    // The failure is shown only while the screen is there; the queue goes on.
                    if (getView() != null) {
                        String reason = "";
                        // The limit reason is detected by substring: any server message containing
                        // "limit" appends the extra text.
                        if(response.message != null && response.message.contains("limit")){
                            reason = ", "+getString(R.string.failed_invite_user_limit);
                        }
                        // Duration 4000 ms.
                        Snackbar.make(getView(), getString(R.string.failed_invite_user)+" "+currentUploadingUser.phone+reason, 4000).show();
                    }
                    inviteUsers();
                }
            } else if (response.requestType == ApiManager.GET_USER){
                finishInvites();
            }
        }
    };


    private void finishInvites(){
        // Uses the loadingContainer from the list layout, which is the one shown while invitations
        // are sent.
        loadingContainer.setVisibility(View.GONE);

        // If the parent is neither flow, only the loading view is hidden.
        if(getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow){
            ((CreateProjectFlow)getParentFragment()).finishCreatingProject();
        } else  if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow){
            // Within MainProjectFlow the user cache is reloaded, the updated project is saved and
            // made current, and then the parent is notified.
            UsersUtil.reload();
            project.saveToDb();
            CurrentProjectHolder.getInstance().setCurrentUsedProject(project);
            ((MainProjectFlow)getParentFragment()).onUsersInProjectChanged();
        }
}

    private void showLimitDialog() {
        // The analytics event is logged before the dialog is shown.
        EventsLogger.getFirebaseAnalytics().logEvent("invites_limit", EventsLogger.createUserEventBundle());

        ProjectLimitFragment limitDialogFragment = new ProjectLimitFragment();
        limitDialogFragment.show(getFragmentManager(), "project_limit");
    }

    /**
     * One pending invitation. Two invitations count as equal when their phones match, whatever
     * their roles.
     */
    class UserToInvite{
        String phone;
        String roleName;
        long roleId;

        public String trimmedPhone(){
            // Example: "912 345-67-89" becomes "9123456789".
            return phone.replace(" ", "").replace("-", "").trim();
        }

        @Override
        public boolean equals(Object rightOne) {
            if(rightOne instanceof UserToInvite){
                return ((UserToInvite)rightOne).phone.equals(this.phone);
            }
            return false;
        }

    }
}
