/*
 * Splits afterCreate so that initView runs once per fragment instance, matching the reused root
 * view, while initData runs on every view creation.
 */
package vip.xipan.ui.fragment

import android.os.Bundle

/**
 * 模块fragment基类
 * 目前项目通用Fragment
 * 只做了初始化UI和数据优化
 */
abstract class ModuleFragment : BaseFragment() {

    private var isInit = true

    override fun afterCreate(savedInstanceState: Bundle?) {
        // Fragment View设定后调用UI初始化
        if (isInit) {
            isInit = false
            initView()
        }
        initData()
    }

    abstract fun initData()

    protected abstract fun initView()

}
