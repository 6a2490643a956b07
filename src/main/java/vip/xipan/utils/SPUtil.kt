/*
 * Stores and reads single values in one private preferences file named xipan.
 */
package vip.xipan.utils

import android.content.Context
import android.content.SharedPreferences

import vip.xipan.App

/**
 * SharedPreferences 存取: the value's type picks the store; null removes the key.
 */
object SPUtil {
    /**
     * Fetched on every access, so App.context is only needed when a value is read or written.
     */
    private val sp: SharedPreferences
        get() = App.context.getSharedPreferences("xipan", Context.MODE_PRIVATE)

    fun put(key: String, value: Any?) {
        val editor = sp.edit()
        // Any other type, such as Double, is saved as its toString text and must be read back as a
        // String.
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T {
        // SPUtil["n", 0] calls getInt; a key stored with another type makes SharedPreferences
        // throw ClassCastException.
        return when (default) {
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Float -> sp.getFloat(key, default)
            is Boolean -> sp.getBoolean(key, default)
            else -> sp.getString(key, default as String?)
        } as T
    }
}
