/*
 * Loads projects and their stages through ApiManager one request at a time, walking projectsToLoad
 * by projectIndex, and reports the resulting list once through ProjectLoaderCallback. start resets
 * the index and calls process, which does one of three things: asks for the project list (in
 * refresh mode, or as the first step when shouldLoadProject is set), asks for the current
 * project's stages, or finishes once the index passes the end. Every answer arrives at the single
 * apiCallback, which for each request type either issues the next request or calls continueProcess
 * to advance the index. All progress lives in instance fields, so a loader must run only one chain
 * at a time.
 */
package llc.mis.progres.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReTask;

public class ProjectLoader {

    /**
     * Results are written into this list and it is the list reported at the end; a fetched project
     * list can replace it entirely.
     */
    private ArrayList<ReProject> projectsToLoad;
    private ProjectLoaderCallback loaderCallback;
    /**
     * Set only by the callback-only constructor; process then makes just the list request, and the
     * list handler ends the run without loading stages.
     */
    private boolean onlyUpdateProjects;
    /**
     * Every constructor starts it at true and the code only ever sets it to false; init does not
     * reset it.
     */
    private boolean success;
    /**
     * init sets it to null; the stage handler replaces it with a new queue only when
     * response.extra2 is non-null.
     */
    private Queue<Long> stagesQueue;
    private Queue<Long> worksQueue;
    /**
     * Index into projectsToLoad of the project whose data is being loaded; continueProcess is the
     * only place it advances.
     */
    private int projectIndex = 0;
    /**
     * Id of the stage whose works the works handler stores.
     */
    private long currentLoadingStage;
    /**
     * Id of the task whose expenses the expense handler stores.
     */
    private long currentLoadingWork;
    /**
     * When true, process fetches the project list before the stages of the first project, and
     * finishing stores the final list in CurrentProjectHolder.
     */
    private boolean shouldLoadProject;

    /**
     * Keeps the caller's list itself, not a copy, so results are written into it until a fetched
     * list replaces it.
     */
    public ProjectLoader(ArrayList<ReProject> projectsToLoad, ProjectLoaderCallback callback) {
        this.projectsToLoad = projectsToLoad;
        loaderCallback = callback;
        success = true;
    }

    /**
     * Copies the holder's projects into a new list, so adding or replacing entries here does not
     * change the holder's list until setAllProjects is called.
     */
    public ProjectLoader(ProjectLoaderCallback callback) {
        projectsToLoad = new ArrayList<>();
        projectsToLoad.addAll( CurrentProjectHolder.getInstance().getAllProjects());
        onlyUpdateProjects = true;
        loaderCallback = callback;
        success = true;
    }

    public ProjectLoader(ReProject projectToLoad, ProjectLoaderCallback callback) {
        projectsToLoad = new ArrayList<>();
        projectsToLoad.add(projectToLoad);
        loaderCallback = callback;
        success = true;
    }

    public ProjectLoader(ReProject projectToLoad, boolean shouldLoadProject,  ProjectLoaderCallback callback) {
        projectsToLoad = new ArrayList<>();
        projectsToLoad.add(projectToLoad);
        this.shouldLoadProject = shouldLoadProject;
        loaderCallback = callback;
        success = true;
    }

    public void start() {
        init();
        process();
    }

    /**
     * Resets currentLoadingStage but not currentLoadingWork before moving to the next project.
     */
    private void continueProcess(){
        projectIndex++;
        currentLoadingStage = 0;
        process();
    }

    /**
     * Touches only the queue and the index; success, the mode flags and worksQueue keep their
     * values.
     */
    public void init() {
        stagesQueue = null;
        projectIndex = 0;
    }

    /**
     * For example, with two projects and no flags set: stages of project 0 are requested, the
     * response calls continueProcess, stages of project 1 are requested, and then index 2 is past
     * the end, so the callback fires.
     */
    public void process() {
        if(onlyUpdateProjects){
            ApiManager.getInstance().getProjects(apiCallback);
        } else if(projectIndex < projectsToLoad.size()){
            // The project-list response handler (case PROJECTS_REQUEST) then requests stages for index 0 itself.
            if(shouldLoadProject && projectIndex == 0){
                ApiManager.getInstance().getProjects(apiCallback);
            } else {
                ApiManager.getInstance().getProjectStages(projectsToLoad.get(projectIndex).id, apiCallback);
            }
        } else {
            // Only shouldLoadProject mode stores the list here; refresh mode stores it in the list
            // handler.
            if(shouldLoadProject) {
                CurrentProjectHolder.getInstance().setAllProjects(projectsToLoad);
            }
            loaderCallback.onProjectsLoaded(projectsToLoad, success);
        }
    }

    /**
     * Callers first check that the queue is not empty, because poll() returns null on an empty
     * queue and unboxing that into a long would throw NullPointerException.
     */
    private void loadWorks(){
        currentLoadingStage = stagesQueue.poll();
    }

    /**
     * Same rule as loadWorks: callers check that worksQueue is not empty before polling.
     */
    private void loadSpendings(){
        currentLoadingWork = worksQueue.poll();
    }

