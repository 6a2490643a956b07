/*
 * Comment record whose fields default to empty strings and zeros rather than null.
 */
package vip.xipan.bean

class CommentBean {

    var id: Int = 0
    var userId: Int = 0
    var mobile: String=""
    var nickname: String = ""
    var headPortraitUrl: String = ""
    var createTime: String = ""
    var content: String = ""
    var imgUrls: String = ""
    var commentType: Int = 0
    var score: Double = 0.0
}
