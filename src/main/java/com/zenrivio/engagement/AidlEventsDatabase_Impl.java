/*
 * Implements the Room database AidlEventsDatabase over four tables, holding scan completions,
 * threat history, daily Wi-Fi alert counts and antivirus threat summaries. createOpenHelper
 * supplies the callbacks that create, drop and validate these tables at schema version 2.
 * createInvalidationTracker registers the same tables for change observation, and clearAllTables
 * empties them in one transaction. Each DAO accessor builds its implementation on first use under
 * the instance lock and caches it in a volatile field. The four table names recur in the create,
 * drop, validate, tracker and clear paths, so a schema change must be kept consistent across all
 * of them.
 */
package com.zenrivio.engagement;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.zenrivio.avthreats.AVSummaryDao;
import com.zenrivio.avthreats.AVSummaryDao_Impl;
import com.zenrivio.scansummarycontrol.room.ScanSummaryDao;
import com.zenrivio.scansummarycontrol.room.ScanSummaryDao_Impl;
import com.zenrivio.threathistorycontrol.room.ThreatHistoryDao;
import com.zenrivio.threathistorycontrol.room.ThreatHistoryDao_Impl;
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummaryDao;
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummaryDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AidlEventsDatabase_Impl extends AidlEventsDatabase {
  /**
   * Each of the four DAO fields starts null and is assigned at most once by its accessor. Being
   * volatile lets the unlocked read in the accessor see a fully constructed DAO.
   */
  private volatile ScanSummaryDao _scanSummaryDao;

  private volatile ThreatHistoryDao _threatHistoryDao;

  private volatile WifiAlertSummaryDao _wifiAlertSummaryDao;

  private volatile AVSummaryDao _aVSummaryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) declares schema version 2. The two strings passed after the delegate are the
    // identity hash and an older accepted hash. RoomOpenHelper checks them against
    // room_master_table to decide whether to create, migrate or only validate the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The completion timestamp is the primary key, so two scans recorded with the same
        // timestamp compete for one row. How that conflict resolves depends on the DAO's insert
        // strategy.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scan_complete_table` (`scanCompleteTimeStamp` INTEGER NOT NULL, `scanSummary` TEXT NOT NULL, `threatCount` TEXT NOT NULL, PRIMARY KEY(`scanCompleteTimeStamp`))");
        // Because id is AUTOINCREMENT, SQLite does not reuse the id of a deleted row in this
        // table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `threat_history_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `threatType` TEXT NOT NULL, `threatRefId` TEXT NOT NULL, `detectedTimeStamp` INTEGER NOT NULL, `resolvedTimeStamp` INTEGER NOT NULL)");
        // Keyed by wifiAlertReceivedDate, so each distinct date value holds one row with its
        // received and ignored counts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wifi_alerts_table` (`wifiAlertReceivedDate` INTEGER NOT NULL, `wifiAlertReceivedCount` INTEGER NOT NULL, `wifiAlertIgnoredCount` INTEGER NOT NULL, PRIMARY KEY(`wifiAlertReceivedDate`))");
        // infected_url is the primary key, and every one of the twelve columns is NOT NULL TEXT,
        // including reported_time and threat_weight.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `av_threat_summary` (`category` TEXT NOT NULL, `infected_id` TEXT NOT NULL, `infected_name` TEXT NOT NULL, `element_name` TEXT NOT NULL, `infected_content_type` TEXT NOT NULL, `infected_url` TEXT NOT NULL, `name` TEXT NOT NULL, `risk_level` TEXT NOT NULL, `threat_type` TEXT NOT NULL, `threat_variant` TEXT NOT NULL, `threat_weight` TEXT NOT NULL, `reported_time` TEXT NOT NULL, PRIMARY KEY(`infected_url`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 records the identity hash, which must equal the first hash string passed to
        // RoomOpenHelper. If only one of the two is changed, Room rejects the database when it
        // opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd49d3f64fffd62a40a57f25989d2531b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // These drops run on a destructive migration and remove only the four entity tables.
        // room_master_table stays, and createAllTables rewrites its row afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `scan_complete_table`");
        _db.execSQL("DROP TABLE IF EXISTS `threat_history_table`");
        _db.execSQL("DROP TABLE IF EXISTS `wifi_alerts_table`");
        _db.execSQL("DROP TABLE IF EXISTS `av_threat_summary`");
        // mCallbacks is null when no callbacks were registered. Otherwise each callback is told of
        // the destructive migration only after every table has been dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Registered callbacks are notified in list order once the database file has been created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised on this connection. User
        // callbacks run last, so their onOpen sees a ready tracker.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migration steps run. None of the four
        // tables here is declared as an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // For each table, the expected shape is built from each column's name, type, not-null flag
        // and primary-key position, then compared with TableInfo.read of the live table. The first
        // mismatch returns a failure that shows both shapes. For example, scanCompleteTimeStamp
        // has key position 1 as the only key column, and the other two columns have 0.
        final HashMap<String, TableInfo.Column> _columnsScanCompleteTable = new HashMap<String, TableInfo.Column>(3);
        _columnsScanCompleteTable.put("scanCompleteTimeStamp", new TableInfo.Column("scanCompleteTimeStamp", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanCompleteTable.put("scanSummary", new TableInfo.Column("scanSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanCompleteTable.put("threatCount", new TableInfo.Column("threatCount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScanCompleteTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScanCompleteTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScanCompleteTable = new TableInfo("scan_complete_table", _columnsScanCompleteTable, _foreignKeysScanCompleteTable, _indicesScanCompleteTable);
        final TableInfo _existingScanCompleteTable = TableInfo.read(_db, "scan_complete_table");
        if (! _infoScanCompleteTable.equals(_existingScanCompleteTable)) {
          return new RoomOpenHelper.ValidationResult(false, "scan_complete_table(com.zenrivio.scansummarycontrol.room.ScanSummary).\n"
                  + " Expected:\n" + _infoScanCompleteTable + "\n"
                  + " Found:\n" + _existingScanCompleteTable);
        }
        final HashMap<String, TableInfo.Column> _columnsThreatHistoryTable = new HashMap<String, TableInfo.Column>(5);
        _columnsThreatHistoryTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreatHistoryTable.put("threatType", new TableInfo.Column("threatType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreatHistoryTable.put("threatRefId", new TableInfo.Column("threatRefId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreatHistoryTable.put("detectedTimeStamp", new TableInfo.Column("detectedTimeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThreatHistoryTable.put("resolvedTimeStamp", new TableInfo.Column("resolvedTimeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThreatHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesThreatHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoThreatHistoryTable = new TableInfo("threat_history_table", _columnsThreatHistoryTable, _foreignKeysThreatHistoryTable, _indicesThreatHistoryTable);
        final TableInfo _existingThreatHistoryTable = TableInfo.read(_db, "threat_history_table");
        if (! _infoThreatHistoryTable.equals(_existingThreatHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "threat_history_table(com.zenrivio.threathistorycontrol.room.ThreatHistorySummary).\n"
                  + " Expected:\n" + _infoThreatHistoryTable + "\n"
                  + " Found:\n" + _existingThreatHistoryTable);
        }
        final HashMap<String, TableInfo.Column> _columnsWifiAlertsTable = new HashMap<String, TableInfo.Column>(3);
        _columnsWifiAlertsTable.put("wifiAlertReceivedDate", new TableInfo.Column("wifiAlertReceivedDate", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWifiAlertsTable.put("wifiAlertReceivedCount", new TableInfo.Column("wifiAlertReceivedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWifiAlertsTable.put("wifiAlertIgnoredCount", new TableInfo.Column("wifiAlertIgnoredCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWifiAlertsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWifiAlertsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWifiAlertsTable = new TableInfo("wifi_alerts_table", _columnsWifiAlertsTable, _foreignKeysWifiAlertsTable, _indicesWifiAlertsTable);
        final TableInfo _existingWifiAlertsTable = TableInfo.read(_db, "wifi_alerts_table");
        if (! _infoWifiAlertsTable.equals(_existingWifiAlertsTable)) {
          return new RoomOpenHelper.ValidationResult(false, "wifi_alerts_table(com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummary).\n"
                  + " Expected:\n" + _infoWifiAlertsTable + "\n"
                  + " Found:\n" + _existingWifiAlertsTable);
        }
        // infected_url is the only column of the twelve with key position 1, which matches the
        // PRIMARY KEY clause in the create statement.
        final HashMap<String, TableInfo.Column> _columnsAvThreatSummary = new HashMap<String, TableInfo.Column>(12);
        _columnsAvThreatSummary.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("infected_id", new TableInfo.Column("infected_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("infected_name", new TableInfo.Column("infected_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("element_name", new TableInfo.Column("element_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("infected_content_type", new TableInfo.Column("infected_content_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("infected_url", new TableInfo.Column("infected_url", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("risk_level", new TableInfo.Column("risk_level", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("threat_type", new TableInfo.Column("threat_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("threat_variant", new TableInfo.Column("threat_variant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("threat_weight", new TableInfo.Column("threat_weight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvThreatSummary.put("reported_time", new TableInfo.Column("reported_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAvThreatSummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAvThreatSummary = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAvThreatSummary = new TableInfo("av_threat_summary", _columnsAvThreatSummary, _foreignKeysAvThreatSummary, _indicesAvThreatSummary);
        final TableInfo _existingAvThreatSummary = TableInfo.read(_db, "av_threat_summary");
        if (! _infoAvThreatSummary.equals(_existingAvThreatSummary)) {
          return new RoomOpenHelper.ValidationResult(false, "av_threat_summary(com.zenrivio.avthreats.AVThreatSummary).\n"
                  + " Expected:\n" + _infoAvThreatSummary + "\n"
                  + " Found:\n" + _existingAvThreatSummary);
        }
        // Reaching this point means all four tables matched. Other tables in the file are not
        // examined.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d49d3f64fffd62a40a57f25989d2531b", "e39bb20aec47afa8e0c802931cfdffa6");
    // The helper's file name comes from the configuration. The configuration's
    // sqliteOpenHelperFactory chooses the concrete SQLite implementation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables or views. The tracker observes only
    // the four tables listed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "scan_complete_table","threat_history_table","wifi_alerts_table","av_threat_summary");
  }

  @Override
  public void clearAllTables() {
    // Fails when called on the main thread, because the deletes, checkpoint and VACUUM below
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four DELETEs commit together. If one throws, setTransactionSuccessful is skipped and
      // endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `scan_complete_table`");
      _db.execSQL("DELETE FROM `threat_history_table`");
      _db.execSQL("DELETE FROM `wifi_alerts_table`");
      _db.execSQL("DELETE FROM `av_threat_summary`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it also runs after a failure. A full WAL checkpoint moves the
      // committed changes into the main database file. VACUUM cannot run inside a transaction, so
      // it is skipped while a caller's outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation declares, so Room can
    // check that every required converter was supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ScanSummaryDao.class, ScanSummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ThreatHistoryDao.class, ThreatHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WifiAlertSummaryDao.class, WifiAlertSummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AVSummaryDao.class, AVSummaryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ScanSummaryDao scanSummaryDao() {
    // Double-checked locking: the unlocked read returns a cached DAO. On null, the value is
    // checked again under the lock, so concurrent first calls still create only one
    // ScanSummaryDao_Impl.
    if (_scanSummaryDao != null) {
      return _scanSummaryDao;
    } else {
      synchronized(this) {
        if(_scanSummaryDao == null) {
          _scanSummaryDao = new ScanSummaryDao_Impl(this);
        }
        return _scanSummaryDao;
      }
    }
  }

  @Override
  public ThreatHistoryDao threatHistoryDao() {
    // Same pattern as scanSummaryDao, locking on this database instance. All four accessors
    // therefore serialise only their first creation.
    if (_threatHistoryDao != null) {
      return _threatHistoryDao;
    } else {
      synchronized(this) {
        if(_threatHistoryDao == null) {
          _threatHistoryDao = new ThreatHistoryDao_Impl(this);
        }
        return _threatHistoryDao;
      }
    }
  }

  @Override
  public WifiAlertSummaryDao wifiAlertSummaryDao() {
    // The cached WifiAlertSummaryDao_Impl is shared by every caller for the life of this database
    // object.
    if (_wifiAlertSummaryDao != null) {
      return _wifiAlertSummaryDao;
    } else {
      synchronized(this) {
        if(_wifiAlertSummaryDao == null) {
          _wifiAlertSummaryDao = new WifiAlertSummaryDao_Impl(this);
        }
        return _wifiAlertSummaryDao;
      }
    }
  }

  @Override
  public AVSummaryDao avSummaryDao() {
    // Once created, the AVSummaryDao_Impl is returned without locking on all later calls.
    if (_aVSummaryDao != null) {
      return _aVSummaryDao;
    } else {
      synchronized(this) {
        if(_aVSummaryDao == null) {
          _aVSummaryDao = new AVSummaryDao_Impl(this);
        }
        return _aVSummaryDao;
      }
    }
  }
}
