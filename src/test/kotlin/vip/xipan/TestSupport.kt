package vip.xipan

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import vip.xipan.network.RetrofitManager
import vip.xipan.utils.SPUtil

/** The stand-in server, started once per JVM; the app's base-URL settings point at it. */
object Stand {
    val server: StubServer by lazy {
        StubServer().apply {
            start()
            System.setProperty("xipan.baseUrl", baseUrl)
            System.setProperty("xipan.wxBaseUrl", baseUrl)
        }
    }
    private var seq = 0

    /** A fresh account on the server, so tests don't share state. */
    fun newUser(password: String = "123456") = server.addUser("139" + (System.nanoTime() % 100000000 + seq++).toString().padStart(8, '0'), password)
}

private val ioRunning = AtomicInteger()
private val ioPool = Executors.newCachedThreadPool()
@Volatile private var ioGate: CountDownLatch? = null
/** The app's io scheduler, counting the tasks (server calls) that have not ended. */
private val countedIo by lazy {
    Schedulers.from { r ->
        ioRunning.incrementAndGet(); val gate = ioGate
        ioPool.execute { try { gate?.await(); r.run() } finally { ioRunning.decrementAndGet() } }
    }
}

/** Runs block with the server calls it makes held back until it has ended: a screen left before its answers arrive. */
fun holdingServerCalls(block: () -> Unit) {
    val gate = CountDownLatch(1); ioGate = gate
    try { block() } finally { ioGate = null; gate.countDown() }
}

/**
 * Base of the app's tests: each ends only once no server answer is on its way. An answer that lands later is posted to
 * the main looper, and Robolectric runs it while setting up the next test, before that test's application exists.
 */
abstract class AppTest {
    init { RxJavaPlugins.setIoSchedulerHandler { countedIo } }

    @After
    fun awaitServerCalls() {
        val end = System.currentTimeMillis() + 10000
        while (ioRunning.get() > 0) {
            if (System.currentTimeMillis() > end) fail("server calls still running at the end of the test")
            Thread.sleep(5)
        }
    }
}

/** Runs the main looper, its clock moved on with each step, until cond holds (answers from the io thread are posted there). */
fun idleUntil(what: String = "condition", timeoutMs: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
}

fun waitToast(text: String) = idleUntil("toast $text") { ShadowToast.showedToast(text) }

/** Logs the user in as LoginActivity does (stored user, token, refresh token). */
fun loginAs(mobile: String, password: String = "123456") {
    Stand.server
    val bean = RetrofitManager.getApiService().login(mobile, password, "123123").blockingFirst()
    App.setUserBean(bean.data)
    SPUtil.put("user_phone", mobile)
    SPUtil.put("token", bean.token)
    SPUtil.put("refreshToken", bean.refreshToken)
}

fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
    Robolectric.buildActivity(cls, intent).setup().get()

/** The activity started next by `from`, created and shown. */
fun <T : Activity> next(from: Activity, cls: Class<T>): T {
    val started = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    if (started?.component?.className != cls.name) fail("expected ${cls.simpleName}, started: $started")
    return Robolectric.buildActivity(cls, started).setup().get()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "no click listener on ${resources.getResourceEntryName(id)}" }

/** Every shown text of a view tree, in order. */
fun screenText(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { screenText(v.getChildAt(it)) }
    v is TextView -> listOfNotNull((v.text?.toString() ?: "").ifEmpty { v.hint?.toString() }?.ifEmpty { null })
    else -> emptyList()
}
