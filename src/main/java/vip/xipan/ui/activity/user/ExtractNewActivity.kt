/*
 * Builds a withdrawal screen from the user cached in App. It shows either an empty state asking
 * for a bank card or the card details, along with today's remaining withdrawal count and a rule
 * list fetched from drawingsDescribe. initView stores the user in mUserBean, creates mAdapter and
 * wires the submit button, and initData then fills mAdapter with the rules. Submitting sends the
 * user's id, mobile and typed amount to drawings and closes the screen when the response code is
 * 0.
 */
package vip.xipan.ui.activity.user

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.DrawingsBean
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class ExtractNewActivity: BaseActivity() {

    /**
     * Created in initView only after the user check passes; initData reads it only when that same
     * check passes.
     */
    lateinit var mAdapter: CommonAdapter<DrawingsBean>
    /**
     * Assigned only in initView; when it is null or its id is -1, both initView and initData
     * return early.
     */
    var mUserBean: UserBean? = null

    override fun initView() {
        setTitleName("提现")
        setRightImageClick(R.mipmap.ic_txlist, {
            startActivity(ExtractListActivity::class.java)
        })
        this.mUserBean = App.getUsetInfo()
        // Copying the field into a local value lets Kotlin smart-cast it to non-null after the
        // check below.
        val mUserBean = this.mUserBean
        if (mUserBean == null || mUserBean.id == -1) {
            UiUtil.showToast("请重新登录")
            return
        }

        // Without a bank card, only the empty layout shows and its button opens MyBankActivity;
        // the card fields below are filled in either way.
        if (mUserBean.isBankNull()) {
            findViewById<LinearLayout>(R.id.layout_null).visibility= View.VISIBLE
            findViewById<ScrollView>(R.id.scroll_view).visibility= View.GONE
            findViewById<Button>(R.id.btn_add).setOnClickListener {
                startActivity(MyBankActivity::class.java)
            }
        } else {
            findViewById<LinearLayout>(R.id.layout_null).visibility= View.GONE
            findViewById<ScrollView>(R.id.scroll_view).visibility= View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_name).text = mUserBean.openingBankName
        findViewById<TextView>(R.id.tv_bank_account).text = mUserBean.bankAccount
        findViewById<TextView>(R.id.tv_bank_name).text = mUserBean.bankName
        findViewById<TextView>(R.id.tv_bank_opening).text = mUserBean.openingBank
        findViewById<EditText>(R.id.edit_money).hint = "请输入提现金额"

        // The count is shown with the 次 suffix, so a todayDrawingsNum of 3 displays as "3次".
        findViewById<TextView>(R.id.tv_number).text = "${mUserBean.todayDrawingsNum}次"

        val context: Context = this
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            mAdapter = object : CommonAdapter<DrawingsBean>(context, R.layout.item_tx_info) {
                override fun setupViewHolder(holder: MyViewHolder, position: Int, item: DrawingsBean) {
                    // The 1-based index is joined straight to the text with no separator, so
                    // position 0 with content "X" becomes "1X".
                    holder.setText(R.id.tv_des, "${position+1}${item.paramContent}")
                }
            }
            adapter = mAdapter
        }


        // 提现次数大于0，才可提现
        if (mUserBean.todayDrawingsNum > 0) {
            // The click handler is attached only when withdrawals remain, so at a count of zero
            // the button just gets the yellow background and tapping it does nothing.
            findViewById<Button>(R.id.btn_submit).setOnClickListener {
                //确认提现
                if (findViewById<EditText>(R.id.edit_money).text.toString().isBlank()) {
                    UiUtil.showToast("请输入提现金额")
                    return@setOnClickListener
                }

                showLoading()
                // The !! calls hold because mUserBean passed the null check above and no code in
                // this class reassigns it. The amount is sent as the raw text, and only blankness
                // is checked first.
                RetrofitManager.getApiService().drawings(
                        this.mUserBean?.id!!,
                        this.mUserBean?.mobile!!,
                        findViewById<EditText>(R.id.edit_money).text.toString()
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { bean ->
                                    dismissLoading()
                                    // A code of 0 means success; any other code is turned into a
                                    // message by AppUtil.showError.
                                    if (bean.code == 0) {
                                        UiUtil.showToast("提现成功")
                                        finish()
                                    } else {
                                        UiUtil.showToast(AppUtil.showError(bean.code))
                                    }
                                },
                                { e ->
                                    dismissLoading()
                                    // Transport or parsing failures show the throwable's message
                                    // instead of a response code.
                                    UiUtil.showToast(e.message)
                                }
                        )
            }
        } else {
            findViewById<Button>(R.id.btn_submit).setBackgroundResource(R.drawable.shape_btn_yellow_bg_60)
        }
    }

    override fun initData() {
        // Without a user initView stops before the rules list exists.
        if (mUserBean == null || mUserBean?.id == -1) return
        showLoading()
        // Results are observed on the main thread, so the adapter can be updated directly in the
        // callback.
        RetrofitManager.getApiService().drawingsDescribe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { bean ->
                            dismissLoading()
                            if (bean.code == 0) {
                                mAdapter.initItems(bean.data)
                            } else {
                                UiUtil.showToast(AppUtil.showError(bean.code))
                            }
                        },
                        { e ->
                            dismissLoading()
                            UiUtil.showToast(e.message)
                        }
                )

    }

    override fun getLayoutId(): Int = R.layout.activity_new_extract
}
