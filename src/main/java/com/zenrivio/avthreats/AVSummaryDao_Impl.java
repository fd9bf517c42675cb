/*
 * Runs the one-table query for AVSummaryDao through Room. Each row of av_threat_summary becomes an
 * AVThreatSummary whose constructor arguments follow the column order below.
 */
package com.zenrivio.avthreats;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AVSummaryDao_Impl implements AVSummaryDao {
  private final RoomDatabase __db;

  public AVSummaryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<AVThreatSummary> getAllAVThreats() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from av_threat_summary", 0);
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String[] _columns = {"category", "infected_id", "infected_name", "element_name",
          "infected_content_type", "infected_url", "name", "risk_level", "threat_type",
          "threat_variant", "threat_weight", "reported_time"};
      // Column positions are looked up once, before any row is read. A missing column throws
      // rather than reading the wrong data.
      final int[] _index = new int[_columns.length];
      for (int i = 0; i < _columns.length; i++) {
        _index[i] = CursorUtil.getColumnIndexOrThrow(_cursor, _columns[i]);
      }
      final List<AVThreatSummary> _result = new ArrayList<AVThreatSummary>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String[] _v = new String[_columns.length];
        for (int i = 0; i < _columns.length; i++) {
          // Every column is read as text; a SQL NULL stays null.
          _v[i] = _cursor.isNull(_index[i]) ? null : _cursor.getString(_index[i]);
        }
        _result.add(new AVThreatSummary(_v[0], _v[1], _v[2], _v[3], _v[4], _v[5], _v[6], _v[7],
            _v[8], _v[9], _v[10], _v[11]));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when a row fails to map.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, because every column maps straight to a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
