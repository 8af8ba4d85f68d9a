/*
 * Declares Room access to ReRole rows: read the whole table, or insert a role that replaces any
 * conflicting stored row.
 */
package llc.mis.progres.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.ReRole;

@Dao
public interface ReRoleDao {
    @Query("SELECT * FROM rerole")
    List<ReRole> loadAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReRole role);
}
