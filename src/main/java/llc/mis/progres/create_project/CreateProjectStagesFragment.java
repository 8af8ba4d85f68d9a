/*
 * Shows the stage plan for a project being created and lets the user select its works in bulk
 * before confirming. Stages come from the shared holder, or from a default-stages request when the
 * holder has none. Each row opens that stage's task list through the parent flow. The switch marks
 * every work selected or unselected, and Next sends the whole plan, reloads the project and hands
 * control back to the flow.
 */
package llc.mis.progres.create_project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.R;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ProjectLoader;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReProject;

public class CreateProjectStagesFragment extends Fragment {

    /**
     * Same instance the flow holds, so selections made here and on the task list last as long as
     * the flow.
     */
    CreateProjectDataHolder projectDataHolder;
    ViewGroup stagesContainer;
    SwitchCompat enableTasksSwitch;

    private View loadingScreen;

    public static CreateProjectStagesFragment newInstance(CreateProjectDataHolder projectDataHolder){
        CreateProjectStagesFragment csf = new CreateProjectStagesFragment();
        csf.projectDataHolder = projectDataHolder;

        return csf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_project_stages, container, false);

        loadingScreen = v.findViewById(R.id.loading_container);

        // A fragment rebuilt by the system has no holder; the new one starts with an empty stage
        // list, so defaults are fetched again below.
        if(projectDataHolder == null){
            projectDataHolder = new CreateProjectDataHolder(CurrentProjectHolder.getInstance().getCurrentUsedProject());
        }

        // A holder made by the flow's no-argument factory has a null project.
        if(projectDataHolder.project == null){
            projectDataHolder.project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        }

