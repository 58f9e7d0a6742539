/*
 * Checks JCloudsObjectStorageServiceImpl against jclouds' in-memory transient provider: storing,
 * reading back as a stream or a blob, metadata round trips, existence checks, deletion, uploads
 * above the slicing threshold and paged key listing. Each test builds a new context and a service
 * on container "box", which the service creates when constructed, and the context is closed after
 * every test.
 */
package uk.ac.calvozo.kotlinutils.objectstorage

import com.google.common.io.ByteSource
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.ac.calvozo.kotlinutils.objectstorage.ObjectStorageService.Companion.OBJECT_SIZE_SLICE_THRESHOLD

class JCloudsObjectStorageServiceImplTest {
    private val context = ContextBuilder.newBuilder("transient").buildView(BlobStoreContext::class.java)
    private val storage = JCloudsObjectStorageServiceImpl(context, "box")

    @AfterEach
    fun close() = context.close()

    /**
     * Compared whole after storing, so every field, the user map included, must survive the round
     * trip.
     */
    private fun metadata(length: Long) = ObjectStorageService.Metadata(length, "text/plain", "cafe01", mapOf("owner" to "alice"))

    @Test
    fun `stores, reads and deletes an object in the container it creates`() {
        // The container exists straight after construction, before any put.
        assertTrue(context.blobStore.containerExists("box"))
        storage.put("greeting", ByteSource.wrap("hello".toByteArray()), metadata(5))

        // fetch returns a stream the caller must close; use closes it once read.
        assertEquals("hello", storage.fetch("greeting")!!.use { String(it.readBytes()) })
        assertEquals("hello", storage.fetchBlob("greeting")!!.payload.openStream().use { String(it.readBytes()) })
        assertEquals(metadata(5), storage.metadata("greeting"))
        assertTrue(storage.keyExists("greeting"))

        storage.delete("greeting")
        assertFalse(storage.keyExists("greeting"))
        // After deletion metadata is null rather than an exception.
        assertNull(storage.metadata("greeting"))
    }

    @Test
    fun `a blank key fetches nothing`() {
        // Blank and empty keys both give null.
        assertNull(storage.fetch(" "))
        assertNull(storage.fetchBlob(""))
    }

    @Test
    fun `an object declared above the threshold is uploaded in parts and reads back whole`() {
        // One byte over the threshold in the declared length forces the sliced upload; the bytes
        // vary so the comparison checks content and order, not only length.
        val bytes = ByteArray((OBJECT_SIZE_SLICE_THRESHOLD + 1).toInt()) { (it % 251).toByte() }
        storage.put("big", ByteSource.wrap(bytes), metadata(bytes.size.toLong()))

        assertArrayEquals(bytes, storage.fetch("big")!!.use { it.readBytes() })
    }

    @Test
    fun `listKeys ends on an empty container or page and lists each key once across pages`() {
        // An empty container yields an empty listing rather than failing.
        assertEquals(listOf<String>(), storage.listKeys().toList())

        // Zero-padded names sort as strings in numeric order, so sorted() can match the list as
        // built, and 1001 keys take more than one page.
        val keys = (1..1001).map { "key%04d".format(it) }
        keys.forEach { storage.put(it, ByteSource.wrap(byteArrayOf(1)), metadata(1)) }

        assertEquals(keys, storage.listKeys().toList().sorted())

        // The last key is deleted after the first page is listed, so the next page is empty.
        val listing = storage.listKeys().iterator()
        // These 1000 calls use up the first page, leaving the iterator at the page boundary.
        repeat(1000) { listing.next() }
        storage.delete("key1001")
        assertFalse(listing.hasNext())
    }
}
