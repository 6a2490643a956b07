/*
 * Keeps activities that callers register on one process-wide stack, so the top one can be fetched
 * and all finished together; finished ones stay until removeActivity prunes them.
 */
package vip.xipan.utils

import android.app.Activity
import java.util.Stack

/**
 * Activity 栈管理
 */
class ActManager private constructor() {
    private val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    // 移除已结束的Activity
    fun removeActivity() {
        activityStack.removeAll { it.isFinishing || it.isDestroyed }
    }

    /**
     * Throws if the stack is empty.
     */
    fun currentActivity(): Activity = activityStack.lastElement()

    fun finishAllActivity() {
        for (activity in activityStack) {
            activity.finish()
        }
        activityStack.clear()
    }

    companion object {
        private val instance = ActManager()

        fun getAppManager() = instance
    }
}
