/*
 * Stores and reads ReUserNotRegistered rows through a RoomDatabase. The constructor builds one
 * insert-or-replace adapter and one delete-by-id adapter. insert, insertBatch and delete each run
 * one of those adapters inside a transaction, while the three load methods run SELECT queries and
 * copy each cursor row into a new entity. Reads and writes share only the database handle and the
 * two adapters, so the only required order is constructing the object first. The column order in
 * each SQL string must match the bind positions and cursor lookups written beside it.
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

import llc.mis.progres.db.models.ReUserNotRegistered;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReNotRegisteredUserDao_Impl implements ReNotRegisteredUserDao {
  // Database handle used by both adapters and every query; all transactions and cursors come from
  // it.
  private final RoomDatabase __db;

  // Writes all four columns; built once and reused for both single and batch inserts.
  private final EntityInsertionAdapter<ReUserNotRegistered> __insertionAdapterOfReUserNotRegistered;

  // Finds the row to remove by id only; the entity's other fields play no part.
  private final EntityDeletionOrUpdateAdapter<ReUserNotRegistered> __deletionAdapterOfReUserNotRegistered;

  public ReNotRegisteredUserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReUserNotRegistered = new EntityInsertionAdapter<ReUserNotRegistered>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row with an existing id overwrite the stored one instead of failing,
        // so inserting id 5 twice leaves a single row holding the second values.
        return "INSERT OR REPLACE INTO `ReUserNotRegistered` (`id`,`phone`,`project_id`,`role_id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReUserNotRegistered value) {
        // Bind positions follow the column list above: 1 id, 2 phone, 3 project_id, 4 role_id.
        stmt.bindLong(1, value.id);
        // A null phone is stored as SQL NULL; only non-null strings go through bindString.
        if (value.phone == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.phone);
        }
        stmt.bindLong(3, value.projectId);
        stmt.bindLong(4, value.roleId);
      }
    };
    this.__deletionAdapterOfReUserNotRegistered = new EntityDeletionOrUpdateAdapter<ReUserNotRegistered>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReUserNotRegistered` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReUserNotRegistered value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  // The insert commits only if the adapter returns normally; on an exception
  // setTransactionSuccessful is skipped and endTransaction rolls the write back.
  @Override
  public void insert(final ReUserNotRegistered user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReUserNotRegistered.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Every row of the list is written in one transaction, so a failure partway leaves none of them
  // stored. An empty list commits with no change, and a later entry with the same id replaces an
  // earlier one.
  @Override
  public void insertBatch(final List<ReUserNotRegistered> users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReUserNotRegistered.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReUserNotRegistered user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle deletes the row whose id equals user.id; if no row has that id, nothing changes and
      // no error is raised.
      __deletionAdapterOfReUserNotRegistered.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the row with the given id, or null when none matches.
  @Override
  public ReUserNotRegistered loadById(final long id) {
    // The lowercase table name still reaches the ReUserNotRegistered table because SQLite table
    // names ignore case.
    final String _sql = "SELECT * FROM reusernotregistered WHERE id = ?";
    // The statement comes from a shared pool with one argument slot, so it must be released in the
    // finally block once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before reading; a missing column throws instead
      // of filling the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final ReUserNotRegistered _result;
      // Only the first row is read; an empty cursor yields null.
      if(_cursor.moveToFirst()) {
        _result = new ReUserNotRegistered();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.phone = _cursor.getString(_cursorIndexOfPhone);
        _result.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        _result.roleId = _cursor.getLong(_cursorIndexOfRoleId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released, on both the normal and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose project_id equals pid; with no match the result is an empty list, not
  // null.
  @Override
  public List<ReUserNotRegistered> loadByProjectId(final long pid) {
    final String _sql = "SELECT * FROM reusernotregistered WHERE project_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      // Capacity is preset to the row count so the list does not grow while rows are added.
      final List<ReUserNotRegistered> _result = new ArrayList<ReUserNotRegistered>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReUserNotRegistered _item;
        _item = new ReUserNotRegistered();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.phone = _cursor.getString(_cursorIndexOfPhone);
        _item.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        _item.roleId = _cursor.getLong(_cursorIndexOfRoleId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads the whole table with no filter or ordering and maps each row the same way as
  // loadByProjectId.
  @Override
  public List<ReUserNotRegistered> loadAll() {
    final String _sql = "SELECT * FROM reusernotregistered";
    // No argument slots are needed, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final List<ReUserNotRegistered> _result = new ArrayList<ReUserNotRegistered>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReUserNotRegistered _item;
        _item = new ReUserNotRegistered();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.phone = _cursor.getString(_cursorIndexOfPhone);
        _item.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        _item.roleId = _cursor.getLong(_cursorIndexOfRoleId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
