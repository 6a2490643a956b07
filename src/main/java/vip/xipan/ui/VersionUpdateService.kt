/*
 * Runs the download on a background thread, writes the response body into cacheDir, then opens
 * Android's installer on a FileProvider URI for that file. Any failure is only logged, and the
 * service stops itself for this start either way.
 */
package vip.xipan.ui

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.support.v4.content.FileProvider

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.File

import vip.xipan.utils.LogUtil

/**
 * 下载新版本安装包 (extra "downloadUrl"), then hands it to Android's installer.
 */
class VersionUpdateService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without the URL extra nothing runs, and START_NOT_STICKY keeps the system from
        // restarting the service later.
        val url = intent?.getStringExtra("downloadUrl") ?: return START_NOT_STICKY
        Thread {
            try {
                // One fixed file name, so each download overwrites the previous one.
                val file = File(cacheDir, "update.apk")
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code()}")
                    file.outputStream().use { response.body()!!.byteStream().copyTo(it) }
                }
                install(file)
            } catch (e: Exception) {
                LogUtil.e("下载安装包失败 ${e.message}")
            }
            // stopSelf(startId) stops the service only if no newer start command has arrived
            // since.
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    private fun install(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(FileProvider.getUriForFile(this, "$packageName.fileprovider", file),
            "application/vnd.android.package-archive")
        // NEW_TASK is needed to start an activity from a service context; the read grant lets the
        // installer open the file URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
