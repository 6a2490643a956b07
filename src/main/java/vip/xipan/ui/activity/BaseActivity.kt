/*
 * Base screen that fixes the startup order for every subclass: onCreate closes a duplicate
 * launcher start, registers the screen with ActManager, inflates getLayoutId(), applies the
 * fullscreen, toolbar and immersive status-bar flags, and then calls initView and initData. The
 * flags are read only once, in onCreate, so the protected setters take effect only when a subclass
 * calls them before super.onCreate. The toolbar helpers look up their views lazily and become
 * no-ops when a layout lacks them. The start helpers pass data under the "json_bean" extra key.
 * onDestroy unregisters the screen, disposes pending subscriptions and releases the loading
 * dialog.
 */
package vip.xipan.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import vip.xipan.R
import vip.xipan.ui.dialog.LoadingDialog
import vip.xipan.utils.ActManager
import vip.xipan.utils.UiUtil

abstract class BaseActivity : AppCompatActivity() {
    /**
     * javaClass is evaluated on the instance, so the tag is the concrete subclass name rather than
     * BaseActivity.
     */
    val TAG: String = javaClass.simpleName
    // 是否显示状态栏
    private var isShowState = true

    private var isShowTitle = true// 是否显示标题
    private var isImmerse = true

    private var isShowBack = true

    /**
     * Color resource id, not a color value; showImmerseView resolves it through resources.getColor
     * to paint the status-bar placeholder.
     */
    private var colorId = R.color.white

