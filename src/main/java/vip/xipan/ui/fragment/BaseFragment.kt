/*
 * Gives fragments a shared base: the root view is inflated once and reused across view
 * recreations, and afterCreate runs on every onViewCreated. Helpers start activities and show a
 * loading dialog that is built on first use. The JSON helpers pass through the Bundle overloads,
 * so the string always travels as the "json_bean" extra. onDestroyView releases pending
 * subscriptions and the dialog, and showLoading rebuilds the dialog when next needed.
 */
package vip.xipan.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.disposables.CompositeDisposable
import vip.xipan.ui.dialog.LoadingDialog

abstract class BaseFragment : Fragment() {
    protected val TAG = this.javaClass.simpleName

    private var mLoadingDialog: LoadingDialog? = null
    /**
     * Kept across onDestroyView, so the layout from getLayoutId is inflated only on the first
     * onCreateView, and later calls return the same View with its state.
     */
    private var mRootView: View? = null
    // Server calls whose answers touch the view; cleared with it, and made again by initData when
    // the view is created again.
    protected val mDisposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(getLayoutId(), container, false)
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after every view creation, including when the cached root view is handed back
        // again.
        afterCreate(savedInstanceState)
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun afterCreate(savedInstanceState: Bundle?)

    protected fun startActivity(activity: Class<*>, json: String) {
        val bundle = Bundle()
        bundle.putString("json_bean", json)
        startActivity(activity, bundle)
    }

    protected fun startActivity(activity: Class<*>) {
        val intent = Intent(getActivity(), activity)
        startActivity(intent)
    }

    protected fun startActivity(activity: Class<*>, bundle: Bundle) {
        val intent = Intent(getActivity(), activity)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    protected fun startActivityForResult(activity: Class<*>, requestCode: Int) {
        val intent = Intent(getActivity(), activity)
        startActivityForResult(intent, requestCode)
    }

    protected fun startActivityForResult(activity: Class<*>, json: String, requestCode: Int) {
        val bundle = Bundle()
        bundle.putString("json_bean", json)
        startActivityForResult(activity, bundle, requestCode)
    }

    protected fun startActivityForResult(activity: Class<*>, bundle: Bundle, requestCode: Int) {
        val intent = Intent(getActivity(), activity)
        intent.putExtras(bundle)
        startActivityForResult(intent, requestCode)
    }

    fun showLoading() {
        if (mLoadingDialog == null) {
            // Built on first use; context!! throws if the fragment is not attached, so call this
            // only while attached.
            mLoadingDialog = LoadingDialog(context!!)
        }
        mLoadingDialog!!.show()
    }

    fun dismissLoading() {
        if (mLoadingDialog != null) mLoadingDialog!!.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, unlike dispose, leaves the container usable for subscriptions added after the
        // view is created again.
        mDisposables.clear()
        if (mLoadingDialog != null) {
            mLoadingDialog!!.onDestroy()
            // Nulled so the next showLoading builds a fresh dialog for the new view.
            mLoadingDialog = null
        }
    }
}
