/*
 * Declares the Room database holding the fingerprints table, opened once per process through
 * getInstance.
 */
package se.norsazo.duo.db

import android.app.Application

import androidx.room.Room
import androidx.room.RoomDatabase

import se.norsazo.duo.db.daos.FingerprintDAO
import se.norsazo.duo.db.entities.Fingerprint

/**
 * The app's Room database (file duo.db); Database_Impl is its implementation.
 */
@androidx.room.Database(entities = [Fingerprint::class], version = 1, exportSchema = false)
abstract class Database : RoomDatabase() {
    abstract fun fingerprintDao(): FingerprintDAO

    companion object {
        @Volatile
        private var instance: Database? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the second check inside the lock stops two threads from building two databases.
         */
        fun getInstance(app: Application): Database = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(app, Database::class.java, "duo.db").build().also { instance = it }
        }
    }
}
