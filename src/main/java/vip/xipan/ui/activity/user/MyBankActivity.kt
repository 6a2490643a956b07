/*
 * Lets a logged-in user bind a bank card or change the one already bound. initData reads the
 * cached user and stops with a toast when there is none or its id is -1. Otherwise it picks the
 * title and button text from isBankNull(), fills the four fields from the user and only then
 * attaches the submit listener. submit checks the fields in order, stops at the first that fails,
 * and sends them through updateBank on an IO thread. The reply is handled on the main thread, and
 * the screen closes when code is 0.
 */
package vip.xipan.ui.activity.user

import android.view.View
import android.widget.Button
import android.widget.EditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil
import vip.xipan.utils.VerifyUtil

/**
 * @description: 银行卡
 */
class MyBankActivity : BaseActivity() {
    /**
     * Set by initData; submit dereferences it with !! because the button listener is only attached
     * after the null and id -1 checks have passed.
     */
    var mUserBean: UserBean? = null

    override fun initView() {
        setTitleName("银行卡")
    }

    override fun initData() {
        mUserBean = App.getUsetInfo()
        if (mUserBean == null || mUserBean!!.id == -1) {
            UiUtil.showToast("请重新登录")
            return
        }
        if (mUserBean!!.isBankNull()) {
            setTitleName("添加银行卡")
            findViewById<Button>(R.id.btn_submit).text = "立即绑定"
        } else {
            setTitleName("修改银行卡")
            findViewById<Button>(R.id.btn_submit).text = "修改绑定"
        }
        // edit_name is filled from openingBankName, and submit sends this field's text as the
        // fourth updateBank argument.
        findViewById<EditText>(R.id.edit_name).setText(mUserBean?.openingBankName)
        findViewById<EditText>(R.id.edit_bank_account).setText(mUserBean?.bankAccount)
        findViewById<EditText>(R.id.edit_bank_name).setText(mUserBean?.bankName)
        findViewById<EditText>(R.id.edit_bank_opening).setText(mUserBean?.openingBank)

        findViewById<Button>(R.id.btn_submit).setOnClickListener(View.OnClickListener { submit() })
    }

    override fun getLayoutId(): Int = R.layout.activity_my_bank

    private fun submit() {
        val editNameEv = findViewById<EditText>(R.id.edit_name)
        //验证中文
        if (!VerifyUtil.isCheckChinese(editNameEv.text.toString())) {
            UiUtil.showToast("请输入中文姓名")
            return
        }
        //验证银行卡号
        val editBankAccountEv = findViewById<EditText>(R.id.edit_bank_account)
        if (editBankAccountEv.text.toString().isBlank()) {
            UiUtil.showToast("卡号不能为空")
            return
        }
        //验证银行名称
        val editBankNameEv = findViewById<EditText>(R.id.edit_bank_name)
        if (editBankNameEv.text.toString().isBlank()) {
            UiUtil.showToast("银行名称不能为空")
            return
        }
        //验证开户网点
        val editBankOpeningEv = findViewById<EditText>(R.id.edit_bank_opening)
        if (editBankOpeningEv.text.toString().isBlank()) {
            UiUtil.showToast("开户网点名称不能为空")
            return
        }
        showLoading()
        // Arguments after the user id are bank name, card number, holder name and opening branch.
        // The loading shown just before is dismissed in both the success and error callbacks.
        RetrofitManager.getApiService().updateBank(mUserBean!!.id, editBankNameEv.text.toString(),
                editBankAccountEv.text.toString(), editNameEv.text.toString(),
                editBankOpeningEv.text.toString()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ bean ->
                    dismissLoading()
                    // Only code 0 counts as success and closes the screen; any other code becomes
                    // a message through AppUtil.showError and leaves the form open for another
                    // try.
                    if (bean.code == 0) {
                        UiUtil.showToast("绑定成功")
                        finish()
                    } else {
                        UiUtil.showToast(AppUtil.showError(bean.code))
                    }
                }, { e ->
                    dismissLoading()
                    UiUtil.showToast(e.message)
                })
    }
}
