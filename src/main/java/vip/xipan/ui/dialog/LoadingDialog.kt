/*
 * Shows a loading-indicator dialog from dialog_loading. It needs no view setup, and on destroy it
 * hides the AVLoadingIndicatorView.
 */
package vip.xipan.ui.dialog

import android.content.Context

import com.wang.avi.AVLoadingIndicatorView

import vip.xipan.R

class LoadingDialog(context: Context) : BaseDialog(context) {

    override fun onDestroy() {
        super.onDestroy()
        val avi = containerView!!.findViewById<AVLoadingIndicatorView>(R.id.avi)
        avi?.hide()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_loading
    }

    override fun getStyleId(): Int {
        return R.style.loading_dialog
    }

    override fun initView() {
    }


}
