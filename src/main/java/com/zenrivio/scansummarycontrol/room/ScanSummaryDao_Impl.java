/*
 * Stores scan summaries in a Room table. Each row holds a completion timestamp (a long), and a
 * summary and threat count that are both nullable strings. Inserts and list deletes go through
 * prepared adapters. A fixed expiry statement removes rows older than thirty days, and a query
 * reads every row back into ScanSummary objects. Each method first asserts that it is not inside a
 * suspending transaction, and each write runs in its own transaction on the shared RoomDatabase.
 */
package com.zenrivio.scansummarycontrol.room;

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

@SuppressWarnings("unchecked")
public final class ScanSummaryDao_Impl implements ScanSummaryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScanSummary> __insertionAdapterOfScanSummary;

  private final EntityDeletionOrUpdateAdapter<ScanSummary> __deletionAdapterOfScanSummary;

  private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  public ScanSummaryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScanSummary = new EntityInsertionAdapter<ScanSummary>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the insert with an exception instead of
        // replacing the existing row, so the transaction is not marked successful.
        return "INSERT OR ABORT INTO `scan_complete_table` (`scanCompleteTimeStamp`,`scanSummary`,`threatCount`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScanSummary value) {
        stmt.bindLong(1, value.getScanCompletedTime());
        // Null getters are bound as SQL NULL; getAllScanSummary turns these back into null through
        // its isNull checks.
        if (value.getScanCompleted() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getScanCompleted());
        }
        if (value.getThreatCount() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getThreatCount());
        }
      }
    };
    this.__deletionAdapterOfScanSummary = new EntityDeletionOrUpdateAdapter<ScanSummary>(__db) {
      @Override
      public String createQuery() {
        // Rows match on the timestamp alone, so the other fields of the passed objects play no
        // part in which rows are removed.
        return "DELETE FROM `scan_complete_table` WHERE `scanCompleteTimeStamp` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScanSummary value) {
        stmt.bindLong(1, value.getScanCompletedTime());
      }
    };
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // strftime('%s') gives epoch seconds and the timestamps are in milliseconds, hence the
        // factor of 1000. With now = 1,700,000,000 s, the cutoff is (1,700,000,000 - 2,592,000) *
        // 1000 = 1,697,408,000,000 ms, and rows at or below it are deleted.
        final String _query = "DELETE FROM scan_complete_table WHERE scanCompleteTimeStamp <= strftime('%s', 'now', '-30 day') * 1000";
        return _query;
      }
    };
  }

  /**
   * All columns are plain long or string values, so no type converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertScanSummary(final ScanSummary scanSummary) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScanSummary.insert(scanSummary);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteScanSummary(final List<ScanSummary> scanSummary) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once for each element inside a single transaction, so a failure part way
      // through commits none of the deletes; an empty list commits without changing anything.
      __deletionAdapterOfScanSummary.handleMultiple(scanSummary);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteScanSummary() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, so it
    // returns to reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteExpired.release(_stmt);
    }
  }

  @Override
  public List<ScanSummary> getAllScanSummary() {
    final String _sql = "SELECT * from scan_complete_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up by name, and the lookup throws if a column is missing, so the column
      // order of SELECT * does not matter.
      final int _cursorIndexOfScanCompletedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCompleteTimeStamp");
      final int _cursorIndexOfScanCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "scanSummary");
      final int _cursorIndexOfThreatCount = CursorUtil.getColumnIndexOrThrow(_cursor, "threatCount");
      // Pre-sized to the row count, so the list never has to grow while rows are added.
      final List<ScanSummary> _result = new ArrayList<ScanSummary>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScanSummary _item;
        final long _tmpScanCompletedTime;
        _tmpScanCompletedTime = _cursor.getLong(_cursorIndexOfScanCompletedTime);
        final String _tmpScanCompleted;
        if (_cursor.isNull(_cursorIndexOfScanCompleted)) {
          _tmpScanCompleted = null;
        } else {
          _tmpScanCompleted = _cursor.getString(_cursorIndexOfScanCompleted);
        }
        final String _tmpThreatCount;
        if (_cursor.isNull(_cursorIndexOfThreatCount)) {
          _tmpThreatCount = null;
        } else {
          _tmpThreatCount = _cursor.getString(_cursorIndexOfThreatCount);
        }
        _item = new ScanSummary(_tmpScanCompletedTime,_tmpScanCompleted,_tmpThreatCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both happen on every exit, including
      // when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
