/*
 * Stand-in for Android's media provider under Robolectric, which has none (not the real
 * MediaProvider): a ContentProvider for the "media" authority. An insert into a collection
 * (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ...) keeps the given columns as a row and gives the
 * item an empty file, whose bytes the item's URI reads and writes (through Robolectric's
 * ContentResolver stream registry: ParcelFileDescriptor needs JDK internals the test JVM keeps closed),
 * and dates it now where the values give no date_added / date_modified; an update of the item's URI
 * sets the given columns (IS_PENDING = 0 publishes it), a delete removes the row and its file;
 * a query of the collection lists its rows newest first (by date_added) with _id and size (the file's
 * length) filled in.
 * Install per test: Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).
 */
package run.lucy.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

class MediaStoreStandIn : ContentProvider() {
    private class Item(val id: Long, val collection: Uri, val values: ContentValues, val file: File)

    private val items = mutableListOf<Item>()
    private val folder: File by lazy { Files.createTempDirectory("lucy-media-store").toFile().apply { deleteOnExit() } }

    override fun onCreate(): Boolean = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = items.size + 1L
        val file = File(folder, "$id").apply { createNewFile() }
        val row = ContentValues(values ?: ContentValues())
        val now = System.currentTimeMillis() / 1000
        if (!row.containsKey(MediaColumns.DATE_ADDED)) row.put(MediaColumns.DATE_ADDED, now)
        if (!row.containsKey(MediaColumns.DATE_MODIFIED)) row.put(MediaColumns.DATE_MODIFIED, now)
        items += Item(id, uri, row, file)
        val itemUri = ContentUris.withAppendedId(uri, id)
        shadowOf(context!!.contentResolver).apply {
            registerInputStreamSupplier(itemUri) { file.inputStream() }
            registerOutputStreamSupplier(itemUri) { file.outputStream() }
        }
        return itemUri
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.SIZE, MediaColumns.DATE_ADDED)
        val cursor = MatrixCursor(columns)
        items.filter { it.collection == uri || item(uri) == it }
            .sortedByDescending { it.values.getAsLong(MediaColumns.DATE_ADDED) ?: 0L }
            .forEach { item ->
                cursor.addRow(
                    columns.map { column ->
                        when (column) {
                            MediaColumns._ID -> item.id
                            MediaColumns.SIZE -> item.file.length()
                            else -> item.values.get(column)
                        }
                    },
                )
            }
        return cursor
    }

    override fun getType(uri: Uri): String? = item(uri)?.values?.getAsString(MediaColumns.MIME_TYPE)

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = item(uri) ?: return 0
        values?.let { item.values.putAll(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = item(uri) ?: return 0
        items -= item
        item.file.delete()
        return 1
    }

    @Synchronized
    private fun item(uri: Uri): Item? {
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        return items.firstOrNull { it.id == id && ContentUris.withAppendedId(it.collection, id) == uri }
    }
}
