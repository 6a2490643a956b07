/*
 * Registration request carrying mobile, password and code, built on BaseReqBean.
 */
package vip.xipan.reqBean

class RegisterReqBean(var mobile: String, var password: String, var code: String) : BaseReqBean()
