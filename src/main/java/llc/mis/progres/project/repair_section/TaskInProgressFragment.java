/*
 * Builds the project home screen as one RecyclerView. Its rows are up to three tasks of the
 * project, a show-all/collapse row, a completion stats row, and then an events title followed by
 * the stored events. onCreateView fills the list from locally stored data and clears the project's
 * new-events flag. It then starts a ProjectLoader behind the activity's loading screen; when the
 * loader finishes, the current project is replaced or cleared, the loading screen is hidden, and a
 * one-second timer runs the unregistered-user check. Rebuilding goes updateUI, then
 * updateAdapterData, then generateAdapterItems, which recomputes task counts and tasks in progress
 * from the project held by CurrentProjectHolder. The adapter reads tasksInProgress, the completion
 * counts and showAllInProgress directly from the fragment.
 */
package llc.mis.progres.project.repair_section;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ProjectLoader;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReEvent;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;

public class TaskInProgressFragment extends Fragment
{
    /**
     * The same tag is passed to showLoadingScreen and hideLoadingScreen so the activity can match
     * the two calls.
     */
    private static final String LOADING_SCREEN_TAG = "tasks_in_progress";

    View noTasksInProgress;

    TextView noTasksText;
    ImageView noTasksIcon;

    ArrayList<ReTask> tasksInProgress;
    RecyclerView allShowList;

    /**
     * Whole percent of tasks counted as done, from 0 to 100, recomputed by
     * updateCompletionPercent.
     */
    int completionPercent;

    int allTasksCount;
    int completedTasks;

    /**
     * Whether the rows of tasks in progress beyond the first three are currently inserted into the
     * list. It is toggled by the show-all/collapse row and read each time that row binds.
     */
    private boolean showAllInProgress;

    TasksInProgressAdapter adapter;

    /**
     * Replaced by ReEvent.getAllEvents on each rebuild, or by the list delivered to callback.
     */
    List<ReEvent> allEvents = new ArrayList<>();

    View startFirstTask;

    public static TaskInProgressFragment newInstance()
    {
        return new TaskInProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.project_tasks_in_progress, container, false);

        // With no current project the bare layout is returned, and none of the view fields below
        // are bound.
        if(CurrentProjectHolder.getInstance().getCurrentUsedProject() == null)
        {
            //no current project, show choose projects screen
            if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
            {
                ((MainProjectFlow)getParentFragment()).showFullScreenChooseProjectFragment();
            }

            return v;
        }

        //refresh user data
        ApiManager.getInstance().getUserData(null);

        //NO tasks in progress screen

        noTasksInProgress = v.findViewById(R.id.no_tasks_container);

        noTasksText = v.findViewById(R.id.no_tasks_text);
        noTasksIcon = v.findViewById(R.id.no_tasks_icon);

