/*
 * Collects Android helpers that read the app version, measure the screen, and launch dial,
 * contact-pick, settings and map-navigation intents. They also check location permission and GPS,
 * render a view group to a bitmap saved to the gallery, and turn server result codes into
 * user-facing messages. Most helpers read package data or start activities through
 * App.getContext() or the Context passed in, so that context must still be valid. The error-code
 * mapper also acts on two codes: 402 starts an asynchronous token refresh and 407 sends the user
 * to the login screen.
 */
package vip.xipan.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.util.DisplayMetrics
import android.view.ViewGroup

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import org.greenrobot.eventbus.EventBus

import vip.xipan.App
import vip.xipan.bean.LocationBean
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.RefreshRequest
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.user.LoginActivity

/**
 * Every helper here relies on App.getContext() or a passed Context.
 */
object AppUtil {
    private val TAG = "AppUtil"

    /**
     * Any failure during the package lookup gives "0" instead of an exception.
     */
    val appVersion: String
        get() {
            var versionName: String
            try {
                // ---get the package info---
                val pm = App.getContext().packageManager
                val pi = pm.getPackageInfo(App.getContext().packageName, PackageManager.GET_CONFIGURATIONS)
                versionName = pi.versionName
            } catch (e: Exception) {
                versionName = "0"
            }

            return versionName
        }

    //根据Context获取屏幕宽度
    fun getWindowWidth(context: Activity): Int {
        // Reads the default display's metrics into a fresh DisplayMetrics; the value is in pixels.
        val wm = context.windowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        return outMetrics.widthPixels
    }

    //根据Context获取屏幕高度
    fun getWindowHeight(context: Activity): Int {
        val wm = context.windowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        return outMetrics.heightPixels
    }

    /**
     * 直接拨打给定的电话号码
     */
    fun callPhone(context: Context, phoneNum: String) {
        // 创建启动系统拨号的 intent
        val dialIntent = Intent(Intent.ACTION_DIAL)
        // 设置拨号的号码
        dialIntent.data = Uri.parse("tel:$phoneNum")
        // 启动系统拨号的 activity
        context.startActivity(dialIntent)
    }

