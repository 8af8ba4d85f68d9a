/*
 * Implements ReRoleDao on a RoomDatabase. An insert-or-replace adapter is built in the constructor
 * and run inside a transaction by insert. loadAll copies every row of the rerole table into new
 * ReRole objects. The boolean invitable is stored as an integer and converted in both directions.
 */
package llc.mis.progres.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.ReRole;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReRoleDao_Impl implements ReRoleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReRole> __insertionAdapterOfReRole;

  public ReRoleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReRole = new EntityInsertionAdapter<ReRole>(__db) {
      @Override
      public String createQuery() {
        // Six columns are bound in this order; a role whose id already exists overwrites the
        // stored row.
        return "INSERT OR REPLACE INTO `ReRole` (`id`,`title`,`description`,`name`,`invitable`,`invite_description`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReRole value) {
        stmt.bindLong(1, value.id);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        // SQLite has no boolean type, so invitable is stored as 1 for true and 0 for false.
        final int _tmp;
        _tmp = value.invitable ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.inviteDescription == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.inviteDescription);
        }
      }
    };
  }

  // The insert commits only when the adapter returns normally; otherwise endTransaction rolls it
  // back.
  @Override
  public void insert(final ReRole role) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReRole.insert(role);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every role, or an empty list when the table has none.
  @Override
  public List<ReRole> loadAll() {
    final String _sql = "SELECT * FROM rerole";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfInvitable = CursorUtil.getColumnIndexOrThrow(_cursor, "invitable");
      final int _cursorIndexOfInviteDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "invite_description");
      final List<ReRole> _result = new ArrayList<ReRole>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReRole _item;
        _item = new ReRole();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.description = _cursor.getString(_cursorIndexOfDescription);
        _item.name = _cursor.getString(_cursorIndexOfName);
        // Any nonzero stored value reads back as true, so 1 gives true and 0 gives false.
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfInvitable);
        _item.invitable = _tmp != 0;
        // NULL text columns come back as null strings.
        _item.inviteDescription = _cursor.getString(_cursorIndexOfInviteDescription);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released, on both the normal and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }
}
