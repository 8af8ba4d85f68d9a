/*
 * Shows one task's header (title, performer, state, due date) above three tabs for notes, files
 * and expenses, each a child fragment swapped into one container. The task comes from the factory
 * fields, or after recreation from CurrentProjectHolder by the ids kept in the arguments.
 * onCreateView marks the task's events read, draws the header, checks the starting tab, and then
 * asks ApiManager for the task, redrawing from the holder when the callback runs. A parent
 * MainProjectFlow opens the edit and add screens and receives back presses through
 * childBackPressedListener. The on...Changed methods re-read the task from the holder and pass it
 * on to the open tab of the matching type.
 */
package llc.mis.progres.project.tasks_section;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.db.models.ReEvent;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.expenses.ExpensesFragment;
import llc.mis.progres.project.files.FilesFragment;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.UsersUtil;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class TaskDetailsFragment extends Fragment implements OnBackPressedListener {

    /**
     * Values for the group argument of newInstance; onCreateView compares only against notes and
     * files, and anything else opens expenses.
     */
    public static final String GROUP_NOTES = "notes";
    public static final String GROUP_FILES = "files";
    public static final String GROUP_EXPENSES = "expenses";

    /**
     * Replaced by the holder's copy on each refresh; the methods below read task.id, so they rely
     * on onCreateView having found a task.
     */
    ReTask task;
    ReStage stage;

    TextView taskTitle,
            dueDate,
            taskPerformer,
            initials,
            taskState;

    /**
     * Starting tab. It is read once in onCreateView and then cleared, so a second onCreateView on
     * the same instance falls into the null case and opens notes.
     */
    String group;

    View edit, progressView;

    /**
     * Last tab fragment put into the container; the change methods forward to it only when it is
     * of the matching type.
     */
    Fragment currentTabFragment;

    View topInfoContainer;

    /**
     * Fields are set directly, and the task and stage ids also go into the arguments, from which a
     * fragment the system restores looks them up again. A null group opens notes, "files" opens
     * files, and any other value opens expenses.
     */
    public static TaskDetailsFragment newInstance(ReTask task, ReStage stage, String group) {
        TaskDetailsFragment fragment = new TaskDetailsFragment();
        fragment.task = task;
        fragment.stage = stage;
        fragment.group = group;
        Bundle args = new Bundle();
        args.putLong("task_id", task != null ? task.id : 0);
        args.putLong("stage_id", stage != null ? stage.id : 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.task_details, container, false);

        // The fields are null when the system recreated the fragment without newInstance; a null
        // task was stored as id 0.
        if (task == null) {
            task = CurrentProjectHolder.getInstance().getTask(getArguments().getLong("task_id"));
            stage = CurrentProjectHolder.getInstance().getStage(getArguments().getLong("stage_id"));
        }

        // Returning the bare inflated view skips all later setup, so the header view fields stay
        // unassigned.
        if (task == null) {
            //Wrong data, back pressed
            getActivity().onBackPressed();
            return view;
        }

        ReEvent.setEventsForTaskRead(task.id);

        topInfoContainer = view.findViewById(R.id.top_info_container);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        TextView stageTitle = view.findViewById(R.id.stage_title);
        if (stage != null) {
            stageTitle.setText(stage.getTitle());
        }

        edit = view.findViewById(R.id.edit);
        dueDate = view.findViewById(R.id.due_date);
        taskTitle = view.findViewById(R.id.task_title);
        taskPerformer = view.findViewById(R.id.task_performer);
        taskState = view.findViewById(R.id.task_state);
        initials = view.findViewById(R.id.initials);

        // Needs the header views found just above; it runs here with the current task and again
        // from the API callback below.
        updateTaskData();

        RadioButton notes = view.findViewById(R.id.notes);
        notes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showNotesFragment();
                }
            }
        });

        RadioButton documents = view.findViewById(R.id.documents);
        documents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showFilesFragment();
                }
            }
        });

        RadioButton spendings = view.findViewById(R.id.spendings);
        spendings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showSpendingsFragment();
                }
            }
        });

        // On KitKat each radio button gets an empty StateListDrawable, which draws nothing in
        // place of the default radio mark.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            notes.setButtonDrawable(new StateListDrawable());
            documents.setButtonDrawable(new StateListDrawable());
            spendings.setButtonDrawable(new StateListDrawable());
        }

        // Checking a button fires its listener set above, which commits the first child fragment,
        // so the listeners must be attached before this point. For example, group "expenses" or
        // any unknown string checks spendings.
        if (group == null) {
            notes.setChecked(true);
        } else {
            if (group!= null && group.equals(GROUP_NOTES)) {
                notes.setChecked(true);
            } else if (group != null && group.equals(GROUP_FILES)) {
                documents.setChecked(true);
            } else {
                spendings.setChecked(true);
            }
        }

        //reset data
        group = null;

        if (getActivity() != null && getActivity() instanceof MainAppActivity) {
            ((MainAppActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.light_gray2));
        }

        progressView = view.findViewById(R.id.progress);

        // Hides the header while the soft keyboard is open and shows it again when it closes,
        // leaving room for the tab content; this pairs with the resize mode set in onAttach.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            topInfoContainer.setVisibility(View.GONE);
                        } else {
                            topInfoContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // Registering as childBackPressedListener routes the parent's back presses to
        // OnBackPressedEvent below.
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).updateNavMenuStatus(1);
            ((MainProjectFlow) getParentFragment()).childBackPressedListener = this;
        }

        //Get task
        if (task != null) {
            // The callback does not read the response; it looks the task up again in the holder,
            // and a missing task sends the user back.
            ApiManager.getInstance().getTask(
                    task.id,
                    new ApiRequestCallback() {
                        @Override
                        public void onApiRequestResult(ApiResponse response) {
                            ReTask receivedTask = CurrentProjectHolder.getInstance().getTask(task.id);
                            if (receivedTask == null) {
                                //Task is no longer available
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            } else {
                                task = receivedTask;
                                updateTaskData();
                            }
                        }
                    }
            );
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The resize mode is set when the fragment attaches, so it is already in place when the
        // view and keyboard listener are built.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Edit rights go to the project owner or manager, to the performer of a task not yet accepted,
     * and to the author; a performer or author id of 0 never matches. Without rights the edit icon
     * is hidden and the title's click listener is cleared, so a redraw after rights are lost
     * removes it.
     */
    private void updateTaskData() {
        taskTitle.setText(task.title);
        if (User.getInstance().isProjectOwner() || User.getInstance().isProjectManager()
                || !task.isAccepted() && task.performerId != 0 && task.performerId == User.getInstance().getId()
                || task.authorId != 0 && task.authorId == User.getInstance().getId()) {
            edit.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                                ((MainProjectFlow) getParentFragment()).showFullScreenEditTask(null, task);
                            }
                        }
                    }
            );
            taskTitle.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                                ((MainProjectFlow) getParentFragment()).showFullScreenEditTask(null, task);
                            }
                        }
                    }
            );
        } else {
            edit.setVisibility(View.INVISIBLE);
            taskTitle.setOnClickListener(null);
        }

        // The initial is the first character of the performer name, upper-cased; an empty name
        // leaves the previous initial text as it was.
        String performerName = UsersUtil.getUserName(task.performerId);
        taskPerformer.setText(performerName);
        if (!RStringUtils.isEmpty(performerName)) {
            initials.setText(performerName.substring(0, 1).toUpperCase());
        }

        // The context can be null when the API callback runs after detach; then state and due date
        // are skipped while title and performer still update.
        if (getContext() != null) {
            taskState.setText(ReTask.getStateName(getContext(), task.state));
            taskState.setBackgroundDrawable(task.getStateBackground(getContext()));

            // An empty due date or the literal text "null" clears the field; otherwise the
            // R.string.before text, a space and the readable date are shown.
            if (RStringUtils.isEmpty(task.dueDate) || task.dueDate.equals("null")) {
                dueDate.setText("");
            } else {
                dueDate.setText(getString(R.string.before) + " " + DateTimeUtils.dateToReadableTask(task.dueDate));
            }
        }
    }

    /**
     * progressView is assigned in onCreateView, so this can only be called after the view is
     * built.
     */
    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tab switch hides the keyboard, builds a new child fragment with the current task and
     * replaces the container's content; no back stack entry is added, so back does not step
     * through tabs.
     */
    private void showNotesFragment() {
        if (getActivity() != null) {
            KeyboardUtil.hideSoftKeyboard(getActivity());
        }

        currentTabFragment = NotesFragment.newInstance(task);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.task_section_container, currentTabFragment)
                .commit();
    }

    private void showFilesFragment() {
        if (getActivity() != null) {
            KeyboardUtil.hideSoftKeyboard(getActivity());
        }

        currentTabFragment = FilesFragment.newInstance(task);
        getChildFragmentManager().beginTransaction().replace(R.id.task_section_container, currentTabFragment).commit();
    }

    private void showSpendingsFragment() {
        if (getActivity() != null) {
            KeyboardUtil.hideSoftKeyboard(getActivity());
        }

        currentTabFragment = ExpensesFragment.newInstance(task);
        getChildFragmentManager().beginTransaction().replace(R.id.task_section_container, currentTabFragment).commit();
    }

    /**
     * Both add actions only ask the parent to open a fullscreen screen and do nothing when the
     * parent is not a MainProjectFlow.
     */
    public void addDocumentsClicked() {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).showFullscreenAddTaskDocument(task);
        }
    }

    public void addSpendingClicked() {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).showFullscreenAddSpending(task);
        }
    }

    /**
     * Reloads the task by id from CurrentProjectHolder before redrawing the header. A task the
     * holder does not have is redrawn as it is.
     */
    public void onTaskChanged() {
        ReTask changed = CurrentProjectHolder.getInstance().getTask(task.id);
        if (changed != null) task = changed;
        updateTaskData();
    }

    /**
     * Re-reads the task so FilesFragment gets the holder's current copy; the header is not redrawn
     * and other tab types are left alone.
     */
    public void onFileListChanged() {
        task = CurrentProjectHolder.getInstance().getTask(task.id);
        if (currentTabFragment != null && currentTabFragment instanceof FilesFragment) {
            ((FilesFragment) currentTabFragment).onFileListChanged(task);
        }
    }

    /**
     * The expense is passed on as given, without re-reading the task.
     */
    public void onExpenseChanged(ReExpense expense) {
        if (currentTabFragment != null && currentTabFragment instanceof ExpensesFragment) {
            ((ExpensesFragment) currentTabFragment).onExpenseChanged(expense);
        }
    }

    public void onExpensesListChanged() {
        task = CurrentProjectHolder.getInstance().getTask(task.id);
        if (currentTabFragment != null && currentTabFragment instanceof ExpensesFragment) {
            ((ExpensesFragment) currentTabFragment).onSpendingsListChanged(task);
        }
    }

    /**
     * Only refreshes the task field; neither the header nor the open tab is redrawn.
     */
    public void onFileLoaded() {
        task = CurrentProjectHolder.getInstance().getTask(task.id);
    }

    public void showFileDetails(ReFile file) {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).showFullscreenFileDetails(task, file);
        }
    }

    public void showImage(ReFile file) {
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof MainProjectFlow) {
            }
        }
    }

    public void showSpendingDetails(ReExpense spending) {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).showFullScreenExpenseDetails(spending);
        }
    }

    /**
     * With a known stage and a MainProjectFlow parent, goes back to that stage's task list and
     * consumes the press; otherwise false leaves handling to the caller.
     */
    @Override
    public boolean OnBackPressedEvent() {
        if (stage != null) {
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).goBackToStageTasks(stage);
                return true;
            }
        }

        return false;
    }
}
