/*
 * Shows a vertical list of images with captions fetched from the server. initView attaches a
 * CommonAdapter to the RecyclerView and keeps it in mAdapter. initData then calls credPic(1) and
 * fills that adapter when the response succeeds. Failures show a toast instead.
 */
package vip.xipan.ui.activity.room

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.AptitudeBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class AptitudeActivity : BaseActivity() {
    override fun initView() {
        setTitleName("资质证书")
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        // Each row binds one AptitudeBean. The image address is App.imgBaseUrl with picUrl
        // appended, and the caption comes from remarks.
        mAdapter = object : CommonAdapter<AptitudeBean>(this, R.layout.item_aptitude) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: AptitudeBean) {
                holder.setImage(R.id.iv_image, App.imgBaseUrl + item.picUrl)
                holder.setText(R.id.tv_name, item.remarks)
            }

        }
        findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
    }

    var mAdapter: CommonAdapter<AptitudeBean>? = null

    override fun initData() {
        RetrofitManager.apiService
                .credPic(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissLoading()
                    if (it.code == 0) {
                        // If mAdapter is still null when the response arrives, the ?. call skips
                        // initItems and the list stays empty.
                        mList = it.data as ArrayList<AptitudeBean>
                        mAdapter?.initItems(mList)
                    } else {
                        // A non-zero code leaves the current list unchanged. Its message comes
                        // from AppUtil.showError.
                        UiUtil.showToast(AppUtil.showError(it.code))
                    }
                }, {
                    dismissLoading()
                    UiUtil.showToast(it.message)
                })
    }

    var mList: ArrayList<AptitudeBean>? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_aptitude
    }
}
