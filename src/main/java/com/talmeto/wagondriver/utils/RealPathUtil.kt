package com.talmeto.wagondriver.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * The file path a media Uri stands for, from MediaStore's data column ("" when it has none).
 */
object RealPathUtil {

    /**
     * Both older-API variants run the same unfiltered query on the Uri itself.
     */
    fun getRealPathFromURI_BelowAPI11(context: Activity, uri: Uri): String {
        return query(context, uri, null, null)
    }

    fun getRealPathFromURI_API11to18(context: Activity, uri: Uri): String {
        return query(context, uri, null, null)
    }

    /**
     * A document Uri ("image:42") is looked up in the external images table; throws when the
     * Uri has no path there.
     */
    fun getRealPathFromURI_API19(context: Activity, uri: Uri): String {
        val path = if (DocumentsContract.isDocumentUri(context, uri)) {
            // For example, the document id "image:42" gives "42", which is matched against _ID.
            val id = DocumentsContract.getDocumentId(uri).substringAfter(":")
            query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", arrayOf(id))
        } else {
            query(context, uri, null, null)
        }
        // Only this variant throws. The other two return "" when there is no path.
        if (path.isEmpty()) throw IllegalArgumentException("No file path for $uri")
        return path
    }

    private fun query(context: Context, uri: Uri, selection: String?, args: Array<String>?): String {
        val column = MediaStore.Images.Media.DATA
        // use closes the cursor on the early return as well.
        context.contentResolver.query(uri, arrayOf(column), selection, args, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // A null data column counts as no path, the same as an empty cursor.
                return cursor.getString(cursor.getColumnIndexOrThrow(column)) ?: ""
            }
        }
        return ""
    }
}
