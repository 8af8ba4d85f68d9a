/*
 * Implements ReUserDao over one RoomDatabase. The constructor builds two statement adapters once:
 * one binds a ReUser into an insert-or-replace statement, and the other binds it into a delete by
 * id. Each write runs its adapter inside its own transaction. Each read binds its arguments into a
 * pooled RoomSQLiteQuery, walks the cursor and maps the columns onto a new ReUser per row. It
 * always closes the cursor and releases the query in finally. The column list in the insert SQL,
 * the bind indexes and the column names read back must all stay in step with the ReUser table.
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

import llc.mis.progres.db.models.ReUser;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReUserDao_Impl implements ReUserDao {
  // Every call goes through this database, and both adapters are built on it, so they share its
  // connection and transactions.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReUser> __insertionAdapterOfReUser;

  private final EntityDeletionOrUpdateAdapter<ReUser> __deletionAdapterOfReUser;

  public ReUserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholders are numbered from 1 in the order the columns are named in createQuery. INSERT
    // OR REPLACE makes SQLite drop an existing row that clashes with the new one on a unique or
    // primary key, so insert also acts as an update.
    this.__insertionAdapterOfReUser = new EntityInsertionAdapter<ReUser>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReUser` (`id`,`email`,`user_name`,`name`,`phone`,`role`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReUser value) {
        stmt.bindLong(1, value.id);
        // Each nullable string needs an explicit bindNull, because Android's statement binding
        // rejects a null passed to bindString. This way a user without an email is stored with a
        // SQL NULL.
        if (value.email == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.email);
        }
        if (value.userName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.userName);
        }
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.phone == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.phone);
        }
        if (value.role == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.role);
        }
      }
    };
    // Delete matches on id alone and ignores the other fields. For example, a ReUser with id 7
    // removes row 7 whatever its email or name holds.
    this.__deletionAdapterOfReUser = new EntityDeletionOrUpdateAdapter<ReUser>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReUser` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReUser value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(final ReUser user) {
    // Room's guard against running a blocking call while a suspending (coroutine) transaction is
    // open on this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped, and endTransaction in finally
    // then rolls the write back.
    try {
      __insertionAdapterOfReUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBatch(final List<ReUser> users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure on any element leaves none of
      // them stored. An empty list writes nothing and still commits.
      __insertionAdapterOfReUser.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReUser user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, and that count is dropped here. A user with no
      // matching row deletes nothing and raises no error.
      __deletionAdapterOfReUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ReUser loadById(final long id) {
    final String _sql = "SELECT * FROM reuser WHERE id = ?";
    // Takes a query object from Room's pool, sized for one argument. It must go back with
    // release(), which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A missing column throws at once instead of reading the wrong index. A table that lacks,
      // for example, user_name makes the lookup fail loudly.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final ReUser _result;
      // An empty result makes moveToFirst false, and the method returns null as the interface
      // documents. Only the first row is read.
      if(_cursor.moveToFirst()) {
        _result = new ReUser();
        // getString gives null for a SQL NULL, so nulls stored by bind come back as nulls.
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.email = _cursor.getString(_cursorIndexOfEmail);
        _result.userName = _cursor.getString(_cursorIndexOfUserName);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.phone = _cursor.getString(_cursorIndexOfPhone);
        _result.role = _cursor.getString(_cursorIndexOfRole);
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
  public List<ReUser> loadAll() {
    final String _sql = "SELECT * FROM reuser";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      // The list is sized from the row count. An empty table gives an empty list, never null.
      final List<ReUser> _result = new ArrayList<ReUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReUser _item;
        _item = new ReUser();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.email = _cursor.getString(_cursorIndexOfEmail);
        _item.userName = _cursor.getString(_cursorIndexOfUserName);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.phone = _cursor.getString(_cursorIndexOfPhone);
        _item.role = _cursor.getString(_cursorIndexOfRole);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released whether the mapping finished or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
