/*
 * Hosts one project's screens inside a single fragment. A bottom navigation bar swaps section
 * fragments into the section container, and a separate full-screen container lays pickers, editors
 * and detail views over it. onCreateView picks the first screen from the add-document ids, a
 * pending event and the current project, and starts background loads of works, users, expenses and
 * documents; their callbacks refresh the home section when it is current. Child screens call the
 * public show… and on…Changed methods to move around and to pass refreshes to the section held in
 * currentSectionFragment. Back presses go first to the full-screen child, then to the section
 * child, then to the child back stack.
 */
package llc.mis.progres.project;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.create_project.CreateProjectFlow;
import llc.mis.progres.create_project.CreateProjectParamsFragment;
import llc.mis.progres.create_project.CreateProjectStagesFragment;
import llc.mis.progres.create_project.InviteUsersFragment;
import llc.mis.progres.db.models.ReEvent;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.ReUserNotRegistered;
import llc.mis.progres.project.expenses.EditExpenseFragment;
import llc.mis.progres.project.expenses.ExpenseDetailsFragment;
import llc.mis.progres.project.expenses.ExpenseFilter;
import llc.mis.progres.project.expenses.ExpenseFiltersFragment;
import llc.mis.progres.project.expenses.ExpenseSortTypesFragment;
import llc.mis.progres.project.expenses.ExpensesFragment;
import llc.mis.progres.project.files.FileDetailsFragment;
import llc.mis.progres.project.files.FileFilter;
import llc.mis.progres.project.files.FilesFilterFragment;
import llc.mis.progres.project.files.FilesFragment;
import llc.mis.progres.project.files.FilesSortFragment;
import llc.mis.progres.project.files.SwiperFragment;
import llc.mis.progres.project.projectparams.ProjectParamsFragment;
import llc.mis.progres.project.projectparams.TeamMemberInfoFragment;
import llc.mis.progres.project.projectparams.UnregisteredUserInfoFragment;
import llc.mis.progres.project.repair_section.TaskInProgressFragment;
import llc.mis.progres.project.settings_section.ConfirmSmsCodeScreen;
import llc.mis.progres.project.settings_section.ProfileEditFragment;
import llc.mis.progres.project.settings_section.ProfileFragment;
import llc.mis.progres.project.tasks_section.AddFileToTaskFragment;
import llc.mis.progres.project.tasks_section.StagesFragment;
import llc.mis.progres.project.tasks_section.TaskDetailsFragment;
import llc.mis.progres.services.FCMService;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class MainProjectFlow extends Fragment implements OnBackPressedListener {

    private static String TAG = "MainProjectFlow";

    /**
     * Both are kept from onCreateView so that openFile can pass them to SwiperFragment.
     */
    ViewGroup container;
    LayoutInflater inflater;

    AHBottomNavigation navigationMenu;
    /**
     * Its visibility is the flag that OnBackPressedEvent and the show methods read to tell whether
     * an overlay is open. A VISIBLE container with no fragment in it still counts as open.
     */
    View fullScreenContainer;

    /**
     * Set only by the second factory. getProject prefers this event's project. showTaskInProgress
     * opens the event's screen once and then clears the field, so later visits to the home tab do
     * not reopen it.
     */
    private ReEvent event;

    /**
     * Back handlers that child screens can register. This class only asks them in
     * OnBackPressedEvent and clears them when it swaps the matching screen, so a handler from a
     * removed fragment is not asked later.
     */
    public OnBackPressedListener childBackPressedListener;
    public OnBackPressedListener fullScreenChildBackPressedListener;

    /**
     * Lazy cache filled by getProject. The init… runnables read currentProject.id directly, so
     * getProject must have filled it first, as initDataForProject does before it starts them.
     */
    private ReProject currentProject;
    /**
     * The fragment that on…Changed, onFileLoaded, onTaskChanged and the load callbacks pass
     * refreshes to. Each of them checks its type first and does nothing when the type does not
     * match.
     */
    public Fragment currentSectionFragment;
    /**
     * 0 means no document is being added. -1 means a document is added without a task. Any other
     * value is a task id looked up in CurrentProjectHolder. For addDocExpenseId, 0 means none.
     */
    private long addDocTaskId;
    private long addDocExpenseId;
    /**
     * Stops a nested resetStart run from starting while an earlier run is still emptying the back
     * stack.
     */
    private boolean poppingBack = false;

    /**
     * Factory for the normal start. Both ids are stored before onCreateView reads them; pass 0 for
     * both to open the project's home or the project chooser.
     */
    public static MainProjectFlow newInstance(final long addDocTaskId, long addDocExpenseId) {
        MainProjectFlow fragment = new MainProjectFlow();
        fragment.addDocTaskId = addDocTaskId;
        fragment.addDocExpenseId = addDocExpenseId;
        return fragment;
    }

    /**
     * Same as the other factory, but also keeps an event. The event's project and screen are used
     * the first time the home section is shown.
     */
    public static MainProjectFlow newInstance(final long addDocTaskId, long addDocExpenseId, ReEvent event) {
        MainProjectFlow fragment = new MainProjectFlow();
        fragment.addDocTaskId = addDocTaskId;
        fragment.addDocExpenseId = addDocExpenseId;
        fragment.event = event;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;

        View view = inflater.inflate(R.layout.project_flow_container, container, false);
        fullScreenContainer = view.findViewById(R.id.full_screen_container);
        navigationMenu = view.findViewById(R.id.nav_menu);

        // With no current project but child fragments still present (a recreated view), the old
        // back stack is emptied one entry at a time and the chooser is shown. No data is loaded
        // and no menu is built on this path.
        ReProject currentUsedProject = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (currentUsedProject == null && fragments.size() > 0) {
            while (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStackImmediate();
            }
            showFullScreenChooseProjectFragment();
            return view;
        }

        // Loading starts before the menu is built. The tab selections below need the five menu
        // items that initMenu adds.
        initDataForProject();
        initMenu();

        // Only the call is made here; its return value is not used.
        CurrentProjectHolder.getInstance().getAllProjects();

        if (addDocExpenseId != 0) {
            showFullScreenExpenseDetails(CurrentProjectHolder.getInstance().getExpense(addDocExpenseId));
        } else if (addDocTaskId != 0) {
            // The Tasks tab is only highlighted: passing false skips the tab listener, so no
            // StagesFragment is made and showTaskDetails fills the section instead.
            navigationMenu.setCurrentItem(1, false);
            ReTask task = null;
            // -1 means a document is added without a task
            if (addDocTaskId != -1) {
                task = CurrentProjectHolder.getInstance().getTask(addDocTaskId);
                showTaskDetails(task, null, "files");
            }
            // The add-document overlay opens in both cases. With addDocTaskId -1 the task stays
            // null, and no task details sit underneath.
            showFullscreenAddTaskDocument(task);
        } else if (CurrentProjectHolder.getInstance().getCurrentUsedProject() != null &&
                User.getInstance().getCurrentSelectedProjectId() != 0) {
            // A selected project with a null or empty stage list goes into the create-project
            // flow. Otherwise tab 0 is selected through the one-argument form, which fires the tab
            // listener and so builds TaskInProgressFragment.
            if (CurrentProjectHolder.getInstance().getCurrentUsedProject().stages == null ||
                    CurrentProjectHolder.getInstance().getCurrentUsedProject().stages.size() == 0) {
                showFullScreenCreateProject();
            } else {
                navigationMenu.setCurrentItem(0);
            }
        } else {
            showFullScreenChooseProjectFragment();
        }

        // Registers this fragment with the activity's static back hook, so the activity's back
        // presses reach OnBackPressedEvent.
        if (getActivity() != null && getActivity() instanceof MainAppActivity) {
            MainAppActivity.onBackPressedListener = this;
        }

        if (getActivity() != null && getActivity() instanceof MainAppActivity)
            ((MainAppActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.white));

        // Hides the bottom bar while the keyboard is open, but only when TaskDetailsFragment is
        // the current section. For any other section the listener returns early and leaves the
        // bar's visibility as it is.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (currentSectionFragment == null || !(currentSectionFragment instanceof TaskDetailsFragment))
                    return;

                if (isOpen) {
                    navigationMenu.setVisibility(View.GONE);
                } else {
                    navigationMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        FCMService.getInstance().updateToken();

        // Clears the stored guest flag whenever isGuestByName is false. A guest by name keeps
        // whatever flag was stored.
        if (!User.getInstance().isGuestByName()) {
            User.getInstance().setIsGuest(false);
        }

        return view;
    }

    /**
     * Resolves the project in this order: the cached field, the pending event's project, then the
     * holder's current project. Only the last case opens the chooser and returns null. An event
     * whose project id is not found also yields null, but shows no chooser.
     */
    private ReProject getProject() {
        if (currentProject != null)
            return currentProject;

        if (event != null) {
            return currentProject = CurrentProjectHolder.getInstance().getProjectById(event.projectId);
        }

        if (CurrentProjectHolder.getInstance().getCurrentUsedProject() == null) {
            showFullScreenChooseProjectFragment();
            return null;
        }
        currentProject = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        return currentProject;
    }

    @Override
    public boolean OnBackPressedEvent() {
        if (fullScreenContainer.getVisibility() == View.VISIBLE && isAdded()) {
            if (fullScreenChildBackPressedListener != null) {
                if (fullScreenChildBackPressedListener.OnBackPressedEvent())
                    return true;
            }
            Fragment fullScreenContainerFragment = getChildFragmentManager().findFragmentById(R.id.full_screen_container);
            if (fullScreenContainerFragment != null && fullScreenContainerFragment instanceof CreateProjectStagesFragment) {
                return false;
            } else if (fullScreenContainerFragment != null && fullScreenContainerFragment instanceof ChooseProjectFragment) {
                return false;
            } else {
                hideFullScreen();
                return true;
            }
        }
        if (childBackPressedListener != null) {
            if (childBackPressedListener.OnBackPressedEvent())
                return true;
        }
        // Pops only while more than one entry remains. With one or none, back opens the chooser
        // instead of emptying the stack, so the section area is never left blank by a back press.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            if (!isAdded())
                return false;
            getChildFragmentManager().popBackStack();
            return true;
        } else {
            if (!isAdded())
                return false;
            showFullScreenChooseProjectFragment();
            return true;
        }
    }

    /**
     * Starts four independent background jobs. Each one hands its request to a further
     * AsyncTask.execute, so a request is issued two hops away from this thread. Events are not
     * loaded here; showTaskInProgress loads them. Returns early without a project, which also
     * keeps the runnables from reading a null currentProject.
     */
    private void initDataForProject() {
        if (getProject() == null)
            return;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP works START 0 ", DateTimeUtils.getTS());
                initWorks();
            }
        });

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP users START 0 ", DateTimeUtils.getTS());
                initUserAndRoles();
            }
        });

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP expenses START 0 ", DateTimeUtils.getTS());
                initExpenses();
            }
        });

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP docs START 0 ", DateTimeUtils.getTS());
                initDocs();
            }
        });
    }

    /**
     * worksCallback to docsCallback refresh only a TaskInProgressFragment. The key tells it which
     * data set arrived: tasks, events, users, expenses or docs. When another section is shown, the
     * result is not passed on.
     */
    ApiRequestCallback worksCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            Log.d("TIMESTAMP FINISH tasks 0", DateTimeUtils.getTS());
            if (currentSectionFragment instanceof TaskInProgressFragment) {
                Log.d("TIMESTAMP FINISH tasks 1", DateTimeUtils.getTS());
                ((TaskInProgressFragment) currentSectionFragment).updateUI("tasks");
            }
        }
    };

    /**
     * Relies on currentProject already being set by getProject in initDataForProject. Called
     * directly without a project, the runnable would read a null field.
     */
    private void initWorks() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP works START 1", DateTimeUtils.getTS());
                ApiManager.getInstance().getProjectWorks(currentProject.id, worksCallback);
            }
        });
    }

    /**
     * Same pattern as the other callbacks, with the key "events". It is used by initEvents, which
     * showTaskInProgress calls before creating the home section.
     */
    ApiRequestCallback eventsCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            Log.d("TIMESTAMP events FINISH 0", DateTimeUtils.getTS());
            if (currentSectionFragment instanceof TaskInProgressFragment) {
                Log.d("TIMESTAMP events FINISH 1", DateTimeUtils.getTS());
                ((TaskInProgressFragment) currentSectionFragment).updateUI("events");
            }
        }
    };

    /**
     * Unlike the other loaders, this one runs on the caller's thread and calls getProject itself,
     * because showTaskInProgress calls it without initDataForProject.
     */
    private void initEvents() {
        if (getProject() == null)
            return;

        ApiManager.getInstance().getEventsForProject(currentProject.id, eventsCallback);
    }

    ApiRequestCallback usersCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            Log.d("TIMESTAMP FINISH users 0", DateTimeUtils.getTS());
            if (currentSectionFragment instanceof TaskInProgressFragment) {
                Log.d("TIMESTAMP FINISH users 1", DateTimeUtils.getTS());
                ((TaskInProgressFragment) currentSectionFragment).updateUI("users");
            }
        }
    };

    /**
     * Same two-hop background pattern as initWorks. It depends on currentProject having been set
     * beforehand.
     */
    private void initUserAndRoles() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP users START 1 ", DateTimeUtils.getTS());
                ApiManager.getInstance().getProjectsUsersAndRoles(currentProject.id, usersCallback);
            }
        });
    }

    ApiRequestCallback expensesCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            Log.d("TIMESTAMP FINISH expenses 0", DateTimeUtils.getTS());
            if (currentSectionFragment instanceof TaskInProgressFragment) {
                Log.d("TIMESTAMP FINISH expenses 1", DateTimeUtils.getTS());
                ((TaskInProgressFragment) currentSectionFragment).updateUI("expenses");
            }
        }
    };

    /**
     * Loads the project's expenses in the background. currentProject must already be set.
     */
    private void initExpenses() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP expenses START 1", DateTimeUtils.getTS());
                ApiManager.getInstance().getExpensesForProject(currentProject.id, expensesCallback);
            }
        });
    }

    ApiRequestCallback docsCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            Log.d("TIMESTAMP FINISH docs 0", DateTimeUtils.getTS());
            if (currentSectionFragment instanceof TaskInProgressFragment) {
                Log.d("TIMESTAMP FINISH docs 1", DateTimeUtils.getTS());
                ((TaskInProgressFragment) currentSectionFragment).updateUI("docs");
            }
        }
    };

    /**
     * Loads the project's documents in the background. currentProject must already be set.
     */
    private void initDocs() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("TIMESTAMP docs START 1", DateTimeUtils.getTS());
                ApiManager.getInstance().getDocsForProject(currentProject.id, docsCallback);
            }
        });
    }

    /**
     * Adds five tabs in a fixed order: 0 project home, 1 tasks, 2 documents, 3 spendings, 4 more.
     * onCreateView, updateNavMenuStatus callers and resetStart use these indices, so reordering
     * the items would change what those calls open.
     */
    private void initMenu() {
        navigationMenu.setInactiveColor(getResources().getColor(R.color.gray_login));
        navigationMenu.setAccentColor(getResources().getColor(R.color.main_blue));
        navigationMenu.setForceTint(true);

        AHBottomNavigationItem home = new AHBottomNavigationItem(R.string.project, R.drawable.home_nav_icon, R.color.gray_login);
        AHBottomNavigationItem tasks = new AHBottomNavigationItem(R.string.tasks, R.drawable.tasks_nav_icon, R.color.gray_login);
        AHBottomNavigationItem files = new AHBottomNavigationItem(R.string.documents, R.drawable.files_nav_icon, R.color.gray_login);
        AHBottomNavigationItem spending = new AHBottomNavigationItem(R.string.spendings, R.drawable.money, R.color.gray_login);
        AHBottomNavigationItem menu = new AHBottomNavigationItem(R.string.more_tab, R.drawable.humb_nav_icon, R.color.gray_login);

        navigationMenu.addItem(home);
        navigationMenu.addItem(tasks);
        navigationMenu.addItem(files);
        navigationMenu.addItem(spending);
        navigationMenu.addItem(menu);
        navigationMenu.setTitleState(AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE);

        // wasSelected is not checked, so tapping the active tab again builds a fresh section
        // fragment and reloads its data. Returning true accepts every selection.
        navigationMenu.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                switch (position) {
                    case 0:
                        showTaskInProgress();
                        break;
                    case 1:
                        showTasksScreen(false);
                        break;
                    case 2:
                        showFilesScreen();
                        break;
                    case 3:
                        showExpensesScreen();
                        break;
                    case 4:
                        showSettings();
                        break;
                }
                return true;

            }
        });
    }

    /**
     * Lets child screens sync the highlighted tab. Nothing happens when the bar is not built yet
     * or already shows the item, so the listener is not fired twice for the same tab.
     */
    public void updateNavMenuStatus(int item, boolean useCallback) {
        if (navigationMenu != null && navigationMenu.getCurrentItem() != item)
            navigationMenu.setCurrentItem(item, useCallback);
    }

    /**
     * Highlights the tab only; the listener is not called, so the current section stays.
     */
    public void updateNavMenuStatus(int item) {
        updateNavMenuStatus(item, false);
    }

    /**
     * Clears both back handlers before the swap. A selected project id of 0 sends the user to the
     * chooser. Otherwise events are requested and the home section is added under the back-stack
     * name "TaskInProgressFragment".
     */
    public void showTaskInProgress() {
        childBackPressedListener = null;
        fullScreenChildBackPressedListener = null;
        if (User.getInstance().getCurrentSelectedProjectId() == 0) {
            showFullScreenChooseProjectFragment();
        } else {
            initEvents();
            currentSectionFragment = TaskInProgressFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.section_container, currentSectionFragment).
                    addToBackStack("TaskInProgressFragment").commit();
        }

        if (fullScreenContainer.getVisibility() == View.VISIBLE)
            hideFullScreen();

        // A pending event opens its screen on top of the home section. The holder's current
        // project is then set to the event's project, and the event is cleared so that it is
        // handled only once.
        if (event != null) {
            onEventSelected(event);
            ReProject projectById = CurrentProjectHolder.getInstance().getProjectById(event.projectId);
            CurrentProjectHolder.getInstance().setCurrentUsedProject(projectById);
            event = null;
        }
    }

    /**
     * createNewTask is passed on to StagesFragment unchanged. The works request uses the holder's
     * current project, while the fragment gets getProject(), which may still be the cached or
     * event project.
     */
    public void showTasksScreen(boolean createNewTask) {
        childBackPressedListener = null;
        fullScreenChildBackPressedListener = null;
        if (User.getInstance().getCurrentSelectedProjectId() == 0) {
            showFullScreenChooseProjectFragment();
            return;
        }
        ApiManager.getInstance().getProjectWorks(CurrentProjectHolder.getInstance().getCurrentUsedProject().id, worksCallback);
        currentSectionFragment = StagesFragment.newInstance(getProject(), createNewTask);
        getChildFragmentManager().beginTransaction().replace(R.id.section_container, currentSectionFragment).
                addToBackStack(null).commit();
        if (fullScreenContainer.getVisibility() == View.VISIBLE)
            hideFullScreen();
    }

    public void showTaskDetails(ReTask task, String group) {
        showTaskDetails(task, null, group);
    }

    public void showTaskDetails(ReTask task, ReStage fromStage) {
        showTaskDetails(task, fromStage, null);
    }

    /**
     * Each details screen gets its own back-stack entry named after the fragment instance, so back
     * returns to the previous section. The group string is passed on to TaskDetailsFragment;
     * "files" and "notes" are the values used in this class.
     */
    public void showTaskDetails(ReTask task, ReStage fromStage, String group) {
        childBackPressedListener = null;
        currentSectionFragment = TaskDetailsFragment.newInstance(task, fromStage, group);
        if (User.getInstance().getCurrentSelectedProjectId() == 0) {
            showFullScreenChooseProjectFragment();
            return;
        }
        getChildFragmentManager().beginTransaction().replace(R.id.section_container, currentSectionFragment).
                addToBackStack(currentSectionFragment.toString()).commit();

        if (fullScreenContainer.getVisibility() == View.VISIBLE)
            hideFullScreen();
    }

    /**
     * This section is swapped in without a back-stack entry, so it does not add to the count that
     * OnBackPressedEvent compares with 1. Documents are refreshed through docsCallback.
     */
    public void showFilesScreen() {
        childBackPressedListener = null;
        currentSectionFragment = FilesFragment.newInstance();
        if (User.getInstance().getCurrentSelectedProjectId() == 0) {
            showFullScreenChooseProjectFragment();
            return;
        }
        ApiManager.getInstance().getDocsForProject(CurrentProjectHolder.getInstance().getCurrentUsedProject().id, docsCallback);
        getChildFragmentManager().beginTransaction().replace(R.id.section_container, currentSectionFragment).commit();
        if (fullScreenContainer.getVisibility() == View.VISIBLE)
            hideFullScreen();
    }

    /**
     * Like the documents section, this one adds no back-stack entry. The expenses refresh goes
     * through expensesCallback.
     */
    public void showExpensesScreen() {
        childBackPressedListener = null;
        currentSectionFragment = ExpensesFragment.newInstance();
        if (User.getInstance().getCurrentSelectedProjectId() == 0) {
            showFullScreenChooseProjectFragment();
            return;
        }
        ApiManager.getInstance().getExpensesForProject(CurrentProjectHolder.getInstance().getCurrentUsedProject().id, expensesCallback);
        getChildFragmentManager().beginTransaction().replace(R.id.section_container, currentSectionFragment).commit();
        if (fullScreenContainer.getVisibility() == View.VISIBLE)
            hideFullScreen();
    }

    /**
     * Refreshes users and roles before opening project settings at their default tab.
     */
    public void showSettings() {
        childBackPressedListener = null;
        currentSectionFragment = ProjectParamsFragment.newInstance();
        if (User.getInstance().getCurrentSelectedProjectId() == 0) {
            showFullScreenChooseProjectFragment();
            return;
        }
        ApiManager.getInstance().getProjectsUsersAndRoles(CurrentProjectHolder.getInstance().getCurrentUsedProject().id, usersCallback);
        getChildFragmentManager().beginTransaction().replace(R.id.section_container, currentSectionFragment).
                addToBackStack(null).commit();
        if (fullScreenContainer.getVisibility() == View.VISIBLE)
            hideFullScreen();
    }

    /**
     * Opens settings at a given tab, such as TAB_INFO or TAB_TEAM from onEventSelected. Unlike the
     * no-argument form, it makes no users request.
     */
    public void showSettings(int goToTab) {
        childBackPressedListener = null;
        currentSectionFragment = ProjectParamsFragment.newInstance(goToTab);
        if (User.getInstance().getCurrentSelectedProjectId() == 0) {
            showFullScreenChooseProjectFragment();
            return;
        }
        getChildFragmentManager().beginTransaction().replace(R.id.section_container, currentSectionFragment).
                addToBackStack(null).commit();
        if (fullScreenContainer.getVisibility() == View.VISIBLE)
            hideFullScreen();
    }

    /**
     * The chooser is added to the back stack and made visible. OnBackPressedEvent refuses to
     * dismiss it, so back cannot leave a user without a project.
     */
    public void showFullScreenChooseProjectFragment() {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, ChooseProjectFragment.newInstance()).addToBackStack(null).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Differs from showFullScreenCreateProjectStages only in the second argument given to
     * CreateProjectFlow.newInstance: 0 here and 2 there. Both work on the holder's current
     * project.
     */
    public void showFullScreenCreateProject() {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, CreateProjectFlow.newInstance(CurrentProjectHolder.getInstance().getCurrentUsedProject(), 0)).addToBackStack(null).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullScreenCreateProjectStages() {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, CreateProjectFlow.newInstance(CurrentProjectHolder.getInstance().getCurrentUsedProject(), 2)).addToBackStack(null).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * This overlay and the others without addToBackStack are replaced in place. Back while they
     * are visible goes through OnBackPressedEvent, which hides the container and removes the
     * fragment.
     */
    public void showFullScreenProfileFragment(ReExpense fromExpense) {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, ProfileFragment.newInstance(fromExpense)).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullScreenConfirmSms() {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, ConfirmSmsCodeScreen.newInstance()).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Clears currentSectionFragment, so the refresh methods ignore the section underneath until
     * another section is shown.
     */
    public void showFullscreenTasksStage(ReStage stage) {
        currentSectionFragment = null;
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, TasksCategoryFragment.newInstance(stage)).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Drops one section entry when more than one exists, then lays the stage's task list over what
     * remains.
     */
    public void goBackToStageTasks(ReStage stage) {
        childBackPressedListener = null;
        if (getChildFragmentManager().getBackStackEntryCount() > 1)
            getChildFragmentManager().popBackStack();
        showFullscreenTasksStage(stage);
    }

    public void showFullScreenEditTask(ReStage stage, ReTask task) {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, EditTaskFragment.newInstance(task, stage)).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullScreenProfileEdit() {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, ProfileEditFragment.newInstance()).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullScreenTeamMemberProfile(ReUser user, ReExpense fromExpense) {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, TeamMemberInfoFragment.newInstance(user, fromExpense)).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullScreenInviteProfile(ReUserNotRegistered invitedUser) {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, UnregisteredUserInfoFragment.newInstance(invitedUser)).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The tag "AddFileToTaskFragment" is how onFileListChanged finds this overlay and removes it.
     * A null task is allowed and means the document is added without a task.
     */
    public void showFullscreenAddTaskDocument(ReTask task) {
        fullScreenChildBackPressedListener = null;
        AddFileToTaskFragment fragment = AddFileToTaskFragment.newInstance(task);
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, fragment, "AddFileToTaskFragment").commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullscreenAddSpending(ReTask task) {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, EditExpenseFragment.newInstance(task)).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Detail overlays are added to the back stack under the fragment's own name, so they stay
     * reachable through popBackStack as well as through hideFullScreen.
     */
    public void showFullScreenExpenseDetails(ReExpense spending) {
        fullScreenChildBackPressedListener = null;
        ExpenseDetailsFragment fragment = ExpenseDetailsFragment.newInstance(spending);
        getChildFragmentManager().beginTransaction().addToBackStack(fragment.toString()).replace(R.id.full_screen_container, fragment).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullscreenFileDetails(ReFile file) {
        fullScreenChildBackPressedListener = null;
        FileDetailsFragment fragment = FileDetailsFragment.newInstance(file);
        getChildFragmentManager().beginTransaction().addToBackStack(fragment.toString()).replace(R.id.full_screen_container, fragment).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullscreenFileDetails(ReTask task, ReFile file) {
        fullScreenChildBackPressedListener = null;
        FileDetailsFragment fragment = FileDetailsFragment.newInstance(file, task);
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, fragment).addToBackStack(fragment.toString()).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * fromExpense is passed on to FileDetailsFragment along with the expense and the file.
     */
    public void showFullscreenFileDetails(ReExpense expense, ReFile file, boolean fromExpense) {
        fullScreenChildBackPressedListener = null;
        FileDetailsFragment fragment = FileDetailsFragment.newInstance(file, expense, fromExpense);
        getChildFragmentManager().beginTransaction().addToBackStack(fragment.toString()).replace(R.id.full_screen_container, fragment).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullScreenInvite() {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, InviteUsersFragment.newInstance(getProject())).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    public void showFullscreenProjectEdit() {
        fullScreenChildBackPressedListener = null;
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, CreateProjectParamsFragment.newInstance(CurrentProjectHolder.getInstance().getCurrentUsedProject())).commit();
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The sort and filter pickers are committed with commitNow, so the fragment is attached as
     * soon as this method returns. Unlike the other overlays, they leave
     * fullScreenChildBackPressedListener unchanged.
     */
    public void showFullScreenFileSortTypes() {
        fullScreenContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, FilesSortFragment.newInstance()).commitNow();
    }

    /**
     * Hands the caller's current filter list to the picker.
     */
    public void showFullScreenFileFilters(List<FileFilter> currentFilters) {
        fullScreenContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, FilesFilterFragment.newInstance(currentFilters)).commitNow();
    }

    public void showFullScreenExpenseSortTypes() {
        fullScreenContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, ExpenseSortTypesFragment.newInstance()).commitNow();
    }

    public void showFullScreenExpenseFilters(List<ExpenseFilter> currentFilters) {
        fullScreenContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().replace(R.id.full_screen_container, ExpenseFiltersFragment.newInstance(currentFilters)).commitNow();
    }

    /**
     * Hides the container and removes only the fragment now in it. Back-stack entries that the
     * overlays added are left in place.
     */
    public void hideFullScreen() {
        fullScreenContainer.setVisibility(View.GONE);
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.full_screen_container);
        if (fragment != null)
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * Passes a task change only to an open TaskDetailsFragment; other sections are not told.
     */
    public void onTaskChanged() {
        if (currentSectionFragment == null || !(currentSectionFragment instanceof TaskDetailsFragment))
            return;
        ((TaskDetailsFragment) currentSectionFragment).onTaskChanged();
    }

    /**
     * Removes the task from every stage of the cached project whose works list contains it.
     * List.remove(Object) drops the first equal element in each list. A null project or null lists
     * make this a no-op.
     */
    public void removeTask(ReTask task) {
        ReProject project = getProject();

        if (project != null && project.stages != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null && project.stages.get(i).works.contains(task)) {
                    project.stages.get(i).works.remove(task);
                }
            }
        }
    }

    /**
     * Picks a screen for an event, and the first matching check wins: project change, user added
     * or removed, task, file, expense file, then expense. An event that matches none does nothing.
     */
    public void onEventSelected(ReEvent event) {
        if (event.isProjectChangedEvent()) {
            showSettings(ProjectParamsFragment.TAB_INFO);
        } else if (event.isUserAddedEvent() || event.isUserRemovedEvent()) {
            showSettings(ProjectParamsFragment.TAB_TEAM);
        } else if (event.isTaskEvent()) {
            checkAndLoadOrShowTask(event.entityId, "notes");
        } else if (event.isFileEvent()) {
            // A file stored locally opens at once. Otherwise it is fetched from the server, and a
            // failed response or a reply that is not a ReFile shows a snackbar with the response
            // code.
            final ReFile file = ReFile.loadById(event.entityId);
            if (file != null) {
                openFile(file);
            } else {
                ApiManager.getInstance().getFileById(event.entityId, new ApiRequestCallback() {
                    @Override
                    public void onApiRequestResult(ApiResponse response) {
                        if (ResponseStatus.isSuccess(response.code)) {
                            if (response.extra instanceof ReFile) {
                                openFile((ReFile) response.extra);
                            } else {
                                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_doc));
                            }
                        } else {
                            DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_doc));
                        }
                    }
                });
            }
        } else if (event.isExpenseFileEvent()) {
            // Needs the file stored locally with a non-zero spendingId; otherwise nothing happens.
            // If the expense is not in the holder, it is fetched first, and on success the locally
            // loaded file rf is opened, not the response.
            final ReFile rf = ReFile.loadById(event.entityId);
            if (rf != null && rf.spendingId != 0) {
                if (CurrentProjectHolder.getInstance().getExpense(rf.spendingId) != null) {
                    openFile(rf);
                } else {
                    ApiManager.getInstance().getExpenseById(rf.spendingId, new ApiRequestCallback() {
                        @Override
                        public void onApiRequestResult(ApiResponse response) {
                            if (ResponseStatus.isSuccess(response.code)) {
                                if (response.extra != null && response.extra instanceof ReExpense) {
                                    openFile(rf);
                                } else {
                                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_expense));
                                }
                            } else {
                                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_expense));
                            }
                        }
                    });
                }
            }
        } else if (event.isExpenseEvent()) {
            checkAndLoadOrShowExpense(event.entityId);
        }
    }

    /**
     * A content type containing "image" (for example "image/png") opens the swiper with a one-item
     * list holding this file. Any other type opens the details overlay.
     */
    private void openFile(final ReFile file) {
        if (file.contentType.contains("image")) {
            SwiperFragment.newInstance(file, new ArrayList<ReFile>() {{
                add(file);
            }}, inflater, container, getContext(), this).createSwiper();
        } else
            showFullscreenFileDetails(file);
    }

    /**
     * Uses the task from the cached project when present, and asks the server for it otherwise,
     * also when the project is not stored here.
     */
    private void checkAndLoadOrShowTask(long taskID, String sectionToOpen) {
        ReTask task = getProject() != null ? getProject().getTask(taskID) : null;
        if (task == null)
            loadAndShowTask(taskID, sectionToOpen);
        else {
            showTaskDetailsForEventSection(task, sectionToOpen);
        }
    }

    /**
     * Uses the expense from the holder when present; otherwise it is fetched and then shown.
     */
    private void checkAndLoadOrShowExpense(long expenseID) {
        ReExpense expense = CurrentProjectHolder.getInstance().getExpense(expenseID);
        if (expense == null) {
            loadAndShowExpense(expenseID);
        } else {
            showFullScreenExpenseDetails(expense);
        }
    }

    /**
     * A success whose extra is a ReTask opens that task in the requested section. Success with
     * another extra and any failure both show the task-loading snackbar with the response code.
     */
    private void loadAndShowTask(long taskID, final String sectionToOpen) {
        ApiManager.getInstance().getTask(taskID, new ApiRequestCallback() {
            @Override
            public void onApiRequestResult(ApiResponse response) {
                if (ResponseStatus.isSuccess(response.code)) {
                    if (response.extra != null && response.extra instanceof ReTask) {
                        showTaskDetailsForEventSection((ReTask) response.extra, sectionToOpen);
                    } else {
                        DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_task));
                    }
                } else {
                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_task));
                }
            }
        });
    }

    /**
     * Success with a ReExpense extra opens its details overlay. Any other outcome shows the
     * expense-loading snackbar.
     */
    private void loadAndShowExpense(long expenseId) {
        ApiManager.getInstance().getExpenseById(expenseId, new ApiRequestCallback() {
            @Override
            public void onApiRequestResult(ApiResponse response) {
                if (ResponseStatus.isSuccess(response.code)) {
                    if (response.extra != null && response.extra instanceof ReExpense) {
                        showFullScreenExpenseDetails((ReExpense) response.extra);
                    } else {
                        DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_expense));
                    }
                } else {
                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_expense));
                }
            }
        });
    }

    /**
     * A new task opens its edit overlay only for the owner, a manager, its author (an authorId of
     * 0 never matches) or its performer, and only if the holder finds its stage. Otherwise nothing
     * is shown. Tasks that are not new open their details at the requested section.
     */
    private void showTaskDetailsForEventSection(ReTask task, String sectionToOpen) {
        if (task == null)
            return;

        if (task.isNew()) {
            if (User.getInstance().isProjectOwner() || User.getInstance().isProjectManager() ||
                    (task.authorId != 0 && task.authorId == User.getInstance().getId()) ||
                    task.performerId == User.getInstance().getId()) {

                ReStage stageForTask = CurrentProjectHolder.getInstance().getStageForTask(task);
                if (stageForTask != null)
                    showFullScreenEditTask(stageForTask, task);
            }
        } else {
            showTaskDetails(task, null, sectionToOpen);
        }
    }

    /**
     * Hides the container, but removes only the add-document fragment, found by its tag.
     * commitAllowingStateLoss lets that removal proceed after the state has been saved instead of
     * throwing. The change is then passed to a task details or documents section.
     */
    public void onFileListChanged() {
        fullScreenContainer.setVisibility(View.GONE);
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment addDocFragment = childFragmentManager.findFragmentByTag("AddFileToTaskFragment");
        if (addDocFragment != null)
            childFragmentManager.beginTransaction().remove(addDocFragment).commitAllowingStateLoss();
        if (currentSectionFragment != null && currentSectionFragment instanceof TaskDetailsFragment)
            ((TaskDetailsFragment) currentSectionFragment).onFileListChanged();
        else if (currentSectionFragment != null && currentSectionFragment instanceof FilesFragment) {
            ((FilesFragment) currentSectionFragment).onFileListChanged(null);
        }
    }

    /**
     * Only hides the container; the picker fragment stays attached until the next replace or
     * hideFullScreen.
     */
    public void onFileSortOrFiltersChanged() {
        fullScreenContainer.setVisibility(View.GONE);
        if (currentSectionFragment != null && currentSectionFragment instanceof FilesFragment) {
            ((FilesFragment) currentSectionFragment).onSortOrFiltersChanged();
        }
    }

    public void onExpenseSortOrFiltersChanged() {
        fullScreenContainer.setVisibility(View.GONE);
        if (currentSectionFragment != null && currentSectionFragment instanceof ExpensesFragment) {
            ((ExpensesFragment) currentSectionFragment).onSortOrFiltersChanged();
        }
    }

    /**
     * Leaves the overlay as it is and passes the changed expense to an expenses or task details
     * section.
     */
    public void onExpenseFileListChanged(ReExpense expense) {
        if (currentSectionFragment != null && currentSectionFragment instanceof ExpensesFragment)
            ((ExpensesFragment) currentSectionFragment).onExpenseChanged(expense);
        else if (currentSectionFragment != null && currentSectionFragment instanceof TaskDetailsFragment)
            ((TaskDetailsFragment) currentSectionFragment).onExpenseChanged(expense);
    }

    /**
     * hideFullscreenDetails chooses whether the overlay is also removed before the section is
     * told.
     */
    public void onSpendingsListChanged(boolean hideFullscreenDetails) {
        if (hideFullscreenDetails)
            hideFullScreen();
        if (currentSectionFragment != null && currentSectionFragment instanceof TaskDetailsFragment) {
            ((TaskDetailsFragment) currentSectionFragment).onExpensesListChanged();
        } else if (currentSectionFragment != null && currentSectionFragment instanceof ExpensesFragment) {
            ((ExpensesFragment) currentSectionFragment).onSpendingsListChanged(null);
        }
    }

    public void onFileLoaded(ReFile file) {
        if (currentSectionFragment != null && currentSectionFragment instanceof TaskDetailsFragment) {
            ((TaskDetailsFragment) currentSectionFragment).onFileLoaded();
        } else if (currentSectionFragment != null && currentSectionFragment instanceof FilesFragment) {
            ((FilesFragment) currentSectionFragment).onFileLoaded(file);
        }
    }

    /**
     * Removes the overlay, then refreshes the team list when settings are the current section.
     */
    public void onUsersInProjectChanged() {
        hideFullScreen();
        if (currentSectionFragment != null && currentSectionFragment instanceof ProjectParamsFragment) {
            ((ProjectParamsFragment) currentSectionFragment).onUsersChanged();
        }
    }

    public void onProjectUpdated() {
        fullScreenContainer.setVisibility(View.GONE);
        if (currentSectionFragment != null && currentSectionFragment instanceof ProjectParamsFragment) {
            ((ProjectParamsFragment) currentSectionFragment).onProjectUpdated();
        }
    }

    /**
     * Posted through a Handler on the current thread's Looper, so the reset runs after the caller
     * finishes. Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the stack; the loop
     * repeats until the count is zero.
     */
    public void resetStart() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || poppingBack)
                    return;
                poppingBack = true;
                while (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Moving off another tab fires the listener, which builds the home section. When
                // tab 0 is already current, showTaskInProgress is called directly instead.
                if (navigationMenu.getCurrentItem() != 0) {
                    navigationMenu.setCurrentItem(0);
                } else {
                    showTaskInProgress();
                }
                poppingBack = false;
            }
        });
    }
}
