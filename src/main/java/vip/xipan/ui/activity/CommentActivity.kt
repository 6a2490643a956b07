/*
 * Shows a paged list of comments of the type passed in the intent, ten per page, with
 * pull-to-refresh and load-more. initView wires the list and refresh layout, initData reads the
 * type and fetches the first page, and requestAction either seeds or extends mCommentList
 * depending on whether it is empty. When a request fails, requestAction rolls the page number
 * back.
 */
package vip.xipan.ui.activity

import android.support.v7.widget.LinearLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_comment.*
import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.CommentBean
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.adapter.CommentAdapter
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.utils.AppUtil
import vip.xipan.utils.UiUtil

class CommentActivity : BaseActivity() {
    var mCommentAdapter: CommonAdapter<CommentBean>? = null
    /**
     * Holds the comments shown so far; the first page is handed to the adapter through initItems,
     * and later pages are appended here before the adapter is notified.
     */
    var mCommentList: ArrayList<CommentBean>? = null
    var mUserBean: UserBean? = null

    /**
     * Sent as the comment type of every request; initData replaces this default with the
     * "json_bean" extra.
     */
    var mCommentType: String = "1"

    override fun initView() {
        setTitleName("评论")
        recycler_view.layoutManager = LinearLayoutManager(this)
        mCommentAdapter = CommentAdapter(this)
        recycler_view.adapter = mCommentAdapter

        // Refresh goes back to page 1 and clears the list first, so the response takes the replace
        // branch in requestAction instead of appending to old data.
        refresh_layout.setOnRefreshListener {
            mCurrentPage = 1
            showLoading()
            mCommentList?.clear()
            requestAction()
            refresh_layout.finishRefresh(1000)
        }
        // The page is advanced before requesting; requestAction steps it back if the request
        // fails.
        refresh_layout.setOnLoadMoreListener {
            mCurrentPage++
            requestAction()
            refresh_layout.finishLoadMore(1000)
        }
        refresh_layout.setEnableLoadMore(true)
        btn_finish.setOnClickListener {
            finish()
        }
        mUserBean = App.usetInfo
        // An id of -1 is treated the same as having no user, and the loading indicator is shown
        // only for a signed-in user.
        if (null == mUserBean || mUserBean?.id == -1) {
            UiUtil.showToast("请重新登录")
        } else {
            showLoading()
        }
    }

    override fun initData() {
        mCommentType = intent.getStringExtra("json_bean")
        requestAction()
    }

    var mCurrentPage: Int = 1
    private fun requestAction() {
        // Asks for page mCurrentPage with a page size of 10 on the IO scheduler and handles the
        // result on the main thread.
        RetrofitManager.apiService.commentslist(mCommentType, mCurrentPage, 10)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                dismissLoading()
                if (it.code == 0) {
                    // A null or empty list means a first load or a refresh, so the response list
                    // replaces it; otherwise the page is appended.
                    if (mCommentList == null || mCommentList!!.size == 0) {
                        mCommentList = it.data as ArrayList<CommentBean>?
                        mCommentAdapter?.initItems(mCommentList)
                    } else {
                        mCommentList?.addAll(it.data!!)
                        mCommentAdapter?.notifyDataSetChanged()
                    }
                    // Load-more stays enabled only while the response total is at least the page
                    // size of 10.
                    refresh_layout.setEnableLoadMore(it.total >= 10)
                } else {
                    // For example, if page 3 fails the page drops back to 2, so the next load-more
                    // asks for page 3 again.
                    if (mCurrentPage > 1) mCurrentPage--
                    UiUtil.showToast(AppUtil.showError(it.code))
                }
            }, Consumer {
                dismissLoading()
                if (mCurrentPage > 1) mCurrentPage--
                UiUtil.showToast(it.message)
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_comment
    }
}
