package vip.xipan.ui.adapter

import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import vip.xipan.App
import vip.xipan.R

/**
 * 自定义ViewHolder
 */
class MyViewHolder(val mItemView: View) : RecyclerView.ViewHolder(mItemView) {
    /**
     * Views found by id are cached per holder, so a recycled holder looks each view up once.
     */
    private val views = SparseArray<View>()

    /**
     * 查找Item中的View
     *
     * @param id View id
     * @return 当前 View
     */
    private fun findViewById(id: Int): View {
        // The return type is non-null, so an id absent from the item layout throws here instead of
        // yielding null.
        return mItemView.findViewById<View>(id)
    }

    /**
     * 查找Item中的View（带缓存）
     *
     * @param id  View id
     * @param <T> 继承 View
     * @return 当前 View
     */
    fun <T : View> getView(id: Int): T {
        var view: View? = views.get(id)
        if (view == null) {
            view = findViewById(id)
            views.put(id, view)
        }
        // The cast is unchecked; a wrong T surfaces as a ClassCastException where the caller uses
        // the result.
        return view as T
    }

    fun setProgress(@IdRes viewId: Int, progress: Int) {
        val progressBar = getView<ProgressBar>(viewId)
        progressBar.progress = progress
    }

    /**
     * 设置Item的点击事件
     *
     * @param id       item-view的id
     * @param listener 监听
     */
    fun setOnClick(id: Int, listener: View.OnClickListener?) {
        val view = getView<View>(id)
        view.setOnClickListener(listener)
    }


    /**
     * 设置空间的背景
     *
     * @param id
     * @param resid
     */
    fun setBackground(id: Int, @DrawableRes resid: Int) {
        val view = getView<View>(id)
        view.setBackgroundResource(resid)
    }

    /**
     * 设置控件的显示与隐藏
     *
     * @param id
     * @param visibility
     */
    fun setVisibility(id: Int, visibility: Int) {
        val view = getView<View>(id)
        view.visibility = visibility
    }

    /**
     * 设置控件的显示与隐藏(true 显示，false 隐藏GONE)
     *
     * @param id
     * @param isShow
     */
    fun setVisibility(id: Int, isShow: Boolean) {
        val view = getView<View>(id)
        if (isShow) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }


    /**
     * 设置TextView的内容
     *
     * @param id   TextView id
     * @param text 内容
     */
    fun setText(id: Int, text: String?) {
        val textView = getView<TextView>(id)
        // A null text leaves the view's current text, which may belong to an item bound earlier to
        // this holder.
        if (text != null) {
            textView.text = text
        }
    }

    /**
     * 网页设置Html标签
     *
     * @param id
     * @param text
     */
    fun setHtmlText(id: Int, text: String?) {
        val textView = getView<TextView>(id)
        // As with setText, null keeps whatever the view already shows.
        if (text == null) {
            return
        }
        textView?.text = Html.fromHtml(text)
    }

    /**
     * 获取TextView的内容
     *
     * @param id TextView id
     * @return
     */
    fun getText(id: Int): String {
        val textView = getView<TextView>(id)
        return textView.text.toString()
    }

    /**
     * 设置TextView的内容
     *
     * @param id   TextView id
     * @param text 文本内容
     */
    fun setText(id: Int, text: Spanned) {
        val textView = getView<TextView>(id)
        textView.text = text
    }

    /**
     * 设置TextView的字体大小
     *
     * @param id   TextView id
     * @param size 字体大小
     */
    fun setTextSize(id: Int, size: Float) {
        val textView = getView<TextView>(id)
        if (textView != null) {
            // The size is taken in raw pixels, not scaled sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    /**
     * 为ImageView设置图片
     *
     * @param id        View id
     * @param imgUrl    图片地址
     * @param errorRes  错误图片res id
     */
    fun setImage(id: Int, imgUrl: String, errorRes: Int) {
        val imageView = getView<ImageView>(id)
        // errorRes serves as both the placeholder while loading and the image shown on failure.
        Glide.with(imageView.context)
                .load(imgUrl)
                .apply(RequestOptions().error(errorRes).placeholder(errorRes))
                .into(imageView)
    }

    /**
     * 为ImageView设置图片
     *
     * @param id     View id
     * @param imgUrl 图片地址
     */
    fun setImage(id: Int, imgUrl: String) {
        // Falls back to ic_default_img for both placeholder and error.
        setImage(id, imgUrl, R.mipmap.ic_default_img)
    }

    /**
     * 为ImageView设置图片
     *
     * @param viewId     VewiId
     * @param imageResId 图片资源id
     */
    fun setImageResource(@IdRes viewId: Int,
                         @DrawableRes imageResId: Int) {
        val imageView = getView<ImageView>(viewId)
        imageView.setImageResource(imageResId)

    }

    /**
     * 设置TextView的字体颜色值
     *
     * @param viewId    TextViewId
     * @param textColor 字体颜色值
     */
    fun setTextColor(@IdRes viewId: Int, @ColorInt textColor: Int) {
        val textView = getView<TextView>(viewId)
        textView.setTextColor(textColor)
    }

    /**
     * 设置TextView的字体颜色值
     *
     * @param viewId        TextViewId
     * @param textColorRes  字体颜色值
     */
    fun setTextColorRes(@IdRes viewId: Int, @ColorRes textColorRes: Int) {
        val textView = getView<TextView>(viewId)
        // Resolved through the application context, so the color ignores the item's activity
        // theme.
        textView.setTextColor(App.context.resources.getColor(textColorRes))
    }


    /**
     * 设置控件的背景
     *
     * @param viewId        View viewId
     * @param backgroundRes 背景资源
     */
    fun setBackgroundRes(@IdRes viewId: Int, @DrawableRes backgroundRes: Int) {
        val view = getView<View>(viewId)
        view.setBackgroundResource(backgroundRes)
    }

    /**
     * 设置选择控件的选中为
     *
     * @param id
     * @param isCheck
     */
    fun setCheck(id: Int, isCheck: Boolean) {
        val view = getView<CompoundButton>(id)
        if (view != null) {
            view.isChecked = isCheck
        }
    }
}
