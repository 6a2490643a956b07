/*
 * Forwards info and error messages to Logger only while App.isDebug is true.
 */
package vip.xipan.utils

import com.orhanobut.logger.Logger

import vip.xipan.App

object LogUtil {
    fun i(msg: String) {
        if (App.isDebug) Logger.i(msg)
    }

    fun e(msg: String) {
        if (App.isDebug) Logger.e(msg)
    }
}
