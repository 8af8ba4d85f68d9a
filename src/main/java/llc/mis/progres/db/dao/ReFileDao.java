/*
 * Declares Room access to ReFile rows: an insert that replaces on conflict, and lookups by task or
 * expense that skip rows marked 'archieved'. It also declares a full-table read and a read by id.
 */
package llc.mis.progres.db.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReFile;

@Dao
public interface ReFileDao {
    @Insert(onConflict = REPLACE)
    void insert(ReFile file);

    @Query("SELECT * FROM refile")
    List<ReFile> loadAll();

    @Query("SELECT * FROM refile WHERE taskId = :taskID AND state != 'archieved'")
    List<ReFile> loadByTaskId(long taskID);

    @Query("SELECT * FROM refile WHERE expenseId = :expenseID AND state != 'archieved'")
    List<ReFile> loadByExpenseId(long expenseID);

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM refile WHERE id = :id")
    ReFile loadById(long id);
}
