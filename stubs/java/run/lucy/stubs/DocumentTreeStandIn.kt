/*
 * Stand-in for a folder that the system folder picker (ACTION_OPEN_DOCUMENT_TREE) hands back, under
 * Robolectric, which has no documents provider (not a real DocumentsProvider): a ContentProvider
 * that answers DocumentsContract.createDocument ("android:createDocument") by creating an empty file
 * in a temp folder and giving its document URI, whose bytes that URI then reads and writes (through
 * Robolectric's ContentResolver stream registry). document(name) gives the file written under a name.
 * Install per test: Robolectric.setupContentProvider(DocumentTreeStandIn::class.java, <authority>).
 */
package run.lucy.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

class DocumentTreeStandIn : ContentProvider() {
    private val folder: File by lazy { Files.createTempDirectory("lucy-document-tree").toFile().apply { deleteOnExit() } }
    private val documents = linkedMapOf<String, File>()

    override fun onCreate(): Boolean = true

    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument") return null
        val parent = extras?.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java) ?: return null
        val name = File(extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME).orEmpty().ifBlank { "document" }).name
        val id = "${DocumentsContract.getDocumentId(parent)}/${documents.size + 1}-$name"
        val file = File(folder, "${documents.size + 1}-$name").apply { createNewFile() }
        documents[name] = file
        val uri = DocumentsContract.buildDocumentUriUsingTree(parent, id)
        shadowOf(context!!.contentResolver).apply {
            registerInputStreamSupplier(uri) { file.inputStream() }
            registerOutputStreamSupplier(uri) { file.outputStream() }
        }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri) }
    }

    @Synchronized
    fun document(name: String): File? = documents[name]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
