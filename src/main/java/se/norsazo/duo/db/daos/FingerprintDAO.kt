/*
 * Room DAO for the fingerprints table; Room generates FingerprintDAO_Impl from these annotations.
 */
package se.norsazo.duo.db.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

import se.norsazo.duo.db.entities.Fingerprint

@Dao
interface FingerprintDAO {
    /**
     * A row with the same parent_url and id pair is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFingerprints(fingerprints: List<Fingerprint>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFingerprint(fingerprints: Fingerprint)

    /**
     * The Flow emits the whole table and emits again after each write to it.
     */
    @Query("SELECT * FROM fingerprints")
    fun getFingerprints(): Flow<List<Fingerprint>>
}
