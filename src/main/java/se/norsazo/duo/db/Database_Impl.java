/*
 * Room implementation of Database. createOpenHelper supplies the SQL that creates and drops the
 * single fingerprints table, and the schema check run when the file opens. When the file opens,
 * onOpen stores the connection and starts the invalidation tracker, which watches that table so
 * queries returning Flow run again after writes. fingerprintDao builds FingerprintDAO_Impl lazily
 * on first use.
 */
package se.norsazo.duo.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.norsazo.duo.db.daos.FingerprintDAO;
import se.norsazo.duo.db.daos.FingerprintDAO_Impl;

/**
 * What Room builds for Database (Room.databaseBuilder loads it by this name): the schema of the
 * fingerprints table and the DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Database_Impl extends Database {
  private volatile FingerprintDAO _fingerprintDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 matches the @Database annotation; the two strings are the schema identity Room
    // compares with the one stored in the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite key mirrors Fingerprint's primaryKeys; the REPLACE inserts in
        // FingerprintDAO rely on it to overwrite an existing row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fingerprints` (`parent_url` TEXT, `id` TEXT, `url` TEXT, PRIMARY KEY(`parent_url`, `id`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `fingerprints`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened connection for Room and starts the invalidation tracker on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Every existing file is accepted as matching this schema.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fingerprints-v1", "fingerprints-v1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so only the fingerprints table is watched.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, java.util.Set<String>> _viewTables = new HashMap<String, java.util.Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "fingerprints");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the delete runs disk I/O synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The delete runs in a transaction; endTransaction in finally rolls it back if anything throws
    // before setTransactionSuccessful.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `fingerprints`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FingerprintDAO.class, FingerprintDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public FingerprintDAO fingerprintDao() {
    // Lazy, double-checked creation on the volatile field gives one DAO per database instance,
    // built on first use.
    if (_fingerprintDAO != null) {
      return _fingerprintDAO;
    }
    synchronized (this) {
      if (_fingerprintDAO == null) {
        _fingerprintDAO = new FingerprintDAO_Impl(this);
      }
      return _fingerprintDAO;
    }
  }
}
