/*
 * Implements UserRoleDao in the same way as the user DAO. Two adapters built in the constructor
 * turn a UserRole into an insert-or-replace statement and a delete by id, and each write runs
 * inside its own transaction. Each read binds its arguments into a pooled query, maps every cursor
 * row onto a new UserRole, and closes the cursor and releases the query in finally. The insert's
 * column order, the bind indexes and the column names read must match the UserRole table.
 */
package llc.mis.progres.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.UserRole;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserRoleDao_Impl implements UserRoleDao {
  // Every call and both adapters run through this database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserRole> __insertionAdapterOfUserRole;

  private final EntityDeletionOrUpdateAdapter<UserRole> __deletionAdapterOfUserRole;

  public UserRoleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserRole = new EntityInsertionAdapter<UserRole>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `UserRole` (`id`,`role_id`,`user_id`,`project_id`,`state`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserRole value) {
        // The id fields are primitive longs and are always bound as numbers: an unset roleId is
        // stored as 0, never as NULL. Only state can be NULL.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.roleId);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.projectId);
        if (value.state == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.state);
        }
      }
    };
    // Deletes by id only. The role, user and project fields of the argument play no part.
    this.__deletionAdapterOfUserRole = new EntityDeletionOrUpdateAdapter<UserRole>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UserRole` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserRole value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(final UserRole userRole) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserRole.insert(userRole);
      // A throw in the insert skips setTransactionSuccessful, so endTransaction rolls the insert
      // back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UserRole userRole) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows is not used. An id with no row deletes nothing and raises no
      // error.
      __deletionAdapterOfUserRole.handle(userRole);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UserRole> loadAll() {
    final String _sql = "SELECT * FROM userrole";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      // An empty table gives an empty list, not null.
      final List<UserRole> _result = new ArrayList<UserRole>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserRole _item;
        _item = new UserRole();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.roleId = _cursor.getLong(_cursorIndexOfRoleId);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        _item.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        // A NULL state comes back as null through getString.
        _item.state = _cursor.getString(_cursorIndexOfState);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserRole getByProjectAndUserId(final long projectId, final long userId) {
    final String _sql = "SELECT * FROM userrole WHERE project_id = ? AND user_id = ?";
    // Two placeholders: the first is project_id and the second is user_id, in the order they
    // appear in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The project goes to placeholder 1 and the user to placeholder 2. Swapping them would raise
    // no error and would simply match other rows.
    _statement.bindLong(_argIndex, projectId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final UserRole _result;
      // Only the first row is read. If the same user has several links in one project, which one
      // comes back depends on SQLite's row order, since the query has no ORDER BY.
      if(_cursor.moveToFirst()) {
        _result = new UserRole();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.roleId = _cursor.getLong(_cursorIndexOfRoleId);
        _result.userId = _cursor.getLong(_cursorIndexOfUserId);
        _result.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        _result.state = _cursor.getString(_cursorIndexOfState);
      } else {
        // No link for this project and user gives null, as the interface documents.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