        enableTasksSwitch = v.findViewById(R.id.enable_all_tasks);
        // The state is set before the listener is attached, so this first setChecked does not
        // rewrite every work's selection.
        setEnableAllTasksSwitchState();
        enableTasksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either way, every work across all stages takes the switch's value, and all rows
                // are redrawn with the new counts.
                if(isChecked){
                    setAllWorksSelected(true);
                    updateStagesList();
                }else{
                    setAllWorksSelected(false);
                    updateStagesList();
                }
            }
        });

        stagesContainer = v.findViewById(R.id.stages_container);


        // Defaults are requested only when the holder has no stages yet, by project id and
        // language.
        if(projectDataHolder.unconfirmedStages == null || projectDataHolder.unconfirmedStages.size() <= 0){
            ReProject project = projectDataHolder.project;
            ApiManager.getInstance().getDefaultStages(project.id, project.lang, new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(ApiResponse response) {
                    // The screen was left or rebuilt meanwhile: nothing to show.
                    if (getView() == null) return;

                    if (ResponseStatus.isSuccess(response.code)) {
                        // The response's extra is taken as the stage list and replaces the
                        // holder's.
                        projectDataHolder.unconfirmedStages = (List<ReStageUnconfirmed>) response.extra;
                        updateStagesList();
                    } else {
                        Snackbar.make(getView(), getString(R.string.failed_loading_structure), Snackbar.LENGTH_LONG).show();
                    }

                    // The loading view is hidden after both success and failure.
                    showLoadingScreen(false);

                }
            });
        }else {
            updateStagesList();
        }

        v.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading view stays up while the plan is confirmed and the project reloaded.
                showLoadingScreen(true);

                // Every stage is sent, with each work's selected flag as set on these screens.
                ApiManager.getInstance().confirmProjectPlan(projectDataHolder.unconfirmedStages, projectDataHolder.project.id, new ApiRequestCallback() {
                    @Override
                    public void onApiRequestResult(ApiResponse response) {
                        if (ResponseStatus.isSuccess(response.code)) {

                            if(getParentFragment() != null && getParentFragment() instanceof  CreateProjectFlow) {
                                EventsLogger.getFirebaseAnalytics().logEvent("approve_plan", EventsLogger.createUserEventBundle(projectDataHolder.project.id));
                                // After the plan is confirmed the project is reloaded, and
                                // finishCreatingProject runs whatever the loader's success flag
                                // is.
                                ProjectLoader loader = new ProjectLoader(projectDataHolder.project, new ProjectLoader.ProjectLoaderCallback() {
                                    @Override
                                    public void onProjectsLoaded(ArrayList<ReProject> projects, boolean success) {
                                        ((CreateProjectFlow) getParentFragment()).finishCreatingProject();
                                    }
                                });

                                loader.start();
                            }
                        } else if (getView() != null) {
                            showLoadingScreen(false);
                            Snackbar.make(getView(), getString(R.string.failed_creating_plan), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });

        return v;
    }


    private void updateStagesList(){
        // Rows are rebuilt from scratch on each call, one per stage in list order.
        stagesContainer.removeAllViews();

        for(int i = 0; i < projectDataHolder.unconfirmedStages.size(); i++){
            ReStageUnconfirmed stage = projectDataHolder.unconfirmedStages.get(i);

            View generatedView = LayoutInflater.from(getContext()).inflate(R.layout.stage_list_item, stagesContainer, false);

            ((ImageView)generatedView.findViewById(R.id.stage_image)).setImageDrawable(stage.getStageIcon(getContext()));
            ((TextView)generatedView.findViewById(R.id.stage_title)).setText(stage.getTitle());

            // Counts the selected works; for example, 3 selected of 5 gives a text of 3, the "of"
            // string, then 5.
            int selectedCount = 0;
            for(int k = 0; k < projectDataHolder.unconfirmedStages.get(i).works.size(); k++){
                if(projectDataHolder.unconfirmedStages.get(i).works.get(k).selected){
                    selectedCount++;
                }
            }

            ((TextView)generatedView.findViewById(R.id.stage_confirmed_count)).setText(selectedCount + " " + getString(R.string.of) + " " + projectDataHolder.unconfirmedStages.get(i).works.size());

            ((TextView)generatedView.findViewById(R.id.stage_description)).setText(stage.getDescription());

            // Each row's listener holds its own stage, so a tap opens that stage's task list in
            // the flow.
            generatedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow) {
                        ((CreateProjectFlow) getParentFragment()).showStageTasks(stage);
                    }
                }
            });

            stagesContainer.addView(generatedView);
        }
    }

    private void setEnableAllTasksSwitchState(){
        // Overwritten below; only allSelectedState decides the result.
        boolean allSelected = projectDataHolder.unconfirmedStages != null;
        // -1: no works found, 0: some work is not selected, 1: all works are selected
        int allSelectedState = -1;

        if(projectDataHolder.unconfirmedStages != null){
            for(int i = 0; i < projectDataHolder.unconfirmedStages.size(); i++){
                ReStageUnconfirmed stage = projectDataHolder.unconfirmedStages.get(i);
                if(stage.works != null){
                    for(int k = 0; k < stage.works.size(); k++){
                        // One unselected work sets 0 and ends the works loop, and the check below
                        // then ends the stage loop too. For example, works [selected, selected]
                        // then [selected, unselected] give 1, then 0, so the switch is off.
                        if(!stage.works.get(k).selected){
                            allSelectedState = 0;
                            break;
                        }else{
                            if(allSelectedState == -1){
                                allSelectedState = 1;
                            }
                        }

                    }

                    if(allSelectedState == 0){
                        break;
                    }
                }
            }
        }

        // Only state 1 checks the switch; no stages, stages without works, or a single unselected
        // work all leave it off.
        allSelected = allSelectedState == 1;
        enableTasksSwitch.setChecked(allSelected);
    }

    private void setAllWorksSelected(boolean flag){
        // A null stage list or a null works list is skipped.
        if(projectDataHolder.unconfirmedStages != null){
            for(int i = 0; i < projectDataHolder.unconfirmedStages.size(); i++){
                ReStageUnconfirmed stage = projectDataHolder.unconfirmedStages.get(i);
                if(stage.works != null){
                    for(int k = 0; k < stage.works.size(); k++){
                        stage.works.get(k).selected = flag;
                    }
                }
            }
        }
    }

    private void showLoadingScreen(boolean flag){
        loadingScreen.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
