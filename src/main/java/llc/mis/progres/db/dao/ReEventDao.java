package llc.mis.progres.db.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReEvent;

@Dao
public interface ReEventDao {
    @Insert(onConflict = REPLACE)
    void insert(ReEvent event);

    @Insert(onConflict = REPLACE)
    void insertBatch(List<ReEvent> events);

    /**
     * Returns null when no event has this id.
     */
    @Query("SELECT * FROM reevent WHERE id = :id")
    ReEvent loadById(long id);

    /**
     * Newest first (server ids grow with time).
     */
    @Query("SELECT * FROM reevent WHERE projectId = :projectId ORDER BY id DESC")
    List<ReEvent> loadAllForProject(long projectId);

    /**
     * Marks read every event whose entity is this task.
     */
    @Query("UPDATE reevent SET checked = 1 WHERE entityId = :taskId")
    void setAllEventsForTaskRead(long taskId);

    @Query("DELETE FROM reevent")
    void deleteAll();

    @Query("DELETE FROM reevent WHERE projectId = :projectId")
    void deleteByProjectId(long projectId);
}
