/*
 * Wraps an android Dialog whose content view is inflated from the subclass's getLayoutId and
 * themed by getStyleId, with containerView exposed through LayoutContainer for view lookup. The
 * dialog is built in the base constructor, and show re-runs initView before every display.
 */
package vip.xipan.ui.dialog

import android.app.Dialog
import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.Window

import kotlinx.android.extensions.LayoutContainer

import vip.xipan.R

/**
 * 功能描述: 弹出框封装
 */
abstract class BaseDialog(var mContext: Context) : LayoutContainer {
    override lateinit var containerView: View

    protected abstract fun initView()//数据绑定

    @LayoutRes
    protected abstract fun getLayoutId(): Int//获取布局ID

    protected abstract fun getStyleId(): Int

    @JvmField
    var viewClick: View.OnClickListener? = null

    fun setViewClick(listener: View.OnClickListener?) {
        viewClick = listener
    }

    var mDialogView: Dialog? = null

    //获取当前Dialog是否正在显示
    val isShowing: Boolean
        get() = if (mDialogView != null) {
            mDialogView!!.isShowing
        } else {
            false
        }

    init {
        // Runs during base construction, so getLayoutId and getStyleId execute before the
        // subclass's own property initializers and must not rely on them.
        initDialog()
    }

    //初始化
    fun initDialog() {
        containerView = LayoutInflater.from(mContext).inflate(getLayoutId(),null)
        mDialogView = Dialog(mContext,getStyleId())
        mDialogView!!.setContentView(containerView)
        mDialogView!!.window!!.setBackgroundDrawableResource(R.color.transparent)//设置边角透明
        // Touching outside does not close the dialog, but the back key still cancels it.
        mDialogView!!.setCanceledOnTouchOutside(false)
        mDialogView!!.setCancelable(true)
    }

    //弹出
    open fun show() {
        if (mDialogView != null) {
            initView()
            mDialogView!!.show()
        }
    }

    //关闭
    fun dismiss() {
        if (mDialogView != null) {
            mDialogView!!.dismiss()
        }
    }


    //设置动画
    fun setWindowAnimationsButtom() {
        val window : Window? = mDialogView?.window
        // Does nothing if the dialog or its window is null.
        window?.setWindowAnimations(R.style.dialogWindowAnimButtomToTop)
    }

    open fun onDestroy() {
        if (mDialogView != null) {
            mDialogView!!.dismiss()
        }
    }
}
