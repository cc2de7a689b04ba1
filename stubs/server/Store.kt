// Stand-in for the app's book server: the in-memory store behind BookServer. It is seeded from
// books.json (catalogue, chapters, one account, settings) and keeps everything the requests
// change: accounts, SMS codes, shelves, reading records, chapter purchases, reports, feedback.
// It also turns store records into the JSON objects that the app's beans read.
package bookserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Random

class ChapRec {
    var zid = 0; var name = ""; var pay = 0; var cion = 0; var text = ""
    var images: List<String> = emptyList()
}

class BookRec {
    var id = 0; var name = ""; var author = ""; var cid = 0; var state = 2; var score = "0"
    var hits = 0; var yhits = 0; var zhits = 0; var rhits = 0; var dhits = 0; var shits = 0
    var uptime = ""; var addtime = ""; var banner = 0; var pay = 0; var reco = 0; var color = "888888"; var text = ""
    var tags: List<String> = emptyList()
    var chapters: List<ChapRec> = emptyList()
    @Transient var type = "book"
}

/** An account. Tests may change vip, yearVip, viptime or cion directly. */
class UserRec {
    var id = 0; var tel = ""; var pass = ""; var name = ""; var email = ""; var cion = 0
    var vip = 0; var viptime = ""
    @SerializedName("year_vip") var yearVip = 0
    var addtime = ""; var logtime = ""; var token = ""; var inviter = 0
    var orders: List<String> = emptyList()
    var qdLast = ""; var qdnum = 0; var qdznum = 0
}

class CatRec { var id = 0; var name = "" }
class FeedRec { var id = 0; var uid = 0; var text = ""; var reply_text = ""; var addtime = "" }

class Seed {
    var bookTypes: List<CatRec> = emptyList(); var comicTypes: List<CatRec> = emptyList()
    var books: List<BookRec> = emptyList(); var comics: List<BookRec> = emptyList()
    var users: List<UserRec> = emptyList(); var feedback: List<FeedRec> = emptyList()
    var qdlist: List<Int> = emptyList(); var vipday = 0
    var txt: Map<String, String> = emptyMap()
    var init = JsonObject()
}

class Fav(val uid: Int, val type: String, val id: Int, val time: String)
class ReadRec(val uid: Int, val type: String, val did: Int, val zid: Int, val page: Int, val time: String)
class Buy(val uid: Int, val type: String, val bid: Int, val zid: Int, val cion: Int, val time: String)
class Report(val uid: Int, val type: String, val kind: Int, val bid: Int, val zid: Int, val time: String)

/** A failed request: the envelope gets this code and message and no data. */
class Fail(val code: Int, msg: String) : Exception(msg)

class Store {
    val seed: Seed = BookServer::class.java.getResourceAsStream("/books.json")!!.use {
        Gson().fromJson(InputStreamReader(it, Charsets.UTF_8), Seed::class.java)
    }
    val books = seed.books
    val comics = seed.comics.onEach { it.type = "comic" }
    val users = seed.users.toMutableList()
    val feedback = seed.feedback.toMutableList()
    val codes = HashMap<String, String>()      // tel -> last SMS code
    val usedCodes = HashSet<String>()         // "tel:code" already used once
    val keyCodes = HashMap<String, String>()   // ckey -> code (mail codes)
    val shelf = mutableListOf<Fav>()           // these lists keep the order of events, newest last
    val records = mutableListOf<ReadRec>()
    val buys = mutableListOf<Buy>()
    val reports = mutableListOf<Report>()
    var uncounted = false                      // page() answers pageJs 0, as a server that doesn't count its pages
    val noData = HashSet<String>()             // paths whose next answer is a success without data
    private val rnd = Random()

    fun user(tel: String): UserRec? = users.find { it.tel == tel }
    fun lastCode(tel: String): String? = codes[tel]
    fun byToken(token: String): UserRec? = if (token.isEmpty()) null else users.find { it.token == token }

    fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    fun today(): String = LocalDate.now().toString()
    private fun yesterday(): String = LocalDate.now().minusDays(1).toString()

    /** A code of [digits] digits; SMS and mail codes are printed to the log instead of being sent. */
    fun newCode(digits: Int = 6): String = (1..digits).map { rnd.nextInt(10) }.joinToString("")
    fun newKey(): String = java.lang.Long.toHexString(rnd.nextLong() and Long.MAX_VALUE)

    fun sendCode(tel: String): String = newCode().also { codes[tel] = it; println("[bookserver] SMS code for $tel: $it") }

    fun login(u: UserRec): UserRec {
        if (u.token.isEmpty()) u.token = newKey() + newKey()
        u.logtime = now()
        return u
    }

    fun addUser(tel: String, pass: String, inviter: Int): UserRec {
        val u = UserRec()
        u.id = (users.maxOfOrNull { it.id } ?: 0) + 1
        u.tel = tel; u.pass = pass; u.name = "书友" + tel.take(3) + "****" + tel.takeLast(4)
        u.addtime = now()
        if (users.any { it.id == inviter }) u.inviter = inviter
        users.add(u)
        return u
    }

    fun isVip(u: UserRec?): Boolean =
        u != null && (u.vip == 1 || u.yearVip == 1) && (u.viptime.isEmpty() || u.viptime >= today())

    fun list(type: String): List<BookRec> = if (type == "comic") comics else books
    fun cats(type: String): List<CatRec> = if (type == "comic") seed.comicTypes else seed.bookTypes
    fun find(type: String, id: Int): BookRec =
        list(type).find { it.id == id } ?: throw Fail(404, if (type == "comic") "漫画不存在" else "书籍不存在")

    fun bought(u: UserRec, zid: Int) = buys.any { it.uid == u.id && it.zid == zid }

    /** 0 when the chapter is open to [u]; else what locks it: -1 login, 1 VIP, 2 coins. */
    fun lockOf(u: UserRec?, c: ChapRec): Int = when {
        c.pay == 0 -> 0
        u == null -> -1
        c.pay == 1 && !isVip(u) -> 1
        c.pay == 2 && !bought(u, c.zid) -> 2
        else -> 0
    }

    /** Buys a coin chapter once; a chapter already bought costs nothing. */
    fun buy(u: UserRec, b: BookRec, c: ChapRec) {
        if (c.pay != 2) throw Fail(400, "该章节无需购买")
        if (bought(u, c.zid)) return
        if (u.cion < c.cion) throw Fail(402, "书币不足，请先充值")
        u.cion -= c.cion
        buys.add(Buy(u.id, b.type, b.id, c.zid, c.cion, now()))
    }

    fun search(type: String, p: Params): List<BookRec> {
        val key = p.str("key"); val cid = p.int("cid"); val state = p.int("state"); val pay = p.int("pay")
        val author = p.str("author")
        val r = list(type).filter {
            (key.isEmpty() || it.name.contains(key, true) || it.author.contains(key, true)) &&
                (cid <= 0 || it.cid == cid) && (state !in 1..2 || it.state == state) &&
                (pay !in 1..3 || it.pay == pay - 1) && (author.isEmpty() || it.author == author)
        }
        return when (p.str("sort")) {
            "id" -> r.sortedByDescending { it.id }
            "uptime" -> r.sortedByDescending { it.uptime }
            "addtime" -> r.sortedByDescending { it.addtime }
            "score" -> r.sortedByDescending { it.score.toDoubleOrNull() ?: 0.0 }
            "hits" -> r.sortedByDescending { it.hits }
            "yhits" -> r.sortedByDescending { it.yhits }
            "zhits" -> r.sortedByDescending { it.zhits }
            "rhits" -> r.sortedByDescending { it.rhits }
            "dhits" -> r.sortedByDescending { it.dhits }
            "shits" -> r.sortedByDescending { it.shits }
            else -> r
        }
    }

    // ---- JSON views -------------------------------------------------------------------------