        startFirstTask = v.findViewById(R.id.start_first_task);
        startFirstTask.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               showStartWork();
            }
        });

        View allProjects = v.findViewById(R.id.show_all_projects);
        allProjects.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                {
                    ((MainProjectFlow)getParentFragment()).showFullScreenChooseProjectFragment();
                }
            }
        });

        //SHOW TASKS IN PROGRESS
        TextView title = v.findViewById(R.id.project_title);

        if(CurrentProjectHolder.getInstance().getCurrentUsedProject() != null)
        {
            title.setText(getProject().title);
        }

        // allShowList is a new RecyclerView each time the view is created, which is why
        // updateAdapterData reattaches an existing adapter.
        allShowList = v.findViewById(R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        allShowList.setLayoutManager(llm);

        updateTasksInProgress();

        // updateUI hides the no-tasks container before the items are generated. Because of this,
        // the events title and the events are added to the list.
        updateUI();

        allEvents = ReEvent.getAllEvents();

        if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
        {
            ((MainProjectFlow)getParentFragment()).updateNavMenuStatus(0);
        }

        // The screen is about to show the events, so the project's new-events flag is cleared and
        // persisted right away.
        CurrentProjectHolder.getInstance().getCurrentUsedProject().hasNewEvents = false;
        CurrentProjectHolder.getInstance().getCurrentUsedProject().saveToDb();

        //reload the list of my projects
        ProjectLoader projectLoader = new ProjectLoader(getProject(), true, new ProjectLoader.ProjectLoaderCallback()
        {
            @Override
            public void onProjectsLoaded(ArrayList<ReProject> projects, boolean success)
            {
                //update current project, or handle user kicked out of project
                if (success)
                {
                    // A successful load with an empty list is treated as the user having been
                    // removed from every project. The current project is cleared and the
                    // application is notified.
                    if (projects.size() > 0)
                    {
                        //find current project in new list

                        long selectedProjectId = User.getInstance().getCurrentSelectedProjectId();

                        for (int i = 0; i < projects.size(); i++)
                        {
                            // If no loaded project matches the selected id, the held project is
                            // left as it was.
                            if (projects.get(i).id == selectedProjectId)
                            {
                                CurrentProjectHolder.getInstance().setCurrentUsedProject(projects.get(i));
                                break;
                            }
                        }

                        updateUI();
                    }
                    else
                    {
                        CurrentProjectHolder.getInstance().setCurrentUsedProject(null);
                        ReparoApplication.getInstance().onUserKickedFromProject();
                    }
                }

                // This runs on both success and failure, so the loading screen is always hidden
                // and the delayed check is always scheduled.
                hideLoadingScreen();
            }
        });

        if(getActivity() != null && getActivity() instanceof MainAppActivity)
        {
            ((MainAppActivity) getActivity()).showLoadingScreen(false, LOADING_SCREEN_TAG);
        }

        // The loading screen is shown before the load starts, so a quick result cannot hide it
        // before it appears.
        projectLoader.start(); //force refresh projects list

        Date date = Calendar.getInstance().getTime();
        // With SimpleDateFormat, "SSSSSS" prints milliseconds padded to six digits. For example,
        // 42 ms prints as "000042", not as microseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        String formattedDate = dateFormat.format(date);
        Log.d("TIME End: ", formattedDate);

        return v;
    }

    /**
     * The holder is read on every call, so code running after the loader callback sees the project
     * that was swapped in.
     */
    private ReProject getProject()
    {
        return CurrentProjectHolder.getInstance().getCurrentUsedProject();
    }

    /**
     * Besides hiding the loading screen, this schedules checkForUnregisteredUsers to run about one
     * second later.
     */
    private void hideLoadingScreen()
    {
        if(getActivity() != null && getActivity() instanceof MainAppActivity)
        {
            ((MainAppActivity) getActivity()).hideLoadingScreen(LOADING_SCREEN_TAG);
        }

        //check for unregistered users after a one second delay
        final CountDownTimer timer = new CountDownTimer(1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {

            }

            @Override
            public void onFinish()
            {
                checkForUnregisteredUsers();
            }
        };
        // With a 1000 ms duration and a 1000 ms interval, onTick does nothing useful; only
        // onFinish matters.
        timer.start();
    }

    private void checkForUnregisteredUsers()
    {
        if (!isAdded() || getProject() == null)
            return; //no longer attached to activity, or a pushed event switched to a project not stored here
        getProject().checkForUnregisteredUsers(getChildFragmentManager()); //check and show a warning about unregistered project members
    }

    /**
     * Leaves tasksInProgress as a fresh list, never null, which is empty when there is no project
     * or no task in progress. The adapter's size checks depend on it being non-null.
     */
    private void updateTasksInProgress()
    {
        tasksInProgress = new ArrayList<>();

        ReProject project = getProject();

        if (project != null)
        {
            ArrayList<ReTask> inProgress = new ArrayList<>();
            inProgress.addAll(project.getTasksInProgress());

            if(inProgress.size() > 0)
                tasksInProgress = inProgress;
        }
    }

    /**
     * "tasks" reloads tasksInProgress and "events" reloads allEvents; any other value only
     * refreshes. The "tasks" case assumes a non-null current project. The plain updateUI called at
     * the end regenerates every row either way.
     */
    public void updateUI(String dataUpdated)
    {
        updateCompletionPercent();

        Log.d("TIMESTAMP "+dataUpdated+" FINISH 2" , DateTimeUtils.getTS());

        ReProject project  = CurrentProjectHolder.getInstance().getCurrentUsedProject();

        switch (dataUpdated)
        {
            case "tasks" : tasksInProgress = project.getTasksInProgress(); break;
            case "events" : allEvents = ReEvent.getAllEvents(); break;
        }

        updateUI();
    }

    public void updateUI()
    {
        updateCompletionPercent();

        // noTasksInProgress is null when onCreateView returned early for lack of a project.
        if(noTasksInProgress != null)
        {
            noTasksInProgress.setVisibility(View.GONE);
        }

        updateAdapterData();
    }

    /**
     * The adapter is created once per fragment instance. When the view is recreated, the existing
     * adapter is set on the new RecyclerView before its items are replaced.
     */
    private void updateAdapterData()
    {
        ArrayList<Object> items = generateAdapterItems();

        if(adapter == null)
        {
            adapter = new TasksInProgressAdapter(items);
            allShowList.setAdapter(adapter);
        }
        else
        {
            if(allShowList.getAdapter() == null)
                allShowList.setAdapter(adapter);

            adapter.setItems(items);
        }
    }

    /**
     * Item order sets positions. For a project with five tasks: indices 0 to 2 are tasks, 3 is
     * ShowMoreItems, 4 is StatsItem, 5 is EventsTitle, and 6 onward are events. The expand and
     * collapse handlers insert and remove rows starting at index 3.
     */
    private ArrayList<Object> generateAdapterItems()
    {
        ArrayList<Object> items = new ArrayList<>();

        updateCompletionPercent();

        updateTasksInProgress();

        ReProject project  = CurrentProjectHolder.getInstance().getCurrentUsedProject();

        if(project != null)
        {

            //first tasks of the project + show more/less item
            ArrayList<ReTask> allTasks = project.getAllTasksForProject();

            if(allTasks != null && allTasks.size() != 0)
            {
                for (int i = 0; i < 3 && i < allTasks.size(); i++)
                {
                    items.add(allTasks.get(i));
                }
            }
        }

        items.add(new ShowMoreItems());

        //stats item
        items.add(new StatsItem());

        allEvents = ReEvent.getAllEvents();

        //events
        if(noTasksInProgress.getVisibility() != View.VISIBLE)
        {
            // Events appear only while the no-tasks container is not visible; updateUI hides it
            // before calling this.
            items.add(new EventsTitle());

            items.addAll(allEvents);
        }

        return items;
    }

    /**
     * Counts tasks that are completed or accepted. When there is no project, the counts from the
     * previous call are kept.
     */
    public void updateCompletionPercent()
    {
        ReProject project = getProject();

        if (project != null)
        {
            allTasksCount = project.getTasks().size();
            completedTasks = 0;
            for (ReTask task : project.getTasks())
                if (task.isCompleted() || task.isAccepted()) completedTasks++;
        }

        // Integer division rounds down, so 3 done of 7 gives 300 / 7 = 42. A project with no tasks
        // gives 0 instead of dividing by zero.
        completionPercent = allTasksCount != 0 ? completedTasks * 100 / allTasksCount : 0;
    }

    //SHOW TASKS SCREEN to START WORK

    private void showStartWork()
    {
        if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
        {
            ((MainProjectFlow)getParentFragment()).showTasksScreen(false);
        }
    }

    //SHOW TASKS SCREEN & ADD NEW TASK

    private void showCreateNewTask()
    {
        if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
        {
            ((MainProjectFlow)getParentFragment()).showTasksScreen(true);
        }
    }

    /**
     * EventsTitle, StatsItem and ShowMoreItems carry no data; only their type is used, to pick the
     * row layout in getItemViewType.
     */
    class EventsTitle
    {

    }

    class StatsItem
    {

    }

    /**
     * Shows the mixed item list from generateAdapterItems with five view types. 1 is a task, 2 is
     * the show-all/collapse row, 3 is stats, 4 is the events title, and 5 is anything else,
     * meaning an event.
     */
    class TasksInProgressAdapter extends RecyclerView.Adapter<TasksInProgressViewHolder>
    {
        ArrayList<Object> items;

        public TasksInProgressAdapter(ArrayList<Object> items)
        {
            this.items = items;
        }

        public void setItems(ArrayList<Object> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the rows only when events are shown and at least one event exists. Otherwise
         * the current rows stay as they are.
         */
        public void onEventsUpdated()
        {
            if (noTasksInProgress.getVisibility() != View.VISIBLE && allEvents != null && allEvents.size() > 0)
            {
                updateAdapterData();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            Object item = items.get(position);

            if (item instanceof ReTask)
                return 1;
            else if(item instanceof ShowMoreItems)
                return 2;
            else if(item instanceof StatsItem)
                return 3;
            else if(item instanceof EventsTitle)
                return 4;
            else
                return 5;
        }

        @Override
        public TasksInProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = null;

            // Each view type has its own layout. Ids missing from a layout leave the matching
            // holder fields null, and binding touches only the fields of the row's own type.
            switch (viewType)
            {
                case 1: view = LayoutInflater.from(getContext()).inflate(R.layout.tasks_in_progress_list_item, parent, false); break;
                case 2: view = LayoutInflater.from(getContext()).inflate(R.layout.tasks_in_progress_expandcollapse_item, parent, false); break;
                case 3: view = LayoutInflater.from(getContext()).inflate(R.layout.tasks_in_progress_stats_item, parent, false); break;
                case 4: view = LayoutInflater.from(getContext()).inflate(R.layout.tasks_in_progress_list_title, parent, false); break;
                case 5: view = LayoutInflater.from(getContext()).inflate(R.layout.events_list_item, parent, false); break;
            }

            return new TasksInProgressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TasksInProgressViewHolder holder, final int position)
        {
            int type = holder.getItemViewType();

            if(type == 1)
            {
                final ReTask tsk = (ReTask)items.get(position);

                holder.title.setText(tsk.title);
                holder.details.setText(ReTask.getStateName(getContext(), tsk.state));
                holder.details.setBackgroundDrawable(tsk.getStateBackground(getContext()));

                holder.itemView.setOnClickListener(new View.OnClickListener() //show task details screen
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                        {
                            ((MainProjectFlow)getParentFragment()).showTaskDetails(tsk, null, null);
                        }
                    }
                });
            }
            else if(type == 2)
            {
                holder.createNewTask.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showCreateNewTask();
                    }
                });

                // A reused row may still be hidden from a bind with fewer tasks.
                holder.expandCollapse.setVisibility(View.VISIBLE);

                // The toggle is made INVISIBLE rather than GONE when three or fewer tasks are in
                // progress, so the row keeps its layout space. setVisibility above restores it for
                // rows that are reused.
                if(showAllInProgress)
                {
                    holder.expandCollapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
                    holder.title.setText(getString(R.string.collapse));

                    if (tasksInProgress.size() <= 3)
                    {
                        holder.expandCollapse.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        holder.expandCollapse.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Collapse removes the rows between index 3 and this row's
                                // position. With the row at 7, count is 4: indices 3 to 6 are
                                // removed and the row moves back to 3.
                                showAllInProgress = false;
                                // The toggle row is rebound so it shows the new arrow and text.
                                // Its position captured at bind time is what the next click uses.
                                adapter.notifyItemChanged(position);
                                int count = position - 3;
                                adapter.notifyItemRangeRemoved(3, count);

                                //data set modification
                                while (count > 0)
                                {
                                    items.remove(3);
                                    count --;
                                }
                            }
                        });
                    }
                }
                else
                {
                    holder.expandCollapseIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
                    holder.title.setText(getString(R.string.show_all));

                    if (tasksInProgress.size() <= 3)
                    {
                        holder.expandCollapse.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        holder.expandCollapse.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Expand inserts tasksInProgress from index 3 onward at the same
                                // indices. With 6 in progress, count is 3: rows are added at 3, 4
                                // and 5, and the toggle row moves from 3 to 6. The first three
                                // rows come from all project tasks, while the inserted rows come
                                // from tasks in progress.
                                showAllInProgress = true;
                                adapter.notifyItemChanged(position);
                                int count = tasksInProgress.size() - 3;
                                for (int i = 3; i < tasksInProgress.size(); i++)
                                    items.add(i, tasksInProgress.get(i));
                                TasksInProgressAdapter.this.notifyItemRangeInserted(3, count);
                            }
                        });
                    }
                }
            }
            else if(type == 3)
            {

                // The text and the bar come from the counts updateCompletionPercent left in the
                // fragment fields, with the bar's range set to 0 to 100.
                holder.completed.setText(getString(R.string.completed) + " " + completedTasks + " " + getString(R.string.tasks_of) + " " + allTasksCount);

                holder.completionPercent.setText(completionPercent+"%");
                holder.progress.setMax(100);
                holder.progress.setProgress(completionPercent);
            }
            else if (type != 4)
            {

                // The events title (type 4) needs no binding, so every row reaching this branch is
                // cast to ReEvent.
                final ReEvent event = (ReEvent)items.get(position);

                // Both branches set a color because rows are recycled, and a row may keep the
                // previous event's background otherwise.
                if (!event.checked)
                   holder.itemView.setBackgroundColor(getResources().getColor(R.color.light_gray2));
                else
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.white));

                holder.icon.setImageDrawable(event.getImage(getContext()));
                holder.title.setText(event.title);
                holder.author.setText(event.author);

                // The first two elements of the array are joined around the "at" string to form
                // the date line.
                String[] dateTime = DateTimeUtils.dateTimeToReadable(event.createdAt);
                holder.date.setText(dateTime[0] + " " + getString(R.string.at) + " " + dateTime[1]);

                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                        {
                            ((MainProjectFlow)getParentFragment()).onEventSelected(event);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount()
        {
            // items may be null if the adapter was constructed with null.
            if(items == null)
                return 0;

            return items.size();
        }
    }



    /**
     * Looks up every known id in each row view. Fields whose id is absent from that row's layout
     * remain null.
     */
    class TasksInProgressViewHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView title;
        TextView details;

        TextView completed;
        TextView completionPercent;
        ProgressBar progress;

        TextView author;
        TextView date;

        View createNewTask;
        View expandCollapse;
        ImageView expandCollapseIcon;

        public TasksInProgressViewHolder(View itemView)
        {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            details = itemView.findViewById(R.id.details);

            completed = itemView.findViewById(R.id.completed);
            completionPercent = itemView.findViewById(R.id.completion_percent);
            progress = itemView.findViewById(R.id.progress_bar);

            author = itemView.findViewById(R.id.author);
            date = itemView.findViewById(R.id.date);

            createNewTask = itemView.findViewById(R.id.create_new_task);
            expandCollapse = itemView.findViewById(R.id.expand_collapse);
            expandCollapseIcon = itemView.findViewById(R.id.expand_collapse_icon);
        }
    }

    class ShowMoreItems
    {

    }

    /**
     * Only GET_EVENTS_FOR_PROJECTS results are handled. Any other result is ignored.
     */
    ApiRequestCallback callback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse result)
        {
            //events list request
            if (result.requestType == ApiManager.GET_EVENTS_FOR_PROJECTS)
            {
                if(ResponseStatus.isSuccess(result.code))
                {
                    if (result.extra != null)
                    {
                        // result.extra is assumed to hold a List of ReEvent for this request type;
                        // the cast is unchecked.
                        List<ReEvent> eventList = (List<ReEvent>) result.extra;

                        if (eventList != null)
                        {
                            allEvents = eventList;
                            adapter.onEventsUpdated();
                        }
                    }
                }
                else
                {
                    // The error snackbar is attached to the activity's content view, and only
                    // while the fragment has an activity.
                    if(getActivity() != null)
                        DialogUtils.showSnackBarRequestError(result.code, getActivity().findViewById(android.R.id.content), getString(R.string.failed_loading_events));
                }
            }
        }
    };
}
