/*
 * Declares the storage operations that JCloudsObjectStorageServiceImpl carries out against one
 * container. It also holds the Metadata record, which put takes and metadata returns, and the size
 * above which uploads are split into parts.
 */
package uk.ac.calvozo.kotlinutils.objectstorage

import com.google.common.io.ByteSource
import java.io.InputStream
import org.jclouds.blobstore.domain.Blob

interface ObjectStorageService {
    fun exists(): Boolean
    fun keyExists(key: String): Boolean
    fun fetch(key: String): InputStream?
    fun fetchBlob(key: String): Blob?
    fun metadata(key: String): Metadata?
    fun put(key: String, `in`: ByteSource, metadata: Metadata)
    fun delete(key: String)
    fun listKeys(): Sequence<String>
    /**
     * fileHash is kept apart from userMetadata.
     */
    data class Metadata(val contentLength: Long, val contentType: String, val fileHash: String?, val userMetadata: Map<String, String>)

    companion object {
        // Objects larger than this are uploaded in multipart chunks
        const val OBJECT_SIZE_SLICE_THRESHOLD = 50L * 1024 * 1024
    }
}
