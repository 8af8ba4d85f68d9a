/*
 * Maps ReTask rows to and from ReTask objects for the task DAO: single and batch upserts, delete
 * by id or by stage, and loads by id or by stage. Every write runs inside a transaction that ends
 * in finally, so a throw rolls it back; reads use a pooled query and a cursor, both released in
 * finally. Reads set only the nine stored columns on each new ReTask, and any other fields stay as
 * the ReTask constructor leaves them.
 */
package llc.mis.progres.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.ReTask;

/**
 * Room DAO implementation for ReTask rows. The files and expenses lists are not stored; the file
 * ids go to the files column as filesString.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReTaskDao_Impl implements ReTaskDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a task with an existing id overwrites that row, so insert doubles as
  // update.
  private final EntityInsertionAdapter<ReTask> __insertionAdapterOfReTask;

  // Deletes by primary key only; the other fields of the passed task are ignored, and a task whose
  // id is absent deletes nothing.
  private final EntityDeletionOrUpdateAdapter<ReTask> __deletionAdapterOfReTask;

  // Shared compiled statement for clearing one stage's tasks, reused across calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByStageId;

  public ReTaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReTask = new EntityInsertionAdapter<ReTask>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReTask` (`id`,`stage_id`,`title`,`state`,`author_id`,`performer_id`,`due_date`,`created_at`,`files`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReTask value) {
        // Positions follow the INSERT column list; ids are bound as longs, and each string is
        // bound as NULL when unset.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.stageId);
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.state == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.state);
        }
        stmt.bindLong(5, value.authorId);
        stmt.bindLong(6, value.performerId);
        if (value.dueDate == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.dueDate);
        }
        if (value.createdAt == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.createdAt);
        }
        // filesString is written unchanged to the files column.
        if (value.filesString == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.filesString);
        }
      }
    };
    this.__deletionAdapterOfReTask = new EntityDeletionOrUpdateAdapter<ReTask>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReTask` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReTask value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteByStageId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM retask WHERE stage_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ReTask task) {
    // Refuses to run while a suspending transaction is open on this database, then wraps the
    // single insert in its own transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReTask.insert(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBatch(final List<ReTask> tasks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole list: if any row throws, setTransactionSuccessful is skipped
      // and none of the batch is committed.
      __insertionAdapterOfReTask.insert(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReTask task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE; the transaction ends in finally whether or not it
      // succeeds.
      __deletionAdapterOfReTask.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByStageId(final long stageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByStageId.acquire();
    int _argIndex = 1;
    // Bound before the transaction begins; the release in finally, after endTransaction, returns
    // the statement even when the delete throws.
    _stmt.bindLong(_argIndex, stageId);
    __db.beginTransaction();
    try {
      // Removes every task of the stage; only the ReTask table is touched, so expenses, notes and
      // files rows that point at those tasks remain.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByStageId.release(_stmt);
    }
  }

  @Override
  public ReTask loadById(final long id) {
    final String _sql = "SELECT * FROM retask WHERE id = ?";
    // Pooled query sized for one argument, released together with the cursor in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name before reading, and a missing column throws rather
      // than reading the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStageId = CursorUtil.getColumnIndexOrThrow(_cursor, "stage_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final int _cursorIndexOfPerformerId = CursorUtil.getColumnIndexOrThrow(_cursor, "performer_id");
      final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "due_date");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfFilesString = CursorUtil.getColumnIndexOrThrow(_cursor, "files");
      final ReTask _result;
      // At most one row matches the primary key; no match returns null.
      if(_cursor.moveToFirst()) {
        _result = new ReTask();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.stageId = _cursor.getLong(_cursorIndexOfStageId);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.state = _cursor.getString(_cursorIndexOfState);
        _result.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _result.performerId = _cursor.getLong(_cursorIndexOfPerformerId);
        _result.dueDate = _cursor.getString(_cursorIndexOfDueDate);
        _result.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        // The files column comes back as filesString; a NULL column gives a null string.
        _result.filesString = _cursor.getString(_cursorIndexOfFilesString);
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
  public List<ReTask> loadByStageId(final long stageId) {
    // No ORDER BY, so tasks come back in whatever order SQLite scans them; callers needing an
    // order must sort.
    final String _sql = "SELECT * FROM retask WHERE stage_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, stageId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStageId = CursorUtil.getColumnIndexOrThrow(_cursor, "stage_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final int _cursorIndexOfPerformerId = CursorUtil.getColumnIndexOrThrow(_cursor, "performer_id");
      final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "due_date");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfFilesString = CursorUtil.getColumnIndexOrThrow(_cursor, "files");
      // Presized to the row count; a stage with no tasks gives an empty list, not null.
      final List<ReTask> _result = new ArrayList<ReTask>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReTask _item;
        _item = new ReTask();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.stageId = _cursor.getLong(_cursorIndexOfStageId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _item.performerId = _cursor.getLong(_cursorIndexOfPerformerId);
        _item.dueDate = _cursor.getString(_cursorIndexOfDueDate);
        _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.filesString = _cursor.getString(_cursorIndexOfFilesString);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
