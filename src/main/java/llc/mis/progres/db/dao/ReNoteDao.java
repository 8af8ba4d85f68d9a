/*
 * Declares the Room operations on ReNote rows: an insert that replaces any conflicting row, a
 * delete, and a lookup of all notes belonging to one task.
 */
package llc.mis.progres.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReNote;

@Dao
public interface ReNoteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReNote note);

    @Delete
    void delete(ReNote note);

    @Query("SELECT * FROM renote WHERE task_id = :task_id")
    List<ReNote> loadAllForTask(long task_id);
}
