/*
 * Shows one registered team member's profile with name, phone and project role, and lets owners
 * and managers remove that member after a confirmation. Removal is sent through
 * ApiManager.removeTeamMember with callback. On success the member is removed locally, the parent
 * MainProjectFlow is notified, and users and roles are fetched again, after which
 * usersAndRolesCallback notifies the parent a second time. The fragment registers itself as the
 * parent's full-screen back listener, so Back can return to the expense it was opened from.
 */
package llc.mis.progres.project.projectparams;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.UsersUtil;

public class TeamMemberInfoFragment extends Fragment implements OnBackPressedListener {
    /**
     * May be null when the system recreates the fragment; onCreateView then loads it again from
     * the user_id argument.
     */
    ReUser teamMember;
    /**
     * Expense the profile was opened from; when it is null, Back is not consumed here.
     */
    ReExpense fromExpense;
    ProgressBar progress;
    View delete;

    /**
     * Hides the progress bar and, on success, tells the parent that the project's users changed;
     * on failure it shows a snackbar only while the view still exists.
     */
    ApiRequestCallback usersAndRolesCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {

            progress.setVisibility(View.GONE);
            if (ResponseStatus.isSuccess(response.code)) {
                if (getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow) getParentFragment()).onUsersInProjectChanged();
                }
            } else if (getView() != null) {
                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_removing));
            }
        }
    };

    /**
     * Handles the removal request. Only a removal the server made is applied to the local data.
     */
    ApiRequestCallback callback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            progress.setVisibility(View.GONE);

            // On success the parent is notified right away, and again through usersAndRolesCallback
            // once users and roles have been re-fetched.
            if (ResponseStatus.isSuccess(response.code)) {
                teamMember.deleteFromProject();
                if (getParentFragment() instanceof MainProjectFlow) {
                    // With no current project the users and roles fetch is skipped, but the parent
                    // is still notified.
                    ReProject project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
                    if (project != null) {
                        // запросим пользователей и роли
                        ApiManager.getInstance().getProjectsUsersAndRoles(project.id, usersAndRolesCallback);
                    }
                    ((MainProjectFlow) getParentFragment()).onUsersInProjectChanged();
                }
            } else if (getView() != null) {
                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_removing));
            }
        }
    };

    /**
     * The member and expense are kept in plain fields; the member's id also goes into the
     * arguments, so a fragment rebuilt by the system finds the member again.
     */
    public static TeamMemberInfoFragment newInstance(ReUser teamMember, ReExpense fromExpense) {
        TeamMemberInfoFragment fr = new TeamMemberInfoFragment();
        fr.teamMember = teamMember;
        fr.fromExpense = fromExpense;
        Bundle args = new Bundle();
        args.putLong("user_id", teamMember.id);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_team_member,
                container, false);
        if (teamMember == null) {
            teamMember = UsersUtil.getUserById(getArguments().getLong("user_id"));
        }

        TextView name = view.findViewById(R.id.username);
        name.setText(teamMember.name);

        // телефон
        TextView phone = view.findViewById(R.id.userphone);
        phone.setText(teamMember.phone);

        // роль в проекте
        String role = UsersUtil.getUserRole(teamMember.id, CurrentProjectHolder.getInstance().getCurrentUsedProject().id);
        TextView textRole = view.findViewById(R.id.userrole);
        textRole.setText(role);
        progress = view.findViewById(R.id.progress);

        // Removal is offered only to an owner or manager, and never on their own profile or on the
        // project owner's. Otherwise the button keeps its layout visibility and the delete field
        // stays null.
        if ((User.getInstance().isProjectOwner() || User.getInstance().isProjectManager())
                && teamMember.id != User.getInstance().getId()
                && teamMember.id != CurrentProjectHolder.getInstance().getCurrentUsedProject().ownerId) {
            // показываем кнопку "удалить из проекта"
            delete = view.findViewById(R.id.remove_from_project);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showDeleteConfirmation(getActivity(), getString(R.string.delete_member), new DialogUtils.DialogCallback() {
                        @Override
                        public void onAccepted() {
                            // The progress bar stays visible until callback hides it; the project
                            // id is read at confirmation time, not when the view was built.
                            progress.setVisibility(View.VISIBLE);
                            ApiManager.getInstance().removeTeamMember(teamMember, CurrentProjectHolder
                                    .getInstance().getCurrentUsedProject().id, callback);
                        }
                    });
                }
            });
        }

        // The on-screen back arrow uses the activity's own back handling.
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Registers this fragment as the parent's full-screen back listener.
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).fullScreenChildBackPressedListener = this;
        }

        return view;
    }

    @Override
    public boolean OnBackPressedEvent() {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow
                && fromExpense != null) {
            ((MainProjectFlow) getParentFragment()).showFullScreenExpenseDetails(fromExpense);
            return true;
        }
        return false;
    }
}
