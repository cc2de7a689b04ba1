/*
 * Drives the main screen's shelf tab under Robolectric: its novel and comic pages, paging by
 * dragging up past the last row, edit mode with select-all and delete, and the placeholders shown
 * when logged out or empty. Each test resets TestEnv, logs a user in and fills the server store's
 * shelf and read records directly. It then checks the outcome both in the store, through ids, and
 * in the pages' RecyclerViews. Reloads are triggered with handler message 1000 or by returning
 * from the reader. A handler registered under "shelf" in QUtils records the row count each answer
 * reports.
 */
package com.welsanex.book

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bookserver.*
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.welsanex.book.bean.Book
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.ui.activity.*
import com.welsanex.book.ui.base.BaseFragment
import com.welsanex.book.ui.fragment.*
import com.welsanex.book.utils.QUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shelf tab, its novel and comic pages, edit mode and delete, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ShelfTest {
    @Before
    fun setUp() { TestEnv.reset() }

    /**
     * Evaluated on every access, so it always reads the current server's store.
     */
    private val store get() = TestEnv.server.store

    /**
     * Taps the shelf button and idles 100 ms so FragmentShelf is attached. first throws if it is
     * missing.
     */
    private fun shelf(): Pair<MainActivity, FragmentShelf> {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        m.findViewById<View>(R.id.rb_bookRack).performClick()
        TestEnv.idleFor(100)
        return m to m.supportFragmentManager.fragments.first { it is FragmentShelf } as FragmentShelf
    }

    /**
     * reified T picks the page by class, and first throws when no child fragment has that type.
     */
    private inline fun <reified T : BaseFragment> FragmentShelf.page() = childFragmentManager.fragments.first { it is T } as T
    private fun BaseFragment.v(id: Int) = view!!.findViewById<View>(id)
    private fun BaseFragment.rows() = view!!.findViewById<RecyclerView>(R.id.recyclerview)
    /**
     * !! fails when row i is not bound, so callers scroll there or wait for loaded first.
     */
    private fun BaseFragment.row(i: Int) = rows().findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Both conditions are needed, so a full adapter hidden behind the placeholder does not count.
     * The extra 100 ms lets the rows bind before the caller reads them.
     */
    private fun BaseFragment.loaded(n: Int) = TestEnv.waitFor(15_000) { rows().adapter!!.itemCount == n && rows().isShown }
        .also { TestEnv.idleFor(100) }
    /**
     * Takes the next for-result start off the queue and checks its target class.
     */
    private fun next(m: MainActivity, cls: Class<*>) = shadowOf(m).nextStartedActivityForResult.intent
        .also { assertEquals(cls.name, it.component!!.className) }
    private fun BaseFragment.dragAtEnd() {                              // scrolls to the last row and drags the list up
        rows().scrollToPosition(rows().adapter!!.itemCount - 1)
        TestEnv.idleFor(1000)
        // All events share the down time t and step 20 ms apart from y 400 to 100. At the bottom
        // of the list, the refresh layout reads this upward drag as a load-more pull.
        val t = SystemClock.uptimeMillis()
        for ((i, y) in listOf(400, 350, 300, 200, 100).withIndex())
            v(R.id.refreshLayout).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
        // UP at t + 100 ends the gesture, and the idle that follows lets the request and its
        // answer run.
        v(R.id.refreshLayout).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, 100f, 0))
        TestEnv.idleFor(1000)
    }
    /**
     * Sorted, so comparisons ignore the order of entries in the store.
     */
    private fun ids(uid: Int, type: String) = store.shelf.filter { it.uid == uid && it.type == type }.map { it.id }.sorted()

    @Test
    fun addedBooksAndComicShowOpenTheirReadersAndEditModeDeletes() {
        val u = TestEnv.login()
        // Book 2 was read up to chapter 202, page 3. The shelf row and the reader intent must both
        // reflect this.
        store.records.add(ReadRec(u.id, "book", 2, 202, 3, ""))
        val (m, s) = shelf()
        val books = s.page<FragmentShelfBook>()
        val comics = s.page<FragmentShelfCartoon>()
        // Each detail screen is tapped only once its button reads 加入书架, and the loop waits until
        // the store holds the id.
        for (id in listOf(2, 4)) {
            val d = Robolectric.buildActivity(BookContentActivity::class.java, Intent().putExtra("book", Book().also { it.id = id }).putExtra("id", id)).setup().get()
            assertTrue(TestEnv.waitFor(15_000) { d.findViewById<TextView>(R.id.bookContent_tv_join).text == "加入书架" })
            d.findViewById<View>(R.id.bookContent_view_addToShelf).performClick()
            assertTrue(TestEnv.waitFor(15_000) { ids(u.id, "book").contains(id) })
        }
        val c = Robolectric.buildActivity(CartoonContentActivity::class.java, Intent().putExtra("id", 22)).setup().get()
        assertTrue(TestEnv.waitFor(15_000) { c.findViewById<TextView>(R.id.cartoonContent_tv_join).text == "加入书架" })
        c.findViewById<View>(R.id.cartoonContent_tv_join).performClick()

        assertTrue(comics.loaded(1))
        comics.row(0).performClick()
        assertEquals(22, next(m, ComicReadActivity::class.java).getIntExtra("comic", 0))
        s.v(R.id.rb_book).performClick()
        // Two novels: book 2, added first, sits in row 1 under the newer book 4.
        assertTrue(books.loaded(2))
        val b2 = store.books.first { it.id == 2 }
        assertEquals(listOf(b2.name, b2.chapters.last().name, "阅读到：" + b2.chapters[1].name),
            listOf(R.id.itemShelf_tv_name, R.id.itemShelf_tv_chapter, R.id.item_read_chapter).map { books.row(1).findViewById<TextView>(it).text.toString() })
        books.row(1).performClick()
        val b = next(m, BookReadActivity::class.java).getSerializableExtra("book") as Book
        // The reader receives a Book that carries the read record's chapter id and page.
        assertEquals(listOf(2, 202, 3), listOf(b.id, b.chapterId, b.chapter_page))

        // layout_right1 enters edit mode, which shows the bottom bar and each row's state icon.
        s.v(R.id.layout_right1).performClick()
        TestEnv.idleFor(100)
        assertEquals(View.VISIBLE, books.v(R.id.shelf_layout_bottom).visibility)
        assertEquals(View.VISIBLE, books.row(0).findViewById<View>(R.id.itemShelf_iv_state).visibility)
        // In edit mode a row tap selects the row instead of opening the reader, so delete removes
        // only book 2.
        books.row(1).performClick()
        books.v(R.id.shelf_tv_delete).performClick()
        assertTrue(TestEnv.waitFor(15_000) { ids(u.id, "book") == listOf(4) })
        assertTrue(books.loaded(1))
        // After the delete, the page leaves edit mode with the bar, top text and icons hidden, and
        // the comic shelf is untouched.
        assertFalse(books.v(R.id.shelf_layout_bottom).isShown || s.v(R.id.top_right1_text).isShown || books.row(0).findViewById<View>(R.id.itemShelf_iv_state).isShown)
        assertEquals(listOf(22), ids(u.id, "comic"))
        s.v(R.id.layout_right1).performClick()                           // the next tap enters edit mode again
        TestEnv.idleFor(100)
        assertEquals(View.VISIBLE, books.v(R.id.shelf_layout_bottom).visibility)
    }

    @Test
    fun loggedOutShowsPlaceholdersThatRetryAfterLogin() {
        val (_, s) = shelf()
        // Logged out, both pages show shelf_default over a hidden list.
        for (p in listOf(s.page<FragmentShelfBook>(), s.page<FragmentShelfCartoon>())) assertTrue(p.v(R.id.shelf_default).isShown && !p.rows().isShown)
        val u = TestEnv.login()
        store.shelf.add(Fav(u.id, "book", 3, ""))
        val books = s.page<FragmentShelfBook>()
        // Tapping the placeholder loads again, now for the logged-in user's one novel.
        books.v(R.id.shelf_default).performClick()
        assertTrue(books.loaded(1) && !books.v(R.id.shelf_default).isShown)
    }

    @Test
    fun comicSelectAllDeletesEveryComicAndLeavesEditMode() {
        val u = TestEnv.login()
        for (id in listOf(21, 23)) store.shelf.add(Fav(u.id, "comic", id, ""))
        store.shelf.add(Fav(u.id, "book", 3, ""))
        val (_, s) = shelf()
        val comics = s.page<FragmentShelfCartoon>()
        val books = s.page<FragmentShelfBook>()
        assertTrue(comics.loaded(2) && books.loaded(1))
        store.shelf.removeAll { it.uid == u.id && it.type == "book" }    // no novels left: the novel page answers last, with 0
        // Message 1000 makes the novel page reload, and its empty answer shows the placeholder.
        books.handler.sendEmptyMessage(1000)
        assertTrue(TestEnv.waitFor(15_000) { books.v(R.id.shelf_default).isShown })
        s.v(R.id.top_right1).performClick()                             // edit mode follows the comic tab's own rows
        TestEnv.idleFor(100)
        assertEquals(View.VISIBLE, comics.v(R.id.shelf_layout_bottom).visibility)
        // shelf_tv_all selects both comics, so delete empties the comic shelf.
        comics.v(R.id.shelf_tv_all).performClick()
        comics.v(R.id.shelf_tv_delete).performClick()
        assertTrue(TestEnv.waitFor(15_000) { ids(u.id, "comic").isEmpty() && comics.v(R.id.shelf_default).isShown })
        assertEquals(View.GONE, comics.v(R.id.shelf_layout_bottom).visibility)
        // Deleting everything also leaves edit mode in the shelf tab.
        assertEquals(View.GONE, s.v(R.id.top_right1_text).visibility)
    }

    @Test
    fun pagesLoadToTheLastAndReloadsReplaceTheList() {
        val u = TestEnv.login()
        repeat(45) { store.shelf.add(Fav(u.id, "book", it % 5 + 1, "")) }   // five pages of 10
        repeat(12) { store.shelf.add(Fav(u.id, "comic", it % 3 + 21, "")) }
        val (m, s) = shelf()
        val comics = s.page<FragmentShelfCartoon>()
        // A page holds 10 rows, so the 12 comics need a second page.
        assertTrue(comics.loaded(10))
        comics.dragAtEnd()
        assertTrue(comics.loaded(12))
        s.v(R.id.rb_book).performClick()
        val books = s.page<FragmentShelfBook>()
        assertTrue(books.loaded(10))
        for (n in listOf(20, 30, 40, 45, 45)) {                              // each drag loads the next page, none past the last
            books.dragAtEnd()
            assertTrue(books.loaded(n))
        }
        assertEquals(RefreshState.None, (books.v(R.id.refreshLayout) as SmartRefreshLayout).state)   // no load left running
        val sizes = mutableListOf<Int>()                                     // rows after each answer, as told to the shelf tab
        // The pages post their row count in arg1 to the handler under "shelf". This one records
        // each count and consumes the message.
        QUtils.handlers["shelf"] = Handler(Looper.getMainLooper()) { sizes.add(it.arg1); true }
        for ((tab, p) in listOf(R.id.rb_book to books, R.id.rb_cartoon to comics)) {   // back from the reader: page 1 again, rows tappable meanwhile
            s.v(tab).performClick()
            p.rows().scrollToPosition(0)
            TestEnv.idleFor(100)
            repeat(2) {                                                      // the second tap comes at once, while the reload runs
                p.row(0).performClick()
                // Each return from the reader starts a page-1 reload, so two returns must report
                // 10 rows twice.
                shadowOf(m).receiveResult(shadowOf(m).nextStartedActivityForResult.intent, 0, null)
            }
            assertTrue(TestEnv.waitFor(15_000) { sizes.size == 2 })
            assertEquals(listOf(10, 10), sizes)
            p.dragAtEnd()                                                    // and the next page loads again
            // The second page brings the comics to all 12 and the novels to 20.
            assertTrue(p.loaded(if (p === books) 20 else 12))
            sizes.clear()
        }
        repeat(2) { books.handler.sendEmptyMessage(1000) }                   // two reloads in flight
        assertTrue(TestEnv.waitFor(15_000) { sizes.size == 2 })
        // Both overlapping reloads report 10 rows, and the list ends with 10 rows, not 20.
        assertEquals(listOf(10, 10, 10), sizes + books.rows().adapter!!.itemCount)
    }

    @Test
    fun deleteAfterLoadMoreReloadsFromTheFirstPage() {
        val u = TestEnv.login()
        // 12 entries each for comic 22 and book 2.
        repeat(12) { store.shelf.add(Fav(u.id, "comic", 22, "")); store.shelf.add(Fav(u.id, "book", 2, "")) }
        for ((t, id) in listOf("comic" to 23, "book" to 3)) store.shelf.add(Fav(u.id, t, id, ""))   // the newest, row 0
        val (_, s) = shelf()
        for ((tab, p) in listOf(R.id.rb_cartoon to s.page<FragmentShelfCartoon>(), R.id.rb_book to s.page<FragmentShelfBook>())) {
            s.v(tab).performClick()
            assertTrue(p.loaded(10))
            p.dragAtEnd()
            // 13 rows after the second page.
            assertTrue(p.loaded(13))
            p.rows().scrollToPosition(0)
            // Enters edit mode, then selects row 0 for deletion.
            s.v(R.id.layout_right1).performClick()
            TestEnv.idleFor(100)
            p.row(0).performClick()
            p.v(R.id.shelf_tv_delete).performClick()
            assertTrue(p.loaded(10))                                         // page 1 of the 12 left
        }
    }

    @Test
    fun loadMoreGoesOnWithoutAPageCountAndAfterAFailedPage() {
        val u = TestEnv.login()
        repeat(25) { store.shelf.add(Fav(u.id, "comic", it % 3 + 21, "")); store.shelf.add(Fav(u.id, "book", it % 5 + 1, "")) }
        store.uncounted = true                                               // every answer says pageJs 0
        try {
            val (_, s) = shelf()
            for ((tab, p) in listOf(R.id.rb_cartoon to s.page<FragmentShelfCartoon>(), R.id.rb_book to s.page<FragmentShelfBook>())) {
                s.v(tab).performClick()
                assertTrue(p.loaded(10))
                p.dragAtEnd()
                assertTrue(p.loaded(20))
                // Clearing the user's token in the store makes the next page request fail.
                store.byToken(u.token)!!.token = ""                          // the next page fails
                p.dragAtEnd()
                // The failed page shows the placeholder.
                assertTrue(TestEnv.waitFor { p.v(R.id.shelf_default).isShown })
                store.users.first { it.id == u.id }.token = u.token
                p.dragAtEnd()                                                // pulled up again: from page 1, none skipped
                assertTrue(p.loaded(10))
                p.dragAtEnd()
                assertTrue(p.loaded(20))
            }
        } finally { store.uncounted = false }
    }
}
