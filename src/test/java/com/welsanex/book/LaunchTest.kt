package com.welsanex.book

import android.content.Intent
import android.net.Uri
import android.view.View
import com.welsanex.book.net.RequestBean
import com.welsanex.book.ui.activity.MainActivity
import com.welsanex.book.ui.activity.StartActivity
import com.welsanex.book.ui.fragment.FragmentCity
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the launch, from StartActivity to the main screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() {
        TestEnv.reset()
    }

    private fun launch(intent: Intent = Intent()): Intent {
        val start = Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
        var next: Intent? = null
        assertTrue(TestEnv.waitFor(15_000) { shadowOf(start).nextStartedActivity?.also { next = it } != null })
        return next!!
    }

    @Test
    fun freshInstallReachesMainOnStoreTab() {
        val next = launch()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(CatchUtils.getAppConfig().shareUrl.contains("127.0.0.1:${TestEnv.server.port}"))
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        TestEnv.waitFor { main.supportFragmentManager.fragments.any { it is FragmentCity && !it.isHidden } }
        val city = main.supportFragmentManager.fragments.first { it is FragmentCity }
        assertTrue(!city.isHidden && city.view!!.visibility == View.VISIBLE)
        assertEquals(3, main.supportFragmentManager.fragments.count { it.id == R.id.main_fragment })
    }

    @Test
    fun serverDownStillReachesMain() {
        TestEnv.serverDown {
            assertEquals(MainActivity::class.java.name, launch().component!!.className)
        }
    }

    @Test
    fun savedLoginIsFetchedFirst() {
        val user = TestEnv.login()
        QUtils.user = com.welsanex.book.bean.User()
        launch()
        assertTrue(QUtils.user.isLogin)
        assertEquals(user.id, QUtils.user.id)
        assertEquals(user.token, QUtils.user.token)
    }

    @Test
    fun inviteLinkReachesLaterRequests() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://invite.example/reg?inviterId=7&agentid=3")))
        assertEquals("7", RequestBean().getMap()["inviterId"])
        assertEquals("3", RequestBean().getMap()["agentid"])
    }
}
