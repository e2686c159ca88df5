package com.valretra.jtaimerais

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * The file path behind a picked or captured media Uri: a file Uri's own path, or the MediaStore
 * _data column of a content Uri; null when there is none.
 */
class URIPath {
    fun getPath(context: Context, uri: Uri): String? {
        // A file Uri needs no lookup: its path is the file's path.
        if ("file" == uri.scheme) return uri.path
        var path: String? = null
        if ("content" == uri.scheme) {
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            if (cursor != null) {
                val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                // getColumnIndex gives -1 when the provider has no _data column, and an empty
                // cursor has no first row; either way the path stays null.
                if (column >= 0 && cursor.moveToFirst()) path = cursor.getString(column)
                cursor.close()
            }
        }
        return path
    }
}
