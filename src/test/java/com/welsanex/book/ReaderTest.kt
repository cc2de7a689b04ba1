/*
 * Opens BookReadActivity with a Book extra, as the detail page does, and drives it through taps on
 * BookPageWidget, menu clicks and results delivered back from the screens it starts. Private
 * DrawView state is read by reflection. shown() gives the zid on the page once its text has
 * loaded, otherwise 0, and splitFor() gives the key the page was split for. Login, VIP and coin
 * gates appear as popup windows whose buttons the tests press, and server effects are checked in
 * TestEnv.server.store. At 360dp width, a tap at x 340 turns forward, x 10 turns back and x 180
 * opens the menu.
 */
package com.welsanex.book

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import bookserver.Buy
import com.welsanex.book.bean.AdvBean
import com.welsanex.book.bean.AllAdvBean
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.InitBean
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.read.SeekBarListener
import com.welsanex.book.read.bean.ReadConfig
import com.welsanex.book.read.view.BookPageWidget
import com.welsanex.book.read.view.DrawView
import com.welsanex.book.services.CatchService
import com.welsanex.book.ui.activity.LoginActivity
import com.welsanex.book.ui.activity.NewWebView
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The novel reader, opened as the detail page opens it, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ReaderTest {
    @Before
    fun setUp() { TestEnv.reset() }

    /** Opens the reader as the detail page does: chapterId is the record's chapter, 0 when none; [first] 0: nothing shown yet. */
    private fun open(bookId: Int, zid: Int, first: Int = zid): BookReadActivity {
        val book = Book().apply { id = bookId; name = "书$bookId"; pic = ""; chapterId = zid }
        val a = Robolectric.buildActivity(BookReadActivity::class.java, Intent().putExtra("book", book)).setup().get()
        // Waits for both the expected chapter on the page and a directory with more than one
        // chapter, so callers start from a loaded reader.
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == first && a.mChapterLis.size > 1 })
        return a
    }

    /**
     * drawView is private, so it is read by reflection.
     */
    private fun dv(a: BookReadActivity) = a.javaClass.getDeclaredField("drawView").also { it.isAccessible = true }.get(a) as DrawView
    /** zid of the chapter on the page, once its text is there. */
    private fun shown(a: BookReadActivity) = dv(a).let { if (a.mChapterLis.getOrNull(it.chapterIndex)?.text.isNullOrEmpty()) 0 else it.currentId }
    /**
     * Robolectric's bitmap description records the drawing done on it, so its end shows the last
     * operation, such as the background colour.
     */
    private fun bitmap(a: BookReadActivity) = shadowOf(a.findViewById<BookPageWidget>(R.id.read_widget).pageBitmap).description

    /**
     * A down event, then an up event 50 ms later at the same point, makes a tap at x. The idle
     * period lets the resulting page turn run.
     */
    private fun tap(a: BookReadActivity, x: Float) {
        val w = a.findViewById<BookPageWidget>(R.id.read_widget)
        val t = SystemClock.uptimeMillis()
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300f, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300f, 0))
        TestEnv.idleFor(100)
    }
    private fun click(a: BookReadActivity, id: Int) { a.findViewById<View>(id).performClick(); TestEnv.idleFor(100) }
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
    /**
     * Returns null when there is no popup or it lacks the view, so hint() yields empty text
     * instead of failing.
     */
    private fun pop(id: Int) = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView?.findViewById<TextView>(id)
    private fun hint() = pop(R.id.tv_hint)?.text ?: ""
    /** The text size and spacing the page on screen was split for. */
    private fun splitFor(a: BookReadActivity) = DrawView::class.java.getDeclaredField("builtFor").also { it.isAccessible = true }.get(dv(a)) as String
    private fun popupClick(id: Int) = popup().contentView.findViewById<View>(id).performClick()
    /**
     * Opens the directory, waits until entry i is bound, then clicks the entry's root layout
     * rather than itemView.
     */
    private fun listTap(a: BookReadActivity, i: Int) {
        click(a, R.id.book_tv_direct)
        val rv = a.findViewById<RecyclerView>(R.id.book_rv_chapter)
        TestEnv.waitFor { rv.findViewHolderForAdapterPosition(i) != null }
        rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.itemReadChapter_layout_root).performClick()
    }

    @Test
    fun readsTurnsAndNavigates() {
        val a = open(1, 0, 101)
        assertTrue(a.mChapterLis[0].text.startsWith("青鸟号的警报"))
        assertEquals("共5章", a.findViewById<TextView>(R.id.book_tv_chapterSum).text.toString())
        tap(a, 340f)                                  // fetches chapter 102, then turns into it
        // Taps again inside the poll, because the page turns into 102 only after its text has
        // arrived.
        assertTrue(TestEnv.waitFor(15_000) { tap(a, 340f); shown(a) == 102 })
        tap(a, 10f)
        assertEquals(101, shown(a))
        tap(a, 180f)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.book_layout_top).visibility)
        click(a, R.id.book_tv_direct)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.book_layout_chapterList).visibility)
        val rv = a.findViewById<RecyclerView>(R.id.book_rv_chapter)
        TestEnv.waitFor { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.itemReadChapter_layout_root).performClick()
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == 102 })
        click(a, R.id.tv_top_chapter)
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == 101 })
        click(a, R.id.tv_bottom_chapter)
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == 102 })
        click(a, R.id.tv_bottom_chapter)              // 103 needs a login: declined, the reader stays on 102
        popupClick(R.id.dialog_cancel)
        click(a, R.id.tv_top_chapter)
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == 101 })
        click(a, R.id.tv_top_chapter)                 // the first chapter: stays
        assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast())
        assertEquals(101, shown(a))
    }

    @Test
    fun settingsChangeThePage() {
        // A type-1 banner in the init data reserves room for the ad bar. The page height taken
        // next must survive the theme change.
        QUtils.initBean = InitBean().apply { adsList = AllAdvBean().apply { banner = AdvBean().apply { type = 1 } } }
        val a = open(1, 101)
        val height = a.findViewById<BookPageWidget>(R.id.read_widget).pageBitmap!!.height   // above the ad bar
        // The split key ends in text size and line-spacing index: 18 and 1 at first, 20 after one
        // plus, and spacing 0 after the first spacing option.
        assertTrue(splitFor(a).endsWith(":18:1"))
        click(a, R.id.book_tv_tvSizePlus)
        assertEquals("20", a.findViewById<TextView>(R.id.book_tv_tvSize).text.toString())
        assertTrue(splitFor(a).endsWith(":20:1"))
        click(a, R.id.book_iv_lineSpace1)
        assertTrue(splitFor(a).endsWith(":20:0"))
        click(a, R.id.book_view_theme3)
        // A theme change redraws the page with that theme's colour.
        assertTrue(bitmap(a).endsWith("draw color " + a.getColor(R.color.read_theme_3)))
        assertEquals(height, a.findViewById<BookPageWidget>(R.id.read_widget).pageBitmap!!.height)
        click(a, R.id.book_tv_night)
        assertTrue(ReadConfig.night && bitmap(a).endsWith("draw color " + a.getColor(R.color.read_night)))
        click(a, R.id.book_tv_slide3)
        assertEquals(2, ReadConfig.pageMode)
        // Each step changes the size by 2, as 18 to 20 shows, so four reductions take 20 to 12,
        // and the fifth is refused with a toast.
        repeat(5) { click(a, R.id.book_tv_tvSizeReduce) }
        assertEquals("12", a.findViewById<TextView>(R.id.book_tv_tvSize).text.toString())
        assertEquals("字体不能再小啦~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lockedChaptersAskForLoginOrVip() {
        val c = open(1, 103, 0)                       // opened on a chapter that needs a login: asked, not left loading
        // The login prompt is showing and no DialogFragment remains, so the loading dialog has
        // been closed.
        assertTrue(TestEnv.waitFor(15_000) { hint().contains("登录") && c.supportFragmentManager.fragments.none { it is DialogFragment } })
        popupClick(R.id.dialog_confirm)
        val first = shadowOf(c).nextStartedActivityForResult.intent
        TestEnv.login()
        // RESULT_OK after TestEnv.login() makes the reader retry the chapter, which the logged-in
        // user may now read.
        shadowOf(c).receiveResult(first, Activity.RESULT_OK, null)
        assertTrue(TestEnv.waitFor(15_000) { shown(c) == 103 })
        // Logs out again, so the next reader hits the login gate.
        QUtils.user = com.welsanex.book.bean.User()

        val a = open(1, 102)
        tap(a, 340f)                                  // 103 needs a login
        popupClick(R.id.dialog_confirm)
        val login = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val tel = TestEnv.newTel()
        TestEnv.login(tel)
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null)
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == 103 })
        assertTrue(TestEnv.waitFor(15_000) { a.mChapterLis.any { it.zid == 104 && it.pay == 1 } })  // directory reloaded after login
        tap(a, 340f)                                  // 104 needs VIP
        assertTrue(hint().contains("VIP"))
        popupClick(R.id.dialog_confirm)
        val vip = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(NewWebView::class.java.name, vip.component!!.className)
        // Cancelling the VIP page leaves the reader on 103, the user without VIP, and the page
        // drawn again with the background colour.
        shadowOf(a).receiveResult(vip, Activity.RESULT_CANCELED, null)
        TestEnv.waitFor(2_000) { false }
        assertEquals(103, shown(a))
        assertEquals(0, TestEnv.server.store.user(tel)!!.vip)
        assertTrue(bitmap(a).endsWith("draw color " + a.getColor(ReadConfig.bgColor)))   // the page is drawn again
        assertTrue(TestEnv.waitFor(15_000) { tap(a, 10f); shown(a) == 102 })   // fetched again after the directory reload

        val me = TestEnv.server.store.user(tel)!!                  // a gate from the list, on the last chapter
        // A purchase record for chapter 504 of book 5 lets this user open the last chapter.
        TestEnv.server.store.buys.add(Buy(me.id, "book", 5, 504, 6, ""))
        val b = open(5, 504)
        // The first pass cancels the VIP page with vip still 0. The second sets vip to 1 before
        // returning RESULT_OK, so the tapped chapter 503 opens.
        for (paid in listOf(false, true)) {
            listTap(b, 2)                                           // 503 needs VIP
            popupClick(R.id.dialog_confirm)
            me.vip = if (paid) 1 else 0
            shadowOf(b).receiveResult(shadowOf(b).nextStartedActivityForResult.intent, if (paid) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            TestEnv.waitFor(2_000) { false }
            assertEquals(if (paid) 503 else 504, shown(b))          // not paid: the page stays; paid: the chapter tapped
        }
    }

    @Test
    fun coinChaptersAreBoughtOrOfferRecharge() {
        TestEnv.login()
        // This user has not been given coins, so a paid chapter tapped in the list leads to the
        // recharge hint.
        val poor = open(4, 401)
        listTap(poor, 2)
        assertTrue(TestEnv.waitFor(15_000) { hint().contains("充值") })

        val tel = TestEnv.newTel()
        TestEnv.login(tel)
        TestEnv.server.store.user(tel)!!.cion = 40
        val a = open(4, 402)
        val sb = a.findViewById<SeekBar>(R.id.sb_chapter_plan)
        sb.progress = 2
        SeekBarListener(a).onStopTrackingTouch(sb)    // 403 from the seek bar; its buy window is closed
        assertTrue(TestEnv.waitFor(15_000) { pop(R.id.tv_buy_hint) != null })
        // Dismissing the buy popup must not block the reader: it still turns back, and the page
        // bitmap records more drawing than before.
        popup().dismiss()
        val page = bitmap(a)
        assertTrue(TestEnv.waitFor(15_000) { tap(a, 10f); shown(a) == 401 })   // the reader still turns
        assertTrue(bitmap(a).length > page.length)
        assertEquals(40, TestEnv.server.store.user(tel)!!.cion)
        assertTrue(TestEnv.waitFor(15_000) { tap(a, 340f); shown(a) == 402 })
        tap(a, 340f)                                  // 403 costs 15
        val buy = popup().contentView
        assertTrue(buy.findViewById<TextView>(R.id.tv_buy_hint).text.contains("15"))
        assertTrue(buy.findViewById<TextView>(R.id.tv_my_money).text.contains("40"))
        // Auto-buy is checked before buying, so later paid chapters are bought without a prompt.
        buy.findViewById<android.widget.CheckBox>(R.id.cb_auto_buy).isChecked = true
        popupClick(R.id.tv_buy_sub)
        assertTrue(TestEnv.waitFor(15_000) { tap(a, 340f); shown(a) == 403 })
        // waitFor returns false when the balance stays at 25, which is 40 minus 15, for the full 2
        // s.
        assertFalse(TestEnv.waitFor(2_000) { TestEnv.server.store.user(tel)!!.cion != 25 })   // the preload does not buy 404
        assertTrue(TestEnv.waitFor(15_000) { tap(a, 340f); shown(a) == 404 })   // bought by auto-buy, no prompt
        // 25 minus another 15 for chapter 404 leaves 10.
        assertEquals(10, TestEnv.server.store.user(tel)!!.cion)
        click(a, R.id.tv_bottom_chapter)              // the last chapter: stays
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast())
        assertEquals(404, shown(a))
    }

    @Test
    fun leavingAddsToShelfAndKeepsTheRecord() {
        val tel = TestEnv.newTel()
        val user = TestEnv.login(tel)
        val a = open(1, 101)
        tap(a, 340f)
        assertTrue(TestEnv.waitFor(15_000) { tap(a, 340f); shown(a) == 102 })
        // Back asks whether to add the book to the shelf. Choosing add finishes the reader, sends
        // the record for 102, puts book 1 on the shelf and keeps 102 in the local read data.
        click(a, R.id.tv_book_back)
        popupClick(R.id.dialogShelf_tv_addShelf)
        assertTrue(TestEnv.waitFor(15_000) { a.isFinishing })
        val store = TestEnv.server.store
        assertTrue(TestEnv.waitFor(15_000) { store.records.any { it.uid == user.id && it.did == 1 && it.zid == 102 } })
        assertTrue(store.shelf.any { it.uid == user.id && it.id == 1 })
        assertEquals(102, CatchUtils.getReadData().chapterId)
    }

    @Test
    fun downloadCachesChaptersThatOpenFromTheCache() {
        val tel = TestEnv.newTel()
        // yearVip is set before login, so the logged-in user can download.
        TestEnv.server.store.user(tel)!!.yearVip = 1
        TestEnv.login(tel)
        val a = open(1, 101)
        click(a, R.id.tv_book_download)
        var started: Intent? = null
        assertTrue(TestEnv.waitFor(15_000) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.also { started = it } != null })
        // The service intent the reader requested is run by hand, because Robolectric only records
        // started services.
        Robolectric.buildService(CatchService::class.java, started).create().startCommand(0, 1)
        // Waits until chapters 101 to 104 of book 1 are all in the text cache.
        assertTrue(TestEnv.waitFor(15_000) { (101..104).all { SqlDataUtils.selectTextCache(it, 1) } })
        assertTrue(SqlDataUtils.selectChapterText(104, 1).text.isNotEmpty())
        click(a, R.id.tv_bottom_chapter)
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == 102 })
        listTap(a, 0)                                 // 101 from the list, out of the cache: the index moves with it
        assertEquals(101, shown(a))
        // The seek bar follows the list jump and is 0 for the first chapter.
        assertEquals(0, a.findViewById<SeekBar>(R.id.sb_chapter_plan).progress)
        click(a, R.id.tv_top_chapter)
        assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast())
        click(a, R.id.tv_bottom_chapter)
        assertTrue(TestEnv.waitFor(15_000) { shown(a) == 102 })
        QUtils.user = com.welsanex.book.bean.User()   // logged out: the server would lock 104 now
        val b = open(1, 104)
        // Index 3 of the directory is chapter 104, and its text must be the cached text.
        assertEquals(SqlDataUtils.selectChapterText(104, 1).text, b.mChapterLis[3].text)
    }
}
