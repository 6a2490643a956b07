/*
 * Shows one page of comments for a comment type in a list, with a title and a total-count label
 * that opens the full comment screen. The type must be set through setCommentType before the view
 * is created, because initView picks the title from it and initData sends it as the query's type.
 * initView wires the list once. initData requests the page, then fills the adapter and the count
 * label on the main thread.
 */
package vip.xipan.ui.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.CommentBean
import vip.xipan.bean.ResponseBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.CommentActivity
import vip.xipan.ui.adapter.CommentAdapter
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class CommentFragment : ModuleFragment() {

    var mCommentAdapter: CommonAdapter<CommentBean>? = null
    var mCurrentPage = 1
    /**
     * Default -1 means not set; only 1 picks the first title, and any other value, including -1,
     * picks the second.
     */
    var mCommentType: Int = -1
    var mCommentList: ArrayList<CommentBean>? = null

    fun setCommentType(type: Int) {
        this.mCommentType = type
    }

    override fun initView() {
        view!!.findViewById<RecyclerView>(R.id.comment_recycler_view).layoutManager = LinearLayoutManager(context)
        mCommentAdapter = CommentAdapter(context!!)
        view!!.findViewById<RecyclerView>(R.id.comment_recycler_view).adapter = mCommentAdapter

        if (mCommentType == 1) {
            view!!.findViewById<TextView>(R.id.tv_titme).text = "住客评价"
        } else {
            view!!.findViewById<TextView>(R.id.tv_titme).text = "精选点评"
        }

        view!!.findViewById<TextView>(R.id.tv_connent_number).setOnClickListener {
            // Opens the full screen only once a non-empty page has loaded; the type string goes as
            // the "json_bean" extra, for example type 1 sends "1".
            if (mCommentList?.size ?: 0 > 0) {
                startActivity(CommentActivity::class.java, mCommentType.toString())
            }
        }
    }

    override fun initData() {
        val userBean = App.getUsetInfo()
        // A missing user, or one with id -1, stops here before the loading dialog or any request.
        if (userBean == null || userBean.id == -1) {
            UiUtil.showToast("请重新登录")
            return
        }
        this.showLoading()
        mDisposables.add(RetrofitManager.getApiService()
                .commentslist(mCommentType.toString(), mCurrentPage, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBean<List<CommentBean>>> { bean ->
                    this@CommentFragment.dismissLoading()
                    if (bean.code == 0) {
                        this@CommentFragment.mCommentList = bean.data as ArrayList<CommentBean>?
                        mCommentAdapter?.initItems(mCommentList as List<CommentBean>)
                        view!!.findViewById<TextView>(R.id.tv_connent_number).text = "${bean.total}条点评"
                    } else UiUtil.showToast(AppUtil.showError(bean.code))
                },
                        Consumer<Throwable> { e ->
                            this@CommentFragment.dismissLoading()
                            UiUtil.showToast(e.message)
                        }
                ))

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_comment
    }
}
