/*
 * Hosts the project creation steps as child screens in one container: project parameters, user
 * invitations, the stage list, a stage's task list and a new-task screen. Each show method swaps
 * the visible child, records it and clears the child back handler. The one holder built at
 * creation is passed to the stages screen, so choices survive moving between screens. The step to
 * reopen is saved from the visible child and read back when the view is rebuilt. Back presses go
 * to the child first and otherwise leave for the main project flow.
 */
package llc.mis.progres.create_project;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.db.models.ReProject;

public class CreateProjectFlow extends Fragment implements OnBackPressedListener{

    /**
     * Shared by reference with the stages screen; set by the factories, or rebuilt in onCreateView
     * when the system recreates the flow.
     */
    CreateProjectDataHolder dataHolder;
    /**
     * Last child shown; it drives the saved step, the back handling and isAfterCreatingProject.
     */
    Fragment currentChildFragment;

    /**
     * Set by a child that wants the first say on back presses; each show method resets it to null
     * so a replaced child is never asked.
     */
    public OnBackPressedListener childBackPressedListener;
    /**
     * Step to open when the view is created, 0 to 2 as listed in onCreateView.
     */
    int flowStep = 0;

    public static CreateProjectFlow newInstance(){
        // No arguments are set here, so a flow rebuilt by the system gets a holder with a null
        // project.
        CreateProjectFlow clf = new CreateProjectFlow();
        clf.dataHolder = new CreateProjectDataHolder(null);
        return clf;
    }

    /**
     * The project's id also goes into the arguments, so a flow rebuilt by the system finds the
     * project again.
     */
    public static CreateProjectFlow newInstance(ReProject project){
        CreateProjectFlow clf = new CreateProjectFlow();
        clf.dataHolder = new CreateProjectDataHolder(project);
        Bundle args = new Bundle();
        // A null project stores id 0.
        args.putLong("project_id", project != null ? project.id : 0);
        clf.setArguments(args);
        return clf;
    }

    public static CreateProjectFlow newInstance(ReProject project, int flowStep){
        // Builds on the project factory, so the id argument is set too; flowStep is not in the
        // arguments and, on rebuild, comes only from saved state.
        CreateProjectFlow clf = newInstance(project);
        clf.flowStep = flowStep;
        return clf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sub_container, container, false);
        if(getActivity()!= null && getActivity() instanceof MainAppActivity){
            ((MainAppActivity)getActivity()).setStatusBarColor(getResources().getColor(R.color.white));

            // The flow becomes the activity's static back handler, so back presses reach
            // OnBackPressedEvent and, from there, the child.
            MainAppActivity.onBackPressedListener = this;
        }

        // A flow rebuilt by the system has no holder: the project is looked up by its id, and the
        // stages chosen so far, kept only in memory, are fetched again.
        if(dataHolder == null){
            dataHolder = new CreateProjectDataHolder(getArguments() != null ? CurrentProjectHolder.getInstance().getProjectById(getArguments().getLong("project_id")) : null);
        }

        if(savedInstanceState != null){
            flowStep = savedInstanceState.getInt("flowstep", 0);

            // For steps past the first, the project is taken from the current-project holder
            // instead of the id lookup.
            if(flowStep != 0){
                dataHolder.project = CurrentProjectHolder.getInstance().getCurrentUsedProject();
            }
        }

        // 0 - project params, 1 - invite users, 2 - project stages
        if(flowStep == 0){
            showFirstCreateScreen();
        }else{
            // A step other than 1 or 2 matches no case, and no child is shown.
            switch (flowStep){
                case 1:
                    showInviteUsers();
                    break;
                case 2:
                    showProjectStages();
                    break;
            }
        }


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private SharedPreferences getPrefs(){
        return  ReparoApplication.getInstance().getSharedPreferences("CREATING_PROJECT", Context.MODE_PRIVATE);
    }

