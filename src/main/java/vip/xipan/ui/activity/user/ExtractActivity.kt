/*
 * Loads one record from `extract()` and shows its image, WeChat number and phone number on this
 * screen. `initData` shows a loading indicator and sends the request on an IO thread. The result
 * comes back on the main thread, which the view updates need. A non-zero `code` leads to an error
 * toast in place of the details.
 */
package vip.xipan.ui.activity.user

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_extract.*

import vip.xipan.App
import vip.xipan.R
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class ExtractActivity: BaseActivity(){
    override fun initData() {
        // The loading indicator is dismissed on both the success path and the error path, so it
        // never stays on screen after the request ends.
        showLoading()
        RetrofitManager.apiService
                .extract()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    dismissLoading()
                    if (it.code == 0){
                        // The image URL is `App.imgBaseUrl` with `withWechatCode` appended, and
                        // the same default image serves as both placeholder and error image.
                        Glide.with(this@ExtractActivity).load(App.imgBaseUrl+it.data?.withWechatCode)
                                .apply(RequestOptions().error(R.mipmap.ic_default_img).placeholder(R.mipmap.ic_default_img))
                                .into(iv_img)
                        tv_wx_number.text = "微信号:"+it.data?.withWechat
                        tv_phone_number.text = "手机号:"+it.data?.withMobile
                    }else{
                        // Any code other than 0 is turned into a message by `AppUtil.showError`
                        // and shown as a toast.
                        UiUtil.showToast(AppUtil.showError(it.code))
                    }
                },Consumer {
                    dismissLoading()
                    UiUtil.showToast(it.message)
                })
    }

    override fun initView() {
        setTitleName("立即提现")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_extract
    }
}
