/*
 * Exercises the screens behind the mine tab against the TestEnv server. mine() builds MainActivity
 * and checks rb_home, tapRow clicks a row of fragmentMine_rv, and start() builds whatever activity
 * that click requested, using the intent Robolectric recorded. call() runs one RClient request to
 * completion by polling a callback flag, so tests can seed the server through the app's own
 * request layer. Assertions read screen texts, toasts, popups and the clipboard, and also the
 * server store and the SqlDataUtils tables. Row indices are positions in the mine list and must
 * follow its order.
 */
package com.welsanex.book

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welsanex.book.bean.BookBean
import com.welsanex.book.bean.ChapterCacheBean
import com.welsanex.book.bean.InitBean
import com.welsanex.book.bean.InviteFriendBean
import com.welsanex.book.comic.ui.ComicImgAdapter
import com.welsanex.book.comic.ui.ComicReadActivity
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.read.BookReadActivity
import com.welsanex.book.services.ComicDownloadService
import com.welsanex.book.ui.activity.FeedbackEditActivity
import com.welsanex.book.ui.activity.FeedbackResult
import com.welsanex.book.ui.activity.MainActivity
import com.welsanex.book.ui.fragment.FragmentBuyBook
import com.welsanex.book.ui.fragment.FragmentDownloadBook
import com.welsanex.book.ui.fragment.FragmentDownloadComic
import com.welsanex.book.ui.fragment.FragmentRecordBook
import com.welsanex.book.ui.fragment.FragmentRecordCartoon
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.SqlDataUtils
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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
import java.io.File

