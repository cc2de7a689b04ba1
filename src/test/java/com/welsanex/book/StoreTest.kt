/*
 * Robolectric tests that run MainActivity's novel and comic store pages, the continue-reading bar
 * and the update prompt against the in-process book server from TestEnv. They check that the items
 * shown and the Intents started match the server's Store. Each test builds real activities, then
 * idles the main looper until answers from io threads fill the adapters, and only then clicks
 * views. Each next() call takes one started Intent from the activity's shadow, so a click that
 * starts nothing makes the following check fail or see a later Intent. The Store lives across
 * tests, so a test that edits it puts the old values back in a finally block.
 */
package com.welsanex.book

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import bookserver.BookRec
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.to.aboomy.pager2banner.Banner
import com.welsanex.book.bean.*
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.activity.*
import com.welsanex.book.ui.fragment.*
import com.welsanex.book.utils.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The novel and comic store pages, the continue-reading bar and the update prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class StoreTest {
    /**
     * TestEnv.reset clears the app's static user, init data, handlers and request ids, so each
     * test starts logged out. The server is not restarted, so Store edits carry over unless
     * undone.
     */
    @Before
    fun setUp() { TestEnv.reset() }

    /**
     * Read again on each use, so it follows a server that TestEnv.serverDown replaced.
     */
    private val store get() = TestEnv.server.store
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Gives the latest PopupWindow shown anywhere in the application, or null if none was shown.
     * The update prompt is found and ruled out through this.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /**
     * Goes through FragmentCity's child fragment manager. first throws NoSuchElementException if
     * no fragment of type T is attached yet.
     */
    private inline fun <reified T : Fragment> page(m: MainActivity): T = m.supportFragmentManager.fragments
        .first { it is FragmentCity }.childFragmentManager.fragments.first { it is T } as T

    /**
     * Polls for up to 15 s until both the section list and the banner's pager have items, then
     * idles 100 ms more so their rows get laid out. The Banner's first child is taken as its
     * RecyclerView.
     */
    private fun loaded(f: Fragment, rvId: Int, bannerId: Int): Pair<RecyclerView, RecyclerView> {
        val rv = f.view!!.findViewById<RecyclerView>(rvId)
        val pager = f.view!!.findViewById<Banner>(bannerId).getChildAt(0) as RecyclerView
        assertTrue(TestEnv.waitFor(15_000) { (rv.adapter?.itemCount ?: 0) > 0 && (pager.adapter?.itemCount ?: 0) > 0 })
        TestEnv.idleFor(100)
        return rv to pager
    }

    /**
     * findViewHolderForAdapterPosition gives null for positions that are not laid out. So the list
     * is scrolled first and the looper is idled for the layout pass, and !! fails the test if the
     * row is still missing.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        TestEnv.idleFor(50)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Ids of the works named in [text], in the order named. */
    private fun shown(text: String, all: List<BookRec>) = all.filter { text.contains(it.name) }.sortedBy { text.indexOf(it.name) }.map { it.id }

    /** Each section's 更多 opens a list [cls] of the section's works, in its order, under its name. */
    private fun moreListsMatchSections(m: MainActivity, rv: RecyclerView, cls: Class<out Activity>, all: List<BookRec>) {
        // Take a row whose text is "A|更多|x|y|". Its name is "A", the text before the first "|",
        // and shown() gives the ids of the works named in it, in display order.
        for (i in 0 until rv.adapter!!.itemCount) {
            val text = TestEnv.texts(row(rv, i))
            val section = shown(text, all)
            val name = text.substringBefore('|')
            row(rv, i).findViewById<View>(R.id.itemCityRecommend_tv_more).performClick()
            // next() asserts the started class, and its Intent, extras included, then builds the
            // list activity as the app would start it.
            val list = Robolectric.buildActivity(cls, next(m, cls)).setup().get()
            val lrv = list.findViewById<RecyclerView>(R.id.single_rv)
            // Rebuilt on every poll from the list's current rows, so pages that arrive after the
            // first answer are counted. The joined text is then ordered by where each name first
            // appears.
            fun listed() = shown((0 until lrv.adapter!!.itemCount).joinToString("") { j -> TestEnv.texts(row(lrv, j)) }, all)
            // isNotEmpty keeps a section that names no known works from passing against an empty
            // list.
            assertTrue("$name: $section", section.isNotEmpty() && TestEnv.waitFor(15_000) { listed() == section })
            assertEquals(name, list.text(R.id.top_title))
        }
    }
    /**
     * No scrolling is done in the row's inner list, so only tiles already laid out can be found.
     */
    private fun tile(row: View, i: Int, id: Int) = row.findViewById<RecyclerView>(R.id.itemCityRecommend_rv)
        .findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id)

    private fun Fragment.tap(id: Int) = view!!.findViewById<View>(id).performClick()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text

    /**
     * Pops one started Intent. If none was started, it.component throws, which fails the test.
     */
    private fun next(m: MainActivity, cls: Class<*>) = shadowOf(m).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun novelStoreShowsBannerAndSectionsAndOpensThem() {
        val m = main()
        val f = page<FragmentCityBook>(m)
        val (rv, banner) = loaded(f, R.id.fragmentCity_rv, R.id.fragmentCity_banner)
        assertEquals(store.books.count { it.banner == 1 }, banner.adapter!!.itemCount)
        assertEquals(5, rv.adapter!!.itemCount)
        banner.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemBanner_iv).performClick()
        assertEquals(store.books.first { it.banner == 1 }.id, next(m, BookContentActivity::class.java).getIntExtra("id", 0))
        // The first section's second tile is expected to be recent[1], so that section is taken to
        // list books by uptime, newest first.
        val recent = store.books.sortedByDescending { it.uptime }
        tile(row(rv, 0), 1, R.id.insideRecommend_root).performClick()
        assertEquals(recent[1].id, next(m, BookContentActivity::class.java).getIntExtra("id", 0))
        moreListsMatchSections(m, rv, ClassificationSingleActivity::class.java, store.books)
        f.tap(R.id.fragmentCity_iv_c1)
        assertEquals("book", next(m, ClassificationAllActivity::class.java).getStringExtra("type"))
        // The rename and the banner flags below are undone in the finally block, because the Store
        // outlives this test.
        val hot = recent[0]
        val name = hot.name
        hot.name = "改名后的书"
        val banners = store.books.filter { it.banner == 1 }
        banners.forEach { it.banner = 0 }                 // the refreshed page has no banner books: the banner keeps its own
        try {   // the pull's end: the layout's refresh listener
            // mRefreshListener is private in SmartRefreshLayout. It is read by reflection and
            // called directly, with no drag gesture.
            val l = f.view!!.findViewById<SmartRefreshLayout>(R.id.refresh_city)
            (SmartRefreshLayout::class.java.getDeclaredField("mRefreshListener").also { it.isAccessible = true }.get(l) as OnRefreshListener).onRefresh(l)
            // The first tile shows the new name only after the page has been reloaded from the
            // server.
            assertTrue(TestEnv.waitFor(15_000) { (tile(row(rv, 0), 0, R.id.insideRecommend_tv_name) as TextView).text == hot.name })
            // The reload must replace the sections, not append to them, so there are still five.
            assertEquals(5, rv.adapter!!.itemCount)
            banner.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemBanner_iv).performClick()
            assertEquals(banners[0].id, next(m, BookContentActivity::class.java).getIntExtra("id", 0))
        } finally { hot.name = name; banners.forEach { it.banner = 1 } }
    }

    @Test
    fun comicStoreShowsBannerAndSectionsAndOpensThem() {
        val m = main()
        val f = page<FragmentCityCartoon>(m)
        val (rv, banner) = loaded(f, R.id.fragment_cartoon_rv, R.id.fragment_cartoon_banner)
        assertEquals(store.comics.count { it.banner == 1 }, banner.adapter!!.itemCount)
        assertEquals(5, rv.adapter!!.itemCount)
        banner.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemBanner_iv).performClick()
        assertEquals(store.comics.first { it.banner == 1 }.id, next(m, CartoonContentActivity::class.java).getIntExtra("id", 0))
        // The second section's first tile must open the first comic in Store order whose state is
        // 2.
        tile(row(rv, 1), 0, R.id.insideOther_root).performClick()
        assertEquals(store.comics.first { it.state == 2 }.id, next(m, CartoonContentActivity::class.java).getIntExtra("id", 0))
        moreListsMatchSections(m, rv, CartoonSingleActivity::class.java, store.comics)
        // The classify and ranking buttons both pass type "cartoon" to the activities they open.
        f.tap(R.id.fragment_iv_classify)
        assertEquals("cartoon", next(m, ClassificationAllActivity::class.java).getStringExtra("type"))
        f.tap(R.id.fragment_iv_ranking)
        assertEquals("cartoon", next(m, RankingActivity::class.java).getStringExtra("type"))
    }

    @Test
    fun continueBarAfterReadingThenUpdatePromptDownloadsAndInstalls() {
        // Passed to the reader as the Serializable "book" extra. Its name is that of the Store's
        // first book, and chapter 102 is opened.
        val book = Book().apply { id = 1; name = store.books[0].name; chapterId = 102 }
        val reader = Robolectric.buildActivity(BookReadActivity::class.java, Intent().putExtra("book", book)).setup()
        // The wait ends when chapter 102 is in the reader's list with its text filled in. This
        // shows the chapter was fetched from the server.
        assertTrue(TestEnv.waitFor(15_000) { reader.get().mChapterLis.any { it.zid == 102 && !it.text.isNullOrEmpty() } })
        TestEnv.idleFor(500)
        // The reader is taken to the end of its lifecycle. The later checks expect the continue
        // bar to show this book and chapter.
        reader.pause().stop().destroy()
        val upd = store.seed.init.getAsJsonObject("update")          // init/index's update entry, restored below
        val saved = upd.deepCopy()
        upd.addProperty("isupdate", 2)
        // The download address is a picture that the server makes on request, so the "apk" that is
        // fetched is a small non-empty file.
        upd.addProperty("downurl", "http://127.0.0.1:${TestEnv.server.port}/img/336699-8x8.png")
        // StartActivity is built only to obtain the Intent it starts next, and MainActivity is
        // built from that Intent. The update seed is restored in finally once this block ends,
        // whether it succeeded or failed.
        val m = try {
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            var i: Intent? = null
            assertTrue(TestEnv.waitFor(15_000) { shadowOf(start).nextStartedActivity?.also { i = it } != null })
            Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        } finally { store.seed.init.add("update", saved) }
        // Advances the main looper's clock 2.1 s so that delayed posts run before the bar is
        // checked.
        TestEnv.idleFor(2100)
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.read_record_layout).visibility)
        assertEquals(book.name, m.text(R.id.record_title))
        assertEquals("第二章 会说话的导航仪", m.text(R.id.record_chapter))
        m.tap(R.id.record_read)
        // Reopening from the bar passes the same chapter, 102, back to BookReadActivity.
        assertEquals(102, (next(m, BookReadActivity::class.java).getSerializableExtra("book") as Book).chapterId)
        m.tap(R.id.record_close)
        assertEquals(View.GONE, m.findViewById<View>(R.id.read_record_layout).visibility)

        // Another 3.1 s of looper time, 5.2 s after MainActivity was built, before the update
        // popup is looked for.
        TestEnv.idleFor(3100)
        popup()!!.contentView.findViewById<View>(R.id.update_tv_submit).performClick()
        var settings: Intent? = null
        assertTrue(TestEnv.waitFor(15_000) {         // the install-unknown-apps settings screen, for a result
            // Each poll drains every for-result start queued so far and keeps the first one with
            // the unknown-apps action. A null from the shadow ends the sequence.
            settings = generateSequence { shadowOf(m).nextStartedActivityForResult?.intent }.firstOrNull { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            settings != null
        })
        // By now the download has written a non-empty file at the app's apk path.
        assertTrue(File(QUtils.getApkPath(m)!!).length() > 0)
        shadowOf(m.packageManager).setCanRequestPackageInstalls(true)
        // Once install permission is granted, returning RESULT_OK for the settings request makes
        // the app start the install Intent.
        shadowOf(m).receiveResult(settings, Activity.RESULT_OK, null)
        val install = shadowOf(m).nextStartedActivity
        // The install Intent carries a content uri from the app's file provider authority and the
        // APK mime type.
        assertEquals("com.welsanex.book.provider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun comicRecordResumesInComicReaderAndNoUpdateShowsNoPrompt() {
        // The read record is stored locally through CatchUtils, with no server reading.
        // MainActivity is expected to show it as it does a book record.
        CatchUtils.setReadData(Book().apply { id = 21; cid = "2"; zName = "第2话 组队"; chapterId = 2102; chapter_page = 1 })
        QUtils.initBean = InitBean().apply { updateBean = UpdateBean() }       // as the server sends it: isupdate 0
        val m = main()
        TestEnv.idleFor(3100)
        assertEquals("第2话 组队", m.text(R.id.record_chapter))
        m.tap(R.id.record_read)
        next(m, ComicReadActivity::class.java).let {
            // The comic reader gets three int extras, taken from the record's id, chapterId and
            // chapter_page: comic 21, chapterId 2102 and index 1.
            assertEquals(listOf(21, 2102, 1), listOf(it.getIntExtra("comic", 0), it.getIntExtra("chapterId", 0), it.getIntExtra("index", 0)))
        }
        // With isupdate 0, no PopupWindow has been shown at all.
        assertNull(popup())
    }
}
