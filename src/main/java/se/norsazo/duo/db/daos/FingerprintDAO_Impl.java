/*
 * Stores and reads fingerprint rows in the fingerprints table through Room. The constructor builds
 * one insertion adapter over the given database, and it binds each Fingerprint's parent URL, id
 * and URL to an INSERT OR REPLACE statement. Both insert methods run that adapter inside a write
 * transaction as suspending calls through CoroutinesRoom. Reads go through a Flow that re-runs the
 * SELECT whenever the fingerprints table changes and turns every cursor row back into a
 * Fingerprint.
 */
package se.norsazo.duo.db.daos;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import se.norsazo.duo.db.entities.Fingerprint;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FingerprintDAO_Impl implements FingerprintDAO {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<Fingerprint> __insertionAdapterOfFingerprint;

  public FingerprintDAO_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfFingerprint = new EntityInsertionAdapter<Fingerprint>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row whose key clashes with a stored one overwrite it instead
        // of failing. The three placeholders are filled by bind in this column order.
        return "INSERT OR REPLACE INTO `fingerprints` (`parent_url`,`id`,`url`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Fingerprint value) {
        // Each nullable string is bound as SQL NULL instead of being passed to bindString, which
        // keeps positions 1 to 3 matched to parent_url, id and url.
        if (value.getParentUrl() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getParentUrl());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUrl());
        }
      }
    };
  }

  @Override
  public Object insertFingerprints(final List<Fingerprint> fingerprints,
      Continuation<? super Unit> continuation) {
    // The true flag tells CoroutinesRoom that the block runs in a transaction. The suspending call
    // completes with Unit.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfFingerprint.insert(fingerprints);
          // Marking success before endTransaction makes it commit. If insert throws, this line is
          // skipped and the finally block rolls back the whole batch, so a list is stored all or
          // nothing.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertFingerprint(final Fingerprint fingerprints,
      Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // This uses the same transaction pattern as the list insert, for one entity; a key
          // conflict replaces the stored row.
          __insertionAdapterOfFingerprint.insert(fingerprints);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<Fingerprint>> getFingerprints() {
    final String _sql = "SELECT * FROM fingerprints";
    // The query takes zero bind arguments because it has no placeholders. The acquired statement
    // is kept for the Flow's lifetime and released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false runs the read without a transaction. Listing the fingerprints table makes the Flow
    // emit again after any write to it, including the inserts above.
    return CoroutinesRoom.createFlow(db, false, new String[] {"fingerprints"}, new Callable<List<Fingerprint>>() {
      @Override
      public List<Fingerprint> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query, so the column order of SELECT *
          // does not matter; a missing column throws.
          final int _cursorIndexOfParentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_url");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          // The list is sized from the row count; an empty table gives an empty list, not null.
          final List<Fingerprint> _result = new ArrayList<Fingerprint>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Fingerprint _item;
            final String _tmpParentUrl;
            // isNull is checked first so that an SQL NULL becomes a Java null without relying on
            // what getString returns.
            if (_cursor.isNull(_cursorIndexOfParentUrl)) {
              _tmpParentUrl = null;
            } else {
              _tmpParentUrl = _cursor.getString(_cursorIndexOfParentUrl);
            }
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            _item = new Fingerprint(_tmpParentUrl,_tmpId,_tmpUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each query, even when building the list throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared statement is given back only when the callable itself is finalized, because
        // every re-run of the Flow reuses the same statement.
        _statement.release();
      }
    });
  }

  // No type converters are needed because all three columns are plain strings.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
