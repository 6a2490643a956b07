/*
 * Empty open base type for request beans; it declares no members.
 */
package vip.xipan.reqBean

open class BaseReqBean
