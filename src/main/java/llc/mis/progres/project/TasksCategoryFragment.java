/*
 * Shows the tasks of one stage as a sorted, filterable list under a header with the stage's icon,
 * title and description and, when the parent is MainProjectFlow, a completion percentage.
 * onCreateView wires the sort-order, sort-type and filter controls and builds a TasksAdapter whose
 * SortedList is filled from getFilteredWorks and ordered by the cached comparator. Every control
 * that changes sorting or filtering persists the choice through the User singleton, sets
 * currentComparator to null and calls onListContentsChanged, so the list is rebuilt with fresh
 * settings. The sort and filter pickers are inflated into the fullScreenData overlay, which a back
 * press closes through OnBackPressedEvent. Under MainProjectFlow, a server fetch reconciles
 * stage.works with the server's tasks and then refreshes the list and stats.
 */
package llc.mis.progres.project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.FiltersDropDownAdapter;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.api.SpendingsLoader;
import llc.mis.progres.create_project.CreateProjectFlow;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.tasks_section.TasksFilter;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.UsersUtil;

public class TasksCategoryFragment extends Fragment implements OnBackPressedListener {

    TextView categoryTitle;
    ReStage stage;
    FrameLayout fullScreenData;
    ImageView sortIcon;
    TextView sortTypeText;

    RecyclerView tasksList;
    TasksAdapter adapter;

    TextView filtersCount;
    /**
     * Loaded from User by updateFiltersText or lazily by getFilteredWorks; a task is shown only if
     * it passes every entry.
     */
    List<TasksFilter> filters;
    /**
     * Pending choices in the filter overlay; reset on each opening and written into filters only
     * when Save is pressed. A responsible id of 0 means no responsible person is chosen.
     */
    long chosenResponsibleId;
    String chosenTaskState;

    /**
     * Cached comparator for the SortedList; null means the next compare rebuilds it from the
     * current sort type and order in User.
     */
    Comparator currentComparator;

    /**
     * The stage is kept only in a field, not in the fragment arguments, so a fragment created any
     * other way reaches onCreateView with a null stage.
     */
    public static TasksCategoryFragment newInstance(ReStage stage) {
        TasksCategoryFragment result = new TasksCategoryFragment();
        result.stage = stage;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.project_task_category, container, false);
        fullScreenData = v.findViewById(R.id.full_screen_data);
        categoryTitle = v.findViewById(R.id.category_title);

