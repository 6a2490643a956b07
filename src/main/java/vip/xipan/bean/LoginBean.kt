/*
 * ResponseBean carrying a UserBean, extended with token and refreshToken strings.
 */
package vip.xipan.bean

class LoginBean : ResponseBean<UserBean>() {

    var refreshToken: String = ""
    var token: String = ""

}