/** The screens behind the mine tab's menu rows, each started as FragmentMine starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MineTest {
    /**
     * Getters rather than stored values, so each read returns the current application and store
     * instead of those present when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TestEnv.server.store

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /** One request through the app's request layer; its answer, null on failure. */
    private fun <T> call(req: (ResponseCallBack<T>) -> Unit): T? {
        // The callback sets done on both success and failure, so the wait ends early either way. r
        // stays null on failure, or if nothing answers within 15 s.
        var done = false
        var r: T? = null
        req(object : ResponseCallBack<T>() {
            override fun success(resultBean: T?) { r = resultBean; done = true }
            override fun fail(msg: String?) { done = true }
        })
        TestEnv.waitFor(15_000) { done }
        return r
    }

    private fun api() = RClient.getImpl(app, false)

    /** The main screen on its mine tab. */
    private fun mine(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The pauses let MainActivity's first fragment settle before the tab switch, and let the
        // mine fragment lay out its rows before a row is tapped.
        TestEnv.idleFor(100)
        main.findViewById<RadioGroup>(R.id.layout_rg).check(R.id.rb_home)
        TestEnv.idleFor(100)
        return main
    }

    /** Taps the mine tab's menu row [i] and starts the screen it asks for. */
    @Suppress("UNCHECKED_CAST")
    private fun <A : Activity> row(main: MainActivity, i: Int): A = start(main) { tapRow(main, i) }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition returns null for rows that are not
     * laid out. The idle period gives the scroll time to lay out the row.
     */
    private fun tapRow(main: MainActivity, i: Int) {
        val rv = main.findViewById<RecyclerView>(R.id.fragmentMine_rv)
        rv.scrollToPosition(i)
        TestEnv.idleFor(50)
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /**
     * Runs the action, then builds the activity named by the intent it started, passing that
     * intent so its extras arrive. The cast is unchecked, so a wrong A fails only where the result
     * is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <A : Activity> start(from: Activity, act: () -> Unit): A {
        act()
        TestEnv.idleFor(50)
        // nextStartedActivity is null when the action started nothing, and that case fails at
        // component!!.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** All texts of row [i] of [rv], once it is there. */
    private fun rowText(rv: RecyclerView, i: Int): String {
        // Rows are filled from requests, so the test waits until row i is bound.
        TestEnv.waitFor(15_000) { rv.findViewHolderForAdapterPosition(i) != null }
        // Joins every TextView's text depth-first, each followed by "|". For example, a title then
        // a chapter gives "title|chapter|", which is why tests match rows with
        // startsWith("name|").
        fun all(v: View): String = if (v is TextView) v.text.toString() + "|" else if (v is ViewGroup) (0 until v.childCount).joinToString("") { all(v.getChildAt(it)) } else ""
        return all(rv.findViewHolderForAdapterPosition(i)!!.itemView)
    }

    /**
     * Matches the fragment by exact class, not by an is-check, because each list fragment of these
     * pager screens has its own mine_rv.
     */
    private inline fun <reified F> FragmentActivity.list(): RecyclerView =
        supportFragmentManager.fragments.first { it.javaClass == F::class.java }.requireView().findViewById(R.id.mine_rv)

    @Test
    fun signInAddsTheDaysCoinsOnce() {
        val tel = TestEnv.newTel()
        TestEnv.login(tel)
        val main = mine()
        val money = main.findViewById<TextView>(R.id.tv_book_money)
        // A new user starts with 0 coins; waiting for this label ensures the header has loaded.
        assertTrue(TestEnv.waitFor(15_000) { money.text == "书币：0个" })
        // Row 1 of the mine list opens the sign-in screen.
        val sign = row<Activity>(main, 1)
        val submit = sign.findViewById<TextView>(R.id.tv_submit)
        // The award line lists the coins for each of the seven days. Once it is shown, the sign-in
        // data has loaded.
        assertTrue(TestEnv.waitFor(15_000) { text(sign, R.id.tv_show_award) == "  5  5  10  10  15  15  30" })
        assertEquals("签到", submit.text.toString())
        submit.performClick()
        assertTrue(TestEnv.waitFor(15_000) { submit.text == "今日已签到" })
        // The first sign-in counts one day, and the server adds the first day's 5 coins.
        assertEquals("1", text(sign, R.id.tv_sum_num))
        assertEquals(5, store.user(tel)!!.cion)
        // A second tap on the same day is refused with a toast, and the balance stays at 5.
        submit.performClick()
        assertTrue(TestEnv.waitFor(15_000) { ShadowToast.getTextOfLatestToast() == "今日已签到" })
        assertEquals(5, store.user(tel)!!.cion)
        // Switching to the shelf tab and back makes the header show the new balance.
        main.findViewById<RadioGroup>(R.id.layout_rg).check(R.id.rb_bookRack)
        main.findViewById<RadioGroup>(R.id.layout_rg).check(R.id.rb_home)
        assertTrue(TestEnv.waitFor(15_000) { money.text == "书币：5个" })
        store.user(tel)!!.qdnum = 3                                          // a three-day streak, signed today
        // Reopening the screen reads the streak from the server, so it shows the 3 set above and
        // the button still reads as signed.
        val again = row<Activity>(main, 1)
        assertTrue(TestEnv.waitFor(15_000) { text(again, R.id.tv_continuous_num) == "3" })
        assertEquals("今日已签到", text(again, R.id.tv_submit))
    }

    @Test
    fun inviteShowsNumbersQrRulesAndShares() {
        val me = TestEnv.login()
        // A second new user whose inviter is me makes the invite count 1.
        store.user(TestEnv.newTel())!!.inviter = me.id
        val invite = row<Activity>(mine(), 0)
        assertTrue(TestEnv.waitFor(15_000) { text(invite, R.id.tv_invite_number) == "1" })
        val qr = invite.findViewById<android.widget.ImageView>(R.id.iv_qr_code)
        assertTrue(TestEnv.waitFor(15_000) {
            val d = qr.drawable as? android.graphics.drawable.BitmapDrawable
            d != null && shadowOf(d.bitmap).description.contains(Regex("Bitmap for \\d+ bytes"))  // the server's data, not the placeholder
        })
        invite.findViewById<View>(R.id.tv_rule).performClick()
        // The rules open in a popup window, and its list holds four rules.
        val rules = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.dialogRule_rv)
        assertEquals(4, rules.adapter!!.itemCount)
        assertTrue(rowText(rules, 1).contains("获得3天VIP"))
        // The permission is granted beforehand so that the share button's check passes and a share
        // intent is started.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        invite.findViewById<View>(R.id.bt_invite).performClick()
        // The started activity is a chooser; the share intent itself travels in its EXTRA_INTENT.
        val share = shadowOf(invite).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val link = "com.welsanex.book://invite?inviterId=${me.id}"
        assertEquals("我在这里看小说和漫画，一起来读吧！$link", share.getStringExtra(Intent.EXTRA_TEXT))
        // The qrcode field is a data URI, and the part after the comma is the base64 image.
        val png = call<InviteFriendBean> { api().getUserShare(mapOf(), it) }!!.qrcode.substringAfter(',')
        // Tests run on the JVM, so ImageIO decodes the image and ZXing reads the QR code from its
        // RGB pixels.
        val img = javax.imageio.ImageIO.read(java.util.Base64.getDecoder().decode(png).inputStream())
        val lum = RGBLuminanceSource(img.width, img.height, img.getRGB(0, 0, img.width, img.height, null, 0, img.width))
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(lum))).text)  // the QR codes the share link
    }

    @Test
    fun historyListsResumesAndClearsATab() {
        val me = TestEnv.login()
        // Two reading records are seeded through the app's saveRead: book 1, chapter 102, page 3,
        // and comic 21, chapter 2102, page 4.
        call<Any> { api().saveRead(mapOf("type" to "book", "did" to 1, "zid" to 102, "page" to 3), it) }
        call<Any> { api().saveRead(mapOf("type" to "comic", "did" to 21, "zid" to 2102, "page" to 4), it) }
        val record = row<FragmentActivity>(mine(), 2)
        val comics = record.list<FragmentRecordCartoon>()
        val books = record.list<FragmentRecordBook>()
        assertTrue(rowText(comics, 0).startsWith("纸飞机战队|") && rowText(comics, 0).contains("第2话 组队"))
        assertTrue(rowText(comics, 0).contains(store.records.first { it.uid == me.id && it.type == "comic" }.time))  // when it was read
        assertTrue(rowText(books, 0).contains("第二章 会说话的导航仪"))
        comics.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val comic = shadowOf(record).nextStartedActivity
        assertEquals(ComicReadActivity::class.java.name, comic.component!!.className)
        // Tapping the comic resumes at its record: the extras comic, chapterId and index carry 21,
        // 2102 and 4.
        assertEquals(listOf(21, 2102, 4), listOf("comic", "chapterId", "index").map { comic.getIntExtra(it, 0) })
        books.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val book = shadowOf(record).nextStartedActivity.getSerializableExtra("book") as com.welsanex.book.bean.Book
        // The book is passed as a serialized Book whose id, chapter and page match the seeded
        // record: 1, 102 and 3.
        assertEquals(listOf(1, 102, 3), listOf(book.id, book.chapterId, book.chapter_page))
        // The top-right action empties the comic list, while the server keeps the book record, so
        // only that type was cleared.
        record.findViewById<View>(R.id.top_right1_text).performClick()
        assertTrue(TestEnv.waitFor(15_000) { comics.adapter!!.itemCount == 0 })
        assertEquals(listOf("book"), store.records.filter { it.uid == me.id }.map { it.type })
    }

    @Test
    fun purchasesListTheBookWithCountAndCoins() {
        val tel = TestEnv.newTel()
        TestEnv.login(tel)
        // 40 coins minus the two chapters of book 4 leaves 10, so the pair cost 30, which is the
        // total the row must show.
        store.user(tel)!!.cion = 40
        for (zid in listOf(403, 404)) call<Any> { api().bookBuy(mapOf("did" to 4, "zid" to zid), it) }
        assertEquals(10, store.user(tel)!!.cion)
        val buy = row<FragmentActivity>(mine(), 3)
        // The purchases screen has tabs, and its book list is shown under rb_book.
        buy.findViewById<RadioGroup>(R.id.menu_rg_view).check(R.id.rb_book)
        val r = rowText(buy.list<FragmentBuyBook>(), 0)
        // r is passed as the message, so a failure prints the whole row.
        assertTrue(r, r.startsWith("雾港迷案|") && r.contains("已购买: 2话") && r.contains("总消耗：30"))
    }

    /** The text of the chapter the novel reader's page shows (its DrawView's open chapter). */
    private fun shownText(reader: BookReadActivity): String {
        // Reads private fields by reflection. If chapterIndex is out of range or the entry is not
        // a Chapter, the result is empty text rather than a failure.
        fun Any.get(f: String): Any? = javaClass.getDeclaredField(f).apply { isAccessible = true }.get(this)
        val dv = reader.get("drawView")!!
        return ((dv.get("chapters") as List<*>).getOrNull(dv.get("chapterIndex") as Int) as? com.welsanex.book.bean.Chapter)?.text ?: ""
    }

    /** Caches book/comic [id] with chapter [zid] as the readers' downloads do. */
    private fun cache(id: Long, type: Int, zid: Int, name: String): Int {
        // Adds the book row, then one chapter row linked to it by the returned cache id. In this
        // file, type 1 is the novel and type 2 the comic.
        val cacheId = SqlDataUtils.addCacheBook(BookBean().apply { this.id = id; this.name = name; book_read_type = type })
        SqlDataUtils.addCacheList(ChapterCacheBean().apply { b_id = cacheId; bookId = id.toInt(); chapterId = zid; c_name = "缓存章" })
        return cacheId
    }

    @Test
    fun downloadsListOpenOfflineAndDelete() {
        cache(2, 1, 201, "青石巷的猫")
        // Stores the chapter's text, so the reader can show it without the server.
        SqlDataUtils.updateChapterCache(201, 2, "离线保存的正文：猫在巷口等了一个早上。")
        cache(21, 2, 2101, "纸飞机战队")
        // Runs the comic download service directly for comic 21, then waits until chapter 2101
        // counts as cached.
        Robolectric.buildService(ComicDownloadService::class.java, Intent().putExtra("id", 21)).create().startCommand(0, 1)
        assertTrue(TestEnv.waitFor(15_000) { SqlDataUtils.selectComicCache(2101) })
        val pics = File(app.filesDir, "comic/21")
        val down = row<FragmentActivity>(mine(), 4)
        val comics = down.list<FragmentDownloadComic>()
        val books = down.list<FragmentDownloadBook>()
        assertTrue(rowText(comics, 0).let { it.startsWith("纸飞机战队|") && it.contains("已缓存1话") })
        assertTrue(rowText(books, 0).let { it.startsWith("青石巷的猫|") && it.contains("已缓存1章") })
        val reader = start<BookReadActivity>(down) { books.findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        assertTrue(TestEnv.waitFor(15_000) { shownText(reader).startsWith("离线保存的正文") })
        val comic = start<ComicReadActivity>(down) { comics.findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        val imgs = comic.findViewById<RecyclerView>(R.id.comic_recyclerview).adapter as ComicImgAdapter
        // The comic reader must show exactly the downloaded files, by sorted path, and there must
        // be three of them.
        assertTrue(TestEnv.waitFor(15_000) { imgs.mData == pics.listFiles()!!.map { it.path }.sorted() && imgs.mData!!.size == 3 })
        // The edit action switches the button to the cancel label. A row can then be selected and
        // deleted.
        down.findViewById<View>(R.id.top_right1_text).performClick()
        TestEnv.idleFor(50)
        assertEquals("取消", text(down, R.id.top_right1_text))
        comics.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(rowText(comics, 0).contains("已选中"))
        down.supportFragmentManager.fragments.first { it.javaClass == FragmentDownloadComic::class.java }
            .requireView().findViewById<View>(R.id.mine_tv_delete).performClick()
        TestEnv.idleFor(50)
        // Deleting removes only the comic. The book stays, the button resets, the chapter's image
        // list in the database is empty and the picture folder is gone.
        assertEquals(0, comics.adapter!!.itemCount)
        assertEquals(1, books.adapter!!.itemCount)
        assertEquals("编辑", text(down, R.id.top_right1_text))
        assertEquals(0, SqlDataUtils.getComicImg(2101).image!!.size)
        assertFalse(pics.exists())
    }

    @Test
    fun feedbackRefusesEmptyListsAndShowsReply() {
        TestEnv.login()
        val opinion = row<Activity>(mine(), 5)
        // A user with no feedback sees the empty-state view.
        assertTrue(TestEnv.waitFor(15_000) { opinion.findViewById<View>(R.id.feedback_tv_empty).visibility == View.VISIBLE })
        opinion.findViewById<View>(R.id.feedback_tv_add).performClick()
        val req = shadowOf(opinion).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(FeedbackEditActivity::class.java, req.intent).setup().get()
        val before = store.feedback.size
        // Submitting empty text shows a toast, and nothing is added to the store.
        edit.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        assertEquals(before, store.feedback.size)
        edit.findViewById<EditText>(R.id.et_feedback).setText("书架排序能按更新时间吗？")
        edit.findViewById<View>(R.id.tv_submit).performClick()
        assertTrue(TestEnv.waitFor(15_000) { edit.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The server's reply is set after submission, so the detail screen can only show it if it
        // fetches the entry again.
        store.feedback.last().reply_text = "下个版本就加上。"
        // Delivering RESULT_OK back to the list makes it load again, now with the one entry.
        shadowOf(opinion).receiveResult(req.intent, Activity.RESULT_OK, null)
        val lv = opinion.findViewById<ListView>(R.id.feedback_lv)
        assertTrue(TestEnv.waitFor(15_000) { lv.adapter?.count == 1 })
        assertTrue(lv.adapter.getItem(0).toString().startsWith("书架排序能按更新时间吗？"))
        // Clicks list position 0 without a view, which starts the reply screen for that entry.
        val result = start<FeedbackResult>(opinion) { lv.performItemClick(null, 0, 0) }
        assertTrue(TestEnv.waitFor(15_000) { text(result, R.id.tv_reply) == "回复： 下个版本就加上。" })
        assertEquals("问题： 书架排序能按更新时间吗？", text(result, R.id.tv_user))
    }

    @Test
    fun contactAboutAndClearCache() {
        // Init data from the server is loaded into QUtils first, so the contact screen has the
        // server's contact fields to show.
        QUtils.setInitBean(call<InitBean> { api().init(mapOf(), it) })
        val main = mine()
        val contact = row<Activity>(main, 7)
        assertEquals(listOf("10001", "support@welsanex.example", "https://welsanex.example/help"),
            listOf(R.id.tv_qq, R.id.tv_email, R.id.tv_site).map { text(contact, it) })
        // Tapping the email copies it to the clipboard; tapping the site starts an activity with
        // the URL as its data.
        contact.findViewById<View>(R.id.tv_email).performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support@welsanex.example", clip.primaryClip!!.getItemAt(0).text.toString())
        contact.findViewById<View>(R.id.tv_site).performClick()
        assertEquals("https://welsanex.example/help", shadowOf(contact).nextStartedActivity.data.toString())
        val about = row<Activity>(main, 8)
        assertEquals(app.getString(R.string.app_name), text(about, R.id.about_tv_name))
        assertTrue(text(about, R.id.about_tv_version).startsWith("版本 "))
        // Seeds one cached book, a temp file in cacheDir and a downloaded comic picture, so the
        // test can see what clearing the cache removes.
        cache(3, 1, 301, "剑鸣山")
        val junk = File(app.cacheDir, "pic.tmp").apply { writeText("x") }
        val pic = File(app.filesDir, "comic/23/2301_0").apply { parentFile!!.mkdirs(); writeText("x") }  // as ComicDownloadService saves
        // Row 6 only opens a confirmation popup, so tapRow is used rather than row(), which
        // expects a started activity.
        tapRow(main, 6)
        val ask = shadowOf(app).latestPopupWindow
        // Nothing is removed before confirming. After confirming, the type-1 cached books are gone
        // and both files are deleted.
        assertEquals(1, SqlDataUtils.selectAllCacheBook(1).size)
        ask.contentView.findViewById<View>(R.id.dialogTitle_submit).performClick()
        assertEquals(0, SqlDataUtils.selectAllCacheBook(1).size)
        assertFalse(junk.exists() || pic.exists())
    }
}
