/*
 * Builds and at once shows an alert with a title, a message, the logo icon and one confirm button.
 * It is non-cancelable, so the confirm button is the only way to close it.
 */
package vip.xipan.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import vip.xipan.R

class MessageDialog {

    companion object {
        fun showAlert(context: Context, title: String, message: String, listener: DialogInterface.OnClickListener) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setPositiveButton("确定", listener)
            builder.setCancelable(false)
            builder.setIcon(R.mipmap.ic_logo)
            builder.create().show()
        }
    }

}
