/*
 * Runs the SQL declared in ReEventDao against the ReEvent table, copying rows to and from ReEvent
 * objects by hand. Writes share one pattern: check that no suspending transaction is open, begin a
 * transaction, execute, mark success, and end the transaction in finally so a throw rolls back.
 * Fixed update and delete statements are compiled once into SharedSQLiteStatement fields and
 * borrowed per call; reads take a pooled RoomSQLiteQuery and a cursor, both released in finally.
 */
package llc.mis.progres.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.ReEvent;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReEventDao_Impl implements ReEventDao {
  // The database every statement and transaction here runs on.
  private final RoomDatabase __db;

  // Builds INSERT OR REPLACE, so inserting an event whose id already exists overwrites that row
  // instead of failing.
  private final EntityInsertionAdapter<ReEvent> __insertionAdapterOfReEvent;

  // Shared statements are acquired and released per call, reusing one compiled statement across
  // calls.
  private final SharedSQLiteStatement __preparedStmtOfSetAllEventsForTaskRead;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByProjectId;

  public ReEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReEvent = new EntityInsertionAdapter<ReEvent>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReEvent` (`id`,`checked`,`title`,`eventType`,`createdAt`,`author`,`entityId`,`projectId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReEvent value) {
        // Bind positions follow the column order in the INSERT; checked is stored as 1 or 0 since
        // SQLite has no boolean type.
        stmt.bindLong(1, value.id);
        final int _tmp;
        _tmp = value.checked ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // Null strings are bound as SQL NULL, which the nullable TEXT columns accept.
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.eventType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.eventType);
        }
        if (value.createdAt == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.createdAt);
        }
        if (value.author == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.author);
        }
        stmt.bindLong(7, value.entityId);
        stmt.bindLong(8, value.projectId);
      }
    };
    // Lowercase reevent still names the ReEvent table because SQLite table names are
    // case-insensitive.
    this.__preparedStmtOfSetAllEventsForTaskRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE reevent SET checked = 1 WHERE entityId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reevent";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByProjectId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reevent WHERE projectId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ReEvent event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBatch(final List<ReEvent> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in under one transaction: if any row fails, the exception skips
      // setTransactionSuccessful and endTransaction rolls back every row of the batch.
      __insertionAdapterOfReEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setAllEventsForTaskRead(final long taskId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAllEventsForTaskRead.acquire();
    int _argIndex = 1;
    // The task id is matched against entityId, so every event of that entity, in any project, gets
    // checked set to 1; events already read stay 1.
    _stmt.bindLong(_argIndex, taskId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement goes back to its SharedSQLiteStatement only after the transaction ends, and
      // in finally, so it is released even when the update throws.
      __preparedStmtOfSetAllEventsForTaskRead.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Clears the events of every project at once.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByProjectId(final long projectId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByProjectId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, projectId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByProjectId.release(_stmt);
    }
  }

  @Override
  public ReEvent loadById(final long id) {
    final String _sql = "SELECT * FROM reevent WHERE id = ?";
    // Borrows a pooled query sized for one bound argument; the release in finally returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the read does not depend on column order; a missing
      // column throws instead of reading the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "checked");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
      final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final ReEvent _result;
      // An id matches at most one row because it is the primary key; with no match the method
      // returns null rather than an empty object.
      if(_cursor.moveToFirst()) {
        _result = new ReEvent();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfChecked);
        // Any non-zero integer reads back as true, the reverse of the 1/0 bind.
        _result.checked = _tmp != 0;
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.eventType = _cursor.getString(_cursorIndexOfEventType);
        _result.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _result.author = _cursor.getString(_cursorIndexOfAuthor);
        _result.entityId = _cursor.getLong(_cursorIndexOfEntityId);
        _result.projectId = _cursor.getLong(_cursorIndexOfProjectId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReEvent> loadAllForProject(final long projectId) {
    // ORDER BY id DESC puts the highest id first: ids 5, 9 and 7 come back as 9, 7, 5.
    final String _sql = "SELECT * FROM reevent WHERE projectId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "checked");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
      final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      // Presized to the row count; a project with no events yields an empty list, never null.
      final List<ReEvent> _result = new ArrayList<ReEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReEvent _item;
        _item = new ReEvent();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfChecked);
        _item.checked = _tmp != 0;
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.eventType = _cursor.getString(_cursorIndexOfEventType);
        _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.author = _cursor.getString(_cursorIndexOfAuthor);
        _item.entityId = _cursor.getLong(_cursorIndexOfEntityId);
        _item.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
