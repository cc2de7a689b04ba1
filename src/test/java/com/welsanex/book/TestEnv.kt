package com.welsanex.book

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import bookserver.BookServer
import com.welsanex.book.bean.User
import com.welsanex.book.net.RClient
import com.welsanex.book.net.RequestBean
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helpers: the stubs/ book server in-process (the app's base URL setting points at it), main
 * looper idling while answers arrive from io threads, a fresh app state and a logged-in user.
 */
object TestEnv {
    private var current: BookServer? = null
    val server: BookServer
        get() = current ?: BookServer.start(0).also {
            current = it
            System.setProperty("book.api.url", "http://127.0.0.1:${it.port}/apiv1/")
        }

    /** Runs [block] while the server is down, then starts a fresh one on the same port. */
    fun serverDown(block: () -> Unit) {
        val port = server.port
        server.stop()
        try {
            block()
        } finally {
            current = BookServer.start(port)
        }
    }
    private var tels = 0

    /** Starts the server once and clears what the app's statics keep between tests. */
    fun reset(): BookServer {
        val s = server
        QUtils.user = User()
        QUtils.initBean = null
        QUtils.handlers.clear()
        RequestBean.inviterId = null
        RequestBean.agentid = null
        return s
    }

    /** Idles the main looper until [cond] holds or [timeoutMs] passes; returns [cond]. */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(10)
        }
        return cond()
    }

    /** The texts that [v] and its children show, in layout order, each ended by "|". */
    fun texts(v: View): String =
        if (v is TextView) v.text.toString() + "|" else if (v is ViewGroup) (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) } else ""

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A new account on the server, e.g. for a test that changes it. */
    fun newTel(): String {
        val tel = "139%08d".format(System.nanoTime() % 100_000_000 + tels++)
        server.store.addUser(tel, "123456", 0)
        return tel
    }

    /** Logs [tel] in through the app's own request, then keeps the user as LoginActivity does. */
    fun login(tel: String = newTel(), pass: String = "123456"): User {
        var user: User? = null
        var error: String? = null
        RClient.getImpl(RuntimeEnvironment.getApplication(), false)
            .login(mapOf("tel" to tel, "pass" to pass), object : ResponseCallBack<User>() {
                override fun success(resultBean: User?) { user = resultBean }
                override fun fail(msg: String?) { error = msg ?: "fail" }
            })
        waitFor { user != null || error != null }
        val u = user ?: throw AssertionError("login failed: $error")
        u.isLogin = true
        QUtils.user = u
        CatchUtils.login(u)
        return u
    }
}
