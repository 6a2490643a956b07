/*
 * Application class whose companion keeps the application context and stores location, user and
 * room records as Gson JSON through SPUtil, reading each back with Gson on every access. Its init
 * block registers the default SmartRefreshLayout header and footer creators once, when the class
 * is loaded. Because context is lateinit and only assigned in onCreate, calling getContext before
 * onCreate throws.
 */
package vip.xipan

import android.content.Context
import android.support.multidex.MultiDexApplication
import com.google.gson.Gson
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.footer.BallPulseFooter
import com.scwang.smartrefresh.layout.header.BezierRadarHeader
import vip.xipan.bean.LocationBean
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.UserBean
import vip.xipan.utils.SPUtil

class App : MultiDexApplication() {
    companion object {
        var isDebug = true
        lateinit var context: Context

        /**
         * The lateinit property already has a JVM getter named getContext, so this function is
         * renamed to avoid a signature clash.
         */
        @JvmName("appContext")
        fun getContext() = context

        /**
         * Runs once when App is loaded, which happens before onCreate, so refresh layouts without
         * their own header or footer get these.
         */
        init {

            // 设置全局的Header构建器
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { context: Context, layout: RefreshLayout ->
                // 构建器中设置主题颜色
                layout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white)
                return@setDefaultRefreshHeaderCreator BezierRadarHeader(context).setEnableHorizontalDrag(true)
            }

            // 设置全局的Footer构建器
            SmartRefreshLayout.setDefaultRefreshFooterCreator { context: Context, _: RefreshLayout ->
                return@setDefaultRefreshFooterCreator BallPulseFooter(context).setSpinnerStyle(SpinnerStyle.Scale)
            }
        }
        fun setLocation(latitude: Double?, longitude: Double?) {
            // Null counts as 0.0, and both values must be positive, so (null, 120.1) or (30.0,
            // -5.0) leave the stored location unchanged.
            if ((latitude ?: 0.0) > 0 && (longitude ?: 0.0) > 0) {
                var bean = LocationBean()
                bean.latitude = latitude
                bean.longitude = longitude
                SPUtil.put("location", Gson().toJson(bean))
            }
        }

        /**
         * The stored JSON is parsed again on every read, so changing the returned object is not
         * saved.
         */
        val location: LocationBean? get() {
            return Gson().fromJson(SPUtil.get("location",""), LocationBean::class.java)
        }

        fun setUserBean(user: UserBean?) {
            // Gson writes a null user as the text null, which reads back as null.
            SPUtil.put("user_info", Gson().toJson(user))
        }

        /**
         * JvmName keeps this getter from clashing with the getUsetInfo function on the JVM.
         */
        val usetInfo: UserBean? @JvmName("usetInfo") get() = getUsetInfo()

        fun getUsetInfo(): UserBean? {
            return Gson().fromJson(SPUtil.get("user_info",""), UserBean::class.java)
        }

        /**
         * Reads the JVM system property xipan.baseUrl and falls back to the built-in address when
         * it is unset.
         */
        fun getBaseUrl(): String {
            // -Dxipan.baseUrl points the app at another server (the stand-in in stubs/server)
            return System.getProperty("xipan.baseUrl", "http://203.0.113.10:8080/")
        }

        // WeChat's own API; -Dxipan.wxBaseUrl points it elsewhere
        fun getWxBaseUrl(): String = System.getProperty("xipan.wxBaseUrl", "https://api.weixin.qq.com/")

        val imgBaseUrl: String get() {
            // Callers append only a file name, for example a.jpg, giving base plus
            // img/showByte?fileName=a.jpg.
            return getBaseUrl() + "img/showByte?fileName="
        }

        fun getAppUpdateUrl(): String {
            return getBaseUrl() + "img/downloadNewestPack"
        }

        fun setRoomInfo(data: ModuleInfoBean?) {
            SPUtil.put("room_info", Gson().toJson(data))
        }

        /**
         * Renamed for the same reason as usetInfo, because its default getter would clash with
         * getRoomInfo.
         */
        val roomInfo: ModuleInfoBean? @JvmName("roomInfo") get() = getRoomInfo()

        fun getRoomInfo(): ModuleInfoBean? {
            return Gson().fromJson(SPUtil.get("room_info",""), ModuleInfoBean::class.java)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This must be set before any getContext call.
        context = applicationContext
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
