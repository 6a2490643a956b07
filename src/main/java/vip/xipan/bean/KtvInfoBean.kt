/*
 * Adds nothing to ModuleBean and only gives it a distinct type.
 */
package vip.xipan.bean

class KtvInfoBean :ModuleBean()
