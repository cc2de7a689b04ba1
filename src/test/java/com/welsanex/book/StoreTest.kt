package com.welsanex.book

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.to.aboomy.pager2banner.Banner
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.activity.*
import com.welsanex.book.ui.fragment.FragmentCity
import com.welsanex.book.ui.fragment.FragmentCityBook
import com.welsanex.book.ui.fragment.FragmentCityCartoon
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.bean.Book
import com.welsanex.book.bean.InitBean
import com.welsanex.book.bean.UpdateBean
import com.welsanex.book.ui.view.MyGridView
import com.welsanex.book.utils.QUtils
import android.app.Activity
import android.provider.Settings
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J2, J3, J4: the novel and comic store pages and the main screen's continue-reading bar and update prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class StoreTest {
    @Before
    fun setUp() { TestEnv.reset() }

    private val store get() = TestEnv.server.store

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private inline fun <reified T : Fragment> page(m: MainActivity): T = m.supportFragmentManager.fragments
        .first { it is FragmentCity }.childFragmentManager.fragments.first { it is T } as T

    /** The section list [rvId] of [f] once loaded, and its banner's pager. */
    private fun loaded(f: Fragment, rvId: Int, bannerId: Int): Pair<RecyclerView, RecyclerView> {
        val rv = f.view!!.findViewById<RecyclerView>(rvId)
        val pager = f.view!!.findViewById<Banner>(bannerId).getChildAt(0) as RecyclerView
        assertTrue(TestEnv.waitFor(15_000) { (rv.adapter?.itemCount ?: 0) > 0 && (pager.adapter?.itemCount ?: 0) > 0 })
        TestEnv.idleFor(100)
        return rv to pager
    }

    private fun row(rv: RecyclerView, i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
    private fun tile(row: View, i: Int, id: Int) =
        row.findViewById<RecyclerView>(R.id.itemCityRecommend_rv).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id)

    private fun next(m: MainActivity, cls: Class<*>): Intent {
        val i = shadowOf(m).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return i
    }

    @Test
    fun novelStoreShowsBannerAndSectionsAndOpensThem() {
        val m = main()
        val f = page<FragmentCityBook>(m)
        val (rv, banner) = loaded(f, R.id.fragmentCity_rv, R.id.fragmentCity_banner)
        val hot = store.books.sortedByDescending { it.hits }
        assertEquals(store.books.count { it.banner == 1 }, banner.adapter!!.itemCount)
        assertEquals(4, rv.adapter!!.itemCount)
        assertEquals("热门推荐", row(rv, 0).findViewById<TextView>(R.id.item_tv_name).text)

        banner.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemBanner_iv).performClick()
        assertEquals(store.books.first { it.banner == 1 }.id, next(m, BookContentActivity::class.java).getIntExtra("id", 0))
        tile(row(rv, 0), 1, R.id.insideRecommend_root).performClick()
        val open = next(m, BookContentActivity::class.java)
        assertEquals(hot[1].id, open.getIntExtra("id", 0))
        val detail = Robolectric.buildActivity(BookContentActivity::class.java, open).setup().get()
        assertTrue(TestEnv.waitFor(15_000) { detail.findViewById<TextView>(R.id.bookContent_tv_name).text == hot[1].name })

        row(rv, 1).findViewById<View>(R.id.itemCityRecommend_tv_more).performClick()
        next(m, ClassificationSingleActivity::class.java).let {
            assertEquals(5, it.getIntExtra("sort", 0)); assertEquals("高分佳作", it.getStringExtra("cName"))
        }
        f.view!!.findViewById<View>(R.id.fragmentCity_iv_c1).performClick()
        assertEquals("book", next(m, ClassificationAllActivity::class.java).getStringExtra("type"))
        f.view!!.findViewById<View>(R.id.fragmentCity_iv_c2).performClick()
        assertEquals("book", next(m, RankingActivity::class.java).getStringExtra("type"))
        f.view!!.findViewById<View>(R.id.fragmentCity_iv_c4).performClick()
        next(m, ClassificationSingleActivity::class.java).let {
            assertEquals(2, it.getIntExtra("sort", 0)); assertEquals("完结", it.getStringExtra("cName"))
        }
    }

    @Test
    fun comicStoreShowsBannerAndSectionsAndOpensThem() {
        val m = main()
        val f = page<FragmentCityCartoon>(m)
        val (rv, banner) = loaded(f, R.id.fragment_cartoon_rv, R.id.fragment_cartoon_banner)
        assertEquals(store.comics.count { it.banner == 1 }, banner.adapter!!.itemCount)
        assertEquals(4, rv.adapter!!.itemCount)
        banner.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemBanner_iv).performClick()
        assertEquals(store.comics.first { it.banner == 1 }.id, next(m, CartoonContentActivity::class.java).getIntExtra("id", 0))
        val best = store.comics.sortedByDescending { it.score.toDouble() }[0]
        tile(row(rv, 1), 0, R.id.insideOther_root).performClick()
        val open = next(m, CartoonContentActivity::class.java)
        assertEquals(best.id, open.getIntExtra("id", 0))
        val detail = Robolectric.buildActivity(CartoonContentActivity::class.java, open).setup().get()
        assertTrue(TestEnv.waitFor(15_000) { detail.findViewById<TextView>(R.id.cartoonContent_tv_name).text == best.name })

        row(rv, 0).findViewById<View>(R.id.itemCityRecommend_tv_more).performClick()
        next(m, CartoonSingleActivity::class.java).let {
            assertEquals(3, it.getIntExtra("sort", 0)); assertEquals("热门推荐", it.getStringExtra("cName"))
        }
        f.view!!.findViewById<View>(R.id.fragment_iv_classify).performClick()
        assertEquals("cartoon", next(m, ClassificationAllActivity::class.java).getStringExtra("type"))
        f.view!!.findViewById<View>(R.id.fragment_iv_ranking).performClick()
        assertEquals("cartoon", next(m, RankingActivity::class.java).getStringExtra("type"))
        f.view!!.findViewById<View>(R.id.fragment_iv_new_cartoon).performClick()
        next(m, CartoonSingleActivity::class.java).let {
            assertEquals(1, it.getIntExtra("sort", 0)); assertEquals("新漫", it.getStringExtra("cName"))
        }
    }

    @Test
    fun novelHighScoreRowOpensItsBooksAndPullReloads() {
        val m = main()
        val f = page<FragmentCityBook>(m)
        val (rv, _) = loaded(f, R.id.fragmentCity_rv, R.id.fragmentCity_banner)
        val top = store.books.sortedByDescending { it.score.toDouble() }
        row(rv, 1).findViewById<View>(R.id.itemCityRecommend_include).performClick()
        assertEquals(top[0].id, next(m, BookContentActivity::class.java).getIntExtra("id", 0))
        val grid = row(rv, 1).findViewById<MyGridView>(R.id.gr_layout)
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        assertEquals(top[1].id, next(m, BookContentActivity::class.java).getIntExtra("id", 0))

        val name = top[0].name
        top[0].name = "改名后的书"
        try {
            f.parentFragment!!.view!!.findViewById<View>(R.id.rb_book).performClick()
            TestEnv.idleFor(500)
            println("AUTO " + f.view!!.findViewById<SmartRefreshLayout>(R.id.refresh_city).autoRefresh())
            assertTrue(TestEnv.waitFor(15_000) { TestEnv.idleFor(100); row(rv, 1).findViewById<TextView>(R.id.itemCityScore_tv_bookName).text == "改名后的书" })
            assertEquals(4, rv.adapter!!.itemCount)
        } finally { top[0].name = name }
    }

    @Test
    fun continueBarAfterReadingThenUpdatePromptDownloadsAndInstalls() {
        val book = Book().apply { id = 1; name = store.books[0].name; chapterId = 102 }
        val reader = Robolectric.buildActivity(BookReadActivity::class.java, Intent().putExtra("book", book)).setup()
        assertTrue(TestEnv.waitFor(15_000) { reader.get().mChapterLis.any { it.zid == 102 && !it.text.isNullOrEmpty() } })
        TestEnv.idleFor(500)
        println("IDX " + reader.get().readBook.chapterIndex + " " + reader.get().readBook.chapterId)
        reader.pause().stop().destroy()
        println("REC " + CatchUtils.getReadData())

        val upd = store.seed.init.getAsJsonObject("update")
        val saved = upd.deepCopy()
        upd.addProperty("isupdate", 2)
        upd.addProperty("downurl", "http://127.0.0.1:${TestEnv.server.port}/img/336699-8x8.png")
        val m = try {
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            var i: Intent? = null
            assertTrue(TestEnv.waitFor(15_000) { shadowOf(start).nextStartedActivity?.also { i = it } != null })
            Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        } finally { store.seed.init.add("update", saved) }
        TestEnv.idleFor(2100)
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.read_record_layout).visibility)
        assertEquals(book.name, m.findViewById<TextView>(R.id.record_title).text)
        assertEquals("第二章 会说话的导航仪", m.findViewById<TextView>(R.id.record_chapter).text)
        m.findViewById<View>(R.id.record_read).performClick()
        (next(m, BookReadActivity::class.java).getSerializableExtra("book") as Book).let {
            assertEquals(1, it.id); assertEquals(102, it.chapterId)
        }
        m.findViewById<View>(R.id.record_close).performClick()
        assertEquals(View.GONE, m.findViewById<View>(R.id.read_record_layout).visibility)

        TestEnv.idleFor(3100)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.update_tv_submit).performClick()
        var settings: Intent? = null
        assertTrue(TestEnv.waitFor(15_000) { shadowOf(m).nextStartedActivityForResult?.also { settings = it.intent } != null })
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings!!.action)
        assertTrue(File(QUtils.getApkPath(m)!!).length() > 0)
        shadowOf(m.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(m).receiveResult(settings, Activity.RESULT_OK, null)
        val install = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.welsanex.book.provider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun comicRecordResumesInComicReaderAndForcedUpdateHoldsTheApp() {
        CatchUtils.setReadData(Book().apply { id = 21; cid = "2"; name = "纸飞机战队"; zName = "第2话 组队"; chapterId = 2102; chapter_page = 1 })
        QUtils.initBean = InitBean().apply { updateBean = UpdateBean() }       // the server's default entry: isupdate 0
        var m = main()
        TestEnv.idleFor(3100)
        assertEquals("第2话 组队", m.findViewById<TextView>(R.id.record_chapter).text)
        m.findViewById<View>(R.id.record_read).performClick()
        next(m, ComicReadActivity::class.java).let {
            assertEquals(21, it.getIntExtra("comic", 0)); assertEquals(2102, it.getIntExtra("chapterId", 0)); assertEquals(1, it.getIntExtra("index", 0))
        }
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)

        QUtils.initBean!!.updateBean!!.apply { isUpdate = 2; force = 2 }
        m = main()
        TestEnv.idleFor(5100)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        assertTrue(popup.isShowing)
        assertEquals(false, m.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(false, m.isFinishing)
        popup.contentView.findViewById<View>(R.id.update_tv_cancel).performClick()
        TestEnv.idleFor(100)
        assertTrue(m.isFinishing)
    }
}
