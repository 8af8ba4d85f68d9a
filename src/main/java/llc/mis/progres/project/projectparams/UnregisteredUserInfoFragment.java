/*
 * Shows one project member who has not registered, with their phone and role. Project owners and
 * managers also get a button to remove the member from the project and a button to invite them to
 * the app. The member comes from newInstance; when the fragment is rebuilt without it, it is
 * loaded from local storage by the id kept in the arguments. Removal goes through a confirmation
 * dialog and then an API request, whose result arrives in callback. On success the member is
 * deleted locally and a MainProjectFlow parent is told that the project's users changed.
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
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReUserNotRegistered;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.RolesUtil;

public class UnregisteredUserInfoFragment extends Fragment
{
    ReUserNotRegistered teamMember;

    View delete;

    ProgressBar progress;

    /**
     * teamMember must be non-null, because onCreateView reads its phone, role and id without a
     * check. Its id also goes into the arguments, so a fragment rebuilt by the system finds it
     * again.
     */
    public static UnregisteredUserInfoFragment newInstance(ReUserNotRegistered teamMember)
    {
        UnregisteredUserInfoFragment fragment = new UnregisteredUserInfoFragment();
        fragment.teamMember = teamMember;
        Bundle args = new Bundle();
        args.putLong("invite_id", teamMember.id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.user_unregistered_info, container, false);
        // The field is null when the system recreated the fragment through its no-argument
        // constructor, so the member is reloaded by the id newInstance stored under "invite_id".
        if (teamMember == null)
        {
            teamMember = ReUserNotRegistered.loadById(getArguments().getLong("invite_id"));
        }

        ((TextView)v.findViewById(R.id.userphone)).setText(teamMember.phone);
        ((TextView) v.findViewById(R.id.userrole)).setText(RolesUtil.getInstance().getRoleNameById(teamMember.roleId));

        progress = v.findViewById(R.id.progress);

        // This one flag gates both the remove button and the invite button. For other users both
        // stay at the visibility set in the layout.
        boolean isManager = User.getInstance().isProjectOwner() || User.getInstance().isProjectManager();

        // The remove button is offered only when the member's id differs from both the current
        // user's id and the current project's owner id. This also requires the current project to
        // be non-null.
        if (isManager && teamMember.id != User.getInstance().getId() && teamMember.id != CurrentProjectHolder.getInstance().getCurrentUsedProject().ownerId)
        {
            delete = v.findViewById(R.id.remove_from_project);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DialogUtils.showDeleteConfirmation(getActivity(), getString(R.string.delete_member), new DialogUtils.DialogCallback()
                    {
                        @Override
                        public void onAccepted()
                        {
                            progress.setVisibility(View.VISIBLE);
                            // The progress bar shown just before this stays visible until callback
                            // hides it, for both success and failure.
                            ApiManager.getInstance().removeUnregisteredTeamMember(teamMember, CurrentProjectHolder.getInstance().getCurrentUsedProject().id, callback);
                        }
                    });
                }
            });
        }

        if (isManager)
        {
            View inviteButton = v.findViewById(R.id.invite_to_app_button);
            inviteButton.setVisibility(View.VISIBLE);
            inviteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Invitations go through the current project's unregistered-user check, using
                    // this fragment's child fragment manager to host whatever it shows.
                    CurrentProjectHolder.getInstance().getCurrentUsedProject().checkForUnregisteredUsers(getChildFragmentManager(), true);
                }
            });
        }

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });

        return v;
    }

    /**
     * ApiManager calls this with the outcome of the removal request. It relies on progress and
     * teamMember having been set in onCreateView.
     */
    ApiRequestCallback callback = new ApiRequestCallback()
    {
        @Override
        public void onApiRequestResult(ApiResponse result)
        {
            progress.setVisibility(View.GONE);

            if (ResponseStatus.isSuccess(result.code))
            {
                // Only a removal the server made is applied to the local data.
                teamMember.deleteFromProject();
                // Only a parent of type MainProjectFlow is notified; with any other parent the
                // local deletion still happens.
                if (getParentFragment() instanceof MainProjectFlow)
                    ((MainProjectFlow) getParentFragment()).onUsersInProjectChanged();
            }
            else if (getView() != null)
            {
                // The view can already be gone when the response arrives, so the error snackbar is
                // shown only while it exists.
                DialogUtils.showSnackBarRequestError(result.code, getView(), getString(R.string.failed_removing));
            }
        }
    };
}