        // Without a stage, the parent MainProjectFlow is asked to show tasks in progress, and the
        // bare layout is returned with none of the list, sort or filter setup done.
        if (stage == null) {
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).showTaskInProgress();
            }
            return v;
        }

        categoryTitle.setText(stage.getTitle());

        setUpCategoryDetails(v);

        sortIcon = v.findViewById(R.id.sort_order_icon);
        // Sort order 0 is drawn as the icon rotated 180 degrees and order 1 as unrotated.
        if (User.getInstance().getTasksSortOrder() == 0) {
            sortIcon.setRotation(180);
        }
        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rotation = sortIcon.getRotation();
                sortIcon.setRotation(rotation == 180 ? 0 : 180);
                // Toggle keeps the same mapping as at startup: leaving 180 sets rotation 0 and
                // order 1, and any other rotation sets 180 and order 0.
                User.getInstance().setTasksSortOrder(rotation == 180 ? 1 : 0);
                // Dropping the cached comparator makes the refill below sort with the new order.
                currentComparator = null;
                adapter.onListContentsChanged();
            }
        });

        int sortType = User.getInstance().getTaskSortType();
        sortTypeText = v.findViewById(R.id.sort_type);
        sortTypeText.setText(ReTask.getSortTypeName(getResources(), sortType));
        sortTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenSortTypes();
            }
        });

        filtersCount = v.findViewById(R.id.filters);
        filtersCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenFilters();
            }
        });
        // Also assigns filters, which showFullScreenFilters later reads without loading them
        // itself.
        updateFiltersText();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        tasksList = v.findViewById(R.id.tasks_list);
        tasksList.setLayoutManager(llm);
        // The constructor fills the list at once, so stage, filters and tasksList must already be
        // set here.
        adapter = new TasksAdapter();
        tasksList.setAdapter(adapter);

        View createTask = v.findViewById(R.id.create_task);
        createTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow) getParentFragment()).showFullScreenEditTask(stage, null);
                }
            }
        });

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Registers for back presses in CreateProjectFlow so an open overlay is closed before the
        // parent handles back.
        if (getParentFragment() != null && getParentFragment() instanceof CreateProjectFlow) {
            ((CreateProjectFlow) getParentFragment()).childBackPressedListener = this;
        }

        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            // Reconciles the cached works with the server. For local {A, B} and server {B, C}: A
            // is removed, C is appended and queued for spendings, leaving {B, C}. Both membership
            // checks rely on ReTask.equals.
            ApiManager.getInstance().getStageWorks(stage.id, new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(ApiResponse apiResponse) {
                    if (ResponseStatus.isSuccess(apiResponse.code)) {
                        List<ReTask> serverTasks = (List<ReTask>) apiResponse.extra;
                        List<ReTask> removeTasks = new ArrayList<>();
                        // Ids of newly added tasks, handed to SpendingsLoader, which is started
                        // only when the queue is not empty.
                        Queue<Long> tasksToLoadSpendings = new ConcurrentLinkedQueue<>();

                        if (serverTasks != null) {
                            for (int i = 0; i < stage.works.size(); i++) {
                                if (!serverTasks.contains(stage.works.get(i))) {
                                    removeTasks.add(stage.works.get(i));
                                }
                            }
                            for (int i = 0; i < serverTasks.size(); i++) {
                                if (!stage.works.contains(serverTasks.get(i))) {
                                    tasksToLoadSpendings.add(serverTasks.get(i).id);
                                    stage.works.add(serverTasks.get(i));
                                }
                            }
                            if (tasksToLoadSpendings.size() > 0) {
                                SpendingsLoader sl = new SpendingsLoader(tasksToLoadSpendings);
                                sl.start();
                            }
                            if (removeTasks.size() > 0) {
                                // Removal is done through CurrentProjectHolder rather than on the
                                // local list.
                                CurrentProjectHolder.getInstance().removeTasksFromStage(stage.id, removeTasks);
                            }

                            // Re-reads the stage from the holder so the list and stats are built
                            // from its updated copy.
                            stage = CurrentProjectHolder.getInstance().getStage(stage.id);

                            adapter.onListContentsChanged();
                            // getView() is null once the view is gone; setUpCategoryDetails then
                            // returns without touching views.
                            setUpCategoryDetails(getView());
                        }
                    }
                }
            });
        }

        return v;
    }

    @Override
    public boolean OnBackPressedEvent() {
        // Back first closes an open overlay and reports it as handled; false lets the caller
        // handle back normally.
        if (fullScreenData.getVisibility() == View.VISIBLE) {
            hideFullscreenData();
            return true;
        }
        return false;
    }

    /**
     * Fills the header from stage and, only under MainProjectFlow, the completion stats; the
     * project title is shown only when a current project exists.
     */
    private void setUpCategoryDetails(View v) {
        if (v == null) {
            return;
        }
        if (CurrentProjectHolder.getInstance().getCurrentUsedProject() != null) {
            TextView projectTitle = v.findViewById(R.id.project_title);
            projectTitle.setText(CurrentProjectHolder.getInstance().getCurrentUsedProject().title);
            projectTitle.setVisibility(View.VISIBLE);
        }

        ((ImageView) v.findViewById(R.id.stage_image)).setImageDrawable(stage.getStageIcon(getContext()));
        ((TextView) v.findViewById(R.id.stage_title)).setText(stage.getTitle());
        ((TextView) v.findViewById(R.id.stage_description)).setText(stage.getDescription());

        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            v.findViewById(R.id.stats_container).setVisibility(View.VISIBLE);
            int total = stage.works.size();
            int completed = 0;

            for (int i = 0; i < stage.works.size(); i++) {
                // Accepted tasks count as done alongside completed ones.
                if (stage.works.get(i).isCompleted() || stage.works.get(i).isAccepted()) {
                    completed++;
                }
            }

            // Integer division rounds down: 2 done of 3 gives 66. An empty stage gives 0 rather
            // than dividing by zero.
            int result = total == 0 ? 0 : completed * 100 / total;

            TextView resultText = v.findViewById(R.id.completion_percent);
            resultText.setText(result + "%");

            ProgressBar progressResult = v.findViewById(R.id.progress);
            progressResult.setMax(100);
            progressResult.setProgress(result);
        }
    }

    /**
     * Returns an empty list when the stage has no works, stage.works itself (not a copy) when no
     * filters are set, and otherwise a new list of tasks that pass all filters.
     */
    private List<ReTask> getFilteredWorks() {
        List<ReTask> workList = new ArrayList<>();

        if (stage.works == null || stage.works.size() == 0) {
            return workList;
        }

        // Loads saved filters if they have not been read yet.
        if (filters == null) {
            filters = User.getInstance().getTaskFilters();
        }

        if (filters == null || filters.size() == 0) {
            return stage.works;
        }

        for (int i = 0; i < stage.works.size(); i++) {
            ReTask t = stage.works.get(i);
            boolean passedAllFilters = true;

            for (int j = 0; j < filters.size(); j++) {
                // Filters combine with AND: the first failing filter rejects the task.
                if (!filters.get(j).taskPassesFilter(t)) {
                    passedAllFilters = false;
                    break;
                }
            }

            if (passedAllFilters) {
                workList.add(t);
            }
        }

        return workList;
    }

    /**
     * Builds the comparator only when the cache is empty, so compare calls during one refill share
     * one instance.
     */
    private Comparator getCurrentSortComparator() {
        if (currentComparator == null) {
            currentComparator = ReTask.getComparator(User.getInstance().getTaskSortType(), User.getInstance().getTasksSortOrder());
        }
        return currentComparator;
    }

    private void showFullScreenSortTypes() {
        // Inflating with fullScreenData as root attaches the picker to it; the lookups below
        // search that container.
        View overlay = LayoutInflater.from(getContext()).inflate(R.layout.task_sort_types, fullScreenData);

        overlay.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFullscreenData();
            }
        });

        // Sort type codes: 0 by id, 1 by due date, 2 by creation time, 3 by title.
        int sortType = User.getInstance().getTaskSortType();
        ((RadioButton) overlay.findViewById(R.id.sort_id)).setChecked(sortType == 0);

        final RadioButton sortDueDate = overlay.findViewById(R.id.sort_due_date);
        sortDueDate.setChecked(sortType == 1);

        final RadioButton sortCreatedAt = overlay.findViewById(R.id.sort_created_at);
        sortCreatedAt.setChecked(sortType == 2);

        final RadioButton sortTitle = overlay.findViewById(R.id.sort_title);
        sortTitle.setChecked(sortType == 3);

        overlay.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to 0 when none of the other three buttons is checked.
                int newSortType = 0;
                if (sortDueDate.isChecked()) {
                    newSortType = 1;
                } else if (sortCreatedAt.isChecked()) {
                    newSortType = 2;
                } else if (sortTitle.isChecked()) {
                    newSortType = 3;
                }

                // An unchanged type skips the rebuild and scroll to the top, but the overlay still
                // closes.
                if (newSortType != sortType) {
                    User.getInstance().setTaskSortType(newSortType);
                    sortTypeText.setText(ReTask.getSortTypeName(getResources(), User.getInstance().getTaskSortType()));
                    currentComparator = null;
                    adapter.onListContentsChanged();
                }
                hideFullscreenData();
            }
        });

        fullScreenData.setVisibility(View.VISIBLE);
    }

    private void showFullScreenFilters() {
        View overlay = LayoutInflater.from(getContext()).inflate(R.layout.task_filters, fullScreenData);
        // Each opening starts from the saved filters only.
        chosenResponsibleId = 0;
        // A null state means no state is chosen.
        chosenTaskState = null;

        overlay.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFullscreenData();
            }
        });

        final AutoCompleteTextView responsibleFilter = overlay.findViewById(R.id.responsible);
        // Entries are [display name, user id] pairs; the selected position indexes this list
        // directly.
        final List<Object[]> responsibleData = UsersUtil.getAllUsersNamesIds();

        // Only the first filter with a responsible person pre-fills the field.
        for (int i = 0; i < filters.size(); i++) {
            // An id of 0 marks a filter without a responsible person.
            if (filters.get(i).respId != 0L) {
                responsibleFilter.setText(UsersUtil.getUserName(filters.get(i).respId));
                chosenResponsibleId = filters.get(i).respId;
                break;
            }
        }

        // A blank first entry with id 0 lets the user clear the responsible choice; it is added
        // after the pre-fill so the saved name is unaffected.
        responsibleData.add(0, new Object[]{"", 0L});

        responsibleFilter.setAdapter(new FiltersDropDownAdapter(
                getContext(),
                android.R.layout.simple_dropdown_item_1line,
                responsibleData
        ));

        responsibleFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                responsibleFilter.showDropDown();
            }
        });

        responsibleFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                responsibleFilter.dismissDropDown();
                responsibleFilter.setText((String) responsibleData.get(position)[0]);
                chosenResponsibleId = (long) responsibleData.get(position)[1];
            }
        });

        final AutoCompleteTextView taskStateFilter = overlay.findViewById(R.id.state);
        final List<Object[]> taskStateData = new ArrayList<>();
        // Entries are [display name, state key]; the blank first entry with an empty key clears
        // the state choice.
        taskStateData.add(0, new Object[]{"", ""});
        taskStateData.add(1, new Object[]{ReTask.getStateName(getContext(), "created"), "created"});
        taskStateData.add(2, new Object[]{ReTask.getStateName(getContext(), "in_progress"), "in_progress"});
        taskStateData.add(3, new Object[]{ReTask.getStateName(getContext(), "completed"), "completed"});
        taskStateData.add(4, new Object[]{ReTask.getStateName(getContext(), "accepted"), "accepted"});
        taskStateData.add(5, new Object[]{ReTask.getStateName(getContext(), "declined"), "declined"});

        for (int i = 0; i < filters.size(); i++) {
            // Only the first filter with a non-empty state pre-fills the field.
            if (!RStringUtils.isEmpty(filters.get(i).taskState)) {
                taskStateFilter.setText(ReTask.getStateName(getContext(), filters.get(i).taskState));
                chosenTaskState = filters.get(i).taskState;
                break;
            }
        }

        taskStateFilter.setAdapter(new FiltersDropDownAdapter(
                getContext(),
                android.R.layout.simple_dropdown_item_1line,
                taskStateData
        ));

        taskStateFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                taskStateFilter.showDropDown();
            }
        });

        taskStateFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                taskStateFilter.dismissDropDown();
                taskStateFilter.setText((String) taskStateData.get(position)[0]);
                chosenTaskState = (String) taskStateData.get(position)[1];
            }
        });

        overlay.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces all saved filters with at most one filter holding both choices; for
                // example responsible 5 and no state gives one filter with respId 5 and an empty
                // state, while no choices give an empty list.
                filters.clear();

                if (chosenResponsibleId != 0 || !RStringUtils.isEmpty(chosenTaskState)) {
                    TasksFilter tasksFilter = new TasksFilter();
                    tasksFilter.respId = chosenResponsibleId;
                    tasksFilter.taskState = chosenTaskState;

                    filters.add(tasksFilter);
                }
                User.getInstance().setTaskFilters(filters);
                currentComparator = null;
                adapter.onListContentsChanged();
                // Re-reads the filters from User and shows their count on the button.
                updateFiltersText();
                hideFullscreenData();
            }
        });

        overlay.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear empties and saves the filters regardless of the choices in the overlay.
                filters.clear();
                User.getInstance().setTaskFilters(filters);
                currentComparator = null;
                adapter.onListContentsChanged();
                updateFiltersText();
                hideFullscreenData();
            }
        });

        fullScreenData.setVisibility(View.VISIBLE);
    }

    private void hideFullscreenData() {
        fullScreenData.setVisibility(View.GONE);
        // Removing the inflated picker keeps the next inflate from stacking on top of an old one.
        fullScreenData.removeAllViews();
    }

    private void updateFiltersText() {
        filters = User.getInstance().getTaskFilters();
        if (filters.size() > 0) {
            // Appends the count in parentheses to the label, such as the label followed by " (1)"
            // for one filter.
            filtersCount.setText(getString(R.string.filters) + " (" + filters.size() + ")");
        } else {
            filtersCount.setText(getString(R.string.filters));
        }
    }

    /**
     * Keeps the displayed tasks in a SortedList ordered by getCurrentSortComparator; the callback
     * forwards each insert, removal, move and change to the RecyclerView.
     */
    class TasksAdapter extends RecyclerView.Adapter<TaskHolder> {
        private SortedList<ReTask> sortedList;

        SortedList.Callback<ReTask> sortCallback = new SortedList.Callback<ReTask>() {
            @Override
            public int compare(ReTask t0, ReTask t1) {
                return getCurrentSortComparator().compare(t0, t1);
            }


            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(ReTask oldItem, ReTask newItem) {
                // ReTask.equals serves both as item identity and as content equality.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(ReTask item1, ReTask item2) {
                return item1.equals(item2);
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }
        };

        /**
         * Both this constructor and onListContentsChanged clear and refill, so the list always
         * holds exactly the current filter result.
         */
        public TasksAdapter() {
            sortedList = new SortedList<>(ReTask.class, sortCallback);

            sortedList.clear();
            sortedList.addAll(getFilteredWorks());
        }

        /**
         * Clearing and re-adding re-sorts every task with the current comparator; the full
         * data-set notification and scroll to the top follow the range notifications.
         */
        public void onListContentsChanged() {
            sortedList.clear();
            sortedList.addAll(getFilteredWorks());

            notifyDataSetChanged();
            tasksList.scrollToPosition(0);
        }

        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_in_progress_detailed_list_item, parent, false);
            return new TaskHolder(v);
        }

        @Override
        public void onBindViewHolder(TaskHolder holder, int position) {
            final ReTask task = sortedList.get(position);

            holder.title.setText(task.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the task's details together with its stage, only when hosted by
                    // MainProjectFlow.
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showTaskDetails(task, stage);
                    }
                }
            });

            holder.state.setText(ReTask.getStateName(getContext(), task.state));
            holder.state.setBackgroundDrawable(task.getStateBackground(getContext()));

            // A performer id of 0 means no performer, shown as an empty text.
            String performer = task.performerId == 0L ? "" : UsersUtil.getUserName(task.performerId);

            holder.responsible.setText(performer);

            // A due date shows as the "before" string followed by the readable date; a missing one
            // leaves the field empty.
            String dueDate = RStringUtils.isEmpty(task.dueDate) ? "" : getString(R.string.before) + " " + DateTimeUtils.dateToReadable(task.dueDate);

            holder.dueDate.setText(dueDate);
        }

        @Override
        public int getItemCount() {
            if (sortedList == null) {
                return 0;
            }
            return sortedList.size();
        }
    }

    class TaskHolder extends RecyclerView.ViewHolder {
        public TextView title, state, responsible, dueDate;

        public TaskHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            // The state label is the view with id details.
            state = itemView.findViewById(R.id.details);
            responsible = itemView.findViewById(R.id.responsible);
            dueDate = itemView.findViewById(R.id.due_date);
        }
    }
}
