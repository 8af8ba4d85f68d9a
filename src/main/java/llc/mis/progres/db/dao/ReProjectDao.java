/*
 * Declares Room reads and writes for ReProject rows: lookups by id or by owner, a first-row fetch,
 * the full list, an insert that replaces conflicting rows, and a delete.
 */
package llc.mis.progres.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReProject;

@Dao
public interface ReProjectDao {
    @Query("SELECT * FROM reproject WHERE id=:id")
    ReProject loadById(long id);

    @Query("SELECT * FROM reproject WHERE owner_id=:ownerId")
    ReProject loadByOwnerId(long ownerId);

    /**
     * Without ORDER BY, SQLite decides which row LIMIT 1 returns.
     */
    @Query("SELECT * FROM reproject LIMIT 1")
    ReProject loadFirst();

    @Query("SELECT * FROM reproject")
    List<ReProject> loadAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReProject proj);

    @Delete
    void delete(ReProject proj);
}
