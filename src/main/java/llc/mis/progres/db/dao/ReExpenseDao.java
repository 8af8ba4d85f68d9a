package llc.mis.progres.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReExpense;

@Dao
public interface ReExpenseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReExpense spending);

    @Delete
    void delete(ReExpense spending);

    /**
     * Archived expenses are left out. Returns an empty list, not null, when the task has none.
     */
    @Query("SELECT * FROM ReExpense WHERE task_id = :taskId AND state != 'archieved'")
    List<ReExpense> loadForTask(long taskId);
}