    /** The invite link: opens the app (StartActivity's VIEW filter), carrying the inviter's id. */
    fun shareUrl(u: UserRec?) = "com.welsanex.book://invite" + if (u == null) "" else "?inviterId=${u.id}"
    fun img(base: String, color: String, w: Int, h: Int) = "$base/img/$color-${w}x$h.png"
    fun payurl(base: String, u: UserRec?) = if (u == null) "" else "$base/pay?uid=${u.id}"
    private fun fmt(n: Int) = if (n >= 10000) String.format(java.util.Locale.ROOT, "%.1f万", n / 10000.0) else n.toString()

    /** A page of [items]: {list, page, total, pageJs}; size defaults to [defSize]. */
    fun page(items: List<Any>, p: Params, defSize: Int = 10): Map<String, Any> {
        val size = p.int("size").let { if (it > 0) it else defSize }
        val page = maxOf(1, p.int("page"))
        return linkedMapOf("list" to items.drop((page - 1) * size).take(size), "page" to page,
            "total" to items.size, "pageJs" to if (uncounted) 0 else maxOf(1, (items.size + size - 1) / size))
    }

    fun bookJson(b: BookRec, u: UserRec?, base: String): MutableMap<String, Any> {
        val last = b.chapters.lastOrNull()
        val rec = records.find { u != null && it.uid == u.id && it.type == b.type && it.did == b.id }
        val recName = b.chapters.find { it.zid == rec?.zid }?.name ?: ""
        return linkedMapOf("id" to b.id, "name" to b.name, "author" to b.author, "cid" to b.cid.toString(),
            "pic" to img(base, b.color, 300, 400), "picx" to img(base, b.color, 750, 320),
            "state" to if (b.state == 1) "完结" else "连载", "score" to b.score, "text" to b.text, "tags" to b.tags,
            "hits" to fmt(b.hits), "yhits" to fmt(b.yhits), "zhits" to fmt(b.zhits), "rhits" to fmt(b.rhits),
            "dhits" to fmt(b.dhits), "shits" to fmt(b.shits), "reco" to b.reco, "uptime" to b.uptime,
            "addtime" to b.addtime, "pay" to b.pay, "payurl" to payurl(base, u), "chapter_num" to b.chapters.size,
            "zname" to (last?.name ?: ""), "new_chapter_name" to (last?.name ?: ""),
            "text_num" to "${b.chapters.sumOf { it.text.length }}字",
            "fav" to if (u != null && shelf.any { it.uid == u.id && it.type == b.type && it.id == b.id }) 1 else 0,
            "zid" to (rec?.zid ?: 0), "page" to (rec?.page ?: 0), "chapter_id" to (rec?.zid ?: 0),
            "chapter_page" to (rec?.page ?: 0), "record_name" to recName)
    }

    fun readUser(u: UserRec?): Map<String, Any> =
        linkedMapOf("id" to (u?.id ?: 0), "vip" to if (isVip(u)) 1 else 0, "cion" to (u?.cion ?: 0), "log" to if (u != null) 1 else 0)

    /** A chapter as Chapter/ComicBean read it; [body] adds the text or images when it is open. */
    fun chapJson(b: BookRec, c: ChapRec, u: UserRec?, base: String, body: Boolean, ispay: Int): MutableMap<String, Any> {
        val lock = lockOf(u, c)
        val i = b.chapters.indexOf(c)
        val m = linkedMapOf<String, Any>("id" to c.zid, "zid" to c.zid, "bid" to b.id, "mid" to b.id, "name" to c.name,
            "pay" to lock, "cion" to c.cion, "ispay" to ispay, "text_num" to "${c.text.length}字",
            "text" to if (body && lock == 0) c.text else "", "user" to readUser(u), "payurl" to payurl(base, u))
        if (b.type == "comic") {
            val urls = c.images.map { img(base, it, 720, 960) }
            m["pic"] = urls.firstOrNull() ?: ""
            m["pic_num"] = urls.size
            m["szid"] = if (i > 0) b.chapters[i - 1].zid else 0
            m["xzid"] = if (i + 1 < b.chapters.size) b.chapters[i + 1].zid else 0
            if (body) m["image"] = if (lock == 0) urls else emptyList<String>()
            m["read_page"] = records.find { u != null && it.uid == u.id && it.type == "comic" && it.zid == c.zid }?.page ?: 0
        }
        if (body) m["fav"] = if (u != null && shelf.any { it.uid == u.id && it.type == b.type && it.id == b.id }) 1 else 0
        return m
    }

