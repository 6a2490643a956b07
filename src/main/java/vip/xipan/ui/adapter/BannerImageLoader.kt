/*
 * Loads each banner image with Glide, cropping it to rounded corners with a radius from the dp_5
 * dimension and showing ic_default_img while loading or on failure.
 */
package vip.xipan.ui.adapter

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.loader.ImageLoader

import vip.xipan.R

class BannerImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any, imageView: ImageView) {
        val options = RequestOptions
                .bitmapTransform(RoundedCorners(context.resources.getDimension(R.dimen.dp_5).toInt()))
        options.error(R.mipmap.ic_default_img)
                .placeholder(R.mipmap.ic_default_img)
        // The application context ties the request to the app's lifecycle, not the hosting
        // screen's.
        Glide.with(context.applicationContext).load(path).apply(options).into(imageView)
    }

}
