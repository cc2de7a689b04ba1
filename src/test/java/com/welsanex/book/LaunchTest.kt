/*
 * Drives StartActivity under Robolectric against the TestEnv server and checks where the launch
 * leads. launch() builds StartActivity from a given intent and polls for the next activity it
 * starts, then returns that intent. The tests assert the intent's target, rebuild MainActivity
 * from it, or inspect the state the launch left in CatchUtils, QUtils and RequestBean. The
 * server's store serves as both fixture and oracle: tests change users in it before launching and
 * read registrations back from it afterwards.
 */
package com.welsanex.book

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.welsanex.book.net.RequestBean
import com.welsanex.book.ui.activity.MainActivity
import com.welsanex.book.ui.activity.RegisterActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launch, from StartActivity to the main screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() {
        // Runs before every test, so each test starts from what TestEnv.reset() restores rather
        // than from the logins and store changes of the previous test.
        TestEnv.reset()
    }

    /**
     * Returns the intent of the first activity StartActivity starts. The assertion fails the test
     * if none starts within 15 s, so the !! below is reached only with a captured intent.
     */
    private fun launch(intent: Intent = Intent()): Intent {
        val start = Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
        var next: Intent? = null
        // The also block keeps the intent inside the poll because nextStartedActivity removes it
        // from Robolectric's queue, so a later call would return null.
        assertTrue(TestEnv.waitFor(15_000) { shadowOf(start).nextStartedActivity?.also { next = it } != null })
        return next!!
    }

    @Test
    fun freshInstallReachesMainOnStoreTab() {
        val next = launch()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The share URL the launch put into the app config must equal the one the store builds for
        // no inviter, which shows that the init answer reached CatchUtils.
        assertEquals(TestEnv.server.store.shareUrl(null), CatchUtils.getAppConfig().shareUrl)
        // Keeps the controller, not just the activity, so recreate() can rebuild the same activity
        // as a configuration change would.
        val c = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        for (i in 0..1) {                                                      // and again once recreated, e.g. after a rotation
            val main = c.get()
            // Fragments can attach after setup returns, so the test waits for a visible
            // FragmentCity before asserting.
            TestEnv.waitFor { main.supportFragmentManager.fragments.any { it is FragmentCity && !it.isHidden } }
            val city = main.supportFragmentManager.fragments.first { it is FragmentCity }
            assertTrue(!city.isHidden && city.view!!.visibility == View.VISIBLE)
            // The count must still be 3 on the second pass, so a recreated activity does not stack
            // new fragments onto the restored ones.
            assertEquals(3, main.supportFragmentManager.fragments.count { it.id == R.id.main_fragment })
            if (i == 0) c.recreate()
        }
    }

    @Test
    fun serverDownStillReachesMain() {
        // The launch must still reach MainActivity while the server is down, within the same 15 s
        // that launch() allows.
        TestEnv.serverDown {
            assertEquals(MainActivity::class.java.name, launch().component!!.className)
        }
    }

    @Test
    fun savedLoginIsFetchedFirst() {
        val user = TestEnv.login()
        // Clears the in-memory user, so the launch has to restore the login itself.
        QUtils.user = com.welsanex.book.bean.User()
        // The name and coins are changed on the server, so a refetched user can be told apart from
        // the cached one.
        TestEnv.server.store.byToken(user.token)!!.apply { name = "改名的书友"; cion = user.cion + 50 }   // changed since cached
        launch()
        assertTrue(QUtils.user.isLogin)
        assertEquals(user.id, QUtils.user.id)
        assertEquals(user.token, QUtils.user.token)
        // Compares the name and coins as one pair, so both must carry the server's new values:
        // user.cion + 50, not the cached user.cion.
        assertEquals("改名的书友" to user.cion + 50, QUtils.user.name to QUtils.user.cion)
        TestEnv.server.store.noData.add("user/index")                         // an answer without the user still goes on
        assertEquals(MainActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun inviteLinkOpensAppAndRegistersUnderTheInviter() {
        // A fresh user in the store acts as the inviter whose id the link carries.
        val inviter = TestEnv.server.store.user(TestEnv.newTel())!!
        val link = TestEnv.server.store.shareUrl(inviter)                     // as user/share and init/index send it
        // agentid=3 is appended to the link, so the test also checks that an extra query parameter
        // reaches later requests.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("$link&agentid=3")).addCategory(Intent.CATEGORY_BROWSABLE)
        val app = RuntimeEnvironment.getApplication()
        // Resolving the VIEW intent through the package manager shows that links of this form are
        // routed to StartActivity.
        assertEquals(StartActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        launch(view)
        // After the launch, the request map carries the inviter's id and agentid as strings, so
        // registration sends them.
        assertEquals(listOf(inviter.id.toString(), "3"), RequestBean().getMap().let { listOf(it["inviterId"], it["agentid"]) })
        val reg = Robolectric.buildActivity(RegisterActivity::class.java, Intent(app, RegisterActivity::class.java)).setup().get()
        // A fresh phone number from the nanosecond clock: 136 plus eight zero-padded digits. For
        // example, nanoTime % 100_000_000 = 12345 gives 13600012345.
        val tel = "136%08d".format(System.nanoTime() % 100_000_000)
        reg.findViewById<EditText>(R.id.phoneCode_et_phone).setText(tel)
        reg.findViewById<View>(R.id.phoneCode_tv_code).performClick()
        // The code request is asynchronous, so the test waits until the store has issued a code
        // for this number before typing it in.
        assertTrue(TestEnv.waitFor(15_000) { TestEnv.server.store.lastCode(tel) != null })
        reg.findViewById<EditText>(R.id.phoneCode_et_code).setText(TestEnv.server.store.lastCode(tel))
        reg.findViewById<EditText>(R.id.phoneCode_et_pwd).setText("abc123")
        reg.findViewById<View>(R.id.phoneCode_tv_submit).performClick()
        // The register activity finishing marks a successful registration.
        assertTrue(TestEnv.waitFor(15_000) { reg.isFinishing })
        // The inviter field of the new user in the store closes the loop from the link to the
        // registration.
        assertEquals(inviter.id, TestEnv.server.store.user(tel)!!.inviter)
    }
}
