/*
 * Screen for adding a user-typed task to an existing stage. The save button stays inactive until
 * the title field has text, and this is checked after every edit. Pressing save appends a new
 * ReTaskUnconfirmed to the stage's works list and asks the parent CreateProjectFlow to show that
 * stage's tasks again. While the fragment is shown it is the parent's back-press listener, so
 * going back also returns to the same stage tasks list.
 */
package llc.mis.progres.create_project;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

public class CreateUnconfirmedTaskFragment extends Fragment implements OnBackPressedListener {

    ReStageUnconfirmed stage;
    TextView categoryTitle;
    EditText taskTitleField;
    RoundedBlueTextView save;

    /**
     * New tasks go into this same object. The stage lives only in memory, so a fragment rebuilt by
     * the system has none: it shows the bare layout until CreateProjectFlow reopens the stages
     * list.
     */
    public static CreateUnconfirmedTaskFragment newInstance(ReStageUnconfirmed stage) {
        CreateUnconfirmedTaskFragment fragment = new CreateUnconfirmedTaskFragment();
        fragment.stage = stage;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_unconfirmed_task, container, false);
        // Returning here skips every lookup below. The fields stay null, no listeners are set, and
        // the fragment is not registered as the parent's back listener.
        if(stage == null) return view;
        categoryTitle = view.findViewById(R.id.category_title);
        categoryTitle.setText(stage.getTitle());
        taskTitleField = view.findViewById(R.id.create_task_title);
        taskTitleField.addTextChangedListener(buttonToggler);
        save = view.findViewById(R.id.add_created);
        // Starts inactive; only the watcher's afterTextChanged switches it on or off.
        save.setActivatable(false);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is taken as typed, with no trimming and no second validity check.
                ReTaskUnconfirmed task = new ReTaskUnconfirmed(taskTitleField.getText().toString());
                // Edits the shared stage object in place, so the tasks list that the parent shows
                // next already contains the new task.
                stage.works.add(task);
                if(getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow){
                    ((CreateProjectFlow) getParentFragment()).showStageTasks(stage);

                }
            }
        });
        (view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the activity's back handling instead of calling showStageTasks
                // directly.
                if(getActivity() != null) getActivity().onBackPressed();
            }
        });
        // Puts this fragment into the parent's childBackPressedListener field; OnBackPressedEvent
        // below is the handler it supplies.
        if(getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow)
            ((CreateProjectFlow)getParentFragment()).childBackPressedListener = this;
        return view;
    }

    private TextWatcher buttonToggler = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after each edit: typing "a" activates the button, and deleting it deactivates
            // it again.
            if(validateNewTask())
                save.setActivatable(true);
            else save.setActivatable(false);
        }
    };

    private boolean validateNewTask(){
        return !RStringUtils.isEmpty(taskTitleField.getText().toString());
    }

    @Override
    public boolean OnBackPressedEvent() {
        // Returns true to mark the press as consumed. Outside CreateProjectFlow it returns false,
        // leaving the press to the caller.
        if(getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow) {
            ((CreateProjectFlow)getParentFragment()).showStageTasks(stage);
            return true;
        }
        return false;
    }
}
