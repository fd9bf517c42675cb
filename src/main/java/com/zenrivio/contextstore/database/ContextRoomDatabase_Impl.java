/*
 * Implements the Room database that stores rows of a single table, tb_context, each keyed by the
 * pair key and source. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and
 * validates that table at schema version 1, and forwards create, open and destructive-migration
 * events to registered callbacks. onOpen also records the open database and starts the
 * invalidation tracker built by createInvalidationTracker. contextDao hands out one lazily built
 * ContextDao_Impl per database instance, and clearAllTables empties the table and then compacts
 * the file.
 */
package com.zenrivio.contextstore.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ContextRoomDatabase_Impl extends ContextRoomDatabase {

	/**
	 * Volatile so the unsynchronized first read in contextDao sees a fully constructed DAO
	 * published by another thread.
	 */
	private volatile ContextDao cachedContextDao = null;

	@Override
	public void clearAllTables() {
		// Rejects calls from the main thread, because the delete, checkpoint and VACUUM below all
		// block.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			_db.execSQL("DELETE FROM `tb_context`");
			super.setTransactionSuccessful();
		} finally {
			// Runs in finally so the transaction is always closed; if the delete threw before
			// setTransactionSuccessful, the delete is rolled back.
			super.endTransaction();
			// The full checkpoint moves write-ahead-log content into the main file so VACUUM can
			// reclaim space; the cursor is closed at once because only the side effect matters.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			// SQLite refuses VACUUM inside a transaction, so it is skipped when an outer
			// transaction is still open, for example when clearAllTables runs within another
			// transaction.
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	public ContextDao contextDao() {
		// Double-checked locking: the fast path avoids the monitor once the DAO exists, and the
		// second check inside the lock stops two threads from each building one.
		if (cachedContextDao != null) {
			return cachedContextDao;
		} else {
			synchronized (this) {
				if(cachedContextDao == null) {
					cachedContextDao = new ContextDao_Impl(this);
				}
				return cachedContextDao;
			}
		}
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		final HashMap<String, String> shadowTables = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
		// No shadow or view tables are mapped, so invalidation is tracked for tb_context alone.
		return new InvalidationTracker(this, shadowTables, viewTables, "tb_context");
	}

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// 1 is the schema version. The first string after the delegate must equal the identity
		// hash that createAllTables stores in room_master_table.
		final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase _db) {
				// The composite primary key makes each (key, source) pair unique, so two rows may
				// share a key when their sources differ. value is the only nullable column.
				_db.execSQL("CREATE TABLE IF NOT EXISTS `tb_context` (`key` TEXT NOT NULL, `source` TEXT NOT NULL, `value` TEXT, `createdTime` TEXT NOT NULL, `modifiedTime` TEXT NOT NULL, `encrypted` INTEGER NOT NULL, PRIMARY KEY(`key`, `source`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// The stored identity hash is the same string passed to RoomOpenHelper below.
				_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '51315be7eaeb37cdb9a40f782c628ef9')");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase _db) {
				_db.execSQL("DROP TABLE IF EXISTS `tb_context`");
				// Callbacks hear onDestructiveMigration only after the table is dropped; a null
				// callback list is skipped.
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
				// The open database is recorded and the invalidation tracker initialised before
				// any callback's onOpen runs.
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
				// Drops FTS sync triggers before any migration step runs.
				DBUtil.dropFtsSyncTriggers(_db);
			}

			@Override
			public void onPostMigrate(SupportSQLiteDatabase _db) {
			}

			@Override
			protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
				final HashMap<String, TableInfo.Column> _columnsTbContext = new HashMap<String, TableInfo.Column>(6);
				// The fourth argument is the column's position in the primary key: 1 for key and 2
				// for source, matching PRIMARY KEY(`key`, `source`), and 0 for columns outside the
				// key.
				_columnsTbContext.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
				_columnsTbContext.put("source", new TableInfo.Column("source", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
				_columnsTbContext.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
				_columnsTbContext.put("createdTime", new TableInfo.Column("createdTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
				_columnsTbContext.put("modifiedTime", new TableInfo.Column("modifiedTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
				_columnsTbContext.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
				final HashSet<TableInfo.ForeignKey> _foreignKeysTbContext = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesTbContext = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoTbContext = new TableInfo("tb_context", _columnsTbContext, _foreignKeysTbContext, _indicesTbContext);
				final TableInfo _existingTbContext = TableInfo.read(_db, "tb_context");
				// A difference in columns, types, nullability, key positions, foreign keys or
				// indices fails validation, with a message that shows both the expected and the
				// found table.
				if (! _infoTbContext.equals(_existingTbContext)) {
					return new RoomOpenHelper.ValidationResult(false, "tb_context(com.zenrivio.contextstore.database.ContextEntity).\n"
							+ " Expected:\n" + _infoTbContext + "\n"
							+ " Found:\n" + _existingTbContext);
				}
				return new RoomOpenHelper.ValidationResult(true, null);
			}
		}, "51315be7eaeb37cdb9a40f782c628ef9", "ffb96522136fd7093e13b8c7cee5c444");
		// The configured database name and the open callback above go into the factory
		// configuration, and the factory supplies the concrete helper.
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
		final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
		return _helper;
	}

	@Override
	public List<Migration> getAutoMigrations(
			@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
		// Empty list: no automatic migrations are declared.
		return Arrays.asList();
	}

	@Override
	public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
		final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
		return _autoMigrationSpecsSet;
	}

	@Override
	protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
		// Only ContextDao is registered; its converter classes are whatever ContextDao_Impl
		// reports.
		_typeConvertersMap.put(ContextDao.class, ContextDao_Impl.getRequiredConverters());
		return _typeConvertersMap;
	}
}
