/*
 * Declares Room access to ReStage rows: fetch one by id or all stages of a project, insert one or
 * many while replacing conflicting rows, and delete.
 */
package llc.mis.progres.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReStage;

@Dao
public interface ReStageDao {
    @Query("SELECT * FROM restage WHERE id = :id")
    ReStage loadById(long id);

    @Query("SELECT * FROM restage WHERE project_id = :projectId")
    List<ReStage> loadByProjectId(long projectId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReStage stage);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertBatch(List<ReStage> stages);

    @Delete
    void delete(ReStage stage);

}
