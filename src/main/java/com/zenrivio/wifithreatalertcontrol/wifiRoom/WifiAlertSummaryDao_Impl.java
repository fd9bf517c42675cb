package com.zenrivio.wifithreatalertcontrol.wifiRoom;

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
import java.util.Date;
import java.util.List;

public final class WifiAlertSummaryDao_Impl implements WifiAlertSummaryDao {
  private final RoomDatabase __db;
  private final DateConverters __dateConverters = new DateConverters();
  private final EntityInsertionAdapter<WifiAlertSummary> __insertionAdapterOfWifiAlertSummary;
  private final EntityDeletionOrUpdateAdapter<WifiAlertSummary> __deletionAdapterOfWifiAlertSummary;
  private final SharedSQLiteStatement __preparedStmtOfUpdateAlertIgnoredCount;
  private final SharedSQLiteStatement __preparedStmtOfUpdateAlertReceivedCount;

  public WifiAlertSummaryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWifiAlertSummary = new EntityInsertionAdapter<WifiAlertSummary>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `wifi_alerts_table` (`wifiAlertReceivedDate`,`wifiAlertReceivedCount`,`wifiAlertIgnoredCount`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WifiAlertSummary value) {
        bindDate(stmt, 1, value.getWifiAlertReceivedDate());
        stmt.bindLong(2, value.getWifiAlertReceivedCount());
        stmt.bindLong(3, value.getWifiAlertIgnoredCount());
      }
    };
    this.__deletionAdapterOfWifiAlertSummary = new EntityDeletionOrUpdateAdapter<WifiAlertSummary>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `wifi_alerts_table` WHERE `wifiAlertReceivedDate` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WifiAlertSummary value) {
        bindDate(stmt, 1, value.getWifiAlertReceivedDate());
      }
    };
    this.__preparedStmtOfUpdateAlertIgnoredCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE wifi_alerts_table SET wifiAlertIgnoredCount=? WHERE wifiAlertReceivedDate like ?";
      }
    };
    this.__preparedStmtOfUpdateAlertReceivedCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE wifi_alerts_table SET wifiAlertReceivedCount=? WHERE wifiAlertReceivedDate like ?";
      }
    };
  }

  private void bindDate(SupportSQLiteStatement stmt, int index, Date date) {
    final Long _tmp = __dateConverters.dateToTimestamp(date);
    if (_tmp == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, _tmp);
    }
  }

  @Override
  public void insertWifiAlertDate(WifiAlertSummary wifiAlertSummary) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWifiAlertSummary.insert(wifiAlertSummary);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteWifiAlertEvents(List<WifiAlertSummary> wifiAlertSummary) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfWifiAlertSummary.handleMultiple(wifiAlertSummary);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAlertIgnoredCount(int alertIgnoredCount, Date alertedDate) {
    update(__preparedStmtOfUpdateAlertIgnoredCount, alertIgnoredCount, alertedDate);
  }

  @Override
  public void updateAlertReceivedCount(int alertReceivedCount, Date alertedDate) {
    update(__preparedStmtOfUpdateAlertReceivedCount, alertReceivedCount, alertedDate);
  }

  private void update(SharedSQLiteStatement statement, int count, Date alertedDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    _stmt.bindLong(1, count);
    bindDate(_stmt, 2, alertedDate);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  @Override
  public List<WifiAlertSummary> getAllWifiAlerts() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from wifi_alerts_table", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _date = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAlertReceivedDate");
      final int _received = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAlertReceivedCount");
      final int _ignored = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAlertIgnoredCount");
      final List<WifiAlertSummary> _result = new ArrayList<WifiAlertSummary>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _tmp = _cursor.isNull(_date) ? null : _cursor.getLong(_date);
        _result.add(new WifiAlertSummary(__dateConverters.fromTimestamp(_tmp),
            _cursor.getInt(_received), _cursor.getInt(_ignored)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isAlertDateSame(Date alertedDate) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from wifi_alerts_table where wifiAlertReceivedDate like ?", 1);
    final Long _tmp = __dateConverters.dateToTimestamp(alertedDate);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
