/*
 * Shows a list of image paths, one page per path, by loading App.imgBaseUrl plus the path with
 * Glide into a fresh ImageView. Each page's view serves as its own key object: it is added to the
 * container when created and removed when destroyed.
 */
package vip.xipan.ui.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import vip.xipan.App
import vip.xipan.R

class ImgPagerAdapter(var mContext: Context, var mBeans: List<String>?) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * A null list shows no pages, so instantiateItem can dereference the list without a check.
     */
    override fun getCount(): Int = if (mBeans == null) 0 else mBeans!!.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(mContext)
        // FIT_XY stretches the image to fill the page and ignores its aspect ratio.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        Glide.with(mContext).load(App.imgBaseUrl + mBeans!![position])
                .apply(RequestOptions()
                        .error(R.mipmap.ic_default_img)
                        .placeholder(R.mipmap.ic_default_img))
                .into(imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

}
