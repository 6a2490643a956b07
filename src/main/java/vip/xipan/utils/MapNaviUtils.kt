/*
 * Declares a singleton object that has no members or behavior.
 */
package vip.xipan.utils

object MapNaviUtils {
}
