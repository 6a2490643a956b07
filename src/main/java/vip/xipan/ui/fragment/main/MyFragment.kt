/*
 * Shows the signed-in user's account page. initView wires taps to other screens and sets up
 * pull-to-refresh. initData fetches fresh user info whenever the fragment starts or is refreshed,
 * and initUserData fills in the name, money, experience bar, VIP badge and avatar. mUserBean
 * starts as the user stored in App and is replaced by the server copy on success, which is also
 * written back to App. mModuleInfoBean is read only inside initUserData, so it is set only after a
 * successful load.
 */
package vip.xipan.ui.fragment.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.OrderActivity
import vip.xipan.ui.activity.SettingActivity
import vip.xipan.ui.activity.user.ExtractListActivity
import vip.xipan.ui.activity.user.ExtractNewActivity
import vip.xipan.ui.activity.user.MyBankActivity
import vip.xipan.ui.activity.user.MyClientActivity
import vip.xipan.ui.activity.user.MyGeneralizeActivity
import vip.xipan.ui.activity.user.UpdateUserInfoActivity
import vip.xipan.ui.fragment.ModuleFragment
import vip.xipan.ui.widget.MultiImageView
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class MyFragment : ModuleFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_my
    }
    /**
     * Replaced by bean.data when a request returns code 0; initUserData dereferences it with !!.
     */
    var mUserBean: UserBean? = null
    /**
     * Stays null until initUserData has run, so the phone entry does nothing before the first
     * successful load.
     */
    var mModuleInfoBean: ModuleInfoBean? = null

    override fun initView() {

        // Both order entries open OrderActivity and differ only in the "OrderStatus" int put in
        // the bundle, 1 here and -2 below.
        view!!.findViewById<TextView>(R.id.tv_yudz).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("OrderStatus", 1)
            startActivity(OrderActivity::class.java, bundle)
        }
        view!!.findViewById<TextView>(R.id.tv_yiwc).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("OrderStatus", -2)
            startActivity(OrderActivity::class.java, bundle)
        }
        // The avatar, the name and the VIP icon all lead to the same profile-editing screen.
        view!!.findViewById<MultiImageView>(R.id.iv_user_img).setOnClickListener {
            startActivity(UpdateUserInfoActivity::class.java)
        }
        view!!.findViewById<TextView>(R.id.tv_name).setOnClickListener {
            startActivity(UpdateUserInfoActivity::class.java)
        }
        view!!.findViewById<ImageView>(R.id.iv_vip).setOnClickListener {
            startActivity(UpdateUserInfoActivity::class.java)
        }

        view!!.findViewById<TextView>(R.id.tv_wodkh).setOnClickListener {
            startActivity(MyClientActivity::class.java)
        }
        // This entry opens no screen and only shows a toast.
        view!!.findViewById<TextView>(R.id.tv_wodjf).setOnClickListener {
            UiUtil.showToast("暂未开放 敬请期待")
        }
        view!!.findViewById<TextView>(R.id.tv_setting).setOnClickListener {
            startActivity(SettingActivity::class.java)
        }
        view!!.findViewById<Button>(R.id.btn_tx).setOnClickListener {
            startActivity(ExtractNewActivity::class.java)
        }

        view!!.findViewById<TextView>(R.id.tv_wodtg).setOnClickListener {
            startActivity(MyGeneralizeActivity::class.java)
        }
        view!!.findViewById<TextView>(R.id.tv_bank).setOnClickListener {
            startActivity(MyBankActivity::class.java)
        }
        view!!.findViewById<TextView>(R.id.tv_tixjl).setOnClickListener {
            startActivity(ExtractListActivity::class.java)
        }
        view!!.findViewById<TextView>(R.id.tv_jiudkf).setOnClickListener {
            // The null check already excludes a missing number, so the ?: "" fallback is not
            // reached.
            if (mModuleInfoBean?.phoneNumber != null) {
                AppUtil.callPhone(context!!, mModuleInfoBean?.phoneNumber?:"")
            }
        }
        // finishRefresh(1000) ends the refresh animation after a fixed delay, whether or not the
        // request started by initData has completed.
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            initData()
            view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                .finishRefresh(1000)
        }
        // Only pull-down is used; this page has no list to page through.
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).setEnableLoadMore(false)

    }

    override fun initData() {
        mUserBean = App.getUsetInfo()

        // Without a stored user there is no account to load.
        if (mUserBean?.id == null) return
        // Each showLoading is matched by dismissLoading in both the success and the error
        // consumer.
        showLoading()
        // The request runs on the io scheduler and its result is delivered on the main thread
        // because the handlers touch views; the subscription is kept in mDisposables.
        mDisposables.add(RetrofitManager.getApiService().getUserInfo(mUserBean?.id!!).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBean<UserBean>> { bean ->
                dismissLoading()
                // A code of 0 is success; any other code is mapped to a message by
                // AppUtil.showError and shown as a toast.
                if (bean.code == 0) {
                    mUserBean = bean.data
                    App.setUserBean(bean.data)
                    initUserData()
                } else {
                    UiUtil.showToast(AppUtil.showError(bean.code))
                }
            }, Consumer<Throwable> { throwable ->
                dismissLoading()
                UiUtil.showToast(throwable.message)
            }))
    }

    /**
     * Calling initData here reloads the page each time it becomes visible again, for example after
     * returning from a screen opened above.
     */
    override fun onStart() {
        super.onStart()
        initData()
    }

    private fun initUserData() {
        mModuleInfoBean =  App.getRoomInfo()

        view!!.findViewById<TextView>(R.id.tv_name).setText(mUserBean?.nickName)
        view!!.findViewById<TextView>(R.id.tv_dtx_money)
            .setText(mUserBean?.mayWithdrawal?.toInt().toString())
        view!!.findViewById<TextView>(R.id.tv_lj_money)
            .setText(mUserBean?.accumulatedIncome?.toString())
        // Shows the experience as a fraction, for example "30/120".
        view!!.findViewById<TextView>(R.id.tv_class)
            .setText(mUserBean?.exp.toString() + "/" + mUserBean?.needExp)
        // The experience bar's weight is the share of experience reached
        val view: View = this.view!!.findViewById(R.id.v_jingy)
        val params = view.layoutParams as LinearLayout.LayoutParams
        // For example, exp 30 and needExp 120 give a weight of 0.25; both count as at least 1, so
        // the division never meets zero.
        params.weight = mUserBean!!.getMyExp() / mUserBean!!.getMyNeedExp()
        // Setting layoutParams again makes the new weight take effect.
        this.view!!.findViewById<View>(R.id.v_jingy).layoutParams = params
        this.view!!.findViewById<ImageView>(R.id.iv_vip)
            .setImageResource(mUserBean!!.vipImg)

        // Glide.with(this) ties the load to this fragment's lifecycle; the default image is shown
        // while loading and also if the load fails.
        Glide.with(this)
                .load(mUserBean?.userImg)
                .apply(
                        RequestOptions()
                                .error(R.mipmap.ic_user_default_img)
                                .placeholder(R.mipmap.ic_user_default_img)
                )
                .into(this.view!!.findViewById<MultiImageView>(R.id.iv_user_img))
    }
}
