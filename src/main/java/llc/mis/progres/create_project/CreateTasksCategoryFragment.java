/*
 * Lists the works of one unconfirmed stage during project creation and lets the user toggle each
 * one, with a running count of how many are added. Toggles change the stage's work objects in
 * place, and these are the same objects the stages screen counts. The fragment registers as the
 * flow's child back handler, so back returns to the stages list. It can also start a new task for
 * the stage through the flow.
 */
package llc.mis.progres.create_project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.Plural;

public class CreateTasksCategoryFragment extends Fragment implements OnBackPressedListener {

    TasksAdapter adapter;

    TextView countField;

    /**
     * Kept only in memory; null when the fragment is rebuilt by the system.
     */
    ReStageUnconfirmed stage;

    public static CreateTasksCategoryFragment newInstance(ReStageUnconfirmed stage) {
        CreateTasksCategoryFragment ctcf = new CreateTasksCategoryFragment();
        ctcf.stage = stage;

        return ctcf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_project_task_category, container, false);

        if(stage == null){
            // With no stage, a MainProjectFlow parent with a current project shows task progress
            // instead, and a missing current project closes the activity.
            if(getParentFragment() != null && getParentFragment() instanceof  MainProjectFlow && CurrentProjectHolder.getInstance().getCurrentUsedProject() != null) {
                ((MainProjectFlow)getParentFragment()).showTaskInProgress();
            }else if(CurrentProjectHolder.getInstance().getCurrentUsedProject() == null){
                if(getActivity()!= null){
                    getActivity().finish();
                }
            }

            // Returns before the list or count is set up, since both read the stage.
            return v;
        }

        countField = v.findViewById(R.id.count_field);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        RecyclerView list = v.findViewById(R.id.tasks_list);
        list.setLayoutManager(manager);
        list.setAdapter(adapter = new TasksAdapter());

        v.findViewById(R.id.create_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getParentFragment() != null && getParentFragment() instanceof  CreateProjectFlow) {
                    ((CreateProjectFlow)getParentFragment()).showCreateTask(stage);
                }
            }
        });

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through the activity, whose back handling reaches OnBackPressedEvent
                // here.
                if(getActivity()!=null) getActivity().onBackPressed();
            }
        });

        // Registered after the flow's show method has cleared the previous handler, since this
        // runs when the view is created.
        if(getParentFragment() != null && getParentFragment() instanceof  CreateProjectFlow) {
            ((CreateProjectFlow)getParentFragment()).childBackPressedListener = this;
        }

        setUpCategoryDetails(v);
        updateSelectedCount();

        return v;
    }

    @Override
    public boolean OnBackPressedEvent() {
        if(getParentFragment() != null && getParentFragment() instanceof  CreateProjectFlow) {
            ((CreateProjectFlow)getParentFragment()).showProjectStages();
            return true;
        }

        return false;
    }

    private void updateSelectedCount(){
        int count = 0;
        for(int i = 0; i < stage.works.size(); i++){
            if(stage.works.get(i).selected) count++;
        }

        // For example, 2 of 5 selected gives the added string, 2, the tasks_of string, 5, then the
        // plural form chosen for 5; the plural follows the total, not the selected count.
        countField.setText(getString(R.string.added) + " " + count + " " + getString(R.string.tasks_of) + " " + stage.works.size()
        + " " + Plural.format(stage.works.size(), getString(R.string.tasks1), getString(R.string.tasks2), getString(R.string.tasks3)));
    }

    private void setUpCategoryDetails(View v){
        if(v==null) return;

        if(CurrentProjectHolder.getInstance().getCurrentUsedProject() != null) {
            TextView projectTitleField = v.findViewById(R.id.project_title);

            projectTitleField.setText(CurrentProjectHolder.getInstance().getCurrentUsedProject().title);

            projectTitleField.setVisibility(View.VISIBLE);
        }

        ((ImageView)v.findViewById(R.id.stage_image)).setImageDrawable(stage.getStageIcon(getContext()));
        ((TextView)v.findViewById(R.id.stage_title)).setText(stage.getTitle());

        ((TextView)v.findViewById(R.id.stage_description)).setText(stage.getDescription());
    }

    class TasksAdapter extends RecyclerView.Adapter<TaskHolder> {

        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View generatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_plan_category_tasks, parent,false);

            return new TaskHolder(generatedView);
        }

        @Override
        public void onBindViewHolder(TaskHolder holder, final int position) {

            final ReTaskUnconfirmed task = stage.works.get(position);
            holder.title.setText(task.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the shared work object, redraws only this row and refreshes the count.
                    task.selected = !task.selected;
                    adapter.notifyItemChanged(position);
                    updateSelectedCount();
                }
            });

            holder.state.setVisibility(task.selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // A stage with null works shows an empty list.
            if(stage.works == null) return 0;
            return stage.works.size();
        }
    }

    class TaskHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView state;

        public TaskHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            // The details view is shown only for selected works, as set in onBindViewHolder.
            state = itemView.findViewById(R.id.details);
        }

    }
}
