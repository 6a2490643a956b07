/*
 * Reports the combined size of the internal and, if mounted, external cache directories and
 * empties both, keeping the folders themselves.
 */
package vip.xipan.utils

import android.content.Context
import android.text.format.Formatter
import java.io.File

/**
 * 缓存大小与清理: the app's cache folders; shared prefs (the login) stay.
 */
object DataCleanManager {

    private fun cacheDirs(context: Context) = listOfNotNull(context.cacheDir, context.externalCacheDir)

    fun getTotalCacheSize(context: Context): String {
        val size = cacheDirs(context).sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } }
        return Formatter.formatFileSize(context, size)
    }

    fun cleanApplicationData(context: Context) {
        for (dir in cacheDirs(context)) {
            // listFiles returns null for an unreadable folder, which is then skipped.
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }
}
