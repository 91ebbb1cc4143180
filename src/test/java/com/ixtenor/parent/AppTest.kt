package com.ixtenor.parent

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.ixtenor.backend.Backend
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Base of the app's tests: the backend stand-in runs in this JVM and each test starts from its seed data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshBackend() {
        Backend.start()
        Backend.reset()
        ParentPortalCache.clear()
        // A WorkManager of this test's application, as the manifest's startup provider gives the app on a device
        // (Robolectric starts no content provider).
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        // FileProvider keeps its paths per authority in a static cache, but every test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Lets the main looper and the app's worker threads run until [done] holds. */
    protected fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    protected fun <A : Activity> start(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** Starts the activity that the app asked to start last, as Android would. */
    protected fun startNext(): Activity {
        val next = shadowOf(app).nextStartedActivity ?: error("no activity was started")
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    /** Logs the parent in through the app's API client and stores the session as LoginActivity does. */
    protected fun loginParent(username: String = "13800000001", password: String = "123456") {
        val res = ApiClient(app).login(username, password)
        SessionManager(app).saveAuth(res.optString("accessToken"), res.getJSONObject("account"),
            res.optJSONArray("bindings") ?: JSONArray(), res.optString("studentId").takeIf { it.isNotBlank() })
    }

    /** Logs the coach in through the app's coach API and stores the session as CoachLoginActivity does. */
    protected fun loginCoach(username: String = "coach01", password: String = "123456") {
        val session = SessionManager(app)
        val res = CoachApi(app).login(username, password, session.deviceId, "1.6.72")
        session.saveCoachLogin(res.optString("accessToken"), res.getJSONObject("coach"))
    }

    /** Every shown text under [view], one a line. */
    protected fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString()
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString("\n")
        else -> ""
    }

    protected fun texts(activity: Activity): String = texts(activity.window.decorView)

    /** Holds the requests that [owner]'s api client sends to a URL holding [urlPart] until the latch is counted down. */
    protected fun holdRequests(owner: Any, urlPart: String): CountDownLatch {
        val gate = CountDownLatch(1)
        val apiField = generateSequence<Class<*>>(owner.javaClass) { it.superclass }.firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == "api" } }
        val api = apiField.apply { isAccessible = true }.get(owner)
        val client = api.javaClass.getDeclaredField("client").apply { isAccessible = true }
        client.set(api, (client.get(api) as OkHttpClient).newBuilder().addInterceptor { chain ->
            if (urlPart in chain.request().url.toString()) gate.await(10, TimeUnit.SECONDS)
            chain.proceed(chain.request())
        }.build())
        return gate
    }

    /** Runs [action] and gives back the app's worker threads that it left running. */
    protected fun workersOf(action: () -> Unit): List<Thread> {
        val before = Thread.getAllStackTraces().keys
        action()
        return (Thread.getAllStackTraces().keys - before).filter { t -> t.stackTrace.any { it.className.startsWith("com.ixtenor.parent") } }
    }

    /** Waits for [workers] and then for what they posted to the main thread. */
    protected fun awaitWorkers(workers: List<Thread>) {
        workers.forEach { it.join(10_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [action], waits for the worker threads it started and gives back what they threw uncaught: on a device, a crash. */
    protected fun crashesOf(action: () -> Unit): List<Throwable> {
        val thrown = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            awaitWorkers(workersOf(action))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        return thrown
    }
}
