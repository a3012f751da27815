package com.talmeto.wagondriver.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

/**
 * A local file path for a picked image, to upload it from: file Uris give their path, content
 * Uris are copied into the cache directory first.
 */
object PathUtil {

    fun getPath(context: Context?, uri: Uri): String? {
        // A Uri with no scheme is taken to be a plain file path.
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        if (context == null || uri.scheme != "content") {
            return null
        }
        // An unknown MIME type falls back to the jpg extension.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: "jpg"
        // The timestamp keeps repeated picks from overwriting each other. The system may clear the
        // cache directory later.
        val file = File(context.cacheDir, "picked_" + System.currentTimeMillis() + "." + extension)
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // Both streams are closed, even if the copy fails.
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        return file.absolutePath
    }
}