    private var mViewState: View? = null
    protected var mToolbar: Toolbar? = null
    private var mTvTitle: TextView? = null
    private var mTvRigthTitle: TextView? = null
    private var mIvRigthImg: ImageView? = null
    private var mLoadingDialog: LoadingDialog? = null
    // Server calls whose answers touch this screen; disposed with it.
    protected val mDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the app already has a task and the launcher sends MAIN again, this copy finishes at
        // once; returning here skips ActManager registration, setContentView, initView and
        // initData.
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action == Intent.ACTION_MAIN) {
                finish()
                return
            }
        }
        ActManager.getAppManager().addActivity(this)
        setContentView(getLayoutId())
        // Null when the layout has no view_toolbar; every toolbar helper checks for that before
        // use.
        mToolbar = findViewById(R.id.view_toolbar)
        // Flags are read here and never re-read, so a setter called after super.onCreate has no
        // effect on this screen.
        if (!isShowState) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        if (isShowTitle) {
            initToolbar()
        } else {
            hiddenTitle()
        }
        if (isImmerse) {
            showImmerseView()
        }
        // Runs only after the layout, toolbar and status bar are set up, so subclasses can find
        // views in initView and fill them in initData.
        initView()
        initData()
    }

    protected fun showTitle() {
        // Looks the toolbar up again so this works even if onCreate's lookup ran before a matching
        // layout existed.
        this.mToolbar = findViewById(R.id.view_toolbar)
        if (this.mToolbar != null) {
            this.mToolbar!!.visibility = View.VISIBLE
        }
    }

    protected fun hiddenBack() {
        if (this.mToolbar != null) {
            this.mToolbar!!.navigationIcon = null
        }
    }

    protected fun hiddenTitle() {
        if (this.mToolbar != null) {
            this.mToolbar!!.visibility = View.GONE
        }
    }

    protected fun setToolbarBackground(@ColorInt cid: Int) {
        if (this.mToolbar != null) {
            this.mToolbar!!.setBackgroundColor(cid)
        }
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    private fun initToolbar() {
        if (this.mToolbar == null) {
            return
        }
        setSupportActionBar(this.mToolbar)
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
        val supportActionBar = supportActionBar!!
        // The built-in title is hidden; text goes through the separate view_title TextView in
        // setTitleName.
        supportActionBar.setDisplayShowTitleEnabled(false)
        if (isShowBack) {
            mToolbar!!.setNavigationIcon(R.drawable.ic_left_gray)
            mToolbar!!.setNavigationOnClickListener { finish() }
        }
    }

    /**
     * 如果标题有变化，请把本方法设置为public
     */
    protected fun setTitleName(titleName: String) {
        // The lookup is cached once it succeeds; if the layout lacks view_title, the field stays
        // null and a later call tries again.
        if (this.mTvTitle == null) {
            this.mTvTitle = findViewById(R.id.view_title)
        }
        if (this.mTvTitle != null) {
            this.mTvTitle!!.text = titleName
        }
    }

    fun showRightTitle( isShow: Boolean){
        // The lookup is lazy; the null-safe calls below make this a no-op when the layout has no
        // tv_wanc.
        if (this.mTvRigthTitle == null) {
            this.mTvRigthTitle = findViewById(R.id.tv_wanc)
        }
        if (isShow) {
            this.mTvRigthTitle?.visibility = View.VISIBLE
        }else{
            this.mTvRigthTitle?.visibility = View.GONE
        }
    }

    /**
     * 设置右侧文字按钮的点击事件
     */
    protected fun setRightTitleClick(
        title: String,
        @ColorRes colorRes: Int,
        listener: View.OnClickListener
    ) {
        if (this.mTvRigthTitle == null) {
            this.mTvRigthTitle = findViewById(R.id.tv_wanc)
        }
        mTvRigthTitle?.text = title
        // A colorRes of 0 keeps the current text color; the two-argument overload relies on this.
        if (colorRes != 0) {
            mTvRigthTitle?.setTextColor(resources.getColor(colorRes))
        }
        // Each call replaces the previous listener, because a view holds only one click listener.
        mTvRigthTitle?.setOnClickListener { v -> listener.onClick(v) }
    }

    /**
     * 设置右侧文字按钮的点击事件
     */
    protected fun setRightTitleClick(title: String, listener: View.OnClickListener) {
        setRightTitleClick(title, 0, listener)
    }

    /**
     * 设置右侧图片按钮的点击事件
     */
    protected fun setRightImageClick(imgRes: Int, listener: View.OnClickListener) {
        if (this.mIvRigthImg == null) {
            this.mIvRigthImg = findViewById(R.id.iv_img_btn)
        }
        // With imgRes 0, visibility and image stay as they are, but the listener is still
        // attached.
        if (imgRes != 0) {
            mIvRigthImg?.visibility = View.VISIBLE
            mIvRigthImg?.setImageResource(imgRes)
        }
        mIvRigthImg?.setOnClickListener { v -> listener.onClick(v) }
    }

    /**
     * 如果标题有变化，请把本方法设置为public
     */
    protected fun setTitleNameAndColor(titleName: String, @ColorInt colorInt: Int) {
        if (this.mTvTitle == null) {
            this.mTvTitle = findViewById(R.id.view_title)
        }
        if (this.mTvTitle != null) {
            this.mTvTitle!!.text = titleName
            this.mTvTitle!!.setTextColor(colorInt)
        }
    }

    fun startActivity(clazz: Class<*>) {
        startActivity(Intent(this, clazz))
    }

    /**
     * The target screen must read the extra under the same "json_bean" key.
     */
    protected fun startActivity(clazz: Class<*>, jsonBean: String) {
        val bundle = Bundle()
        bundle.putString("json_bean", jsonBean)
        startActivity(clazz, bundle)
    }

    protected fun startActivityForResult(clazz: Class<*>, jsonBean: String, requestCode: Int) {
        val bundle = Bundle()
        bundle.putString("json_bean", jsonBean)
        startActivityForResult(clazz, requestCode, bundle)
    }

    protected fun startActivityForResult(clazz: Class<*>, requestCode: Int) {
        startActivityForResult(clazz, requestCode, Bundle())
    }

    protected fun startActivityForResult(clazz: Class<*>, requestCode: Int, bundle: Bundle) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivityForResult(intent, requestCode)
    }

    protected fun startActivity(clazz: Class<*>, bundle: Bundle) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun showLoading() {
        // The dialog is created on first use and reused, so repeated calls show the same instance.
        if (this.mLoadingDialog == null) {
            this.mLoadingDialog = LoadingDialog(this)
        }
        this.mLoadingDialog!!.show()
    }

    fun dismissLoading() {
        // Does nothing if showLoading never ran.
        if (this.mLoadingDialog != null) {
            mLoadingDialog!!.dismiss()
        }
    }

    protected fun setShowBack(showBack: Boolean) {
        this.isShowBack = showBack
    }

    protected fun setShowState(showState: Boolean) {
        this.isShowState = showState
    }

    protected fun setShowTitle(showTitle: Boolean) {
        this.isShowTitle = showTitle
    }

    protected fun setImmerse(immerse: Boolean) {
        this.isImmerse = immerse
    }

    /**
     * cid must be a color resource id, since showImmerseView passes it to resources.getColor.
     */
    protected fun setImmerse(immerse: Boolean, cid: Int) {
        this.isImmerse = immerse
        this.colorId = cid
    }

    /**
     * 设置沉浸式状态栏,需要在5.0及以上版本
     */
    private fun showImmerseView() {
        this.mViewState = findViewById(R.id.view_state)
        // The safe call paints the background before the null check, so a missing view_state only
        // skips the rest.
        this.mViewState?.setBackgroundColor(resources.getColor(colorId))
        if (this.mViewState == null) {
            return
        }
        // Below Lollipop, the placeholder keeps its layout height and the status bar is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            val decorView = window.decorView
            // Content is drawn under the transparent status bar; the placeholder, resized to the
            // bar's height, fills that gap.
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
            // LinearLayout params require the placeholder's parent in the layout to be a
            // LinearLayout.
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiUtil.getStatusBarHeight()
            )
            this.mViewState!!.layoutParams = params
        }
    }

    /**
     * Cleanup order: leave ActManager, cancel server calls so their answers no longer touch this
     * screen, then release the dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActManager.getAppManager().removeActivity()
        mDisposables.dispose()
        if (this.mLoadingDialog != null) {
            // The reference is cleared after the dialog's own onDestroy so the destroyed dialog is
            // not kept.
            mLoadingDialog!!.onDestroy()
            mLoadingDialog = null
        }
    }

    protected fun hideInput(view: View) {
        // isSHowKeyboard restores the keyboard when it finds it open, so this hides it a second
        // time.
        if (BaseActivity.isSHowKeyboard(this, view)) {
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    companion object {

        /**
         * hideSoftInputFromWindow returns true only if it actually hid the keyboard; the keyboard
         * is then shown again, so the check reports whether it was open while leaving it as it
         * was.
         */
        fun isSHowKeyboard(context: Context, v: View): Boolean {
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (manager.hideSoftInputFromWindow(v.windowToken, 0)) {//隐藏软键盘
                manager.showSoftInput(v, 0)
                return true
            }
            return false
        }
    }
}
