/*
 * Loads expenses for a queue of task ids, one request at a time. start takes the next id and
 * requests that task's expenses. The callback stores a successful, non-null list on the matching
 * task from CurrentProjectHolder and then calls start again, so the chain ends when the queue is
 * empty.
 */
package llc.mis.progres.api;

import java.util.List;
import java.util.Queue;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.db.models.ReTask;

public class SpendingsLoader {

    Queue<Long> taskIds;
    long currentLoadingTask;

    /**
     * Keeps the caller's queue itself and polls from it, so that queue is emptied as loading goes
     * on.
     */
    public SpendingsLoader(Queue<Long> taskIds){
        this.taskIds = taskIds;
    }

    public void start(){
        if(taskIds.size() > 0){
            // The size check comes first because poll() on an empty queue returns null, and
            // unboxing it into the long field would throw.
            currentLoadingTask = taskIds.poll();
            ApiManager.getInstance().getExpensesForTask(currentLoadingTask, callback);
        }
    }

    ApiRequestCallback callback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            if(ResponseStatus.isSuccess(response.code)){
                List expenses = (List) response.extra;
                if(expenses != null){
                    ReTask task = CurrentProjectHolder.getInstance().getTask(currentLoadingTask);
                    if(task != null){
                        task.expenses = expenses;
                    }
                }
            }
            // Called whatever the result, so a failed request or an unknown task skips that id
            // instead of stopping the chain.
            start();
        }
    };
}
