/*
 * Keeps one process-wide holder for the cached project list and the project the user has selected,
 * and answers lookups and edits on that project's stage → task → expense/file tree. The selection
 * itself is User's current-selected-project id: getCurrentUsedProject reads that id and reloads
 * the matching project from the database when the id is in the cached list, and most other methods
 * start by calling it. Edits match tasks, expenses and files with equals() and change the
 * in-memory lists; only some paths persist through saveToDb or delete. Until getAllProjects or
 * setAllProjects fills the cache, getCurrentUsedProject cannot reload a project.
 */
package llc.mis.progres;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.util.UsersUtil;

/**
 * This singleton must hold correct version of current project.
 * This class can load only on one particular project.
 */
public class CurrentProjectHolder {
    /**
     * Volatile so the unlocked first read in getInstance sees a fully built holder published by
     * another thread.
     */
    private static volatile CurrentProjectHolder instance;
    /**
     * Last project returned by getCurrentUsedProject; it stays as it was when the selected id is
     * not found in allProjects.
     */
    private ReProject currentUsedProject;
    /**
     * Cache that getCurrentUsedProject searches for the selected id; getAllProjects replaces it
     * wholesale, and setAllProjects and addCreatedProject change it in place.
     */
    private List<ReProject> allProjects = new ArrayList<>();

    private CurrentProjectHolder() {
    }

