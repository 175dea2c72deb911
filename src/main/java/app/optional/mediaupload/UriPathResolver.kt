/*
 * Turns a content or file Uri into a filesystem path for the uploader. resolvePath picks a
 * strategy by API level. From Android 10, content is copied into a new temp file. From KitKat,
 * document, media, downloads and content Uris are looked up in the MediaStore DATA column, and
 * file Uris use their path. Before KitKat, the DATA column is queried directly. A lookup that
 * fails or finds no row yields null.
 */
package app.optional.mediaupload

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random

object UriPathResolver {

    fun resolvePath(context: Context, uri: Uri): String? {
        val sdkInt = Build.VERSION.SDK_INT
        return when {
            // On Q and above, a content Uri yields a fresh copy rather than the source file, and
            // every call creates a new temp file.
            sdkInt >= Build.VERSION_CODES.Q -> resolveAndroidQPath(context, uri)
            sdkInt >= Build.VERSION_CODES.KITKAT -> resolveKitKatPath(context, uri)
            else -> resolveLegacyPath(context, uri)
        }
    }

    /**
     * Android4.4以下解析成本地路径
     */
    private fun resolveLegacyPath(context: Context, uri: Uri): String? {
        return queryDataColumn(context, uri, null, null)
    }

    /**
     * Android4.4及以上解析成本地路径
     */
    @SuppressLint("NewApi")
    private fun resolveKitKatPath(context: Context, uri: Uri): String? {
        return when {
            // DocumentProvider
            DocumentsContract.isDocumentUri(context, uri) -> {
                val docId = DocumentsContract.getDocumentId(uri)
                when {
                    // MediaProvider
                    isMediaDocument(uri) -> {
                        // A media document id has the form type:id, so image:42 splits into
                        // [image, 42] and 42 is used. The Images table is always queried, whatever
                        // the type prefix, and an id without a colon makes split[1] throw.
                        val split = docId.split(":".toRegex()).toTypedArray()
                        val id = split[1]
                        queryDataColumn(
                                context,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media._ID + "=?",
                                arrayOf(id)
                        )
                    }

                    // DownloadsProvider
                    isDownloadsDocument(uri) -> {
                        // Only a numeric document id names a public download; any other gives null.
                        val contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                docId.toLongOrNull() ?: return null
                        )
                        queryDataColumn(context, contentUri, null, null)
                    }

                    else -> null
                }
            }
            // MediaStore (and general)
            "content".equals(uri.scheme, ignoreCase = true) -> {
                // A provider without a DATA column throws inside queryDataColumn, so the result is
                // null.
                queryDataColumn(context, uri, null, null)
            }

            // File
            "file" == uri.scheme -> uri.path

            else -> null
        }
    }

    /**
     * Returns the DATA column of the first matching row. No row, a null cursor or any exception
     * gives null, and finally closes the cursor on every path.
     */
    private fun queryDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = MediaStore.Images.Media.DATA
        val projection = arrayOf(column)
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(index)
            }
        } catch (ignore: Exception) {
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * Android10及以上：content 资源复制到临时文件后返回其路径
     */
    private fun resolveAndroidQPath(context: Context, uri: Uri): String? {
        var tmpFile: File? = null
        // A file Uri returns its path as given, without checking that the file exists. Schemes
        // other than file and content give null.
        if ("file" == uri.scheme && uri.path != null) {
            tmpFile = File(uri.path!!)
        } else {
            if ("content" == uri.scheme) {
                try {
                    // If openInputStream returns null, no file is created and the result is null.
                    context.contentResolver.openInputStream(uri)?.use {
                        // The prefix is the current millis followed by a random number from 0 to
                        // 9998, so millis 1000 and 42 give "100042". The suffix is always .jpg,
                        // and a null external pictures dir makes createTempFile use the default
                        // temp dir.
                        val file = File.createTempFile(
                                System.currentTimeMillis().toString() + Random.Default.nextInt(9999)
                                        .toString(),
                                ".jpg",
                                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        )
                        tmpFile = file
                        // If the copy throws, both streams are closed, the partly written file is
                        // deleted and null is returned.
                        FileOutputStream(file).use { fos -> FileUtils.copy(it, fos) }
                    }
                } catch (e: Exception) {
                    // tmpFile is set before the copy starts, so a file that was created but not
                    // yet filled is also removed.
                    tmpFile?.delete()
                    tmpFile = null
                }
            }
        }
        // Null when nothing was resolved or the copy failed.
        return tmpFile?.absolutePath
    }
}
