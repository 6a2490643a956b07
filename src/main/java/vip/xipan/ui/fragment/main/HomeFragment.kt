/*
 * Builds the home screen: four shortcut layouts open the room, KTV, lavipeditum and tea-house
 * activities, a two-column grid lists home items, and a banner shows adverts. initView wires the
 * listeners and adapter; initData then fetches the item list and the advert list at the same time
 * on the io scheduler and handles both results on the main thread. Items fill the adapter and are
 * kept in mList, so a clicked position can be mapped back to its type and id. Adverts fill
 * parallel image and title lists before initBanner configures and starts the banner.
 */
package vip.xipan.ui.fragment.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextPaint
import android.widget.TextView

import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_home.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.AdvertisingBean
import vip.xipan.bean.HomeItemBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.ktv.KtvActivity
import vip.xipan.ui.activity.lavipeditum.LavipeditumActivity
import vip.xipan.ui.activity.room.RoomActivity
import vip.xipan.ui.activity.tea_house.TeaHouseActivity
import vip.xipan.ui.adapter.BannerImageLoader
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.ui.fragment.ModuleFragment
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class HomeFragment : ModuleFragment(), OnBannerListener {
    var mAdapter: CommonAdapter<HomeItemBean>? = null
    var mBannerList: List<AdvertisingBean>? = null
    var mImgList: MutableList<Any>? = null
    var mTitleList: MutableList<String>? = null
    var mList: ArrayList<HomeItemBean>? = null

    override fun initView() {
        layout_hotel.setOnClickListener { startActivity(RoomActivity::class.java) }
        layout_ktv.setOnClickListener { startActivity(KtvActivity::class.java) }
        layout_lavipeditum.setOnClickListener { startActivity(LavipeditumActivity::class.java) }
        layout_tea_house.setOnClickListener { startActivity(TeaHouseActivity::class.java) }

        recycler_view.layoutManager = GridLayoutManager(context, 2)
        // The context!! requires the fragment to be attached when initView runs.
        mAdapter = object : CommonAdapter<HomeItemBean>(context!!, R.layout.item_home_module) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: HomeItemBean) {
                // Item image paths are relative and are prefixed with App.imgBaseUrl.
                holder.setImage(R.id.iv_item, App.imgBaseUrl + item.imgUrl)
                holder.setText(R.id.tv_name, item.title)
                holder.setText(R.id.tv_real_price, "¥" + item.showPrice)
                // Only discounted items show the original price, truncated and struck through. For
                // example, a price of 128.5 is shown as "128", next to the showPrice label such as
                // "¥98".
                if (item.discountPrice > 0) {
                    holder.setText(R.id.tv_price, item.price.toInt().toString())
                    val tvOldPrice = holder.getView(R.id.tv_price) as TextView?
                    tvOldPrice?.paint?.apply { flags = flags or TextPaint.STRIKE_THRU_TEXT_FLAG }
                } else {
                    // The text is cleared because holders are reused, and a recycled view would
                    // otherwise keep another item's price.
                    holder.setText(R.id.tv_price, "")
                }
            }
        }
        mAdapter?.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The item type picks the target activity, and the item id is passed as a string.
                // A null item or any type other than 1 to 4 does nothing.
                when (mList?.get(position)?.type) {
                    1 -> startActivity(RoomActivity::class.java, mList!!.get(position)!!.id.toString())
                    2 -> startActivity(LavipeditumActivity::class.java, mList!!.get(position)!!.id.toString())
                    3 -> startActivity(TeaHouseActivity::class.java, mList!!.get(position)!!.id.toString())
                    4 -> startActivity(KtvActivity::class.java, mList!!.get(position)!!.id.toString())
                }
            }
        })
        recycler_view.adapter = mAdapter
    }

    override fun initData() {
        showLoading()
        // Both requests are added to mDisposables from the base class and run independently, so
        // either one may finish first.
        mDisposables.add(RetrofitManager.getApiService()
                .homeItem()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Each response calls dismissLoading, so whichever request returns first hides
                    // the loading indicator.
                    dismissLoading()
                    if (it.code == 0) {
                        // The list is kept as well as handed to the adapter because the click
                        // handler reads types and ids from it by position.
                        mList = it.data as ArrayList<HomeItemBean>
                        mAdapter?.initItems(mList as MutableList<HomeItemBean>)
                    } else {
                        // A non-zero code is turned into a message by AppUtil.showError and shown
                        // as a toast.
                        UiUtil.showToast(AppUtil.showError(it.code))
                    }
                }, Consumer {
                    dismissLoading()
                    UiUtil.showToast(it.message)
                }))
        mDisposables.add(RetrofitManager.getApiService()
                .advertising()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    dismissLoading()
                    if (it.code == 0) {
                        mBannerList = it.data
                        // A null or empty advert list leaves the banner uninitialised and shows no
                        // toast.
                        if (mBannerList != null && mBannerList!!.size > 0) {
                            mImgList = ArrayList()
                            mTitleList = ArrayList()
                            for (item in mBannerList!!) {
                                mImgList?.add(App.imgBaseUrl + item.imgUrl)
                                // A null title falls back to a fixed placeholder, so mTitleList
                                // stays the same length as mImgList.
                                mTitleList?.add(item.title ?: "标题")
                            }
                            initBanner()
                        }
                    } else {
                        UiUtil.showToast(AppUtil.showError(it.code))
                    }
                }, Consumer {
                    dismissLoading()
                    UiUtil.showToast(it.message)
                }))
    }

    private fun initBanner() {
        //设置banner样式
        view_banner.setBannerStyle(1)
        //设置图片加载器
        view_banner.setImageLoader(BannerImageLoader())
        //设置banner动画效果
        view_banner.setBannerAnimation(Transformer.ZoomOut)
        //设置标题集合（当banner样式有显示title时）
        view_banner.setBannerTitles(mTitleList)
        //设置轮播间隔和自动轮播
        view_banner.setDelayTime(3000)
        view_banner.isAutoPlay(true)
        //设置指示器位置（当banner模式中有指示器时）
        view_banner.setIndicatorGravity(6)
        //设置图片集合
        view_banner.setImages(mImgList)
            .setOnBannerListener(this)
            .start()
        view_banner.setOnBannerListener {
            // The click position indexes mBannerList, which works because the image list was built
            // in the same order. A link that no app opens does nothing.
            val uri = Uri.parse(mBannerList?.get(it)?.newLinkUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * This layout supplies the synthetic views used above, such as recycler_view and view_banner.
     */
    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun OnBannerClick(position: Int) {

    }
}
