/*
 * Drives the account screens through Robolectric against the server held by TestEnv, and checks
 * the widgets, the toasts and the server's store. Each test begins from TestEnv.reset() and opens
 * activities with open(). Robolectric does not chain activities by itself, so results are handed
 * back by hand: next() checks and builds the screen a click started for result, and receiveResult
 * passes that screen's result code and intent back to the caller. Login happens either through the
 * real login screen or through TestEnv.login. The shared QUtils.user and QUtils.handlers are read
 * to see what the app did. Waits go through TestEnv.waitFor with a time limit, and its result is
 * asserted, so a condition that never comes true fails the test.
 */
package com.welsanex.book

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.ui.activity.*
import com.welsanex.book.ui.fragment.FragmentMine
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Login/register/password/recovery, the mine tab and user info, the pay and agreement pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class AccountTest {
    /**
     * Evaluated on every access rather than stored, so it always reads TestEnv.server as it is at
     * that moment, including after reset().
     */
    private val store get() = TestEnv.server.store

    /**
     * Runs before every test so that each test starts from the same TestEnv state, whatever
     * earlier tests logged in or changed.
     */
    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /**
     * setup() takes the activity through create, start and resume before returning it. Without an
     * intent, a plain explicit intent for cls is used, so the screen gets no extras.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only the latest toast is compared. A message therefore passes only if no other toast has
     * appeared after it by the time the wait ends.
     */
    private fun toast(text: String) = assertTrue(text, TestEnv.waitFor(15_000) { ShadowToast.getTextOfLatestToast() == text })
    /**
     * Builds an eleven-digit number from the low eight digits of nanoTime, zero-padded behind 137.
     * For example, 12345678901 % 100_000_000 = 45678901 gives 13745678901. The tests use it for
     * numbers they register or bind, and use TestEnv.newTel for numbers already found in
     * store.user.
     */
    private fun freshTel() = "137%08d".format(System.nanoTime() % 100_000_000)

    /** The started screen for result: checks its class and builds it with the caller's intent. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): Pair<T, Intent> {
        // Consumes the next activity the caller started for result. started is nullable here, so
        // if nothing was started the next line throws.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component!!.className)
        // The intent is returned as well, because receiveResult matches the result to the caller's
        // pending request by that intent.
        return open(cls, started.intent) to started.intent
    }

    /**
     * Returns MainActivity together with the root view of its FragmentMine, once that fragment is
     * no longer hidden after the rb_home click.
     */
    private fun mineTab(): Pair<MainActivity, View> {
        val main = open(MainActivity::class.java)
        TestEnv.idleFor(100)
        main.findViewById<RadioButton>(R.id.rb_home).performClick()
        // first {} throws NoSuchElementException if no FragmentMine has been added by this point.
        val mine = main.supportFragmentManager.fragments.first { it is FragmentMine }
        assertTrue(TestEnv.waitFor { !mine.isHidden })
        return main to mine.requireView()
    }

    @Test
    fun registerThenLoginReloadsShelves() {
        // Each shelf handler records "key:what" for every message it gets and returns true to
        // consume it. got then lists, in order, the shelf reloads that the login sent.
        val got = ArrayList<String>()
        for (k in listOf("shelf_book", "shelf_cartoon"))
            QUtils.handlers[k] = Handler(Looper.getMainLooper()) { got.add("$k:${it.what}"); true }
        val login = open(LoginActivity::class.java)
        login.click(R.id.login_tv_register)
        val (reg, regIntent) = next(login, RegisterActivity::class.java)
        val tel = freshTel()
        reg.type(R.id.phoneCode_et_phone, tel)
        reg.click(R.id.phoneCode_tv_code)
        toast("验证码已发送")
        // The verification code is read straight from the server store for this number. The !!
        // fails if the send-code request above did not record one.
        reg.type(R.id.phoneCode_et_code, store.lastCode(tel)!!)
        reg.type(R.id.phoneCode_et_pwd, "abc123")
        reg.click(R.id.phoneCode_tv_submit)
        assertTrue(TestEnv.waitFor(15_000) { reg.isFinishing })
        // The register screen's result code and intent are delivered to the login screen by hand.
        // The login screen is expected to fill its phone and password fields from them.
        shadowOf(login).receiveResult(regIntent, shadowOf(reg).resultCode, shadowOf(reg).resultIntent)
        assertEquals(tel to "abc123", login.text(R.id.login_et_phone) to login.text(R.id.login_et_pwd))
        login.click(R.id.login_tv_submit)
        assertTrue(TestEnv.waitFor(15_000) { login.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(QUtils.user.isLogin && QUtils.user.tel == tel)
        assertEquals(store.user(tel)!!.token, CatchUtils.getUser().token)
        // Both shelves must receive message 1000, the book shelf before the cartoon shelf, and
        // nothing else.
        assertEquals(listOf("shelf_book:1000", "shelf_cartoon:1000"), got)
    }

    @Test
    fun loginRefusesUntickedAgreementEmptyFieldsAndWrongPassword() {
        val login = open(LoginActivity::class.java)
        login.type(R.id.login_et_phone, TestEnv.newTel())
        login.type(R.id.login_et_pwd, "wrong1")
        login.click(R.id.login_iv_circle)
        login.click(R.id.login_tv_submit)
        toast("请阅读并勾选同意隐私政策")
        login.click(R.id.login_iv_circle)
        login.click(R.id.login_tv_submit)
        toast("手机号或密码错误")
        login.type(R.id.login_et_pwd, "")
        login.click(R.id.login_tv_submit)
        toast("手机号/密码不能为空")
        // None of the three refusals may finish the screen or log the user in.
        assertFalse(login.isFinishing || QUtils.user.isLogin)
    }

    @Test
    fun resetPasswordThenLogInWithIt() {
        val tel = TestEnv.newTel()
        val login = open(LoginActivity::class.java)
        login.click(R.id.login_tv_forget)
        // The forget screen is started without a result, so its intent comes from
        // nextStartedActivity and nothing is passed back. The test types the new password into the
        // login form itself.
        val forget = open(ForgetPwdActivity::class.java, shadowOf(login).nextStartedActivity)
        forget.type(R.id.phoneCode_et_phone, tel)
        forget.click(R.id.phoneCode_tv_code)
        toast("验证码已发送")
        forget.type(R.id.phoneCode_et_code, store.lastCode(tel)!!)
        forget.type(R.id.phoneCode_et_pwd, "654321")
        forget.click(R.id.phoneCode_tv_submit)
        assertTrue(TestEnv.waitFor(15_000) { forget.isFinishing })
        login.type(R.id.login_et_phone, tel)
        login.type(R.id.login_et_pwd, "654321")
        login.click(R.id.login_tv_submit)
        // Logging in with 654321 succeeds only if the reset changed the stored password for tel.
        assertTrue(TestEnv.waitFor(15_000) { login.isFinishing && QUtils.user.isLogin })
    }

    @Test
    fun recoverAccountByOrderFillsLoginForm() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.tv_forget_account)
        val (back, intent) = next(login, ForgetAccountActivity::class.java)
        back.type(R.id.order_id, "DD202612180001")
        back.click(R.id.login_tv_submit)
        // After the order lookup succeeds, the submit button's label turns into the go-to-login
        // text. A second click on it then finishes the screen and returns the recovered account.
        assertTrue(TestEnv.waitFor(15_000) { back.text(R.id.login_tv_submit) == "去登录" })
        back.click(R.id.login_tv_submit)
        shadowOf(login).receiveResult(intent, shadowOf(back).resultCode, shadowOf(back).resultIntent)
        assertEquals("13800138000", login.text(R.id.login_et_phone))
        // The login form must hold the recovered account's phone number and its stored password.
        assertEquals(store.user("13800138000")!!.pass, login.text(R.id.login_et_pwd))
    }

    @Test
    fun mineTabLoggedOutThenLoggedInWithoutPhoneThenBinds() {
        val (main, v) = mineTab()
        assertEquals("未登录", main.text(R.id.fragmentMine_tv_name))
        assertEquals(View.GONE, v.findViewById<View>(R.id.vip_layout).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.bind_phone).visibility)
        val rv = v.findViewById<RecyclerView>(R.id.fragmentMine_rv)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // 签到福利 needs login
        // Adapter position 1 requires a login, so a logged-out click starts LoginActivity for
        // result instead.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        rv.findViewHolderForAdapterPosition(4)!!.itemView.performClick() // 下载管理 does not
        assertTrue(shadowOf(main).nextStartedActivity.component!!.className.endsWith("DownloadActivity"))

        val tel = TestEnv.newTel()
        TestEnv.login(tel)
        // Emptying the stored tel turns this into an account with no phone. cion 30 is the value
        // the refetch must bring to the screen.
        store.user(tel)!!.apply { this.tel = ""; cion = 30 }
        // Message 1007 to the mine handler refetches the user. The wait below passes only once the
        // edited server record reaches the screen.
        QUtils.handlers["mine"]!!.sendEmptyMessage(1007)
        assertTrue(TestEnv.waitFor(15_000) { main.text(R.id.tv_book_money) == "书币：30个" })
        assertEquals(QUtils.user.name, main.text(R.id.fragmentMine_tv_name))
        assertEquals("立即开通VIP", main.text(R.id.user_vip))
        assertEquals(0, QUtils.user.icon)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.bind_phone).visibility)

        main.click(R.id.bind_phone)
        val (bind, intent) = next(main, BindPhoneActivity::class.java)
        val newTel = freshTel()
        bind.type(R.id.phoneCode_et_phone, newTel)
        bind.click(R.id.phoneCode_tv_code)
        toast("验证码已发送")
        bind.type(R.id.phoneCode_et_code, store.lastCode(newTel)!!)
        bind.click(R.id.phoneCode_tv_submit)
        assertTrue(TestEnv.waitFor(15_000) { bind.isFinishing })
        // Only the result code is passed back. After that the tab must hide the bind button and
        // hold newTel in QUtils.user.
        shadowOf(main).receiveResult(intent, shadowOf(bind).resultCode, null)
        assertTrue(TestEnv.waitFor(15_000) { v.findViewById<View>(R.id.bind_phone).visibility == View.GONE })
        assertEquals(newTel, QUtils.user.tel)
    }

    @Test
    fun userInfoChangesAvatarEmailAndPasswordAndAvatarSurvivesRefetchAndRelogin() {
        val tel = TestEnv.newTel()
        TestEnv.login(tel)
        val (main, _) = mineTab()
        assertTrue(TestEnv.waitFor(15_000) { main.text(R.id.fragmentMine_tv_name) == QUtils.user.name })
        main.click(R.id.fragmentMine_iv_icon)
        val (info, intent) = next(main, UserInfoActivity::class.java)
        info.click(R.id.userInfo_iv_icon)
        // The avatar picker opens as a popup whose content view is not laid out by itself here. It
        // is measured and laid out by hand at 720 px wide so that its RecyclerView has view
        // holders to click.
        val sheet = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        sheet.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0)
        sheet.layout(0, 0, 720, sheet.measuredHeight)
        // Position 5 is the avatar that the later checks expect to find in QUtils.user.icon.
        sheet.findViewById<RecyclerView>(R.id.dialogIcon_rv).findViewHolderForAdapterPosition(5)!!
            .itemView.findViewById<View>(R.id.itemIcon_iv).performClick()
        info.type(R.id.userInfo_et_email, "$tel@mail.example")
        info.click(R.id.userInfo_tv_email)
        toast("邮箱修改成功")
        info.click(R.id.userInfo_tv_code)
        toast("验证码已发送至邮箱")
        val id = store.user(tel)!!.id
        // The email code is taken from keyCodes as the first value beginning with this user's id
        // and a colon, keeping the text after the colon. For example, "42:123456" gives 123456.
        info.type(R.id.userInfo_et_code, store.keyCodes.values.first { it.startsWith("$id:") }.substringAfter(':'))
        info.type(R.id.userInfo_et_pass, "654321")
        info.click(R.id.userInfo_tv_pass)
        toast("密码修改成功")
        assertEquals("654321", store.user(tel)!!.pass)
        assertEquals("$tel@mail.example", store.user(tel)!!.email)
        info.finish()
        shadowOf(main).receiveResult(intent, shadowOf(info).resultCode, null)
        // The coin count is changed only on the server. Reading 9 on screen therefore proves a
        // refetch took place, and that same refetch must still keep icon 5.
        store.user(tel)!!.cion = 9
        QUtils.handlers["mine"]!!.sendEmptyMessage(1007) // tab switch refetches
        assertTrue(TestEnv.waitFor(15_000) { main.text(R.id.tv_book_money) == "书币：9个" })
        assertEquals(5, QUtils.user.icon)
        // With QUtils.user emptied, the second mineTab must reload cion and icon from the server
        // alone.
        QUtils.user = com.welsanex.book.bean.User() // restart
        mineTab()
        assertTrue(TestEnv.waitFor(15_000) { QUtils.user.cion == 9 && QUtils.user.icon == 5 })
        // Logging out and then back in with the new password must also bring icon 5 back.
        open(UserInfoActivity::class.java).click(R.id.userInfo_tv_logout)
        val login = open(LoginActivity::class.java)
        login.type(R.id.login_et_phone, tel)
        login.type(R.id.login_et_pwd, "654321")
        login.click(R.id.login_tv_submit)
        assertTrue(TestEnv.waitFor(15_000) { login.isFinishing && QUtils.user.isLogin && QUtils.user.icon == 5 })
    }

    @Test
    fun vipAndRechargeOpenPayPageAndStayUnpaid() {
        TestEnv.login()
        val (main, _) = mineTab()
        assertTrue(TestEnv.waitFor(15_000) { main.findViewById<View>(R.id.vip_layout).visibility == View.VISIBLE })
        for ((id, title) in listOf(R.id.vip_layout to "开通VIP", R.id.tv_book_money to "充值书币")) {
            main.click(id)
            val (web, intent) = next(main, NewWebView::class.java)
            assertEquals(title, web.text(R.id.top_title))
            assertEquals(QUtils.user.payurl, shadowOf(web.findViewById<WebView>(R.id.newWeb_web)).lastLoadedUrl)
            assertTrue(QUtils.user.payurl.contains("/pay?uid=${QUtils.user.id}"))
            web.click(R.id.top_back)
            assertNotEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
            shadowOf(main).receiveResult(intent, shadowOf(web).resultCode, null)
        }
    }

    @Test
    fun privacyAndDisclaimerLinksShowTheirTexts() {
        val login = open(LoginActivity::class.java)
        for ((id, type) in listOf(R.id.tv_privacy to "2", R.id.tv_liability to "1")) {
            login.click(id)
            val web = open(NewWebView::class.java, shadowOf(login).nextStartedActivity)
            assertTrue(TestEnv.waitFor(15_000) { web.text(R.id.newWeb_txt) == store.seed.txt[type] })
            assertEquals(View.VISIBLE, web.findViewById<View>(R.id.newWeb_txt).visibility)
        }
    }
}