    fun userJson(u: UserRec, base: String): Map<String, Any> {
        val signed = u.qdLast == today()
        val streak = if (signed || u.qdLast == yesterday()) u.qdnum else 0
        return linkedMapOf("token" to u.token, "uid" to u.id, "id" to u.id, "name" to u.name, "tel" to u.tel,
            "email" to u.email, "vip" to if (isVip(u)) 1 else 0, "viptime" to u.viptime, "year_vip" to u.yearVip,
            "cion" to u.cion, "payurl" to payurl(base, u), "qdday" to if (signed) 1 else 0, "qdnum" to streak,
            "qdznum" to u.qdznum, "qdlist" to seed.qdlist.mapIndexed { i, c -> mapOf("day" to i + 1, "cion" to c) },
            "addtime" to u.addtime, "logtime" to u.logtime, "shareurl" to shareUrl(u), "h5key" to "")
    }

    /** Signs in for today: the streak runs through qdlist and restarts after a missed day. */
    fun signIn(u: UserRec): Int {
        if (u.qdLast == today()) throw Fail(400, "今日已签到")
        u.qdnum = if (u.qdLast == yesterday()) u.qdnum % seed.qdlist.size + 1 else 1
        u.qdznum++
        u.qdLast = today()
        val reward = seed.qdlist[u.qdnum - 1]
        u.cion += reward
        return reward
    }

    fun feedJson(f: FeedRec): Map<String, Any> = linkedMapOf("id" to f.id, "text" to f.text,
        "reply_text" to f.reply_text, "reply" to if (f.reply_text.isEmpty()) 0 else 1, "addtime" to f.addtime)

    /** Store page: the banner section first, then sections of the catalogue. */
    fun indexJson(type: String, u: UserRec?, base: String): Map<String, Any> {
        val all = list(type)
        fun sec(id: Int, name: String, bs: List<BookRec>) = linkedMapOf("id" to id, "tplid" to id, "name" to name,
            type to bs.take(6).map { bookJson(it, u, base) })
        // each section holds what its 更多 list asks for (FragmentCityBook / FragmentCityCartoon send
        // sort 3 uptime, 5 dhits, 6 yhits, 4 state 2, 2 state 1 by row, each type in its own order)
        val recent = sec(1, "最近更新", all.sortedByDescending { it.uptime })
        val day = sec(2, "今日热门", all.sortedByDescending { it.dhits })
        val month = sec(3, "本月热门", all.sortedByDescending { it.yhits })
        val serial = sec(4, "连载中", all.filter { it.state == 2 })
        val ended = sec(5, "已完结", all.filter { it.state == 1 })
        val secs = listOf(sec(0, "banner", all.filter { it.banner == 1 })) +
            if (type == "comic") listOf(recent, serial, day, month, ended) else listOf(recent, day, month, serial, ended)
        return linkedMapOf("list" to secs, "page" to 1, "total" to secs.size, "pageJs" to 1)
    }

    fun typesJson(type: String, base: String): Map<String, Any> {
        val l = cats(type).map { c ->
            val bs = list(type).filter { it.cid == c.id }
            linkedMapOf("id" to c.id, "tplid" to c.id, "name" to c.name, "${type}_num" to bs.size,
                "${type}_pic" to bs.take(3).map { img(base, it.color, 300, 400) })
        }
        return linkedMapOf("list" to l, "page" to 1, "total" to l.size, "pageJs" to 1)
    }
}