    /**
     * 打开手机通讯录，选取联系人
     */
    fun actionLinkman(activity: Activity, permissionCode: Int, requestCode: Int) {
        // On Android M and later without contacts permission, only the request is made, and its
        // answer arrives in the activity's permission callback under permissionCode; the picker is
        // not opened in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            //请求权限
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.READ_CONTACTS), permissionCode)
        } else {
            val intent = Intent()
            intent.action = Intent.ACTION_PICK
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // This MIME type lists phone-number entries, so the picked result points to a phone
            // number rather than a whole contact; it comes back to onActivityResult under
            // requestCode.
            intent.type = "vnd.android.cursor.dir/phone_v2"
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * 检查定位权限
     */
    fun actionLocation(activity: Activity, permissionCode: Int): Boolean {
        // Returns false after requesting coarse location, fine location and phone-state permission
        // whenever a location permission is missing. True means both location permissions are
        // already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //请求权限
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE), permissionCode)
            return false
        } else {
            return true
        }
    }

    /**
     * 获取应用详情页面intent（如果找不到要跳转的界面，也可以先把用户引导到系统设置页面）
     */
    fun getAppDetailSettingIntent(): Intent {
        val intent = Intent()
        // NEW_TASK lets the intent be started from a non-activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From API 9 the package URI opens the app's details screen; the older branch addresses
        // the settings app's component directly and passes the package name as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", App.getContext().packageName, null)
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.action = Intent.ACTION_VIEW
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails")
            intent.putExtra("com.android.settings.ApplicationPkgName", App.getContext().packageName)
        }
        return intent
    }

    // 百度坐标(BD-09)转高德坐标(GCJ-02)
    private fun bdToGaoDe(bd_lat: Double, bd_lon: Double): DoubleArray {
        // Index 0 holds the converted longitude and index 1 the latitude, because x is built from
        // the longitude.
        val gaoDe = DoubleArray(2)
        val x_pi = 3.14159265358979324 * 3000.0 / 180.0
        val x = bd_lon - 0.0065
        val y = bd_lat - 0.006
        // The shifted point's distance and angle from the origin get small sine and cosine
        // corrections before being turned back into x and y.
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * x_pi)
        val theta = atan2(y, x) - 0.000003 * cos(x * x_pi)
        gaoDe[0] = z * cos(theta)
        gaoDe[1] = z * sin(theta)
        return gaoDe
    }

    /**
     * Starts car navigation from the user's position to the module's position through a VIEW
     * intent on a web navigation URL.
     */
    fun actionMap(context: Activity, location: LocationBean?, moduleInfoBean: ModuleInfoBean?) {
        // Only a positive user longitude and a positive module lng and lat count as known; a null
        // longitude becomes 0.0 and fails, and the user's latitude is not checked.
        if (location != null && moduleInfoBean != null && (location.longitude ?: 0.0) > 0.0
            && moduleInfoBean.lng > 0.0
            && moduleInfoBean.lat > 0.0) {
            // Only the module coordinates are converted; the user's position is sent as it is, and
            // both points are written as longitude,latitude.
            var de = bdToGaoDe(moduleInfoBean.lat, moduleInfoBean.lng)
            var intent = Intent()
            intent.action = Intent.ACTION_VIEW
            var data = "http://uri.amap.com/navigation?from=" + location.longitude + "," + location.latitude + "&to=" + de[0] + "," + de[1] + "&mode=car&src=nyx_super"
            intent.data = Uri.parse(data)
            context.startActivity(intent)
        } else {
            UiUtil.showToast("暂未获取到位置信息 请稍后再试")
        }
    }

    /**
     * 判断GPS是否开启
     *
     * @param context
     * @return true 表示开启
     */
    fun checkGPSIsOpen(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checks the GPS provider alone, so network-based location being on does not make this
        // true.
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
    }

    /**
     * Unlike appVersion, a failed package lookup is thrown to the caller.
     */
    fun versionName(): String {
        val pm = App.getContext().packageManager
        val pi = pm.getPackageInfo(App.getContext().packageName, 0)
        return pi.versionName
    }

    fun getBitmapByView(context: Context, viewGroup: ViewGroup): Bitmap {
        // Uses the view group's current laid-out size, so a zero width or height makes
        // createBitmap throw. RGB_565 drops transparency.
        var bm = Bitmap.createBitmap(viewGroup.width, viewGroup.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bm)
        viewGroup.draw(canvas)
        // 保存
        saveBitmap(context, bm, System.currentTimeMillis().toString() + ".JPEG")
        return bm
    }

    fun saveBitmap(context: Context, bitmap: Bitmap, bitName: String) {
        val fileName: String
        // Writes under the external storage DCIM folder, going into its Camera subfolder only when
        // the build brand matches this string.
        if (Build.BRAND == "Xiaomi") {
            fileName = Environment.getExternalStorageDirectory().path + "/DCIM/Camera/" + bitName
        } else {
            fileName = Environment.getExternalStorageDirectory().path + "/DCIM/" + bitName
        }
        val file = File(fileName)
        // An existing file with the same name is removed first, so a repeated name replaces the
        // old image.
        if (file.exists()) {
            file.delete()
        }
        try {
            // The gallery entry is added only when JPEG compression at quality 90 succeeds. The
            // scan broadcast below is sent even after a failure; the file is closed either way.
            FileOutputStream(file).use { out ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    out.flush()
                    out.close()
                    // Registers the written image in MediaStore with bitName as its title.
                    MediaStore.Images.Media.insertImage(App.getContext().contentResolver, file.getAbsolutePath(), bitName, null)
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // 发送广播，通知刷新图库的显示
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)))
    }

    /**
     * Maps a server or local result code to a message. Unlisted codes give the same
     * network-failure text as -1. A null return means code 402, which is handled asynchronously
     * below.
     */
    fun showError(code: Int): String? {
        when (code) {
            -1 -> return "网络请求失败"
            2 -> return "验证码错误"
            3 -> return "验证码超时"
            4 -> return "账号不存在"
            5 -> return "账号密码不正确"
            6 -> return "超出提现次数"
            7 -> return "超出可提现金额"
            8 -> return "低于系统提现金额"
            9 -> return "推荐人不存在"
            400 -> return "错误请求"
            401 -> return "未授权（未登录)"
            402 -> {
                val apiService = RetrofitManager.getApiService()

                // Sends the stored refresh token, or an empty string when none is saved, on the IO
                // scheduler and handles the reply on the main thread.
                apiService.refreshToken(SPUtil.get("refreshToken", "")).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        // On success the new user, token and, when present, refresh token are
                        // stored before RefreshRequest is posted, so subscribers to that event
                        // find the new token already saved. A non-zero code goes back through this
                        // mapper, so a 402 reply starts another refresh.
                        if (it.code == 0) {
                            App.setUserBean(it.data)
                            SPUtil.put("token", it.token)
                            if (it.refreshToken != null) {
                                SPUtil.put("refreshToken", it.refreshToken)
                            }
                            EventBus.getDefault().post(RefreshRequest())
                        } else {
                            UiUtil.showToast(showError(it.code))
                        }
                    }, {
                        // Transport or parse errors show the throwable's message.
                        UiUtil.showToast(it.message)
                    })
                return null
            }
            403 -> return "禁止请求"
            407 -> {
                // CLEAR_TASK together with NEW_TASK empties the current task, so the login screen
                // becomes its only activity.
                var loginIntent = Intent(ActManager.getAppManager().currentActivity(), LoginActivity::class.java)
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ActManager.getAppManager().currentActivity().startActivity(loginIntent);
                return "登录已过期 请重新登录"
            }
            1001 -> return "参数异常"
            1002 -> return "已经存在异常"
            1003 -> return "验证异常"
            else -> return "网络请求失败"
        }
    }

}
