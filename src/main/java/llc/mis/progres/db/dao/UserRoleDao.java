/*
 * Declares Room data access for UserRole rows, each linking a user, a role and a project: a
 * replacing insert, delete, the whole table, and the lookup of one user's link in one project.
 */
package llc.mis.progres.db.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import llc.mis.progres.db.models.UserRole;

@Dao
public interface UserRoleDao {
    @Insert(onConflict = REPLACE)
    void insert(UserRole userRole);

    @Delete
    void delete(UserRole userRole);

    @Query("SELECT * FROM userrole")
    List<UserRole> loadAll();

    /**
     * Returns null when the user has no role in the project.
     */
    @Query("SELECT * FROM userrole WHERE project_id = :projectId AND user_id = :userId")
    UserRole getByProjectAndUserId(long projectId, long userId);
}
