/*
 * Nullable holder for the payload that ApiService.versions returns inside ResponseBean.
 */
package vip.xipan.bean

class VersionsBean {
      var packName: String? = null
      var packVersions: String? = null
      var createTime: String? = null
      var packTypeStr: String? = null
}