    /**
     * Maps the visible child back to a step number. A stage's task list or new-task child saves as
     * 2, so a restore reopens the stages list. Children not listed here save as 0. If no child was
     * ever shown, nothing is saved and a restore starts at step 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(currentChildFragment != null){
            int stepValue = 0;

            if(currentChildFragment instanceof  CreateProjectParamsFragment){
                stepValue = 0;
            }
            else if(currentChildFragment instanceof  CreateProjectStagesFragment || currentChildFragment instanceof CreateTasksCategoryFragment
                    || currentChildFragment instanceof CreateUnconfirmedTaskFragment){
                stepValue = 2;
            }else if(currentChildFragment instanceof  InviteUsersFragment){
                stepValue = 1;
            }

            outState.putInt("flowstep", stepValue);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean OnBackPressedEvent() {

        // A child's handler runs first; if it consumes the press, the flow does nothing more.
        if (childBackPressedListener != null) {
            boolean back = childBackPressedListener.OnBackPressedEvent();
            if(back) return back;
        }

        // With any child shown, back leaves creation: the current project is cleared and the main
        // project flow takes over. The press counts as handled even without an activity. With no
        // child, false lets the activity handle it.
        if (currentChildFragment != null) {
            if(getActivity() != null){
                CurrentProjectHolder.getInstance().setCurrentUsedProject(null);
                ((MainAppActivity) getActivity()).showMainProjectFlow();
            }
            return true;
        }else{
            return false;
        }

    }

    public void showFirstCreateScreen(){
        childBackPressedListener = null;
        if(dataHolder.project != null) {
            currentChildFragment = CreateProjectParamsFragment.newInstance(dataHolder.project);
        }else {
            currentChildFragment = CreateProjectParamsFragment.newInstance();
        }
        // Every show method replaces the container's child and pushes the change onto the child
        // back stack.
        getChildFragmentManager().beginTransaction().replace(R.id.flow_container,currentChildFragment)
                .addToBackStack(null).commit();

    }

    public void showProjectStages(){
        childBackPressedListener = null;
        // The same holder instance is passed, so stages already loaded or toggled are shown again
        // without a new request.
        currentChildFragment = CreateProjectStagesFragment.newInstance(dataHolder);
        getChildFragmentManager().beginTransaction().replace(R.id.flow_container,currentChildFragment)
                .addToBackStack(null).commit();
    }

    public void showStageTasks(ReStageUnconfirmed stage){
        childBackPressedListener = null;

        currentChildFragment = CreateTasksCategoryFragment.newInstance(stage);

        getChildFragmentManager().beginTransaction().replace(R.id.flow_container,currentChildFragment)
                .addToBackStack(null).commit();

    }

    public void showInviteUsers(){
        childBackPressedListener = null;

        currentChildFragment = InviteUsersFragment.newInstance(dataHolder.project);

        getChildFragmentManager().beginTransaction().replace(R.id.flow_container,currentChildFragment)
                .addToBackStack(null).commit();

    }

    public void showCreateTask(ReStageUnconfirmed stage){
        childBackPressedListener = null;

        currentChildFragment = CreateUnconfirmedTaskFragment.newInstance(stage);

        getChildFragmentManager().beginTransaction().replace(R.id.flow_container,currentChildFragment)
                .addToBackStack(null).commit();
    }

    public void finishCreatingProject(){
        if(getActivity() != null && getActivity() instanceof MainAppActivity){
            // The level-achieved event is logged before the next screen is chosen, on both paths.
            EventsLogger.getAppsFlyer().logEvent(getContext(), EventsLogger.AppsFlyerEvent.af_level_achieved.getName(), EventsLogger.createUserEventMap());

            // A project with a null or empty stage list goes on to choose stages; otherwise,
            // including a null project, the main project flow opens.
            if(dataHolder.project != null && (dataHolder.project.stages == null || dataHolder.project.stages.size() == 0)){
                showProjectStages();
            }else{
                ((MainAppActivity) getActivity()).showMainProjectFlow();
            }
        }
    }

    public boolean isAfterCreatingProject(){
        // True once any step past the parameters screen has been shown.
        return currentChildFragment != null && !(currentChildFragment instanceof CreateProjectParamsFragment);
    }
}
