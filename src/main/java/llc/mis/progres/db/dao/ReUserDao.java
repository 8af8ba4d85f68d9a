/*
 * Declares Room data access for ReUser rows: replacing inserts of one user or a list, deletion,
 * lookup by id, and the whole table. Room builds the implementation from these annotations.
 */
package llc.mis.progres.db.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReUser;

@Dao
public interface ReUserDao {
    @Insert(onConflict = REPLACE)
    void insert(ReUser user);

    @Insert(onConflict = REPLACE)
    void insertBatch(List<ReUser> users);

    @Delete
    void delete(ReUser user);

    /**
     * Returns null when no user has this id.
     */
    @Query("SELECT * FROM reuser WHERE id = :id")
    ReUser loadById(long id);

    @Query("SELECT * FROM reuser")
    List<ReUser> loadAll();
}