    /**
     * Shared by every request this loader makes; it dispatches on response.requestType and ignores
     * any type it does not list.
     */
    ApiRequestCallback apiCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            switch (response.requestType) {
                // projects list
                case ApiManager.PROJECTS_REQUEST: {
                    if(ResponseStatus.isSuccess(response.code)){
                        // Unchecked cast: extra is expected to hold the parsed project list or to
                        // be null.
                        ArrayList<ReProject> projects = (ArrayList<ReProject>) response.extra;
                        if(projects == null){
                            // A success that carries no list counts as a failed list request; the
                            // projects held so far are kept.
                            success = false;
                        } else if(projectsToLoad == null || projectsToLoad.size() <= 0){
                            projectsToLoad = projects;
                        } else {
                            for (int i = 0; i < projects.size(); i++) {
                                ReProject project = projects.get(i);
                                // Matching uses contains and indexOf, so ReProject equality
                                // decides which held project a fetched one replaces; the stages
                                // already loaded on the held copy move to the fetched object that
                                // takes its slot.
                                if(projectsToLoad.contains(projects.get(i))){
                                    ReProject loadedProject = projectsToLoad.get(projectsToLoad.indexOf(projects.get(i)));
                                    project.stages = loadedProject.stages;
                                    projectsToLoad.set(projectsToLoad.indexOf(project), project);
                                }
                            }
                            // A refresh takes the fetched list itself, so projects new on the
                            // server are added and those gone from it are dropped.
                            if(onlyUpdateProjects){
                                projectsToLoad = projects;
                            }
                        }
                        if(onlyUpdateProjects) {
                            CurrentProjectHolder.getInstance().setAllProjects(projectsToLoad);
                            loaderCallback.onProjectsLoaded(projectsToLoad, success);
                        } else if(!onlyUpdateProjects && projectsToLoad == null || projectsToLoad.size() == 0){
                            continueProcess();
                        }else {
                            // In shouldLoadProject mode projectIndex is 0 here, so this request is
                            // the stage load that process skipped for the first project.
                            long projectId = projectsToLoad.get(projectIndex).id;
                            ApiManager.getInstance().getProjectStages(projectId, apiCallback);
                        }
                    } else {
                        success = false;
                        if(onlyUpdateProjects){
                            loaderCallback.onProjectsLoaded(projectsToLoad, success);
                        } else {
                            continueProcess();
                        }
                    }
                    break;
                }
                // stages of the current project
                case ApiManager.PROJECT_STAGE_REQUEST: {
                    if(ResponseStatus.isSuccess(response.code)){
                        if(response.extra != null){
                            // Raw cast: the parsed stages replace the current project's stage list
                            // only when extra is present.
                            projectsToLoad.get(projectIndex).stages = (List)response.extra;
                        }
                        // extra2 only decides whether a queue object exists; the queue is created
                        // empty.
                        if(response.extra2 != null){
                            stagesQueue = new ConcurrentLinkedQueue<>();
                        }

                        // Each project's stage response gives it a fresh works queue.
                        worksQueue = new ConcurrentLinkedQueue<>();
                        // When stagesQueue is null or empty, the loader moves straight on to the
                        // next project.
                        if(stagesQueue != null && stagesQueue.size() > 0){
                            loadWorks();
                        } else {
                            continueProcess();
                        }
                    } else {
                        // A failed stage request marks the run unsuccessful and moves on to the
                        // next project, like a failed list request.
                        success = false;
                        continueProcess();
                    }
                    break;
                }
                // works of the current stage
                case ApiManager.PROJECT_STAGE_WORKS_REQUEST: {
                    if(ResponseStatus.isSuccess(response.code)){
                        if(response.extra != null){
                            List<ReTask> tasks = (List<ReTask>)response.extra;
                            ReProject project = projectsToLoad.get(projectIndex);
                            for (int i = 0; i < project.stages.size(); i++) {
                                // A stage gets the tasks only if its id matches the one loadWorks
                                // last took from the queue.
                                if(project.stages.get(i).id == currentLoadingStage){
                                    project.stages.get(i).works = tasks;
                                }
                            }
                            for(ReTask task : tasks){
                            }
                        }

                        // Order of the chain: remaining stages first, then queued works, then the
                        // next project.
                        if(stagesQueue != null && stagesQueue.size() > 0){
                            loadWorks();
                        } else if(worksQueue != null && worksQueue.size() > 0){
                            loadSpendings();
                        } else {
                            continueProcess();
                        }
                    }
                    break;
                }
                // expenses of the current work
                case ApiManager.GET_EXPENSE:{
                    if(ResponseStatus.isSuccess(response.code)){
                        ArrayList spendings = (ArrayList)response.extra;
                        if(spendings != null){
                            ReProject project = projectsToLoad.get(projectIndex);
                            for (int i = 0; i < project.stages.size(); i++) {
                                if(project.stages.get(i).works == null || project.stages.get(i).works.size() <= 0){
                                    continue;
                                }
                                for (int j = 0; j < project.stages.get(i).works.size(); j++) {
                                    ReTask task = project.stages.get(i).works.get(j);
                                    // Expenses go onto each task whose id matches
                                    // currentLoadingWork, in whatever stage it sits.
                                    if(task.id == currentLoadingWork){
                                        task.expenses = spendings;
                                    }
                                }
                            }
                        }
                    }
                    // Runs whatever the status, so a failed expense request still advances the
                    // chain.
                    if(worksQueue != null && worksQueue.size() > 0){
                        loadSpendings();
                    } else {
                        continueProcess();
                    }
                    break;
                }
                case ApiManager.GET_EXPENSES_FOR_PROJECT:{
                    // Does nothing but move to the next project.
                    continueProcess();
                    break;
                }
            }
        }
    };

    /**
     * Called once per run. success is false if any project-list or stage request failed.
     */
    public interface ProjectLoaderCallback {
        void onProjectsLoaded(ArrayList<ReProject> projects, boolean success);
    }
}
