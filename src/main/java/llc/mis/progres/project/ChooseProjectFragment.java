/*
 * Lists the user's projects and lets them pick one, create one, or open profile or login screens.
 * onCreateView inflates the layout, requests user data and calls drawProjects, which reads cached
 * projects from CurrentProjectHolder, binds them to a new adapter and starts a ProjectLoader whose
 * callback refreshes the list and hides the loading screen. The adapter reads the shared
 * allProjects field on every bind, so replacing that field and notifying is how the list updates.
 * Choosing a project sets it as current at once when it already has stages; otherwise its details
 * are loaded first.
 */
package llc.mis.progres.project;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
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
import llc.mis.progres.util.DialogUtils;

public class ChooseProjectFragment extends Fragment {

    private static final String TAG = "ChooseProjectFragment";
    private static final String LOADING_SCREEN_TAG = "choose_project";

    /**
     * Null until drawProjects first runs; getItemCount treats null as an empty list, and the
     * project-limit check on create is skipped while it is null.
     */
    List<ReProject> allProjects;
    RecyclerView projectsList;
    Dialog limitDialog;
    Dialog demoDialog;
    View currentView;
    /**
     * When invoked, a success code means response.extra is cast to ArrayList<ReProject>, each
     * project is saved and the list is redrawn; any other code shows an error snackbar built from
     * that code.
     */
    ApiRequestCallback apiCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            if (ResponseStatus.isSuccess(response.code)) {
                for (ReProject project : (ArrayList<ReProject>) response.extra) {
                    project.saveToDb();
                }
                drawProjects();
            } else {
                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_updating_project_list));
            }
        }
    };


    public static ChooseProjectFragment newInstance() {
        return new ChooseProjectFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.project_list, container, false);
        // Kept because drawProjects looks up the list view through it, and getView() does not yet
        // return this view while onCreateView is still running.
        currentView = view;
        ApiManager.getInstance().getUserData(null);
        drawProjects();

        view.findViewById(R.id.create_new_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests see the demo dialog instead of creation; registered users with zero
                // projects left see the limit dialog, and everyone else goes to the create screen
                // when hosted by MainAppActivity.
                if (User.getInstance().isGuestByName()) {
                    showDemoDialog();
                }
                else {
                    if (allProjects != null && User.getInstance().getLeftProjects() == 0) {
                        showLimitDialog();
                    } else if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                        ((MainAppActivity) getActivity()).showCreateProject();
                    }
                }
            }
        });
        View profileSettingsView = view.findViewById(R.id.profile_settings);
        // Profile settings is hidden for guests and login is hidden for non-guests, so only one of
        // the two buttons is visible.
        if (User.getInstance().isGuestByName()) {
            profileSettingsView.setVisibility(View.GONE);
        }
        profileSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow) getParentFragment()).showFullScreenProfileFragment(null);
                }
            }
        });
        View profileLoginView = view.findViewById(R.id.profile_login);
        if (!User.getInstance().isGuestByName()) {
            profileLoginView.setVisibility(View.GONE);
        }
        profileLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin();
            }
        });
        // Shown under LOADING_SCREEN_TAG; the loader callbacks hide it with the same tag.
        if (getActivity() != null && getActivity() instanceof MainAppActivity) {
            ((MainAppActivity)getActivity()).showLoadingScreen(true, LOADING_SCREEN_TAG);
        }
        Date currentTime = Calendar.getInstance().getTime();
        // SimpleDateFormat pads milliseconds to the six S letters, so 45 ms prints as 000045, not
        // microseconds.
        Log.d("TIME Middle: ", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").format(currentTime));
        return view;
    }

    /**
     * Each call creates a new layout manager and adapter and starts a new loader, so repeated
     * calls replace the adapter rather than reuse it.
     */
    private void drawProjects() {
        allProjects = CurrentProjectHolder.getInstance().getAllProjects();

        projectsList = currentView.findViewById(R.id.projects_list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        projectsList.setLayoutManager(manager);
        ProjectsAdapter adapter = new ProjectsAdapter();
        projectsList.setAdapter(adapter);
        // The loading screen is hidden whatever the outcome; on failure the list keeps showing the
        // projects read from the holder before loading.
        ProjectLoader loader = new ProjectLoader(new ProjectLoader.ProjectLoaderCallback() {
            @Override
            public void onProjectsLoaded(ArrayList<ReProject> projects, boolean noError) {
                if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                    ((MainAppActivity) getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                }
                if (noError) {
                    // Re-reads the holder so the adapter, which reads allProjects directly, sees
                    // the updated list before notifyDataSetChanged.
                    allProjects = CurrentProjectHolder.getInstance().getAllProjects();
                    projectsList.getAdapter().notifyDataSetChanged();
                } else if (getContext() != null && getView() != null) {
                    Snackbar.make(getView(), getString(R.string.failed_updating_project_list),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });
        loader.start();
    }

    private void showLimitDialog() {
        // The analytics event is logged before the dialog fragment is shown.
        EventsLogger.getFirebaseAnalytics().logEvent("project_limit", EventsLogger.createUserEventBundle());

        ProjectLimitFragment projectLimitFrag = new ProjectLimitFragment();
        projectLimitFrag.show(getFragmentManager(), "project_limit");
    }

    /**
     * The buttons are wired before the dialog exists, so they reach it through the demoDialog
     * field and null-check it.
     */
    private void showDemoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_demo, null, false);
        layout.findViewById(R.id.dialog_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoDialog != null) {
                    demoDialog.dismiss();
                }
                showLogin();
            }
        });
        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoDialog != null) {
                    demoDialog.dismiss();
                }
            }
        });
        builder.setView(layout);
        // Assigned before show so the click handlers above can dismiss this instance.
        demoDialog = builder.create();
        demoDialog.show();
    }

    /**
     * A project with null or empty stages is loaded through ProjectLoader with the project and
     * true before it becomes current; one that already has stages is made current immediately.
     */
    private void onProjectChosen(ReProject proj) {
        if (proj.stages == null || proj.stages.size() == 0) {
            if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                ((MainAppActivity)getActivity()).showLoadingScreen(true, LOADING_SCREEN_TAG);
            }
            ProjectLoader loader = new ProjectLoader(proj, true, new ProjectLoader.ProjectLoaderCallback() {
                @Override
                public void onProjectsLoaded(ArrayList<ReProject> projects, boolean noError) {
                    if (getActivity() != null && getActivity() instanceof MainAppActivity) {
                        ((MainAppActivity) getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
                    }
                    if (noError) {
                        // The loaded project is taken as the first element of the result list.
                        CurrentProjectHolder.getInstance().setCurrentUsedProject(projects.get(0));
                        ReparoApplication.getInstance().onUserChangedProject();
                    } else {
                        if (getContext() != null && getView() != null) {
                            Snackbar.make(getView(), getString(R.string.failed_updating_project_data),
                                    Snackbar.LENGTH_LONG).show();
                        }
                        // On failure the project is still made current if the first returned
                        // project has at least one stage; if projects is null or its stages are
                        // empty, the user stays on this list with only the snackbar.
                        if (projects != null && projects.get(0) != null
                                && projects.get(0).stages != null
                                && projects.get(0).stages.size() > 0) {
                            CurrentProjectHolder.getInstance().setCurrentUsedProject(projects.get(0));
                            ReparoApplication.getInstance().onUserChangedProject();
                        }
                    }
                }
            });
            loader.start();
        } else {
            CurrentProjectHolder.getInstance().setCurrentUsedProject(proj);
            ReparoApplication.getInstance().onUserChangedProject();
        }
    }

    /**
     * Assumes the host activity is a MainAppActivity, unlike the instanceof-checked calls
     * elsewhere in this class.
     */
    private void showLogin() {
        ((MainAppActivity) getActivity()).showLogin();
    }


    /**
     * Has no list of its own; it reads the fragment's allProjects, so its count and rows follow
     * whatever that field currently holds.
     */
    class ProjectsAdapter extends RecyclerView.Adapter<ProjectViewHolder> {

        @NonNull
        @Override
        public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = getLayoutInflater().inflate(R.layout.project_list_item, viewGroup, false);
            return new ProjectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProjectViewHolder projectViewHolder, int i) {
            // The click handler re-reads allProjects at this index when tapped, so if the list was
            // replaced since binding it picks whichever project now sits there.
            final int position = i;
            projectViewHolder.title.setText(allProjects.get(i).title);
            projectViewHolder.address.setText(allProjects.get(i).address);
            if (allProjects.get(i).hasNewEvents) {
                projectViewHolder.newEventsImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the indicator's space so rows with and without new events stay
                // aligned.
                projectViewHolder.newEventsImage.setVisibility(View.INVISIBLE);
            }
            Drawable image = allProjects.get(i).getTypeImage(getContext());
            // When getTypeImage returns null the image view is left untouched, so a recycled row
            // keeps the drawable from its previous binding.
            if (image != null) {
                projectViewHolder.image.setImageDrawable(image);
            }
            projectViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProjectChosen(allProjects.get(position));
                }
            });

        }

        @Override
        public int getItemCount() {
            if (allProjects == null) {
                return 0;
            }
            return allProjects.size();
        }
    }

    /**
     * Looks up each row's views once when the row is inflated so binding avoids repeated
     * findViewById calls.
     */
    class ProjectViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView address;
        ImageView image;
        View newEventsImage;

        public ProjectViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.project_title);
            address = itemView.findViewById(R.id.project_address);
            image = itemView.findViewById(R.id.image);
            newEventsImage = itemView.findViewById(R.id.new_events_image);
        }
    }
}
