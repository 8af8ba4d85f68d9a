/*
 * Declares Room access to ReTask rows: lookup by id or by stage, replace-on-conflict insert of one
 * or many tasks, and deletion of one task or of a stage's tasks.
 */
package llc.mis.progres.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReTask;

@Dao
public interface ReTaskDao {
    @Query("SELECT * FROM retask WHERE id = :id")
    ReTask loadById(long id);


    @Query("SELECT * FROM retask WHERE stage_id = :stageId")
    List<ReTask> loadByStageId(long stageId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReTask task);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertBatch(List<ReTask> tasks);

    @Delete
    void delete(ReTask task);

    /**
     * Removes every task with this stage_id in one statement; a stage with no tasks changes
     * nothing.
     */
    @Query("DELETE FROM retask WHERE stage_id = :stageId")
    void deleteByStageId(long stageId);
}
