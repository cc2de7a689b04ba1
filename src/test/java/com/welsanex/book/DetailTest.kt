/*
 * Opens the novel and comic detail pages and the chapter directory against TestEnv's server, and
 * checks what each page shows and which screen each tap starts. Detail pages get an id extra and,
 * for novels, a Book extra. openBook waits for the author text and the full chapter list; openDir
 * clicks through to ChapterDirActivity using the intent the detail page started. The chapter locks
 * under test are these: 102 opens freely, 103 asks for a login and 104 asks for VIP. The tests
 * check that a lock which is not lifted starts no reader. Server data edited in place through
 * TestEnv.server.store is put back in finally blocks.
 */
package com.welsanex.book

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bookserver.ReadRec
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.Chapter
import com.welsanex.book.bean.InitBean
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.activity.BookContentActivity
import com.welsanex.book.ui.activity.CartoonContentActivity
import com.welsanex.book.ui.activity.ChapterDirActivity
import com.welsanex.book.ui.activity.LoginActivity
import com.welsanex.book.ui.activity.NewWebView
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Novel detail, comic detail, the chapter directory, and the locks they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DetailTest {
    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /** As the store opens a detail page: "id", and for a novel also the list's "book" (the server's answer fills it). */
    private fun <T : Activity> open(c: Class<T>, id: Int, book: Book? = Book()): T =
        Robolectric.buildActivity(c, Intent().putExtra("id", id).putExtra("book", book)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Counts the adapter's items, not the rows laid out on screen. The !! fails if no adapter has
     * been set yet.
     */
    private fun Activity.rows(id: Int) = findViewById<RecyclerView>(id).adapter!!.itemCount
    /**
     * The wait's result is ignored, so a row that never appears fails on the !! below instead.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        TestEnv.waitFor { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Polls until an activity has been started and keeps its intent. Each call consumes one
     * started activity, so later calls see only later starts.
     */
    private fun next(a: Activity): Intent {
        var i: Intent? = null
        assertTrue(TestEnv.waitFor(15_000) { shadowOf(a).nextStartedActivity?.also { i = it } != null })
        return i!!
    }

    /** The novel page loaded from book/info, with its five-chapter preview and the full list behind it. */
    private fun openBook(id: Int = 1): BookContentActivity {
        val a = open(BookContentActivity::class.java, id)
        // A non-null mChater marks the full chapter list as loaded. The directory needs that list
        // to open at all.
        assertTrue(TestEnv.waitFor(15_000) { a.text(R.id.bookContent_tv_author).contains("林远舟") && a.mChater != null })
        return a
    }

    /**
     * state true clicks the more-chapters link and false the directory header. The directory opens
     * in order for true and reversed for false, as the logged-out test shows by finding chapter
     * five first.
     */
    private fun openDir(state: Boolean = true): ChapterDirActivity {
        val book = openBook()
        book.findViewById<View>(if (state) R.id.bookContent_layout_moreDir else R.id.bookContent_layout_dir).performClick()
        val dir = Robolectric.buildActivity(ChapterDirActivity::class.java, next(book)).setup().get()
        assertTrue(TestEnv.waitFor { dir.rows(R.id.chapter_rv) == 5 })
        return dir
    }

    private fun pop() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    private fun popTitle() = pop().findViewById<TextView>(R.id.tv_title).text.toString()

    private fun rowName(a: Activity, rv: Int, i: Int) =
        row(a.findViewById(rv), i).findViewById<TextView>(R.id.itemChapter_tv_name).text.toString()

    @Test
    fun novelDetail() {
        val user = TestEnv.login()
        val store = TestEnv.server.store
        // A read record at chapter 102, page 3, makes the read button offer to continue and open
        // chapter 102.
        store.records.add(ReadRec(user.id, "book", 1, 102, 3, store.now()))
        var init: InitBean? = null
        // The init data is fetched directly and stored with QUtils.setInitBean, so the share text
        // can be checked against its shareUrl.
        RClient.getImpl(RuntimeEnvironment.getApplication(), false).init(mapOf(), object : ResponseCallBack<InitBean>() {
            override fun success(resultBean: InitBean?) { init = resultBean }
            override fun fail(msg: String?) {}
        })
        TestEnv.waitFor { init != null }
        QUtils.setInitBean(init)
        val a = openBook()
        assertEquals("星河旅人", a.text(R.id.bookContent_tv_name))
        assertEquals("连载", a.text(R.id.bookContent_tv_state))
        assertEquals("8.7分", a.text(R.id.bookContent_tv_score))
        // A score of 8.7 lights the first star fully and leaves the fifth at alpha 0.3.
        val stars = listOf(R.id.bookContent_iv_star1, R.id.bookContent_iv_star5).map { a.findViewById<ImageView>(it).alpha }
        assertEquals(listOf(1f, 0.3f), stars)
        // The hit count is shown in units of 万, ten thousand, with one decimal.
        assertEquals("12.9万", a.text(R.id.bookContent_tv_hits))
        assertTrue(a.text(R.id.bookContent_tv_updateDir).contains("第五章 回家的航线"))
        assertEquals("2026-12-16 21:30", a.text(R.id.bookContent_tv_updateTime))
        assertTrue(a.text(R.id.tv_bookContent).startsWith("货运飞船"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.iv_contentMore).visibility)
        assertEquals("继续阅读", a.text(R.id.bookContent_tv_read))
        assertEquals(5, a.rows(R.id.bookContent_rv_dir))
        assertTrue(TestEnv.waitFor { a.rows(R.id.bookContent_rv_other) == 2 && a.rows(R.id.bookContent_rv_like) == 1 })
        a.findViewById<View>(R.id.bookContent_tv_otherChange).performClick()
        // The other-books row has no further batch, so its change button only shows a toast.
        assertEquals("没有更多", ShadowToast.getTextOfLatestToast())
        val liked = TestEnv.server.store.books[0]                // 换一批 asks the server again: the row shows its answer
        liked.name = "星河旅人·新版"
        // The book's name is restored in finally, so later tests see the seed data even if the
        // wait fails.
        try {
            a.findViewById<View>(R.id.bookContent_tv_likeChange).performClick()
            assertTrue(TestEnv.waitFor { row(row(a.findViewById(R.id.bookContent_rv_like), 0).findViewById(R.id.itemCityRecommend_rv), 0)
                .findViewById<TextView>(R.id.insideRecommend_tv_name).text == liked.name })
        } finally { liked.name = "星河旅人" }
        row(a.findViewById(R.id.bookContent_rv_other), 1).findViewById<View>(R.id.itemCityScore_layout_top).performClick()
        assertEquals(5, next(a).getIntExtra("id", 0))   // the author's other book opens its own page
        // add to shelf: the server's shelf holds it and the label says so
        a.findViewById<View>(R.id.bookContent_view_addToShelf).performClick()
        assertTrue(TestEnv.waitFor(15_000) { a.text(R.id.bookContent_tv_join).startsWith("已加入") })
        assertTrue(store.shelf.any { it.uid == user.id && it.type == "book" && it.id == 1 })
        // menu: recommend (0), share (1), report (3)
        for (i in listOf(0, 1, 3)) {
            a.findViewById<View>(R.id.bookContent_iv_more).performClick()
            pop().findViewById<View>(listOf(R.id.readMenu_view1, R.id.readMenu_view2, R.id.readMenu_view3, R.id.readMenu_view4)[i]).performClick()
        }
        // Share starts a chooser, and its wrapped intent carries text that must end with the init
        // shareUrl.
        val share = next(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(init!!.shareUrl))
        // Recommend and report must leave exactly two reports for this user and book, with kinds 1
        // and 2. Share adds none.
        assertTrue(TestEnv.waitFor(15_000) { store.reports.count { it.uid == user.id && it.bid == 1 } == 2 })
        assertEquals(listOf(1, 2), store.reports.filter { it.uid == user.id }.map { it.kind }.sorted())
        a.findViewById<View>(R.id.bookContent_view_read).performClick()
        val read = next(a)
        assertEquals(BookReadActivity::class.java.name, read.component!!.className)
        assertEquals(102, (read.getSerializableExtra("book") as Book).chapterId)
    }

    @Test
    fun longSynopsisExpandsAndCollapses() {
        val b = TestEnv.server.store.books.first { it.id == 4 }
        val old = b.text
        b.text = List(6) { old }.joinToString("\n")   // six paragraphs: more than three lines on any screen
        try {
            val a = open(BookContentActivity::class.java, 4)
            assertTrue(TestEnv.waitFor(15_000) { a.text(R.id.bookContent_tv_name) == "雾港迷案" })
            val tv = a.findViewById<TextView>(R.id.tv_bookContent)
            val more = a.findViewById<View>(R.id.iv_contentMore)
            assertEquals(View.VISIBLE, more.visibility)
            // Collapsed, the synopsis is capped at three lines and shows the more arrow. The arrow
            // raises the cap, and a tap on the text brings it back to three.
            assertEquals(3, tv.maxLines)
            more.performClick()
            assertTrue(tv.maxLines > 3)
            tv.performClick()
            assertEquals(3, tv.maxLines)
        } finally {
            b.text = old
        }
    }

    @Test
    fun comicDetail() {
        val user = TestEnv.login()
        // Comic pages are opened with a null Book extra.
        val a = open(CartoonContentActivity::class.java, 21, null)
        // Comic 21 lists four chapters on its page, the same four the directory shows later.
        assertTrue(TestEnv.waitFor(15_000) { a.rows(R.id.cartoonContent_rv_dir) == 4 })
        assertEquals("纸飞机战队", a.text(R.id.cartoonContent_tv_name))
        a.findViewById<View>(R.id.cartoonContent_tv_join).performClick()
        assertTrue(TestEnv.waitFor(15_000) { a.text(R.id.cartoonContent_tv_join) == "已加入" })
        assertTrue(TestEnv.server.store.shelf.any { it.uid == user.id && it.type == "comic" && it.id == 21 })
        a.findViewById<View>(R.id.cartoonContent_tv_read).performClick()
        val read = next(a)
        assertEquals(ComicReadActivity::class.java.name, read.component!!.className)
        assertEquals(21, read.getIntExtra("comic", 0))
        a.findViewById<View>(R.id.cartoonContent_layout_dir).performClick()
        val dir = Robolectric.buildActivity(ChapterDirActivity::class.java, next(a)).setup().get()
        assertTrue(TestEnv.waitFor(15_000) { dir.rows(R.id.chapter_rv) == 4 })
        assertEquals("第1话 起飞", rowName(dir, R.id.chapter_rv, 0))
    }

    @Test
    fun directorySortsAndOpensAFreeChapter() {
        val dir = openDir()
        assertEquals("第一章 航道尽头", rowName(dir, R.id.chapter_rv, 0))
        // The first click reverses the order and relabels the sort. The second click restores it
        // before row 1, chapter 102, is opened.
        dir.findViewById<View>(R.id.chapter_layout_sort).performClick()
        assertEquals("倒序", dir.text(R.id.chapter_tv_sort))
        assertEquals("第五章 回家的航线", rowName(dir, R.id.chapter_rv, 0))
        dir.findViewById<View>(R.id.chapter_layout_sort).performClick()
        row(dir.findViewById(R.id.chapter_rv), 1).performClick()
        val read = next(dir)
        assertEquals(BookReadActivity::class.java.name, read.component!!.className)
        assertEquals(102, (read.getSerializableExtra("book") as Book).chapterId)
        // chapters sort by zid, as the comic directory's own sort asks (a long list takes TimSort's merges)
        val zids = (1..40).shuffled(java.util.Random(1))
        // Chapter sorts by zid, so a seeded shuffle of 1..40 must come back in ascending order.
        assertEquals((1..40).toList(), zids.map { Chapter().apply { zid = it } }.sorted().map { it.zid })
    }

    @Test
    fun withoutTheFullChapterListThePreviewStillOpensChapters() {
        // Fails only the book/dir request without a size, which is the full list. The sized
        // preview request still returns its five chapters.
        TestEnv.server.failing = { path, p -> path == "book/dir" && p.str("size").isEmpty() }
        try {
            val a = open(BookContentActivity::class.java, 1)
            assertTrue(TestEnv.waitFor(15_000) { a.rows(R.id.bookContent_rv_dir) == 5 })
            TestEnv.waitFor(1000) { false }                                  // the full list's request fails
            a.findViewById<View>(R.id.bookContent_layout_dir).performClick()   // no directory to show yet
            assertEquals(null, shadowOf(a).nextStartedActivity)
            row(a.findViewById(R.id.bookContent_rv_dir), 1).performClick()    // 102, free
            assertEquals(102, (next(a).getSerializableExtra("book") as Book).chapterId)
        } finally { TestEnv.server.failing = null }
    }

    @Test
    fun loggedOutShelfAndLoginChapterAskToLogIn() {
        val a = openBook()
        // Shelving while logged out shows a toast and starts login instead of adding the book.
        a.findViewById<View>(R.id.bookContent_view_addToShelf).performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, next(a).component!!.className)
        row(a.findViewById(R.id.bookContent_rv_dir), 2).performClick()   // the preview's 103
        assertEquals("是否登录", popTitle())
        // openDir(false) opens the five chapters reversed, 105 down to 101, so row 2 is still
        // chapter 103.
        val dir = openDir(false)
        assertEquals("第五章 回家的航线", rowName(dir, R.id.chapter_rv, 0))
        row(dir.findViewById(R.id.chapter_rv), 2).performClick()   // 103, login only
        assertEquals("是否登录", popTitle())
        pop().findViewById<View>(R.id.dialog_confirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(dir).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun vipChapterAsksForVipAndStaysClosed() {
        val tel = TestEnv.newTel()
        TestEnv.login(tel)
        val dir = openDir()
        row(dir.findViewById(R.id.chapter_rv), 3).performClick()   // 104, VIP
        assertEquals("是否开通VIP", popTitle())
        pop().findViewById<View>(R.id.dialog_confirm).performClick()
        val pay = shadowOf(dir).nextStartedActivityForResult.intent
        assertEquals(NewWebView::class.java.name, pay.component!!.className)
        assertTrue(pay.getBundleExtra("data")!!.getString("url")!!.contains("/pay?uid="))
        // Even a RESULT_OK from the pay page grants nothing: the server's vip stays 0.
        shadowOf(dir).receiveResult(pay, Activity.RESULT_OK, null)
        TestEnv.idleFor(500)
        assertEquals(0, TestEnv.server.store.user(tel)!!.vip)
        // Clears any pending started activity, so the check below sees only what the second tap
        // starts.
        shadowOf(dir).nextStartedActivity
        row(dir.findViewById(R.id.chapter_rv), 3).performClick()
        // A second tap on 104 still starts no activity directly.
        assertEquals(null, shadowOf(dir).nextStartedActivity)
    }
}
