/*
 * Returns the cache subfolder path, creating the folder on demand when missing.
 */
package vip.xipan.utils

import java.io.File

import vip.xipan.App

object BitmapUtil {
    // 压缩图片的存放目录
    fun getPath(): String {
        val dir = File(App.context.cacheDir, "compress")
        dir.mkdirs()
        return dir.path
    }
}
