/*
 * getCatalog fetches the JSON, records one catalog entry for the fetched url, then emits every
 * stored entry as Source objects. loadFile takes such a Source, downloads its file into the
 * catalogs directory and falls back to an earlier copy when the download fails.
 */
package se.norsazo.duo.repository

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

import se.norsazo.duo.db.daos.FingerprintDAO
import se.norsazo.duo.db.entities.Fingerprint
import se.norsazo.duo.http.client.ShazamClient
import se.norsazo.duo.model.Source
import se.norsazo.duo.repository.networkboundresource.Resource

/**
 * Fetches a sub-app's fingerprint JSON, keeps its catalog entry in the fingerprints table (parent
 * url = the JSON's url) and the catalog file in filesDir/catalogs.
 */
class ShazamRepository(private val shazamClient: ShazamClient, private val fingerprintDao: FingerprintDAO) {

    /**
     * LOADING, then SUCCESS with the stored sources once the catalog entry is saved, or ERROR when
     * the JSON can't be fetched or holds no catalog.
     */
    fun getCatalog(url: String): Flow<Resource<List<Source>>> = flow {
        emit(Resource.loading(null))
        // Any exception from the fetch, a missing catalog or the database ends the flow with
        // ERROR, and SUCCESS is then never emitted.
        val stored = try {
            val catalog = shazamClient.getFingerprints(url).catalog.v1
            fingerprintDao.insertFingerprint(Fingerprint(url, catalog.id, catalog.url))
            // first() takes one snapshot of the whole table, so the result lists entries saved for
            // every url, not only this one.
            fingerprintDao.getFingerprints().first()
        } catch (e: Exception) {
            emit(Resource.error(e, null))
            return@flow
        }
        // Null columns become empty strings.
        emit(Resource.success(stored.map { Source(it.id.orEmpty(), it.url.orEmpty(), it.parentUrl.orEmpty()) }))
    }

    /**
     * Downloads the source's file and opens it; a file kept from an earlier download is opened when
     * the download fails. Null when there is neither.
     */
    @Throws(IOException::class)
    suspend fun loadFile(context: Context, source: Source): InputStream? {
        val file = File(File(context.filesDir, "catalogs"), source.id)
        val response = try {
            shazamClient.getSource(source.url)
        } catch (e: IOException) {
            null
        }
        response?.body()?.takeIf { response.isSuccessful }?.use { body ->
            file.parentFile?.mkdirs()
            // The download is written to a .part file and renamed only after a full copy, so a
            // half-written download never replaces the kept file. On a write failure the part file
            // is deleted and the earlier file stays.
            val part = File(file.parentFile, file.name + ".part")
            try {
                part.outputStream().use { body.byteStream().copyTo(it) }
                part.renameTo(file)
            } catch (e: IOException) {
                part.delete()
            }
        }
        return if (file.exists()) FileInputStream(file) else null
    }
}
