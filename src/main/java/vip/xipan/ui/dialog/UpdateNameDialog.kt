/*
 * Asks the user for a new nickname in a centred dialog and passes it to the caller. Submitting an
 * empty field only shows a toast. Otherwise the dialog closes and the text goes to viewClick as
 * the clicked button's tag.
 */
package vip.xipan.ui.dialog

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import vip.xipan.R
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class UpdateNameDialog(context: Context) : BaseDialog(context) {
    override fun initView() {
        // The field is cleared each time the view is initialised, so an earlier entry does not
        // reappear.
        containerView.findViewById<EditText>(R.id.edt_name).setText("")
        containerView.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            val name = containerView.findViewById<EditText>(R.id.edt_name).text.toString()
            // Only a zero-length name is rejected. A name of spaces passes through.
            if (name.isEmpty()) {
                UiUtil.showToast("昵称不能为空")
                return@setOnClickListener
            }
            mDialogView?.dismiss()
            it.tag = containerView.findViewById<EditText>(R.id.edt_name).text.toString()
            viewClick?.onClick(it)
        }
        containerView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            mDialogView?.dismiss()
        }
    }

    override fun show() {
        super.show()
        val layoutParams = mDialogView?.window?.attributes
        layoutParams?.gravity = Gravity.CENTER
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        val decorView = mDialogView?.window?.decorView
        // Both sides are padded by a fifth of the window width, so on a 1080 px window 216 px each
        // side leaves 648 px. mContext must be an Activity or the cast throws.
        decorView?.setPadding(AppUtil.getWindowWidth(mContext as Activity) / 5, 0, AppUtil.getWindowWidth(mContext as Activity) / 5, 0)
        mDialogView?.window?.attributes = layoutParams
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_update_name

    }

    override fun getStyleId(): Int {
        return R.style.loading_dialog
    }
}
