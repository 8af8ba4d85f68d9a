/*
 * Lists a project's stages as rows with an icon, a title, a description and a completion
 * percentage. Tapping a row asks the parent MainProjectFlow to show that stage's tasks or, in
 * create mode, opens the task editor for that stage once. The rows are rebuilt in onResume, so the
 * percentages follow task changes made on other screens. The status bar colour and the parent's
 * navigation menu state are also updated when the view is created or the fragment attaches.
 */
package llc.mis.progres.project.tasks_section;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.project.MainProjectFlow;

public class StagesFragment extends Fragment {

    TextView projectTitle;
    LinearLayout stagesContainer;
    ReProject project;
    boolean createNewTask = false;

    /**
     * The project and the mode are kept in fields, and the project id and the mode in the
     * arguments, from which a fragment the system restores takes them again.
     */
    public static StagesFragment newInstance(ReProject project, boolean createNewTask) {
        StagesFragment fragment = new StagesFragment();
        fragment.project = project;
        fragment.createNewTask = createNewTask;
        Bundle args = new Bundle();
        // A missing project is stored as id 0, and looking it up again after a restore then
        // depends on what getProjectById returns for that id.
        args.putLong("project_id", project != null ? project.id : 0);
        args.putBoolean("create_new_task", createNewTask);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both values are read back only when the project field is empty, as happens after the
        // system recreates the fragment.
        if (project == null) {
            project = CurrentProjectHolder.getInstance().getProjectById(getArguments().getLong("project_id"));
            createNewTask = getArguments().getBoolean("create_new_task");
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.stages_list, container, false);
        stagesContainer = rootView.findViewById(R.id.stages_container);
        projectTitle = rootView.findViewById(R.id.project_title);

        //change the status bar color
        if (getActivity() != null && getActivity() instanceof MainAppActivity) {
            ((MainAppActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.white));
        }

        //update menu button
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).updateNavMenuStatus(1);
        }

        return rootView;
    }

    public void updateUI() {
        // onResume can run before onCreateView has set up the container, and in that case nothing
        // is built.
        if (stagesContainer == null) return;

        // Clearing first keeps repeated resumes from stacking duplicate rows.
        stagesContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (project != null && project.stages != null) {

            projectTitle.setText(project.title);

            for (int i = 0; i < project.stages.size(); i++) {

                final ReStage stage = project.stages.get(i);

                View stageLayout = inflater.inflate(R.layout.stage_detailed_list_item, stagesContainer, false);

                ImageView stageIcon = stageLayout.findViewById(R.id.stage_image);
                stageIcon.setImageDrawable(stage.getStageIcon(getContext()));


                TextView stageTitle = stageLayout.findViewById(R.id.stage_title);
                stageTitle.setText(stage.getTitle(getContext()));

                TextView stageDescription = stageLayout.findViewById(R.id.stage_description);
                stageDescription.setText(stage.getDescription(getContext()));

                stageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //update parent
                        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                            // Create mode is used only once: the field and the stored argument are
                            // both cleared, so later taps, and a copy restored from the arguments,
                            // open the task list instead of the editor.
                            if (createNewTask) {
                                createNewTask = false;
                                getArguments().putBoolean("create_new_task", false);
                                ((MainProjectFlow) getParentFragment()).showFullScreenEditTask(stage, null);
                            } else {
                                ((MainProjectFlow) getParentFragment()).showFullscreenTasksStage(stage);
                            }
                        }
                    }
                });

                //calculate completeness
                int stageTasks = stage.getTasks().size();
                // Tasks count as done when they are completed or accepted. Integer division
                // truncates, so 2 done of 3 gives 200 / 3 = 66%. A stage with no tasks stays at
                // 0%, and the stageTasks check avoids dividing by zero.
                int stageCompletedTasks = 0;
                int stageCompletedTasksPercent = 0;
                for (int ti = 0; ti < stage.getTasks().size(); ti++) {
                    if (stage.getTasks().get(ti).isCompleted() || stage.getTasks().get(ti).isAccepted()) stageCompletedTasks++;
                }
                if (stageTasks != 0) {
                    stageCompletedTasksPercent = stageCompletedTasks * 100 / stageTasks;
                }
                TextView stageCompletionPercent = stageLayout.findViewById(R.id.completion_percent);
                stageCompletionPercent.setText(stageCompletedTasksPercent + "%");


                ProgressBar stageCompletionProgress = stageLayout.findViewById(R.id.progress);
                // The maximum of 100 matches the percentage scale, so the bar fill equals the
                // number shown.
                stageCompletionProgress.setMax(100);
                stageCompletionProgress.setProgress(stageCompletedTasksPercent);

                stagesContainer.addView(stageLayout);

            }
        }
    }

    @Override
    public void onResume() {
        // The rows are rebuilt on every resume, so returning from a stage shows updated
        // completion.
        updateUI();
        super.onResume();
    }

    /**
     * The menu status is set here as well as in onCreateView, when the fragment is attached to its
     * parent flow.
     */
    @Override
    public void onAttach(Context context) {
        //update menu button
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).updateNavMenuStatus(1);
        }
        super.onAttach(context);
    }
}
