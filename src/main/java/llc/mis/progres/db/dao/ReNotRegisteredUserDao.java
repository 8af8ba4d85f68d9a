/*
 * Declares Room access to ReUserNotRegistered rows: single and list inserts that replace on
 * conflict, and a delete. It also declares reads of all rows, of one project's rows, or of one row
 * by id.
 */
package llc.mis.progres.db.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReUserNotRegistered;

@Dao
public interface ReNotRegisteredUserDao {
    @Insert(onConflict = REPLACE)
    void insert(ReUserNotRegistered reUserNotRegistered);
    /**
     * Each list element is inserted under the same replace rule; an empty list writes nothing.
     */
    @Insert(onConflict = REPLACE)
    void insertBatch(List<ReUserNotRegistered> users);

    @Delete
    void delete(ReUserNotRegistered reUserNotRegistered);

    @Query("SELECT * FROM ReUserNotRegistered WHERE project_id = :projectId")
    List<ReUserNotRegistered> loadByProjectId(long projectId);

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM ReUserNotRegistered WHERE id = :id")
    ReUserNotRegistered loadById(long id);

    @Query("SELECT * FROM ReUserNotRegistered")
    List<ReUserNotRegistered> loadAll();
}