    /**
     * Double-checked locking: the local copy means the volatile field is read once on the fast
     * path, and the second check inside the lock stops two threads from each creating a holder.
     */
    public static CurrentProjectHolder getInstance() {
        CurrentProjectHolder localInstance = instance;
        if (localInstance == null) {
            // The monitor taken is User.class, so this block also waits on any other code that
            // locks that class.
            synchronized (User.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CurrentProjectHolder();
                }
            }
        }
        return localInstance;
    }

    /**
     * Each call reloads every project from the database and drops the old cache, including
     * anything merged by setAllProjects or added by addCreatedProject.
     */
    public List<ReProject> getAllProjects() {
        allProjects = ReProject.loadAll();
        return allProjects;
    }

    /**
     * Goes through a fresh database load and keeps scanning after a hit, so with duplicate ids the
     * last match wins; it returns null when none match.
     */
    public ReProject getProjectById(long id) {
        ReProject result = null;
        for (ReProject proj : getAllProjects()) {
            if (proj.id == id) result = proj;
        }
        return result;
    }

    /**
     * Merges by equals(): an entry equal to an existing one replaces it in place, and a new one is
     * appended. For example, cache [A, B] plus input [B', C] with B' equal to B gives [A, B', C].
     * A null or empty cache, or a null input, makes the given list become the cache as it stands.
     */
    public void setAllProjects(List<ReProject> allProj) {
        if (allProjects == null || allProj == null || allProjects.size() == 0) {
            allProjects = allProj;
        } else {
            for (int i = 0; i < allProj.size(); i++) {
                if (allProjects.contains(allProj.get(i))) {
                    allProjects.set(allProjects.indexOf(allProj.get(i)), allProj.get(i));
                } else {
                    allProjects.add(allProj.get(i));
                }
            }
        }
    }

    /**
     * Appends to the cache only when a cache list exists; a null cache leaves the project
     * unrecorded.
     */
    public void addCreatedProject(ReProject project) {
        if (allProjects != null) allProjects.add(project);
    }

    /**
     * Writes the selection to User (id 0 stands for none), stamps the project as seen now and
     * saves it, then reloads users whether or not a project was given.
     */
    public void setCurrentUsedProject(ReProject proj) {
        currentUsedProject = proj;
        User.getInstance().setCurrentSelectedProjectId(proj == null ? 0 : proj.id);

        if (proj != null) {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            // Pattern gives minute precision in UTC with a literal Z, for example
            // 2000-01-01T09:30Z; seconds are dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            sdf.setTimeZone(utc);
            proj.lastSeenEventAt = sdf.format(new Date());
            proj.saveToDb();
        }

        UsersUtil.reload();
    }

    /**
     * The id stored in User decides the result. Id 0 clears the selection through
     * setCurrentUsedProject(null), which also reloads users. Any other id reloads the project from
     * the database only when the cached list holds a project with that id; otherwise the previous
     * value is returned.
     */
    public ReProject getCurrentUsedProject() {
        long id = User.getInstance().getCurrentSelectedProjectId();

        if (id == 0) {
            setCurrentUsedProject(null);
        } else {
            // The loop does not break, so with duplicate ids in the cache the project is loaded
            // once per match.
            for (ReProject pro : allProjects) {
                if (id == pro.id) {
                    currentUsedProject = ReProject.loadById(id);
                }
            }
        }

        return currentUsedProject;
    }

    /**
     * Builds {title, id} pairs in stage order for drop-down lists such as FiltersDropDownAdapter,
     * which shows element 0; without a project or stages it returns an empty list.
     */
    public List<Object[]> getStagesNamesAndIds() {
        ReProject project = getCurrentUsedProject();
        List<Object[]> pairs = new ArrayList<>();
        if (project != null && project.stages != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                pairs.add(new Object[] {project.stages.get(i).getTitle(), project.stages.get(i).id});
            }
        }
        return pairs;
    }

    /**
     * Flattens every stage's tasks into {title, id} pairs, stage by stage; stages with a null
     * works list are skipped.
     */
    public List<Object[]> getTasksNamesAndIds() {
        ReProject project = getCurrentUsedProject();
        List<Object[]> pairs = new ArrayList<>();
        if (project != null && project.stages != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null) {
                    for (int j = 0; j < project.stages.get(i).works.size(); j++) {
                        pairs.add(new Object[]{project.stages.get(i).works.get(j).title, project.stages.get(i).works.get(j).id });
                    }
                }
            }
        }
        return pairs;
    }

    /**
     * Replaces each equal task in every stage that holds one, in memory only; nothing is written
     * to the database here.
     */
    public void updateTask(ReTask reTask) {
        ReProject project = getCurrentUsedProject();
        if (project != null && project.stages != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null && project.stages.get(i).works.contains(reTask)) {
                    ReStage stage = project.stages.get(i);
                    // The incoming task takes over the stored task's expenses list, so expenses
                    // added through updateExpense survive the swap.
                    reTask.expenses = stage.works.get(stage.works.indexOf(reTask)).expenses;  // do not forget about expenses
                    stage.works.set(stage.works.indexOf(reTask), reTask);
                }
            }
        }
    }

    /**
     * Removes the first equal task from every stage that contains it; the task is only dropped
     * from memory, not deleted in the database.
     */
    public void deleteTask(ReTask reTask) {
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null && project.stages.get(i).works.contains(reTask)) {
                    project.stages.get(i).works.remove(reTask);
                }
            }
        }
    }

    /**
     * Loads the file straight from the database by its own id, without searching the current
     * project.
     */
    public ReFile getFile(long expenseId, long id) {
        return ReFile.loadById(id);
    }

    /**
     * Linear search of the current project's stages; returns the first with a matching id, or null
     * when none match or no project is selected.
     */
    public ReStage getStage(long stageId) {
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).id == stageId) {
                    return project.stages.get(i);
                }
            }
        }
        return null;
    }

    public ReStage getStageForTask(ReTask task) {
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null && project.stages.get(i).works.contains(task)) {
                    return project.stages.get(i);
                }
            }
        }
        return null;
    }

    public ReTask getTask(long currentUpdatingId) {
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            return project.getTask(currentUpdatingId);
        }
        return null;
    }

    /**
     * Finds the first stage with the given id, drops each checked task from its works list when
     * present, and deletes every checked task from the database whether or not the stage held it.
     */
    public void removeTasksFromStage(long stageId, List<ReTask> groupListCheckedTasks) {
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            ReStage stage = null;
            for (int j = 0; j < project.stages.size(); j++) {
                if (project.stages.get(j).id == stageId) {
                    stage = project.stages.get(j);
                    break;
                }
            }
            for (int k = 0; k < groupListCheckedTasks.size(); k++) {
                if (stage.works != null && stage.works.contains(groupListCheckedTasks.get(k))) {
                    stage.works.remove(groupListCheckedTasks.get(k));
                }
                // The database delete runs for every item in the list, after the in-memory
                // removal.
                groupListCheckedTasks.get(k).delete();
            }
        }
    }


    /**
     * Iterates through all items of the project to find the expense.
     */
    public ReExpense getExpense(long currentUpdatingId) {
        // Searches stage, then task, then expense order and returns the first expense with the id;
        // tasks with a null expenses list are skipped.
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null) {
                    for (int j = 0; j  < project.stages.get(i).works.size(); j++) {
                        if (project.stages.get(i).works.get(j).expenses != null) {
                            ReTask task = project.stages.get(i).works.get(j);
                            for (int k = 0; k < task.expenses.size(); k++) {
                                if (task.expenses.get(k).id == currentUpdatingId) {
                                    return task.expenses.get(k);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list holding the project's documents, so changes to it do not reach the
     * project; it is empty with no project.
     */
    public List<ReFile> getAllFiles() {
        List<ReFile> allFiles = new ArrayList<>();
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            allFiles.addAll(project.getDocs());
        }
        return allFiles;
    }

    /**
     * Gathers every expense that is not archived across all stages and tasks, in tree order;
     * archived expenses are left out, not removed.
     */
    public List<ReExpense> getAllExpenses() {
        List<ReExpense> allExpenses = new ArrayList<>();
        ReProject project = getCurrentUsedProject();

        if (project != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null) {
                    for (int j = 0; j  < project.stages.get(i).works.size(); j++) {
                        if (project.stages.get(i).works.get(j).expenses != null) {
                            for (int k = 0; k < project.stages.get(i).works.get(j).expenses.size(); k++) {
                                if (!project.stages.get(i).works.get(j).expenses.get(k).isArchived()) {
                                    allExpenses.add(project.stages.get(i).works.get(j).expenses.get(k));
                                }
                            }
                        }
                    }
                }
            }
        }

        return allExpenses;
    }

    /**
     * Replaces the first stored file equal to the given one, checking each task's own documents
     * before that task's expenses, then stops.
     */
    public void changeFile(ReFile file) {
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null) {
                    for (int j = 0; j  < project.stages.get(i).works.size(); j++) {
                        ReTask task = project.stages.get(i).works.get(j);
                        List<ReFile> docs = task.getDocs();
                        // A task whose documents hold the file ends the search there, so its
                        // expenses are not examined.
                        if (docs != null && docs.contains(file)) {
                            task.getDocs().set(task.getDocs().indexOf(file), file);
                            return;
                        } else {
                            if (project.stages.get(i).works.get(j).expenses != null) {
                                for (int k = 0; k < project.stages.get(i).works.get(j).expenses.size(); k++) {
                                    ReExpense expense = project.stages.get(i).works.get(j).expenses.get(k);
                                    if (expense.getDocs() != null && expense.getDocs().contains(file)) {
                                        expense.getDocs().set(expense.getDocs().indexOf(file), file);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    public void deleteFile(ReFile file) {
        // Only marks the file archived; it stays in any task or expense document list.
        file.setArchieved();
    }

    /**
     * Uses the expense's taskId to find its task, removes the expense from that task's list when
     * present, then saves the task. The search stops at the first task with that id even if the
     * expense was not in its list.
     */
    public void deleteExpense(ReExpense spending) {
        ReProject project = getCurrentUsedProject();
        if (project != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null) {
                    for (int j = 0; j  < project.stages.get(i).works.size(); j++) {
                        if (project.stages.get(i).works.get(j).id == spending.taskId) {
                            ReTask task = project.stages.get(i).works.get(j);
                            if (task.expenses != null && task.expenses.contains(spending)) {
                                task.expenses.remove(spending);
                            }
                            // Saved whether or not anything was removed.
                            task.saveToDb();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Upserts the expense into its task, found by taskId: an equal entry is replaced in place,
     * otherwise it is appended. Nothing is saved to the database here.
     */
    public void updateExpense(ReExpense spending) {
        ReProject project = getCurrentUsedProject();
        if (project != null && project.stages != null) {
            for (int i = 0; i < project.stages.size(); i++) {
                if (project.stages.get(i).works != null) {
                    for (int j = 0; j  < project.stages.get(i).works.size(); j++) {
                        if (project.stages.get(i).works.get(j).id == spending.taskId) {
                            ReTask task = project.stages.get(i).works.get(j);
                            if (task.expenses != null && task.expenses.contains(spending)) {
                                task.expenses.set(task.expenses.indexOf(spending), spending);
                            } else {
                                // A task with no expenses yet gets a new list so the first expense
                                // can be stored.
                                if (task.expenses == null) task.expenses = new ArrayList<>();
                                task.expenses.add(spending);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /*! @func getExpenseStats
      Method will return 3 values as result array:
     [0] - total price planned
     [1] - total price spent
     [2] - delta price     */
    public float[] getExpenseStats() {
        // Sums planned price over all expenses and actual price over completed ones only. For
        // example, planned 100 and 50 with only the second completed at actual 60 gives [150, 60,
        // 90].
        float pp = 0;//planned
        float spent = 0;
        float delta  = 0;
        ReProject project = getCurrentUsedProject();
        // Uses the project's own getExpenses() list, not getAllExpenses, so archived entries count
        // whenever that list holds them; without a project all three values are 0.
        List<ReExpense> expenses = project != null ? project.getExpenses() : new ArrayList<ReExpense>();
        for (ReExpense expense : expenses) {
            pp += expense.pricePlanned;
            if (expense.isCompleted()) {
                spent += expense.priceActual;
            }
        }
        delta = pp - spent;
        float[] results = new float[3];
        results[0] = pp;
        results[1] = spent;
        results[2] = delta;
        return results;
    }
}
