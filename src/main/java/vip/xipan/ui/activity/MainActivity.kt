/*
 * Hosts the app's main screen, where four fragments sit in a ViewPager tied to a TabLayout whose
 * tabs use custom title and icon views. Selecting a tab recolours every tab and sets the toolbar
 * title through onTabClick. initData sets up a location client that runs once the location
 * permission and GPS checks in showLocation pass. The permission-result and activity-result
 * callbacks call showLocation again, so the check repeats after each settings or permission round
 * trip. The same method also fetches module info and stores it in App, while a double back press
 * exits the whole app.
 */
package vip.xipan.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.ResponseBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.adapter.TabAdapter
import vip.xipan.ui.fragment.ModuleFragment
import vip.xipan.ui.fragment.main.HomeFragment
import vip.xipan.ui.fragment.main.MyFragment
import vip.xipan.ui.fragment.main.OrderFragment
import vip.xipan.ui.fragment.store.StoreInfoFragment
import vip.xipan.utils.ActManager
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class MainActivity : BaseActivity() {
    private var mHomeFragment: ModuleFragment? = null
    private var mStoreFragment: ModuleFragment? = null
    private var mOrderFragment: ModuleFragment? = null
    private var mMyFragment: ModuleFragment? = null

    /*定位*/
    var mLocationClient: LocationClient? = null

    /**
     * Created in initView from mList; the order of mList sets which fragment each tab index shows.
     */
    lateinit var mTabAdapter: TabAdapter<ModuleFragment>
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet.
     */
    private var exitTime: Long = 0
    //GPS设置页面的请求码
    var GPS_REQUEST_CODE = 88
    private var mList = ArrayList<ModuleFragment>()
    /**
     * Index i labels fragment i in mList, and UiUtil.getHomeIcon picks the icon from these titles.
     */
    var mTabTitles = arrayOf("首页", "商城", "订单", "我的")

    val REQUEST_PERMISSION_LOCATION = 20
    override fun getLayoutId() = R.layout.activity_main

    /**
     * setShowBack and setImmerse run before super.onCreate, so they are set before BaseActivity's
     * onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setShowBack(false)
        setImmerse(true, R.color.btn_bg_yellow)
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        setToolbarBackground(resources.getColor(R.color.btn_bg_yellow))
        mHomeFragment = HomeFragment()
        mStoreFragment = StoreInfoFragment()
        mOrderFragment = OrderFragment()
        mMyFragment = MyFragment()
        mList.add(mHomeFragment!!)
        mList.add(mStoreFragment!!)
        mList.add(mOrderFragment!!)
        mList.add(mMyFragment!!)
        mTabAdapter = TabAdapter(supportFragmentManager, mList)
        view_pager.adapter = mTabAdapter
        // setupWithViewPager builds the tabs from the adapter, so this must run before initTab
        // reads them with getTabAt.
        layout_tab.setupWithViewPager(view_pager)
        initTab()
        view_pager.currentItem=0
    }

    /**
     * Gives each tab a custom view and marks tab 0 as selected by hand; the listener added at the
     * end only handles later selections.
     */
    private fun initTab() {
        val length = mTabTitles.size
        for (i in 0 until length) {
            val tabView = LayoutInflater.from(this).inflate(R.layout.view_main_tab, null)
            val tv_title = tabView.findViewById<TextView>(R.id.tv_title)
            tv_title.text = mTabTitles[i]
            val iv_icon = tabView.findViewById<ImageView>(R.id.iv_icon)

            // getTabAt returns null if the adapter has fewer pages than titles, and the safe call
            // then skips that tab.
            val tab = layout_tab.getTabAt(i)
            tab?.customView = tabView

            if (i !=0){
                tv_title.setTextColor(resources.getColor(R.color.home_txt))
                iv_icon.setImageResource(UiUtil.getHomeIcon(mTabTitles[i],false))
            }else{
                 onTabClick(i)
                iv_icon.setImageResource(UiUtil.getHomeIcon(mTabTitles[i],true))
                tv_title.setTextColor(resources.getColor(R.color.btn_bg_yellow))
            }
        }
        layout_tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Walks all tabs rather than using onTabUnselected: the matching tab is highlighted
            // and has its title applied, and every other tab is reset to the plain colour and
            // icon.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val length = mTabTitles.size
                for (i in 0 until length) {
                    val myTab = layout_tab.getTabAt(i)

                    val tv_title = myTab?.customView?.findViewById<TextView>(R.id.tv_title)
                    val iv_icon = myTab?.customView?.findViewById<ImageView>(R.id.iv_icon)

                    if (myTab == tab) {
                        onTabClick(i)
                        tv_title?.setTextColor(resources.getColor(R.color.btn_bg_yellow))
                        iv_icon?.setImageResource(UiUtil.getHomeIcon(mTabTitles[i], true))
                    } else {
                        tv_title?.setTextColor(resources.getColor(R.color.home_txt))
                        iv_icon?.setImageResource(UiUtil.getHomeIcon(mTabTitles[i], false))
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
    }

    override fun initData() {
        // 初始化定位SDK
        mLocationClient = LocationClient(applicationContext)
        val option = LocationClientOption()
        option.isNeedAddress=true
        // Asks for a new fix every 3000 ms until the listener stops the client.
        option.setScanSpan(3000)
        option.isOpenGps = true
        mLocationClient?.setLocOption(option)
        mLocationClient?.registerLocationListener(object : BDAbstractLocationListener() {
            // Runs for every result: coordinates are saved and polling stops only when locType is
            // 161, but the city label is shown and updated on every callback.
            override fun onReceiveLocation(location: BDLocation?) {
                //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的结果
                //定位成功时保存经纬度并停止定位
                when(location?.locType){
                    161 ->{
                        App.setLocation(location?.latitude,location?.longitude)
                        mLocationClient?.stop()
                    }
                }
                val city_view = findViewById<TextView>(R.id.tv_city)
                city_view.visibility = View.VISIBLE
                city_view.text = location?.city
            }
        })
        showLocation()
        // Loads module info on an io thread and handles it on the main thread. Both branches
        // dismiss the loading indicator, and only code 0 stores the data in App.
        RetrofitManager.getApiService().moduleInfo(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBean<ModuleInfoBean>> { bean ->
                    dismissLoading()
                    if (bean.code == 0) {
                        App.setRoomInfo(bean.data)
                    } else {
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, Consumer<Throwable> { e ->
                    dismissLoading()
                    UiUtil.showToast(e.message)
                })
    }

    /**
     * Every title gets white toolbar text, but only tabs other than the first ("首页") also call
     * showTitle.
     */
    fun onTabClick(position: Int) {
        when (mTabTitles[position]) {
            "首页" -> {
                setTitleNameAndColor(mTabTitles[position], resources.getColor(R.color.white))
            }
            else -> {
                showTitle()
                setTitleNameAndColor(mTabTitles[position], resources.getColor(R.color.white))
            }
        }
    }

    /**
     * Starts the location client only when AppUtil.actionLocation returns true for
     * REQUEST_PERMISSION_LOCATION and GPS is on. If GPS is off, a dialog offers to open the
     * location settings.
     */
    private fun showLocation() {
        if (AppUtil.actionLocation(this, REQUEST_PERMISSION_LOCATION)) {
            if (AppUtil.checkGPSIsOpen(this)) {
                mLocationClient?.start()
            }else{
                AlertDialog.Builder(this)
                        .setTitle("GPS开启设置")
                        .setMessage("您当前尚未开启GPS,开启GPS有利于提高定位精度,用于地图导航！")
                        .setPositiveButton("去设置", object : DialogInterface.OnClickListener{
                            override fun onClick(di: DialogInterface?, i:Int) {
                                //跳转gps设置界面
                                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),GPS_REQUEST_CODE)
                            }
                        })
                        .setNegativeButton("不了",null)
                        .show()
            }
        }
    }

    /**
     * Only the first grant result is checked. If it was granted, showLocation runs again; if it
     * was denied or empty, the GPS settings dialog is shown instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode==REQUEST_PERMISSION_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The request was allowed by the user, so check for GPS again
                showLocation()
            } else {
                AlertDialog.Builder(this)
                        .setTitle("GPS开启设置")
                        .setMessage("您当前尚未开启GPS,开启GPS有利于提高定位精度,用于地图导航！")
                        .setPositiveButton("去设置", object : DialogInterface.OnClickListener{
                            override fun onClick(di: DialogInterface?, i:Int) {
                                //跳转gps设置界面
                                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),GPS_REQUEST_CODE)
                            }
                        })
                        .setNegativeButton("不了",null)
                        .show()
            }
        }
    }

    /**
     * showLocation runs again no matter what resultCode is, so if GPS is still off the dialog
     * appears again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GPS_REQUEST_CODE) {
            showLocation()
        }
    }

    /**
     * Two back presses within 2000 ms close every activity and end the process. For example, a
     * press at 10000 ms shows the toast and stores 10000; a press at 11500 ms gives a gap of 1500,
     * so the app exits. Because exitTime starts at 0, the first press always shows the toast.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                UiUtil.showToast("再按一次退出程序")
                exitTime = System.currentTimeMillis()
            } else {
                ActManager.getAppManager().finishAllActivity()
                System.exit(0)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Stops location updates, since the client may still be polling if no 161 result ever arrived.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 退出时停止定位
        mLocationClient?.stop()
    }
}
