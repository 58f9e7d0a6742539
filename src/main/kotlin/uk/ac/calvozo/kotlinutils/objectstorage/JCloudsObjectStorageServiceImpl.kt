/*
 * Stores, reads, lists and deletes objects in one named jclouds blob-store container, and creates
 * the container when the object is built if it is missing. put builds a blob whose user metadata
 * carries the file hash under the shahex key, then hands it to doPut. doPut sends it as a single
 * putBlob or as a multipart upload, chosen by content length. metadata takes that key back out
 * into its own field. listKeys goes through the container page by page as the caller asks, keeping
 * one page of names in a buffer.
 */
package uk.ac.calvozo.kotlinutils.objectstorage

import com.google.common.io.ByteSource
import java.io.InputStream
import org.jclouds.blobstore.BlobStoreContext
import org.jclouds.blobstore.domain.Blob
import org.jclouds.blobstore.domain.PageSet
import org.jclouds.blobstore.domain.StorageMetadata
import org.jclouds.blobstore.options.ListContainerOptions
import org.jclouds.blobstore.options.PutOptions
import org.jclouds.blobstore.strategy.internal.MultipartUploadSlicingAlgorithm
import org.jclouds.http.HttpResponseException
import org.jclouds.io.internal.BasePayloadSlicer
import org.slf4j.LoggerFactory

@Suppress("unused")
class JCloudsObjectStorageServiceImpl(private val blobStoreContext: BlobStoreContext, private val objectContainerName: String) : ObjectStorageService {
    /**
     * Kotlin runs initializers in declaration order, so this runs before slicer and logger are
     * set. It uses only constructor properties, so it works at this point.
     */
    init {
        if (!exists()) {
            blobStoreContext.blobStore.createContainerInLocation(null, objectContainerName)
        }
    }

    private val slicer = BasePayloadSlicer()
    private val logger = LoggerFactory.getLogger(JCloudsObjectStorageServiceImpl::class.java)

    override fun exists(): Boolean {
        return blobStoreContext.blobStore.containerExists(objectContainerName)
    }

    override fun keyExists(key: String): Boolean {
        return blobStoreContext.blobStore.blobExists(objectContainerName, key)
    }

    // Note: Be sure to close() the InputStream
    override fun fetch(key: String): InputStream? {
        val blob = fetchBlob(key)

        // Returns null when the key is blank or no blob comes back.
        return blob?.payload?.openStream()
    }

    override fun fetchBlob(key: String): Blob? {
        if (key.isBlank()) return null
        return blobStoreContext.blobStore.getBlob(objectContainerName, key)
    }

    override fun metadata(key: String): ObjectStorageService.Metadata? {
        // Only the metadata is read, so no content is fetched and no stream is left open. A blank
        // key returns null, as in fetchBlob.
        if (key.isBlank()) return null
        // The hash is split out of user metadata into fileHash, which reverses what put does.
        // Callers see only their own entries in userMetadata.
        return blobStoreContext.blobStore.blobMetadata(objectContainerName, key)?.let { metadata ->
            val contentMetadata = metadata.contentMetadata

            ObjectStorageService.Metadata(
                contentLength = contentMetadata.contentLength,
                contentType = contentMetadata.contentType,
                fileHash = metadata.userMetadata["shahex"],
                userMetadata = metadata.userMetadata.filterKeys { it != "shahex" }.toMap()
            )
        }
    }

    override fun put(key: String, `in`: ByteSource, metadata: ObjectStorageService.Metadata) {
        // The content disposition is set to the key itself. The shahex entry is added last, so it
        // overrides any caller entry with the same key.
        val blob = blobStoreContext.blobStore.blobBuilder(key)
            .payload(`in`)
            .contentDisposition(key)
            .contentType(metadata.contentType)
            .contentLength(metadata.contentLength)
            .userMetadata(metadata.userMetadata + mapOf("shahex" to metadata.fileHash))
            .build()

        // Only one retry is made, and it is outside the try. A second HttpResponseException
        // therefore reaches the caller.
        try {
            doPut(key, blob, metadata)
        } catch (e: HttpResponseException) {
            logger.warn("put: HttpResponseException encountered; might be a 401, so checking for fresh tokens and retrying...")

            // Check for a token refresh by re-querying the object like nothing ever happened.
            keyExists(key)
            doPut(key, blob, metadata)
        }
    }

    private fun doPut(key: String, blob: Blob, metadata: ObjectStorageService.Metadata) {
        // The comparison is strictly greater. With the 50 MiB threshold, a 60 MiB object goes
        // multipart and an object of exactly 50 MiB goes through putBlob.
        if (metadata.contentLength > ObjectStorageService.OBJECT_SIZE_SLICE_THRESHOLD) {
            // Slice the blob up into chunks, upload them as parts of one blob
            val partSize = MultipartUploadSlicingAlgorithm(
                blobStoreContext.blobStore.minimumMultipartPartSize,
                blobStoreContext.blobStore.maximumMultipartPartSize,
                blobStoreContext.blobStore.maximumNumberOfParts
            ).calculateChunkSize(metadata.contentLength)

            val uploadToken =
                blobStoreContext.blobStore.initiateMultipartUpload(objectContainerName, blob.metadata, PutOptions.NONE)

            // Parts are uploaded one after another in slice order. Part numbers start at 1, so
            // slice index 0 becomes part 1. The resulting list is passed in that order to
            // completeMultipartUpload.
            val parts = slicer.slice(blob.payload, partSize)
                .mapIndexed { index, payload ->
                    blobStoreContext.blobStore.uploadMultipartPart(uploadToken, index + 1, payload)
                }
            blobStoreContext.blobStore.completeMultipartUpload(uploadToken, parts)
        } else {
            // small file
            blobStoreContext.blobStore.putBlob(objectContainerName, blob, PutOptions.NONE)
        }
    }

    override fun delete(key: String) {
        blobStoreContext.blobStore.removeBlob(objectContainerName, key)
    }

    /**
     * Nothing is listed until the first element is requested. Each step takes one name from
     * basket, and when basket is empty the next page is fetched using the previous page's marker.
     * For example, pages of 3 and 2 names with no marker after the second yield 5 names, and then
     * the sequence ends.
     */
    override fun listKeys(): Sequence<String> {
        var lastResult: PageSet<out StorageMetadata>? = null
        val basket = mutableListOf<String>()

        return generateSequence {
            // lastResult is null only before the first page is fetched, so this branch runs on the
            // first pull.
            if (lastResult == null) {
                lastResult = blobStoreContext.blobStore.list(objectContainerName)
                basket.addAll(lastResult!!.map { it.name })
            }

            when {
                basket.any() -> basket.removeAt(0)
                else -> {
                    // The last page has no next marker, so nothing more is listed after it; an
                    // empty page also ends the listing.
                    lastResult = lastResult!!.nextMarker?.let {
                        blobStoreContext.blobStore.list(objectContainerName, ListContainerOptions.Builder.afterMarker(it))
                    }
                    if (lastResult.isNullOrEmpty()) {
                        // Stop iteration
                        null
                    } else {
                        basket.addAll(lastResult!!.map { it.name })
                        // The page is not empty here, so removeAt(0) always has a name to take.
                        basket.removeAt(0)
                    }
                }
            }
        }
    }
}
