/*
 * Starts the app the way Android's launcher would, by building the launcher activity named in the
 * manifest, and checks that it is the login screen with the phone and password fields filled from
 * the values stored in SPUtil.
 */
package vip.xipan

import android.app.Activity
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.xipan.ui.activity.user.LoginActivity
import vip.xipan.utils.SPUtil

/** Starts the app as Android does: the manifest's launcher activity. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun launcherIsLoginScreenPrefilledFromLastLogin() {
        // Reading the server starts it and sets the base-URL properties before any app code reads
        // them.
        Stand.server
        SPUtil.put("user_phone", "13800000001")
        SPUtil.put("user_pwd", "123456")
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent is used instead of naming the activity, so the test
        // follows the manifest.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Prints the screen's texts so a run shows what the start screen displays.
        println("Screen of ${cls.simpleName}:\n  " + screenText(activity.window.decorView).joinToString("\n  "))
        assertEquals(LoginActivity::class.java, cls)
        assertEquals("13800000001", activity.findViewById<EditText>(R.id.edit_phone).text.toString())
        assertEquals("123456", activity.findViewById<EditText>(R.id.edit_password).text.toString())
        assertTrue(screenText(activity.window.decorView).contains("登录"))
    }
}
