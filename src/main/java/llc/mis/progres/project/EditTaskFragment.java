/*
 * Shows one screen that creates a task in a stage, or edits an existing task and moves it through
 * its states: start, complete, accept, decline, cancel, resume, copy and archive. onCreateView
 * binds the form and fills it from the task when there is one. updateFieldsBasedOnState then picks
 * which buttons and fields show, from the task state, the picked performer and the current user's
 * role. Each action copies the task with shortCopy, sets fields or a new state, and sends it
 * through ApiManager. The replies reach apiCallback or copyCb, which hide the loading overlay and
 * tell a MainProjectFlow parent which screen to show next.
 */
package llc.mis.progres.project;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.List;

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
import llc.mis.progres.create_project.CreateProjectFlow;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.tasks_section.TaskDetailsFragment;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.UsersUtil;
import llc.mis.progres.widgets.RoundedBlueTextView;

/**
 * Implements OnBackPressedListener and registers itself with a MainProjectFlow or
 * CreateProjectFlow parent at the end of onCreateView, so that parent can pass back presses to
 * OnBackPressedEvent.
 */
public class EditTaskFragment extends Fragment implements OnBackPressedListener {


    /**
     * Task being edited. Null means the screen creates a new task in stage. It is set only by
     * newInstance and is not stored in the fragment arguments.
     */
    ReTask task;
    /**
     * Stage that owns the task. It is required when task is null, because creation posts to
     * stage.id. It also decides where save and back return to.
     */
    ReStage stage;

    RoundedBlueTextView save;
    View cancel;
    View decline;
    /**
     * Second action button whose label and action follow the state: Complete for the performer of
     * a task in progress or declined, and Accept for a completed task. Its click handler branches
     * on the same states.
     */
    TextView sendNewTask;
    View delete;
    View makeCopy;
    View resumeTaskButton;

    private TextView screenTitle;
    private TextView performerHintText;

    EditText newTaskTitle;
    EditText newTaskDate;
    /**
     * Due date as the server takes it, year-month-day with the month and day padded to two digits.
     * The date field shows the readable form made by DateTimeUtils instead.
     */
    String dateSelected;
    /**
     * The tag of this field holds the picked performer id as a Long. Every save and send path
     * reads that tag, not the typed text.
     */
    AutoCompleteTextView newTaskResponsible;
    /**
     * Each entry is a name String at index 0 and a user id at index 1. The id is cast to long
     * wherever a user is picked or matched.
     */
    List<Object[]> usersNamesAndIds;

    /**
     * Overlay shown before most requests. The callbacks hide it again on both success and failure.
     */
    View loadingContainer;
    View fillDataContainer;
    View deleteTask;

