/*
 * Opens ComicReadActivity on a comic and a chapter passed as the intent extras comic and
 * chapterId. It then moves the reader's RecyclerView with scrolls and synthetic touches to check
 * which chapters load, and when popups ask for login, VIP or coins. It also checks what leaving,
 * downloading and caching store on the server and on the device. Helpers read state back: images()
 * from the ComicImgAdapter's data, site() from the position label, and popup() from the latest
 * PopupWindow the application saw. drag() runs the list past its end and pull() drags down from
 * the top; these are the moves that load the next and the previous chapter. Users are seeded
 * through TestEnv.server.store and logged in with TestEnv.login.
 */
package com.welsanex.book

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.bean.ChapterCacheBean
import com.welsanex.book.bean.User
import com.welsanex.book.comic.ui.ComicImgAdapter
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.services.ComicDownloadService
import com.welsanex.book.ui.activity.LoginActivity
import com.welsanex.book.ui.activity.NewWebView
import com.welsanex.book.ui.fragment.DownloadActivity
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.SqlDataUtils
import org.junit.Assert.assertEquals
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
import java.io.File

/** The comic reader (ComicReadActivity) against the stubs/ server, then its paywall, shelf, record and download rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ComicReaderTest {
    @Before
    fun setUp() {
        TestEnv.reset()
    }

    private fun open(comic: Int, chapter: Int): ComicReadActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ComicReadActivity::class.java)
            .putExtra("comic", comic).putExtra("chapterId", chapter)
        return Robolectric.buildActivity(ComicReadActivity::class.java, intent).setup().get()
    }

    private fun ComicReadActivity.rv() = findViewById<RecyclerView>(R.id.comic_recyclerview)
    /**
     * A null adapter list counts as empty, so size checks can be polled before the first load.
     */
    private fun ComicReadActivity.images() = (rv().adapter as ComicImgAdapter).mData ?: emptyList<String>()
    private fun ComicReadActivity.site() = findViewById<TextView>(R.id.comic_read_site).text.toString()
    private fun ComicReadActivity.dirTap(i: Int) {                  // opens the directory and taps its row i
        findViewById<View>(R.id.comic_tv_direct).performClick()
        val dir = findViewById<RecyclerView>(R.id.rv_chapter)
        // The directory rows are filled after the click, so the row is waited for before it is
        // tapped.
        assertTrue(TestEnv.waitFor { dir.findViewHolderForAdapterPosition(i) != null })
        dir.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /**
     * Robolectric keeps reporting the most recent popup after it is dismissed. Callers that care
     * check isShowing themselves.
     */
    private fun popup(): PopupWindow? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    private fun popupText(id: Int) = popup()!!.contentView.findViewById<TextView>(id).text.toString()
    /**
     * tv_chapterSum stays empty until the chapter data arrives, so non-empty text marks the first
     * load as done.
     */
    private fun loaded(a: ComicReadActivity) = TestEnv.waitFor(15_000) { a.findViewById<TextView>(R.id.tv_chapterSum).text.isNotEmpty() }

    /**
     * Sends a down at y 100, moves to 200 and then 500, and an up at 500, all at x 100 and one
     * timestamp. Together these make a 400 px downward drag on a list already at its top.
     */
    private fun pull(a: ComicReadActivity) {
        val rv = a.rv()
        val t = SystemClock.uptimeMillis()
        for ((act, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f,
                MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, act, 100f, y, 0))
        }
    }

    /**
     * Returns to the first item, then smooth-scrolls 5000 px down so the list runs past the end of
     * what is loaded. The idles let each scroll settle before the caller checks anything.
     */
    private fun drag(a: ComicReadActivity) {
        a.rv().scrollToPosition(0)
        TestEnv.idleFor(500)
        a.rv().smoothScrollBy(0, 5000)
        TestEnv.idleFor(3000)
    }

    /**
     * True only when a popup is showing within 15 s and its hint asks for 5 coins, the price of
     * chapter 2202 that the buying test later takes from a balance of 30.
     */
    private fun buyOffered() = TestEnv.waitFor(15_000) { popup()?.isShowing == true } && popupText(R.id.tv_buy_hint) == "购买需支付：5书币"

    @Test
    fun readsScrollsPullsMenusDirectoryAndNight() {
        val a = open(21, 2101)
        // Chapter 2101 has 3 images. Once the next chapter is appended the adapter holds 5, so
        // chapter 2102 adds 2.
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 3 })
        TestEnv.idleFor(1500)
        // The label shows the chapter title followed by page/total, here page 1 of 3.
        assertEquals("第1话 起飞 1/3", a.site())
        // scrolling past the end loads the next chapter
        a.rv().smoothScrollBy(0, 5000)
        TestEnv.idleFor(3000)
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 5 })
        // pulling at the top loads the previous chapter
        a.rv().scrollToPosition(0)
        TestEnv.idleFor(500)
        pull(a)
        // Pulling replaces the list with chapter 2101 alone, 3 images, rather than keeping 2102
        // behind it.
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 3 && a.now_chapterId == 2101 })
        TestEnv.idleFor(1500)
        val holder = a.rv().findViewHolderForAdapterPosition(0) as ComicImgAdapter.Companion.IconViewHolder
        assertTrue(TestEnv.waitFor { holder.ivIcon.drawable != null })
        // a tap shows the menus
        holder.ivIcon.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.top_title_layout).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottom_menu_layout).visibility)
        // the more menu recommends the comic
        a.findViewById<View>(R.id.comic_tv_more).performClick()
        popup()!!.contentView.findViewById<View>(R.id.readMenu_view1).performClick()
        assertTrue(TestEnv.waitFor(15_000) { ShadowToast.getTextOfLatestToast() == "提交成功" })
        // night mode dims
        a.findViewById<View>(R.id.comic_tv_night).performClick()
        // Night mode sets the window brightness to 40 of 255, about 0.157.
        assertEquals(40 / 255f, a.window.attributes.screenBrightness, 0.001f)
        // the directory opens another chapter
        a.dirTap(1)
        // The directory also replaces the list, this time with chapter 2102 alone, 2 images.
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 2 && a.now_chapterId == 2102 })
        TestEnv.idleFor(1500)
        assertEquals("第2话 组队 1/2", a.site())
    }

    @Test
    fun nextChapterIsPreloadedAndAFailedLoadEnds() {
        val a = open(21, 2101)
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 3 && a.rv().canScrollVertically(1) })
        a.rv().smoothScrollBy(0, 10)                  // a scroll that stops short of the end preloads the next chapter
        TestEnv.idleFor(1000)
        // The condition never holds, so this only lets up to 2 s pass while the server is still
        // up.
        TestEnv.waitFor(2_000) { false }
        // With the server down, dragging still shows chapter 2102's images. This proves they came
        // from the earlier preload and not from a new request.
        TestEnv.serverDown {
            drag(a)
            assertTrue(TestEnv.waitFor { a.images().size == 5 })
            val b = open(21, 2101)                    // offline: the loading ends and the page shows
            assertTrue(TestEnv.waitFor { b.findViewById<View>(R.id.root_layout).visibility == View.VISIBLE })
        }
    }

    @Test
    fun loginOnlyChapterAsksToLogInThenShowsIt() {
        val a = open(21, 2102)
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 2 })
        drag(a)
        // Chapter 2103 opens only after login, so running past 2102 as a guest raises the login
        // popup.
        assertTrue(TestEnv.waitFor(15_000) { popup()?.isShowing == true })
        assertEquals("是否登录", popupText(R.id.tv_title))
        popup()!!.contentView.findViewById<View>(R.id.dialog_confirm).performClick()
        val next = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, next.intent.component!!.className)
        // 2001 is the reader's request code for login. receiveResult needs the same intent to
        // deliver the result to it.
        assertEquals(2001, next.requestCode)
        // logged in, the reader shows the chapter that asked, once
        TestEnv.login()
        // The result is delivered by hand after TestEnv.login. The reader must then show 2103
        // alone, and the check after idling confirms it stays at 3 images rather than growing.
        shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, null)
        assertTrue(TestEnv.waitFor(15_000) { a.now_chapterId == 2103 && a.images().size == 3 })
        TestEnv.idleFor(1500)
        assertEquals(3, a.images().size)
        assertEquals("第3话 逆风 1/3", a.site())

        QUtils.user = User()                          // from the directory: cancel keeps the chapter, login shows the one tapped
        val d = open(21, 2101)
        assertTrue(TestEnv.waitFor(15_000) { d.images().size == 3 })
        // Cancel leaves 2101 shown. Confirm also leaves it shown until the login result returns,
        // and only then does the tapped 2103 open.
        for (login in listOf(false, true)) {
            d.dirTap(2)
            popup()!!.contentView.findViewById<View>(if (login) R.id.dialog_confirm else R.id.dialog_cancel).performClick()
            assertEquals(2101, d.now_chapterId)
        }
        TestEnv.login()
        shadowOf(d).receiveResult(shadowOf(d).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(TestEnv.waitFor(15_000) { d.now_chapterId == 2103 && d.images().size == 3 })
    }

    @Test
    fun vipChapterAsksForVipAndStaysUnpaid() {
        val lapsed = TestEnv.newTel()                 // a year VIP whose VIP ran out downloads a VIP comic
        // A year VIP whose viptime lies long in the past may still add comic 23 to the downloads,
        // yet the VIP chapter after 2301 still asks for VIP.
        TestEnv.server.store.user(lapsed)!!.apply { yearVip = 1; viptime = "2000-01-01" }
        TestEnv.login(lapsed)
        val c = open(23, 2301)
        assertTrue(loaded(c) && TestEnv.waitFor(15_000) { c.images().isNotEmpty() })
        c.findViewById<View>(R.id.comic_tv_download).performClick()
        assertEquals("已经添加到下载列表", ShadowToast.getTextOfLatestToast())
        drag(c)                                       // its VIP chapter still asks
        assertTrue(TestEnv.waitFor(15_000) { popup()?.isShowing == true })
        assertEquals("是否开通VIP", popupText(R.id.tv_title))

        val tel = TestEnv.newTel()
        // A plain new user cannot download. Directory row 3 asks this user for VIP, and confirming
        // opens the pay page with type vip, while the chapter stays 2101 and the server's vip
        // stays 0.
        TestEnv.login(tel)
        val a = open(21, 2101)
        assertTrue(loaded(a) && TestEnv.waitFor(15_000) { a.images().size == 3 })
        a.findViewById<View>(R.id.comic_tv_download).performClick()
        assertEquals("只支持年费会员下载", ShadowToast.getTextOfLatestToast())
        a.dirTap(3)
        assertEquals("是否开通VIP", popupText(R.id.tv_title))
        popup()!!.contentView.findViewById<View>(R.id.dialog_confirm).performClick()
        val next = shadowOf(a).nextStartedActivityForResult
        assertEquals(NewWebView::class.java.name, next.intent.component!!.className)
        assertEquals("vip", next.intent.getBundleExtra("data")!!.getString("type"))
        assertEquals(2101, a.now_chapterId)
        assertEquals(0, TestEnv.server.store.user(tel)!!.vip)
    }

    @Test
    fun coinChapterOffersToBuyUntilBoughtAndOpensAfterBuying() {
        val tel = TestEnv.newTel()
        // 30 coins covers the 5-coin chapter, and the buy popup must show that balance.
        TestEnv.server.store.user(tel)!!.cion = 30
        TestEnv.login(tel)
        val a = open(22, 2202)
        // Opening at 2202 directly raises the buy offer before any image is loaded.
        assertTrue(buyOffered() && loaded(a))
        assertTrue(popupText(R.id.tv_my_money).contains("30"))
        assertTrue(a.images().isEmpty())
        // declined: the directory asks a non-VIP for VIP for the coin chapter
        popup()!!.dismiss()
        a.dirTap(1)
        assertEquals("是否开通VIP", popupText(R.id.tv_title))
        popup()!!.dismiss()
        // back to chapter 1: dragging on offers chapter 2 again, and again after declining
        pull(a)
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 3 })
        drag(a)
        assertTrue(buyOffered())
        popup()!!.dismiss()
        drag(a)
        assertTrue(buyOffered())
        val buy = popup()!!
        // Buying must append 2202 after 2101's three images, 5 in all, and take 5 coins on the
        // server, from 30 to 25. It must also dismiss the same offer without creating another
        // popup.
        buy.contentView.findViewById<View>(R.id.tv_buy_sub).performClick()
        assertTrue(TestEnv.waitFor(15_000) { a.images().size == 5 && a.now_chapterId == 2202 })
        TestEnv.idleFor(1500)
        assertEquals(25, TestEnv.server.store.user(tel)!!.cion)
        assertTrue(popup() === buy && !buy.isShowing)
    }

    @Test
    fun leavingAsksToShelveAndSavesTheRecord() {
        val tel = TestEnv.newTel()
        val user = TestEnv.login(tel)
        val a = open(21, 2102)
        assertTrue(loaded(a) && TestEnv.waitFor(15_000) { a.images().size == 2 })
        TestEnv.idleFor(1500)
        // Back must be handled by the reader itself, which returns true and offers to shelve the
        // comic.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        popup()!!.contentView.findViewById<View>(R.id.dialogShelf_tv_addShelf).performClick()
        assertTrue(TestEnv.waitFor(15_000) { a.isFinishing })
        // 2006 is the result code the reader finishes with after this exit.
        assertEquals(2006, shadowOf(a).resultCode)
        val store = TestEnv.server.store
        assertTrue(store.shelf.any { it.uid == user.id && it.type == "comic" && it.id == 21 })
        // The reading record reaches the server asynchronously, so it is polled for. The last
        // record for this user must hold chapter 2102, page 1.
        assertTrue(TestEnv.waitFor(15_000) { store.records.any { it.uid == user.id && it.type == "comic" && it.did == 21 } })
        val rec = store.records.last { it.uid == user.id }
        assertEquals(2102 to 1, rec.zid to rec.page)
        // The local read record must match: comic 21, chapter 2102, page 1, with cid "2".
        val local = CatchUtils.getReadData()
        assertEquals(listOf(21, 2102, 1), listOf(local.id, local.chapterId, local.chapter_page))
        assertEquals("2", local.cid)
    }

    @Test
    fun yearVipDownloadCachesImagesAndIsListed() {
        val tel = TestEnv.newTel()
        TestEnv.server.store.user(tel)!!.yearVip = 1
        TestEnv.login(tel)
        val a = open(21, 2101)
        assertTrue(loaded(a) && TestEnv.waitFor(15_000) { a.images().size == 3 })
        a.findViewById<View>(R.id.comic_tv_download).performClick()
        assertEquals("已经添加到下载列表", ShadowToast.getTextOfLatestToast())
        // Robolectric only records the service start, so the test builds ComicDownloadService from
        // that intent and runs onStartCommand itself.
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildService(ComicDownloadService::class.java, start).create().startCommand(0, 1)
        // Chapter 2104 has 2 images. Every cached path must be non-null and point to a non-empty
        // file.
        fun files() = SqlDataUtils.getComicImg(2104).image!!
        assertTrue(TestEnv.waitFor(15_000) { files().size == 2 && files().all { it != null && File(it).length() > 0 } })
        assertEquals(3, SqlDataUtils.getComicImg(2101).image!!.size)
        // a chapter already in the cache is not added again
        assertEquals(0L, SqlDataUtils.addCacheList(ChapterCacheBean().apply { bookId = 21; chapterId = 2101 }))
        val dl = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        TestEnv.idleFor(500)
        val list = dl.findViewById<RecyclerView>(R.id.mine_rv)
        // The download list shows one comic, whose row reports four cached chapters.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("纸飞机战队", row.findViewById<TextView>(R.id.item_name).text.toString())
        assertEquals("已缓存4话", row.findViewById<TextView>(R.id.item_chapter).text.toString())
        // the cached comic opens from the download manager with its local pictures
        row.performClick()
        // The row's click starts the reader, and the test builds it from that started intent.
        // Every image it loads must exist as a local file.
        val reader = Robolectric.buildActivity(ComicReadActivity::class.java, shadowOf(dl).nextStartedActivity).setup().get()
        assertTrue(TestEnv.waitFor { reader.images().size == 3 })
        assertTrue(reader.images().all { File(it).exists() })
    }
}
