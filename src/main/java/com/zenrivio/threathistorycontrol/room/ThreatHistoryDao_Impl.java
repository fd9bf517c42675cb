/*
 * Implements the threat history DAO over Room for threat_history_table. Inserts and per-id deletes
 * go through entity adapters, the resolved-time update goes through a shared prepared statement,
 * and reads use pooled RoomSQLiteQuery objects turned into cursors. Each write runs in its own
 * transaction that commits only if the statement finishes, and each method first asserts it is not
 * inside a suspending transaction. Pooled statements and queries are released in finally blocks,
 * so they return to the pool even when a call throws.
 */
package com.zenrivio.threathistorycontrol.room;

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
import java.util.Collections;
import java.util.List;

public final class ThreatHistoryDao_Impl implements ThreatHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ThreatHistorySummary> __insertionAdapterOfThreatHistorySummary;

  private final EntityDeletionOrUpdateAdapter<ThreatHistorySummary> __deletionAdapterOfThreatHistorySummary;

  private final SharedSQLiteStatement __preparedStmtOfUpdateThreatResolvedTime;

  public ThreatHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfThreatHistorySummary = new EntityInsertionAdapter<ThreatHistorySummary>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new id; a nonzero id is
        // inserted as given, and OR ABORT makes a clash with an existing id fail the insert.
        return "INSERT OR ABORT INTO `threat_history_table` (`id`,`threatType`,`threatRefId`,`detectedTimeStamp`,`resolvedTimeStamp`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThreatHistorySummary value) {
        // Parameter positions follow the column order in createQuery; null strings are bound as
        // SQL NULL because bindString rejects null.
        stmt.bindLong(1, value.getId());
        if (value.getThreatType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getThreatType());
        }
        if (value.getThreatRefId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getThreatRefId());
        }
        stmt.bindLong(4, value.getThreatDetectedTimestamp());
        stmt.bindLong(5, value.getThreatResolvedTimestamp());
      }
    };
    this.__deletionAdapterOfThreatHistorySummary = new EntityDeletionOrUpdateAdapter<ThreatHistorySummary>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so deletion needs only the key of each summary.
        return "DELETE FROM `threat_history_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThreatHistorySummary value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateThreatResolvedTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // LIKE treats the reference id as a pattern, so % or _ in the argument can match several
        // rows, and every matching row gets the new resolved time.
        final String _query = "UPDATE threat_history_table SET resolvedTimeStamp=? WHERE threatRefId like ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertThreatHistory(ThreatHistorySummary threatHistorySummary) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // insert back.
      __insertionAdapterOfThreatHistorySummary.insert(threatHistorySummary);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteThreatHistory(List<ThreatHistorySummary> threatHistory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletions share one transaction, so on an exception none of the listed rows is
      // removed; an empty list commits with no change.
      __deletionAdapterOfThreatHistorySummary.handleMultiple(threatHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateThreatResolvedTime(String threatRefId, long resolvedTimeStamp) {
    __db.assertNotSuspendingTransaction();
    // Argument 1 is the timestamp and argument 2 the reference id, following the order of the ?
    // marks. The statement is released only after endTransaction, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateThreatResolvedTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, resolvedTimeStamp);
    _argIndex = 2;
    if (threatRefId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, threatRefId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateThreatResolvedTime.release(_stmt);
    }
  }

  @Override
  public boolean doesThreatRefIdExist(String threatRefId) {
    final String _sql = "SELECT * from threat_history_table WHERE threatRefId like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (threatRefId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, threatRefId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // The result is true only when a row matches and the first column of SELECT * in that row is
      // nonzero; no matching row gives false.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean doesThreatRefIdHasResolvedTimeStamp(String threatRefId) {
    final String _sql = "SELECT * from threat_history_table where threatRefId like ? and resolvedTimeStamp is 0 or resolvedTimeStamp=''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (threatRefId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, threatRefId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // Uses the same rule as the existence check: true only when the first returned row has a
      // nonzero first column.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ThreatHistorySummary> getAllThreatHistory() {
    final String _sql = "SELECT * from threat_history_table";
    // The query has no arguments, so it is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before iterating, and throw if a column is
      // absent.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfThreatType = CursorUtil.getColumnIndexOrThrow(_cursor, "threatType");
      final int _cursorIndexOfThreatRefId = CursorUtil.getColumnIndexOrThrow(_cursor, "threatRefId");
      final int _cursorIndexOfThreatDetectedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "detectedTimeStamp");
      final int _cursorIndexOfThreatResolvedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedTimeStamp");
      // Sized to the row count, so the list does not grow while rows are added.
      final List<ThreatHistorySummary> _result = new ArrayList<ThreatHistorySummary>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ThreatHistorySummary _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpThreatType;
        // A NULL text column stays null in the summary instead of being read as a string.
        if (_cursor.isNull(_cursorIndexOfThreatType)) {
          _tmpThreatType = null;
        } else {
          _tmpThreatType = _cursor.getString(_cursorIndexOfThreatType);
        }
        final String _tmpThreatRefId;
        if (_cursor.isNull(_cursorIndexOfThreatRefId)) {
          _tmpThreatRefId = null;
        } else {
          _tmpThreatRefId = _cursor.getString(_cursorIndexOfThreatRefId);
        }
        final long _tmpThreatDetectedTimestamp;
        _tmpThreatDetectedTimestamp = _cursor.getLong(_cursorIndexOfThreatDetectedTimestamp);
        final long _tmpThreatResolvedTimestamp;
        _tmpThreatResolvedTimestamp = _cursor.getLong(_cursorIndexOfThreatResolvedTimestamp);
        // Constructor arguments are id, type, reference id, detected time and resolved time,
        // matching the column lookups above.
        _item = new ThreatHistorySummary(_tmpId,_tmpThreatType,_tmpThreatRefId,_tmpThreatDetectedTimestamp,_tmpThreatResolvedTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
