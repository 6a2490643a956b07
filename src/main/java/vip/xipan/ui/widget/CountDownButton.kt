/*
 * Button that swaps its text for a seconds countdown and puts the saved text back when the timer
 * ends or cancel is called; isFinish is false only while counting.
 */
package vip.xipan.ui.widget

import android.content.Context
import android.os.CountDownTimer
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/**
 * 获取验证码的倒计时按钮: start() counts 60 s down on its text, cancel() ends it at once.
 */
class CountDownButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle) :
    AppCompatButton(context, attrs, defStyleAttr) {
    var isFinish = true
        private set
    private var normalText: CharSequence = ""
    private val timer = object : CountDownTimer(60_000, 1_000) {
        override fun onTick(millisUntilFinished: Long) {
            // Rounds up: 59,001 ms left shows 60s, and 1 ms left shows 1s.
            text = "${(millisUntilFinished + 999) / 1000}s"
        }

        override fun onFinish() = this@CountDownButton.cancel()
    }

    fun start() {
        isFinish = false
        normalText = text
        timer.start()
    }

    fun cancel() {
        timer.cancel()
        // Keeps a cancel on an idle button from overwriting its current text.
        if (!isFinish) {
            isFinish = true
            text = normalText
        }
    }
}