    /**
     * Handles the reply to the make-copy request. On success the copy joins the stage's works
     * list. Its details open when there is a stage and a MainProjectFlow parent; otherwise the
     * screen backs out through the activity. The stage is the one passed in, or else the one
     * CurrentProjectHolder finds for the original task, and a null stage skips both the list add
     * and the details screen.
     */
    private ApiRequestCallback copyCb = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            EventsLogger.getFirebaseAnalytics().logEvent("create_task", EventsLogger.createUserEventBundle());
            loadingContainer.setVisibility(View.GONE);
            if (ResponseStatus.isSuccess(response.code)) {
                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.task_copied));
                ReTask task = (ReTask) response.extra;
                ReStage stage = EditTaskFragment.this.stage != null ? EditTaskFragment.this.stage : CurrentProjectHolder.getInstance().getStageForTask(EditTaskFragment.this.task);
                if (stage != null) stage.works.add(task);
                if (stage != null && getParentFragment() != null
                        && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow) getParentFragment()).showTaskDetails(task, stage);
                } else if (getActivity() != null){
                    getActivity().onBackPressed();
                }
            } else {
                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_creating_task));
            }
        }
    };

    /**
     * Shared reply handler for create and update requests, told apart by requestType. A create
     * reply adds the new task to its stage's list. An update reply replaces task with the server's
     * version and decides where the parent flow goes next.
     */
    private ApiRequestCallback apiCallback = new ApiRequestCallback() {

        @Override
        public void onApiRequestResult(ApiResponse response) {

            if (response.requestType == ApiManager.CREATE_TASK_REQUEST) {
                EventsLogger.getFirebaseAnalytics().logEvent("create_task", EventsLogger.createUserEventBundle());

                loadingContainer.setVisibility(View.GONE);
                if (ResponseStatus.isSuccess(response.code)) {
                    ReTask task = (ReTask) response.extra;
                    // Uses the stage passed in when there is one, or else asks
                    // CurrentProjectHolder for the stage of the fragment's task.
                    ReStage stage = EditTaskFragment.this.stage != null ? EditTaskFragment.this.stage : CurrentProjectHolder.getInstance().getStageForTask(EditTaskFragment.this.task);
                    stage.works.add(task);
                    // Unlike copyCb, this branch tests the stage field rather than the local
                    // stage, so details open only when a stage was passed in. Otherwise the
                    // activity handles back.
                    if (EditTaskFragment.this.stage != null && getParentFragment() != null
                            && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showTaskDetails(task, stage);
                    } else if (getActivity() != null){
                        getActivity().onBackPressed();
                    }
                } else {
                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_creating_task));
                }
            } else if (response.requestType == ApiManager.UPDATE_TASK) {
                loadingContainer.setVisibility(View.GONE);
                if (ResponseStatus.isSuccess(response.code)) {
                    // The old state is kept before task is overwritten, so the analytics event can
                    // tell a start (created to in_progress) from any other edit.
                    String state = task.state;
                    task = (ReTask) response.extra;

                    if (state.equals("created") && task.state.equals("in_progress")) {
                        EventsLogger.getFirebaseAnalytics().logEvent("start_task", EventsLogger.createUserEventBundle());
                    } else {
                        EventsLogger.getFirebaseAnalytics().logEvent("edit_task", EventsLogger.createUserEventBundle());
                    }

                    // This state comes from the delete path. The task is removed, and the parent
                    // goes back to the stage's list when a stage is known, or else closes the
                    // full-screen view.
                    if (task.state.equals("archieved")) {
                        if (getParentFragment() instanceof MainProjectFlow) {
                            ((MainProjectFlow) getParentFragment()).removeTask(task);
                            if (stage != null) {
                                ((MainProjectFlow) getParentFragment()).showFullscreenTasksStage(stage);

                            } else {
                                ((MainProjectFlow) getParentFragment()).hideFullScreen();
                            }
                        }
                    } else {
                        if (getParentFragment() instanceof MainProjectFlow) {
                            ((MainProjectFlow) getParentFragment()).onTaskChanged();
                            // Order of checks: open details when the parent's current section is
                            // already a task details screen and the task is past new, or whenever
                            // the task is in progress. Otherwise show the stage list, and with no
                            // stage close full screen.
                            if (((MainProjectFlow) getParentFragment()).currentSectionFragment instanceof TaskDetailsFragment && !task.isNew()) {
                                ((MainProjectFlow) getParentFragment()).showTaskDetails(task, EditTaskFragment.this.stage);
                            } else if (task.isInProgress()) {
                                ((MainProjectFlow) getParentFragment()).showTaskDetails(task, EditTaskFragment.this.stage);
                            } else if (stage != null) {
                                ((MainProjectFlow) getParentFragment()).showFullscreenTasksStage(stage);
                            } else {
                                ((MainProjectFlow) getParentFragment()).hideFullScreen();
                            }
                        }
                        // Shown for every update that is not an archive, even when the parent is
                        // not a MainProjectFlow.
                        Snackbar.make(getView(), getString(R.string.task_updated), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_updating_task));
                }
            }
        }
    };

    /**
     * Check if all required fields are not empty
     */
    private TextWatcher buttonToggler = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of the title, date and responsible fields. validateNewTask
            // checks only title and responsible, so an empty date never blocks save.
            if (validateNewTask()) {
                save.setActivatable(true);
            } else {
                save.setActivatable(false);
            }
        }
    };

    /**
     * Edit mode without a stage. Back then falls to the caller's default handling, and the create
     * callbacks look the stage up through CurrentProjectHolder.
     */
    public static EditTaskFragment newInstance(ReTask task) {
        EditTaskFragment editTaskFragment = new EditTaskFragment();
        editTaskFragment.task = task;
        return editTaskFragment;
    }

    /**
     * Create mode. With task null, save and send call createNewTask with stage.id, and the form
     * starts empty.
     */
    public static EditTaskFragment newInstance(ReStage stage) {
        EditTaskFragment editTaskFragment = new EditTaskFragment();
        editTaskFragment.stage = stage;
        return editTaskFragment;
    }

    /**
     * Edit mode with a known stage, which lets back and archive return to that stage's task list.
     */
    public static EditTaskFragment newInstance(ReTask task, ReStage stage) {
        EditTaskFragment editTaskFragment = new EditTaskFragment();
        editTaskFragment.task = task;
        editTaskFragment.stage = stage;
        return editTaskFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_or_edit_task, container, false);

        screenTitle = v.findViewById(R.id.screen_title);
        performerHintText = v.findViewById(R.id.performer_hint_text);
        loadingContainer = v.findViewById(R.id.loading_container);
        fillDataContainer = v.findViewById(R.id.fill_data_container);

        newTaskTitle = v.findViewById(R.id.create_task_title);
        TextView catTitle = v.findViewById(R.id.category_title);

        // The category label stays blank when no stage was given.
        if (stage == null) {
            catTitle.setText("");
        } else {
            catTitle.setText(stage.getTitle());
        }

        newTaskTitle.addTextChangedListener(buttonToggler);

        newTaskTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard when the title loses focus, before the date or responsible
                // field opens its own picker.
                if (!hasFocus) {
                    if (getActivity() != null) {
                        KeyboardUtil.hideSoftKeyboard(getActivity());
                    }
                }
            }
        });

        newTaskDate = v.findViewById(R.id.create_task_date);

        newTaskDate.addTextChangedListener(buttonToggler);

        // DatePicker months are zero-based, so one is added, and the month and day are padded to
        // two digits. For example, month index 2 and day 5 give month 03 and day 05, so
        // dateSelected becomes the year followed by -03-05.
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                String month = "";
                String day = "";
                if (monthOfYear + 1 > 9) {
                    month = month + "" + (monthOfYear + 1);
                } else {
                    month = month + "0" + (monthOfYear + 1);
                }

                if (dayOfMonth > 9) {
                    day = day + "" + dayOfMonth;
                } else {
                    day = day + "0" + dayOfMonth;
                }

                dateSelected = year + "-" + month + "-" + day;
                String dateToShow = DateTimeUtils.dateToReadable(dateSelected);
                // Setting the text fires buttonToggler, which checks the save button again.
                newTaskDate.setText(dateToShow);
            }
        };

        newTaskDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                // The picker always opens on today's date, not on the task's current due date.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(getContext(), dateListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        newTaskResponsible = v.findViewById(R.id.responsible);
        newTaskResponsible.addTextChangedListener(buttonToggler);
        // Loaded once per view. The adapter, the item click and the prefill loop all index this
        // same list.
        usersNamesAndIds = UsersUtil.getAllUsersNamesIds();
        ResponsibleAdapter adapter = new ResponsibleAdapter(getContext(),
                android.R.layout.simple_dropdown_item_1line, usersNamesAndIds);

        newTaskResponsible.setAdapter(adapter);


        newTaskResponsible.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                // The click opens the whole list without typing, since the adapter always reports
                // every user.
                newTaskResponsible.showDropDown();
            }
        });

        newTaskResponsible.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position can index usersNamesAndIds directly because the adapter always
                // shows the full list in order. The id is stored in the tag, and setText after
                // dismissDropDown puts the plain name in the field. Typing a name without picking
                // it leaves the tag unchanged.
                long userId = (long) usersNamesAndIds.get(position)[1];
                newTaskResponsible.setTag(userId);
                newTaskResponsible.dismissDropDown();
                newTaskResponsible.setText((String) usersNamesAndIds.get(position)[0]);

                // Runs again so the labels follow the new performer; for example, picking yourself
                // on a new task turns save into save and start.
                updateFieldsBasedOnState();
            }
        });

        save = v.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay is hidden again by the API callbacks, or by saveChanges when it
                // sends nothing.
                loadingContainer.setVisibility(View.VISIBLE);
                saveChanges();
            }
        });

        cancel = v.findViewById(R.id.cancel_task);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingContainer.setVisibility(View.VISIBLE);
                cancelTask();
            }
        });

        decline = v.findViewById(R.id.decline_task);
        decline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingContainer.setVisibility(View.VISIBLE);
                declineTask();
            }
        });

        resumeTaskButton = v.findViewById(R.id.resume_task_button);
        // Resume shows only for an accepted task, and only to the project owner, a manager or the
        // task's author.
        if (task != null && task.isAccepted()) {
            if (User.getInstance().isProjectOwner() || task.authorId == User.getInstance().getId() || User.getInstance().isProjectManager()) {
                resumeTaskButton.setVisibility(View.VISIBLE);
            }
        }
        resumeTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeTask();
            }
        });

        sendNewTask = v.findViewById(R.id.add_created);
        sendNewTask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(EditTaskFragment.this.getActivity());
                }
                // No tag means no performer was picked, so the click does nothing and no overlay
                // is shown.
                if (newTaskResponsible.getTag() == null) {
                    return;
                }
                final long userId = (long) newTaskResponsible.getTag();
                if (task != null) {
                    // A new task is started. For a task in progress or declined: if the picked
                    // performer is the current user, it is completed after a confirm dialog; if
                    // the current user is the author, the edits are saved. A completed task is
                    // accepted. Any other case does nothing.
                    if (task.isNew()) {
                        startTask();
                    } else if (task.isInProgress() || task.isDeclined()) {

                        // Compares the picked id from the tag, not task.performerId, so the choice
                        // follows the form.
                        if (userId == User.getInstance().getId()) {
                            DialogUtils.showTaskCompleteConfirmation(getActivity(),
                                    new DialogUtils.DialogCallback() {
                                        @Override
                                        public void onAccepted() {
                                            loadingContainer.setVisibility(View.VISIBLE);
                                            completeTask();
                                        }
                                    });
                        } else if (task.authorId == User.getInstance().getId()) {
                            loadingContainer.setVisibility(View.VISIBLE);
                            saveChanges();
                        }
                    } else if (task.isCompleted()) {
                        loadingContainer.setVisibility(View.VISIBLE);
                        acceptTask();
                    }

                } else {
                    loadingContainer.setVisibility(View.VISIBLE);
                    // Create path: the task starts in_progress when the current user assigns it to
                    // themselves, and created otherwise.
                    ApiManager.getInstance().createNewTask(stage.id,
                            (userId == User.getInstance().getId()) ? "in_progress" : "created",
                            newTaskTitle.getText().toString(),
                            dateSelected,
                            userId,
                            apiCallback);
                }
            }
        });

        makeCopy = v.findViewById(R.id.make_copy);
        makeCopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The copy takes stage, due date and performer from the loaded task, not from the
                // form. It always starts as created, with " copy" added to the title. No overlay
                // is shown first, though copyCb hides it.
                ApiManager.getInstance().createNewTask(task.stageId,
                        "created",
                        task.title + " copy",
                        task.dueDate,
                        task.performerId,
                        copyCb);
            }
        });

        delete = v.findViewById(R.id.delete);
        // At first delete shows only to owners or managers on an existing task.
        // updateFieldsBasedOnState can show it in other states too.
        if (User.getInstance().isProjectManager() || User.getInstance().isProjectOwner()) {
            if (task != null) {
                delete.setVisibility(View.VISIBLE);
            }
        }
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtils.showDeleteConfirmation(getActivity(), getString(R.string.delete_task),
                        new DialogUtils.DialogCallback() {
                            @Override
                            public void onAccepted() {
                                // Deleting sends an update with the archived state, so the reply
                                // takes the archive branch of apiCallback. No overlay is shown for
                                // this request.
                                ReTask updatedTask = task.shortCopy();
                                updatedTask.state = "archieved";
                                ApiManager.getInstance().updateTask(updatedTask, apiCallback);
                            }
                        });
            }
        });

        if (task != null) {
            newTaskTitle.setText(task.title);
            // Prefill keeps the raw due date for sending and its readable form for display.
            dateSelected = task.dueDate;
            newTaskDate.setText(DateTimeUtils.dateToReadable(task.dueDate));

            long userId = task.performerId;

            // The tag and name are set only when the performer is in the users list. Otherwise the
            // tag stays null, and save and send send nothing until a user is picked.
            for (int i = 0; i < usersNamesAndIds.size(); i++) {
                if (userId == (long) usersNamesAndIds.get(i)[1]) {
                    newTaskResponsible.setTag(task.performerId);
                    newTaskResponsible.setText((String) usersNamesAndIds.get(i)[0]);
                    break;
                }
            }
        }

        // Must run after the prefill, because it reads the tag set above.
        updateFieldsBasedOnState();

        // Needed for create mode, where no prefill text has fired the watcher yet.
        if (validateNewTask()) {
            save.setActivatable(true);
        } else {
            save.setActivatable(false);
        }

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Registers with whichever kind of parent flow holds this fragment. With any other parent,
        // or none, nothing is registered.
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).fullScreenChildBackPressedListener = this;
            } else if (getParentFragment() instanceof CreateProjectFlow) {
                ((CreateProjectFlow) getParentFragment()).childBackPressedListener = this;
            }

        }

        return v;
    }

    /**
     * Sets labels, visibility and editability from three inputs: whether a task exists and its
     * state, whether the picked performer is the current user, and the user's role. Not every view
     * is set on each run, so a view shown by an earlier call can stay visible after the performer
     * changes.
     */
    private void updateFieldsBasedOnState() {
        // Zero stands for no performer picked yet.
        long userId = 0;
        if (newTaskResponsible.getTag() != null) {
            userId = (long) newTaskResponsible.getTag();
        }

        // Create mode: only save shows. It reads save and start when the user assigns the task to
        // themselves, because creation then sets in_progress.
        if (task == null) {
            if (userId == User.getInstance().getId()) {
                save.setVisibility(View.VISIBLE);
                save.setText(getString(R.string.save_and_start));
                sendNewTask.setVisibility(View.GONE);
            } else {
                save.setVisibility(View.VISIBLE);
                sendNewTask.setVisibility(View.GONE);
                save.setText(getString(R.string.save));
            }
        } else {
            cancel.setVisibility(View.VISIBLE);
            if (task.isNew()) {
                if (userId == User.getInstance().getId()) {
                    save.setText(getString(R.string.save_and_start));
                    sendNewTask.setVisibility(View.GONE);
                    save.setVisibility(View.VISIBLE);

                    // A performer who is not the author, owner or manager gets a read-only view.
                    // The form hides, a waiting hint shows, and save is relabelled and wired
                    // straight to startTask, replacing the save handler set in onCreateView.
                    if (task.authorId != User.getInstance().getId() && !User.getInstance().isProjectOwner() && !User.getInstance().isProjectManager()) {
                        screenTitle.setText(task.title);
                        fillDataContainer.setVisibility(View.GONE);
                        performerHintText.setText(getString(R.string.task_waiting));
                        performerHintText.setVisibility(View.VISIBLE);
                        save.setText(getString(R.string.task_start));
                        save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadingContainer.setVisibility(View.VISIBLE);
                                startTask();
                            }
                        });
                    }

                    if (User.getInstance().isProjectOwner() || User.getInstance().isProjectManager()) {
                        makeCopy.setVisibility(View.VISIBLE);
                        cancel.setVisibility(View.GONE);
                    } else {
                        makeCopy.setVisibility(View.GONE);
                        cancel.setVisibility(View.GONE);
                    }
                } else {
                    save.setText(getString(R.string.save));
                    save.setVisibility(View.VISIBLE);
                    sendNewTask.setVisibility(View.GONE);
                    makeCopy.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                }
            } else if (task.isInProgress() || task.isDeclined()) {
                // In progress or declined: the performer sees Complete, but a performer without
                // author, owner or manager rights sees only a waiting hint in place of the form.
                screenTitle.setText(task.title);

                if (userId == User.getInstance().getId()) {
                    sendNewTask.setVisibility(View.VISIBLE);
                    sendNewTask.setText(getString(R.string.complete));

                    if (task.authorId != User.getInstance().getId() && !User.getInstance().isProjectManager() && !User.getInstance().isProjectOwner()) {
                        fillDataContainer.setVisibility(View.GONE);
                        performerHintText.setText(getString(R.string.task_completion_waiting));
                        performerHintText.setVisibility(View.VISIBLE);
                    } else {
                        save.setVisibility(View.VISIBLE);
                        makeCopy.setVisibility(View.VISIBLE);
                        delete.setVisibility(View.VISIBLE);
                    }
                } else {
                    // When someone else is the performer, only the author, owner or manager keeps
                    // the save button for edits.
                    if (task.authorId == User.getInstance().getId() || User.getInstance().isProjectManager() || User.getInstance().isProjectOwner()) {
                        save.setVisibility(View.VISIBLE);
                    } else {
                        save.setVisibility(View.GONE);
                    }
                    makeCopy.setVisibility(View.VISIBLE);

                    sendNewTask.setVisibility(View.GONE);
                }
            } else if (task.isCompleted()) {
                screenTitle.setText(task.title);

                // Completed: other users see a completed hint with the send button hidden. The
                // author, owner or manager get Accept and Decline, with all three fields locked.
                if (task.authorId != User.getInstance().getId() && !User.getInstance().isProjectManager() && !User.getInstance().isProjectOwner()) {
                    fillDataContainer.setVisibility(View.GONE);
                    sendNewTask.setVisibility(View.INVISIBLE);
                    screenTitle.setText(task.title);
                    performerHintText.setVisibility(View.VISIBLE);
                    performerHintText.setText(getString(R.string.task_completed));
                } else {
                    screenTitle.setText(getString(R.string.edit_task));
                    sendNewTask.setText(getString(R.string.accept));

                    newTaskResponsible.setClickable(false);
                    newTaskResponsible.setFocusable(false);
                    newTaskResponsible.setFocusableInTouchMode(false);

                    newTaskTitle.setClickable(false);
                    newTaskTitle.setFocusable(false);
                    newTaskTitle.setFocusableInTouchMode(false);

                    newTaskDate.setClickable(false);
                    newTaskDate.setFocusable(false);
                    newTaskDate.setFocusableInTouchMode(false);

                    decline.setVisibility(View.VISIBLE);
                    makeCopy.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                }
            } else if (task.isAccepted()) {
                // Accepted tasks are locked for everyone. INVISIBLE hides the send button but
                // keeps its space in the layout.
                newTaskResponsible.setClickable(false);
                newTaskResponsible.setFocusable(false);
                newTaskResponsible.setFocusableInTouchMode(false);

                newTaskTitle.setClickable(false);
                newTaskTitle.setFocusable(false);
                newTaskTitle.setFocusableInTouchMode(false);

                newTaskDate.setClickable(false);
                newTaskDate.setFocusable(false);
                newTaskDate.setFocusableInTouchMode(false);

                sendNewTask.setVisibility(View.INVISIBLE);
                makeCopy.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * getView, getItem and getCount read the fragment's usersNamesAndIds, not the adapter's own
     * copy, which the text filter empties. So
     * whatever the user types, the dropdown always lists every user, and a clicked position is
     * always an index into usersNamesAndIds.
     */
    class ResponsibleAdapter extends ArrayAdapter<Object[]> {

        public ResponsibleAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ResponsibleAdapter(Context context, int resource,
                                  int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public ResponsibleAdapter(Context context, int resource, Object[][] objects) {
            super(context, resource, objects);
        }

        public ResponsibleAdapter(Context context, int resource,
                                  int textViewResourceId, Object[][] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public ResponsibleAdapter(Context context, int resource,
                                  List<Object[]> objects) {
            super(context, resource, objects);
        }

        public ResponsibleAdapter(Context context, int resource,
                                  int textViewResourceId, List<Object[]> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // Reuses the recycled row when one is given, and otherwise inflates the platform
            // one-line dropdown row.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(parent.getContext());
                v = vi.inflate(android.R.layout.simple_dropdown_item_1line,
                        parent, false);
            }

            Object[] data = usersNamesAndIds.get(position);

            TextView name = v.findViewById(android.R.id.text1);

            name.setText((String) data[0]);

            return v;
        }

        @Override
        public Object[] getItem(int position) {
            return usersNamesAndIds.get(position);
        }

        @Override
        public int getCount() {
            // Returns zero when the list is null, so the adapter can be queried before any users
            // are loaded.
            if (usersNamesAndIds == null) {
                return 0;
            } else {
                return usersNamesAndIds.size();
            }
        }
    }

    @Override
    public boolean OnBackPressedEvent() {
        if (getParentFragment() != null
                && getParentFragment() instanceof MainProjectFlow
                && stage != null) {
            ((MainProjectFlow) getParentFragment()).showFullscreenTasksStage(stage);
            return true;
        }
        return false;
    }

    /**
     * Validate values of the inputs
     *
     * @return true if mandatory parameters have non-empty values for a task to be sent to server, otherwise false
     */
    private boolean validateNewTask() {
        boolean validation = true;

        if (RStringUtils.isEmpty(newTaskTitle.getText().toString())) {
            validation = false;
        }

        // Checks the visible text, not the tag, so typed text can enable save before a user is
        // picked; saveChanges then sends nothing.
        if (RStringUtils.isEmpty(newTaskResponsible.getText().toString())) {
            validation = false;
        }
        return validation;
    }

    /**
     * The author sends the edited title, performer and date, and the state becomes in_progress
     * only when they assigned the task to themselves. Anyone else only moves the state to
     * in_progress. The tag is cast to long, so a performer must already be picked on the author
     * path.
     */
    private void startTask() {
        ReTask updatedTask = task.shortCopy();

        if (task.authorId == User.getInstance().getId()) {
            updatedTask.title = newTaskTitle.getText().toString();
            updatedTask.performerId = (long) newTaskResponsible.getTag();
            if (updatedTask.performerId == User.getInstance().getId()) {
                updatedTask.state = "in_progress";
            }
            updatedTask.dueDate = dateSelected;
        } else {
            updatedTask.state = "in_progress";
        }
        ApiManager.getInstance().updateTask(updatedTask, apiCallback);
    }

    private void saveChanges() {
        // Without a performer picked from the list nothing is sent, and the overlay is hidden again.
        if (newTaskResponsible.getTag() == null) {
            loadingContainer.setVisibility(View.GONE);
            return;
        }
        // Create path, the same as the send button's own create branch.
        if (task == null) {
            final long userId = (long) newTaskResponsible.getTag();
            ApiManager.getInstance().createNewTask(stage.id,
                    (userId == User.getInstance().getId()) ? "in_progress" : "created",
                    newTaskTitle.getText().toString(),
                    dateSelected,
                    userId,
                    apiCallback);
        } else {
            ReTask updatedTask = task.shortCopy();
            updatedTask.title = newTaskTitle.getText().toString();
            updatedTask.performerId = (long) newTaskResponsible.getTag();
            updatedTask.dueDate = dateSelected;

            // A new task assigned to the current user goes through startTask instead, which
            // rebuilds the copy and also sets in_progress.
            if (task.isNew() && updatedTask.performerId == User.getInstance().getId()) {
                startTask();
            } else {
                ApiManager.getInstance().updateTask(updatedTask, apiCallback);
            }
        }
    }

    /**
     * Same split as startTask, with completed as the target state. The counter is updated before
     * the request is sent, so every attempt counts, whatever the reply.
     */
    private void completeTask() {
        ReTask updatedTask = task.shortCopy();

        if (task.authorId == User.getInstance().getId()) {
            updatedTask.title = newTaskTitle.getText().toString();
            updatedTask.performerId = (long) newTaskResponsible.getTag();
            if (updatedTask.performerId == User.getInstance().getId()) {
                updatedTask.state = "completed";
            }
            updatedTask.dueDate = dateSelected;
        } else {
            updatedTask.state = "completed";
        }
        checkThirdTaskCompleted();
        ApiManager.getInstance().updateTask(updatedTask, apiCallback);
    }

    /**
     * Moves an accepted task back to in_progress. No overlay is shown before this request.
     */
    private void resumeTask() {
        ReTask updatedTask = task.shortCopy();
        updatedTask.state = "in_progress";
        ApiManager.getInstance().updateTask(updatedTask, apiCallback);
    }

    private SharedPreferences getPrefs() {
        // Private preferences file that holds the completion counter under the same key name.
        return ReparoApplication.getInstance().getSharedPreferences("TASK_COMPLETED", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored count, shows the rate dialog when it is exactly 3, then stores the count
     * plus one. Starting from 0, calls one to three read 0, 1 and 2, so the dialog shows on the
     * fourth call; after that the count passes 3 and the dialog does not show again. commit writes
     * at once.
     */
    private void checkThirdTaskCompleted() {
        SharedPreferences prefs = getPrefs();
        int taskCompletedCount = prefs.getInt("TASK_COMPLETED", 0);
        if (taskCompletedCount == 3) {
            new RateFragment().show(getFragmentManager(), "dialog_rate_us");
        }
        ++taskCompletedCount;
        prefs.edit().putInt("TASK_COMPLETED", taskCompletedCount).commit();
    }


    /**
     * Accepting also bumps the counter, so completions and acceptances share one count.
     */
    private void acceptTask() {
        ReTask updatedTask = task.shortCopy();

        updatedTask.state = "accepted";
        checkThirdTaskCompleted();
        ApiManager.getInstance().updateTask(updatedTask, apiCallback);
    }

    /**
     * Sends only a state change; every other field comes from shortCopy.
     */
    private void cancelTask() {
        ReTask updatedTask = task.shortCopy();

        updatedTask.state = "canceled";
        ApiManager.getInstance().updateTask(updatedTask, apiCallback);
    }

    /**
     * Sends only a state change. A declined task is handled like one in progress by
     * updateFieldsBasedOnState and by the send button.
     */
    private void declineTask() {
        ReTask updatedTask = task.shortCopy();

        updatedTask.state = "declined";
        ApiManager.getInstance().updateTask(updatedTask, apiCallback);
    }
}
