/*
 * Shows a single image whose URL arrives in the json_bean extra, loading it with Glide into
 * iv_img.
 */
package vip.xipan.ui.activity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.activity_show_img.*

import vip.xipan.R

class ShowImgActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_show_img
    }

    var url = ""

    /**
     * 初始化页面
     */
    override fun initView() {
        setTitleName("")
    }

    /**
     * 初始化数据
     */
    override fun initData() {
        url = intent.getStringExtra("json_bean")
        // The default image is shown while loading and replaces the picture if the load fails.
        Glide.with(this)
                .load(url)
                .apply(RequestOptions()
                        .error(R.mipmap.ic_default_img)
                        .placeholder(R.mipmap.ic_default_img))
                .into(iv_img)
    }
}
