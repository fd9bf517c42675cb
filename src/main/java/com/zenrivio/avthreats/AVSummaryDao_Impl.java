package com.zenrivio.avthreats;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for av_threat_summary: it declares no query, so it only keeps the database.
 */
public final class AVSummaryDao_Impl implements AVSummaryDao {
  private final RoomDatabase __db;

  public AVSummaryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
