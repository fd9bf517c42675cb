/*
 * A Room database with one table, asset_table, keyed by emailId. createOpenHelper builds the
 * SQLite open helper, and its version-1 delegate creates, drops, validates and opens the schema.
 * onOpen stores the opened database and starts the invalidation tracker, which watches
 * asset_table. assetDao lazily creates one shared DAO bound to this database. clearAllTables
 * empties the table inside a transaction, then checkpoints and vacuums the file.
 */
package com.zenrivio.identity.data.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AssetRoomDatabase_Impl extends AssetRoomDatabase {
  // Volatile so the unsynchronized null check in assetDao sees a fully published DAO; it is
  // written only inside the synchronized block.
  private volatile AssetDao _assetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper calls these hooks while opening the file: createAllTables for a new database,
    // dropAllTables on a destructive migration, and onValidateSchema to check the resulting
    // layout.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // emailId is the primary key, so at most one row exists per email; all four columns are
        // NOT NULL, and otpValidated is stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `asset_table` (`emailId` TEXT NOT NULL, `assetID` TEXT NOT NULL, `otpValidated` INTEGER NOT NULL, `breachCount` TEXT NOT NULL, PRIMARY KEY(`emailId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Storing the identity hash lets the open helper compare it on later opens with the hash
        // passed at the end of this delegate.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd8cb133a66424357ffb1c0f234cd6e6f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `asset_table`");
        // Callbacks are told after the drop so they can react to data lost in a destructive
        // migration; the list is null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored first, so it is in place before the invalidation tracker setup
        // and the callbacks that run next.
        mDatabase = _db;
        AssetRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration alters tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected table description; emailId has primary-key position 1, and 0 marks
        // the other columns as outside the key.
        final HashMap<String, TableInfo.Column> _columnsAsset_table = new HashMap<String, TableInfo.Column>(4);
        _columnsAsset_table.put("emailId", new TableInfo.Column("emailId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset_table.put("assetID", new TableInfo.Column("assetID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset_table.put("otpValidated", new TableInfo.Column("otpValidated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset_table.put("breachCount", new TableInfo.Column("breachCount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAsset_table = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAsset_table = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAsset_table = new TableInfo("asset_table", _columnsAsset_table, _foreignKeysAsset_table, _indicesAsset_table);
        final TableInfo _existingAsset_table = TableInfo.read(_db, "asset_table");
        // Any difference in columns, types, nullability, key position, foreign keys or indices
        // fails validation, and the message prints both the expected and the found layouts.
        if (! _infoAsset_table.equals(_existingAsset_table)) {
          return new RoomOpenHelper.ValidationResult(false, "asset_table(com.zenrivio.identity.data.room.Asset).\n"
                  + " Expected:\n" + _infoAsset_table + "\n"
                  + " Found:\n" + _existingAsset_table);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "d8cb133a66424357ffb1c0f234cd6e6f", "e53c1c6e2e48564934c9919f6b5ff353");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no full-text shadow tables and no views, so only asset_table
    // itself is observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "asset_table");
  }

  @Override
  public void clearAllTables() {
    // Calling this on the main thread is rejected before any delete runs.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `asset_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether it committed or not, to move the write-ahead log
      // into the main file; VACUUM is skipped while an outer transaction is still open, since
      // SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converters it declares, so the base class can check that they were
    // supplied.
    _typeConvertersMap.put(AssetDao.class, AssetDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public AssetDao assetDao() {
    // Double-checked locking: once the DAO exists, the fast path returns without locking, and the
    // recheck inside the lock stops two threads from creating two instances.
    if (_assetDao != null) {
      return _assetDao;
    } else {
      synchronized(this) {
        if(_assetDao == null) {
          _assetDao = new AssetDao_Impl(this);
        }
        return _assetDao;
      }
    }
  }
}
