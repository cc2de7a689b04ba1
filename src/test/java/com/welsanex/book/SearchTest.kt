/*
 * Drives the search, category, store-tile and ranking screens under Robolectric against the
 * TestEnv server, checking which works each list shows and which one a tap opens. Each test resets
 * TestEnv, then builds every next screen from the intent the previous one started, so a wrong
 * target class fails at once in open. The helpers read a list by scrolling each row into view and
 * matching its texts against work names in the server's store, then poll until the expected ids
 * appear. withNovels and failing change the server only for the length of a block and undo the
 * change in finally.
 */
package com.welsanex.book

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bookserver.BookRec
import com.welsanex.book.ui.activity.*
import com.welsanex.book.ui.fragment.FragmentCityBook
import com.welsanex.book.ui.fragment.FragmentCityCartoon
import com.welsanex.book.ui.view.FlowTagLiveList
import com.welsanex.book.utils.CatchUtils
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

/** Search, categories and filters, the store tiles' lists, rankings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SearchTest {
    /**
     * Evaluated on every access, so it always reads the store of the current TestEnv.server.
     */
    private val store get() = TestEnv.server.store

    @Before
    fun setUp() {
        // Gives each test a fresh TestEnv state before any screen is built.
        TestEnv.reset()
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T {
        // Checks that the started intent targets cls, so a screen that launches the wrong activity
        // fails here instead of being built from a mismatched intent.
        assertEquals(cls.name, intent.component!!.className)
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun row(rv: RecyclerView, i: Int): View? {
        // A RecyclerView binds only rows near the viewport, so the row is scrolled into view and
        // the loop idled 50 ms before its holder is looked up; null means the row still has no
        // holder.
        rv.scrollToPosition(i)
        TestEnv.idleFor(50)
        return rv.findViewHolderForAdapterPosition(i)?.itemView
    }

    /** Ids of the works the list shows, in order (rows that show no work, like headers, are left out). */
    private fun shown(rv: RecyclerView, comic: Boolean = false): List<Int> = (0 until rv.adapter!!.itemCount).mapNotNull { i ->
        val t = TestEnv.texts(row(rv, i) ?: return@mapNotNull -1)
        // Of the works of the chosen type, the first whose name occurs in the row's texts gives
        // the id. A row that matches no name maps to null and is dropped, as with headers. A row
        // with no holder yields -1, which stays in the list and makes any comparison with real ids
        // fail.
        store.list(if (comic) "comic" else "book").firstOrNull { t.contains(it.name) }?.id
    }

    /** Waits until the list shows the works [ids], in this order. */
    private fun expect(rv: RecyclerView, ids: List<Int>, comic: Boolean = false) {
        // Polls for up to 15 s until the adapter has rows and they match ids. The assert repeats
        // the check so that a timeout reports both lists instead of a bare false.
        TestEnv.waitFor(15_000) { rv.adapter!!.itemCount > 0 && shown(rv, comic) == ids }
        assertEquals(ids, shown(rv, comic))
    }

    /** Scrolls to the end of the list, as a fling that comes to rest there. */
    private fun scrollToEnd(rv: RecyclerView) {
        // Jumping to the last adapter position and then reporting SCROLL_STATE_IDLE by hand
        // imitates a fling that comes to rest at the bottom. onScrollStateChanged is called
        // directly because scrollToPosition alone does not pass through a scroll state change.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        TestEnv.idleFor(50)
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
    }

    /** Adds [n] novels (ids 901..) for paging, removed again afterwards. */
    private fun withNovels(n: Int, cid: Int, state: Int, pay: Int, block: (List<Int>) -> Unit) {
        // The cast lets rows be inserted, and it holds only while the server keeps its books in a
        // mutable list.
        @Suppress("UNCHECKED_CAST") val books = store.books as MutableList<BookRec>
        // Ids are 900 + k, so n = 11 gives 901..911. Every added novel shares the given cid, state
        // and pay, so each test knows which filters keep them.
        val extra = (1..n).map { k -> BookRec().also { it.id = 900 + k; it.name = "加页书${k}号"; it.cid = cid; it.state = state; it.pay = pay } }
        books.addAll(extra)
        // finally removes the rows even when block fails an assertion, so no later test sees them.
        try { block(extra.map { it.id }) } finally { books.removeAll(extra) }
    }

    /** Runs [block] while the server fails requests to [path], and waits for those answers. */
    private fun failing(path: String, block: () -> Unit) {
        // Each request path is tested, and the second argument is ignored; only an exact match
        // with path fails.
        TestEnv.server.failing = { p, _ -> p == path }
        // waitFor with a condition that never holds just runs the loop for a full second, so the
        // failed answers arrive before failing is cleared.
        try { block(); TestEnv.waitFor(1000) { false } } finally { TestEnv.server.failing = null }
    }

    private fun opened(a: Activity, cls: Class<*>): Int {
        // Each call takes one started intent off the shadow's queue, so two checks need two
        // starts.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        // Yields -1 when the intent has no "id" extra, and -1 matches no asserted work id.
        return next.getIntExtra("id", -1)
    }

    @Test
    fun searchListsMatchesKeepsAndClearsHistory() {
        CatchUtils.cloneSearch()
        CatchUtils.setAppParams(1)
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val et = search.findViewById<TextView>(R.id.search_et)
        val flow = search.findViewById<FlowTagLiveList>(R.id.tv_flow)
        // Types word, taps search and builds a real SearchResultActivity from the
        // started-for-result intent. receiveResult then hands SearchActivity result code 0 with no
        // data, as when the result screen closes.
        fun find(word: String): SearchResultActivity {
            et.text = word
            search.findViewById<View>(R.id.search_tv_search).performClick()
            val req = shadowOf(search).nextStartedActivityForResult
            val result = open(SearchResultActivity::class.java, req.intent)
            shadowOf(search).receiveResult(req.intent, 0, null)
            return result
        }
        // An empty query opens an empty result screen and keeps no word.
        find("")
        assertEquals(0, CatchUtils.getSearchHistory().size)
        val novels = find("青")
        val rv = novels.findViewById<RecyclerView>(R.id.searchResult_rv)
        expect(rv, listOf(2))
        // The tag list mirrors the stored history, and only the non-empty word was kept.
        assertEquals(listOf("青"), flow.mDataList.map { it.title })
        row(rv, 0)!!.performClick()
        // The tapped result starts BookContentActivity with the work's id in the "id" extra.
        assertEquals(2, opened(novels, BookContentActivity::class.java))

        // Switches the search type, so the next query searches comics and its rows open
        // CartoonContentActivity.
        search.findViewById<View>(R.id.search_type).performClick()
        val comics = find("花")
        val crv = comics.findViewById<RecyclerView>(R.id.searchResult_rv)
        expect(crv, listOf(23), true)
        row(crv, 0)!!.performClick()
        assertEquals(23, opened(comics, CartoonContentActivity::class.java))
        // The newest word comes first among the tags.
        assertEquals(listOf("花", "青"), flow.mDataList.map { it.title })
        flow.getChildAt(1).performClick()                                    // a history tag searches again
        // Index 1 is the older word, and the new search intent carries it under "key".
        assertEquals("青", shadowOf(search).nextStartedActivityForResult.intent.getStringExtra("key"))

        search.findViewById<View>(R.id.search_tv_clear).performClick()
        // Clearing empties both the stored history and the tag views.
        assertEquals(0, CatchUtils.getSearchHistory().size)
        assertEquals(0, flow.childCount)
    }

    /**
     * withNovels(11, 2, 2, 2) adds 901..911 with cid 2, state 2 and pay 2, and the counts and
     * pages below rely on them.
     */
    @Test
    fun categoryOpensFilteredLibraryThatPagesAndRefilters() = withNovels(11, 2, 2, 2) { extra ->
        val app = RuntimeEnvironment.getApplication()
        val cats = open(ClassificationActivity::class.java, Intent(app, ClassificationActivity::class.java).putExtra("type", "book"))
        val grid = cats.findViewById<RecyclerView>(R.id.classification_rv)
        // Row 1's count of 12 is the single stored novel of that category plus the 11 added ones.
        assertTrue(TestEnv.waitFor(15_000) { grid.adapter!!.itemCount == 4 })
        assertTrue(TestEnv.texts(row(grid, 1)!!).contains("都市|12部作品"))
        row(grid, 1)!!.performClick()

        val all = open(ClassificationAllActivity::class.java, shadowOf(cats).nextStartedActivity)
        val rv = all.findViewById<RecyclerView>(R.id.cAll_rv_bottom)
        // The first page holds 10 works: id 2, then 901..909.
        expect(rv, listOf(2) + extra.take(9))
        // The first page-2 request fails. The next scroll must ask for the same page again, after
        // which all 12 works are listed.
        failing("book/data") { scrollToEnd(rv) }                            // a page that failed is asked for again
        scrollToEnd(rv)
        expect(rv, listOf(2) + extra)
        scrollToEnd(rv)                                                      // the last page: nothing more
        TestEnv.waitFor(1000) { false }
        // 13 rows means the header and 12 works, so the last scroll added nothing.
        assertEquals(13, rv.adapter!!.itemCount)

        // Returns to the top so the option rows are laid out, taps entry pos of the given option
        // list and waits for the filtered works.
        fun pick(option: Int, pos: Int, ids: List<Int>) {
            rv.scrollToPosition(0)
            TestEnv.idleFor(50)
            row(all.findViewById(option), pos)!!.performClick()
            expect(rv, ids)
        }
        pick(R.id.cAll_rv_option2, 0, listOf(2))                             // 完结 in 都市
        all.findViewById<View>(R.id.cAll_tv_all1).performClick()             // all categories
        expect(rv, listOf(2, 4, 5))
        pick(R.id.cAll_rv_option3, 2, listOf(5, 4, 2))                       // sorted 新书 (newest id)
        pick(R.id.cAll_rv_option4, 0, listOf(5))                             // 免费
        // Row 1 because row 0 of the library list is its header.
        row(rv, 1)!!.performClick()
        assertEquals(5, opened(all, BookContentActivity::class.java))
        pick(R.id.cAll_rv_option2, 1, listOf(3, 1))                          // 连载, 免费, newest first
        // no_message stays hidden while a filter leaves works and is shown once it leaves none.
        assertEquals(View.GONE, all.findViewById<View>(R.id.no_message).visibility)
        pick(R.id.cAll_rv_option4, 1, emptyList())                           // 连载 VIP: none
        assertEquals(View.VISIBLE, all.findViewById<View>(R.id.no_message).visibility)
    }

    /**
     * The added novels have cid 3, state 1 and pay 0, so they land in the ended list opened from
     * the store tile.
     */
    @Test
    fun storeTilesListPagedWorksAndOpenThem() = withNovels(11, 3, 1, 0) { extra ->
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until some city novel or comic page among the child fragments holds a view with
        // id, taps that view and returns the intent it started.
        fun tile(id: Int): Intent {
            assertTrue(TestEnv.waitFor(15_000) {
                main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                    .any { (it is FragmentCityBook || it is FragmentCityCartoon) && it.view?.findViewById<View>(id) != null }
            })
            main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .first { it.view?.findViewById<View>(id) != null }.view!!.findViewById<View>(id).performClick()
            return shadowOf(main).nextStartedActivity
        }
        val ended = open(ClassificationSingleActivity::class.java, tile(R.id.fragmentCity_iv_c4))
        assertEquals("完结", ended.findViewById<TextView>(R.id.top_title).text)
        val rv = ended.findViewById<RecyclerView>(R.id.single_rv)
        // Three stored works come first, then 901..907. This list has no header, since row 2 opens
        // work 5 below.
        expect(rv, listOf(2, 4, 5) + extra.take(7))
        // As in the library, the failed page is asked for again on the next scroll.
        failing("book/data") { scrollToEnd(rv) }
        scrollToEnd(rv)
        expect(rv, listOf(2, 4, 5) + extra)
        row(rv, 2)!!.performClick()
        assertEquals(5, opened(ended, BookContentActivity::class.java))

        // The comic tile opens CartoonSingleActivity, which lists only comic 22.
        val comics = open(CartoonSingleActivity::class.java, tile(R.id.fragment_iv_end))
        val crv = comics.findViewById<RecyclerView>(R.id.single_rv)
        expect(crv, listOf(22), true)
        row(crv, 0)!!.performClick()
        assertEquals(22, opened(comics, CartoonContentActivity::class.java))
    }

    @Test
    fun laterPageThatComesBackEmptyKeepsTheRows() = withNovels(11, 2, 1, 0) { extra ->
        val app = RuntimeEnvironment.getApplication()
        // Opened straight from intents: the library on category 2, and the ended list with sort 2
        // and its title.
        val all = open(ClassificationAllActivity::class.java, Intent(app, ClassificationAllActivity::class.java).putExtra("type", "book").putExtra("id", 2))
        val single = open(ClassificationSingleActivity::class.java, Intent(app, ClassificationSingleActivity::class.java).putExtra("sort", 2).putExtra("cName", "完结"))
        val rvs = listOf(all.findViewById<RecyclerView>(R.id.cAll_rv_bottom), single.findViewById<RecyclerView>(R.id.single_rv))
        expect(rvs[0], listOf(2) + extra.take(9))
        expect(rvs[1], listOf(2, 4, 5) + extra.take(7))
        // Removes 908..911, so the library's page 2, which would start at 910, and the ended
        // list's page 2 both come back with no works.
        store.books.filter { it.id in extra.drop(7) }.forEach { (store.books as MutableList<BookRec>).remove(it) }   // page 2 is now empty
        // Both lists ask for page 2 and get an empty answer, which must keep the rows already
        // shown and leave no_message hidden.
        rvs.forEach { scrollToEnd(it) }
        TestEnv.waitFor(1000) { false }
        assertEquals(listOf(11, 10), rvs.map { it.adapter!!.itemCount })                       // the library's header row and 10
        assertEquals(listOf(View.GONE, View.GONE), listOf(all, single).map { it.findViewById<View>(R.id.no_message).visibility })
        // a library opened on a category that the list no longer has still offers the categories
        val gone = open(ClassificationAllActivity::class.java, Intent(app, ClassificationAllActivity::class.java).putExtra("type", "book").putExtra("id", 99))
        // Category 99 matches no entry, yet the four category options still load.
        assertTrue(TestEnv.waitFor(15_000) { gone.findViewById<RecyclerView>(R.id.cAll_rv_option).adapter!!.itemCount == 4 })
    }

    @Test
    fun comicLibraryFiltersByTheCategoryRow() {
        val app = RuntimeEnvironment.getApplication()
        val all = open(ClassificationAllActivity::class.java, Intent(app, ClassificationAllActivity::class.java).putExtra("type", "cartoon"))
        val rv = all.findViewById<RecyclerView>(R.id.cAll_rv_bottom)
        // Without an id, the comic library lists all three comics.
        expect(rv, listOf(21, 22, 23), true)
        val cats = all.findViewById<RecyclerView>(R.id.cAll_rv_option)
        // Three category rows, of which index 1 is tapped.
        assertTrue(TestEnv.waitFor(15_000) { cats.adapter!!.itemCount == 3 })
        row(cats, 1)!!.performClick()                                          // 搞笑
        expect(rv, listOf(22), true)
        // The title follows the chosen category.
        assertEquals("搞笑", all.findViewById<TextView>(R.id.top_title).text)
        // Row 1, because row 0 is the header, as in the novel library.
        row(rv, 1)!!.performClick()
        assertEquals(22, opened(all, CartoonContentActivity::class.java))
    }

    @Test
    fun rankingListsByChosenCountDescending() {
        val app = RuntimeEnvironment.getApplication()
        val ranking = open(RankingActivity::class.java, Intent(app, RankingActivity::class.java).putExtra("type", "book"))
        val rv = ranking.findViewById<RecyclerView>(R.id.ranking_rv)
        expect(rv, listOf(1, 4, 2, 3, 5))                                  // 总榜 by hits
        // Tab 4 switches the order to the collection count.
        ranking.findViewById<ViewGroup>(R.id.ranking_tabs).getChildAt(4).performClick()
        expect(rv, listOf(2, 4, 1, 3, 5))                                  // 收藏榜 by shits
        // The top row shows its count followed by 收藏.
        assertTrue(TestEnv.texts(row(rv, 0)!!).contains("1240收藏"))
        row(rv, 0)!!.performClick()
        assertEquals(2, opened(ranking, BookContentActivity::class.java))
    }
}
