// Stand-in for the app's book server (the real one can't be had). A small HTTP server on the
// JDK's com.sun.net.httpserver that answers every endpoint the app calls under /apiv1/<path>
// (GET, query params) from the in-memory Store (Store.kt, seeded from books.json). Answers are
// {"code":200|4xx,"msg":"...","data":"<Base64 of DESede/CBC/PKCS5Padding(JSON object)>"}, key and
// IV from the system properties book.des.key / book.des.iv. It also serves the cover, banner and
// comic page pictures as plain solid-colour PNGs (/img/...), and /pay, a recharge page that never
// grants anything (billing is not rebuilt). Start: bookserver.BookServer [port], default 8765.
package bookserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Request parameters (query string, plus a form body if one is sent). */
class Params(val m: Map<String, String>) {
    fun str(k: String) = m[k]?.trim() ?: ""
    fun int(k: String) = str(k).toIntOrNull() ?: 0
}

class BookServer private constructor(private val http: HttpServer, val store: Store) {
    val port: Int get() = http.address.port
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val pngs = HashMap<String, ByteArray>()

    fun stop() = http.stop(0)

    /** Tests: an API request (path, params) that this answers true for fails, as on a server fault. */
    @Volatile var failing: ((String, Params) -> Boolean)? = null

    companion object {
        @JvmStatic
        fun start(port: Int): BookServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val server = BookServer(http, Store())
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(args.getOrNull(0)?.toIntOrNull() ?: 8765)
            println("Book server stand-in: http://127.0.0.1:${s.port}/apiv1/")
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
            val img = Regex("/img/([0-9a-fA-F]{6})-(\\d{1,4})x(\\d{1,4})\\.png").matchEntire(path)
            when {
                path.startsWith("/apiv1/") -> {
                    val p = Params(query(ex.requestURI.rawQuery) + query(String(ex.requestBody.readBytes(), Charsets.UTF_8)))
                    val name = path.removePrefix("/apiv1/").trimEnd('/')
                    val body = synchronized(store) {
                        try {
                            if (failing?.invoke(name, p) == true) throw Fail(500, "服务器繁忙")
                            envelope(200, "success", if (store.noData.remove(name)) null else route(name, p, base))
                        } catch (f: Fail) {
                            println("[bookserver] $name -> ${f.code} ${f.message}")
                            envelope(f.code, f.message ?: "error", null)
                        }
                    }
                    send(ex, 200, "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8))
                }
                img != null -> {
                    val (c, w, h) = img.destructured
                    val bytes = synchronized(pngs) {
                        pngs.getOrPut(path) { png(w.toInt().coerceIn(1, 2000), h.toInt().coerceIn(1, 2000)) { _, _ -> c.toInt(16) } }
                    }
                    send(ex, 200, "image/png", bytes)
                }
                path == "/pay" -> send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>充值 / 开通VIP</h3>" +
                    "<p>支付服务暂不可用，本页不会开通会员或增加书币。</p><p>Payments are not available here.</p></body></html>").toByteArray())
                path == "/" -> send(ex, 200, "text/plain; charset=utf-8", "Book server stand-in. API: $base/apiv1/".toByteArray())
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "text/plain", (e.message ?: "error").toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun query(q: String?): Map<String, String> = (q ?: "").split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun envelope(code: Int, msg: String, data: Any?): String {
        val m = linkedMapOf<String, Any>("code" to code, "msg" to msg)
        if (data != null) m["data"] = encrypt(gson.toJson(data))
        return gson.toJson(m)
    }

    private fun encrypt(text: String): String {
        val key = System.getProperty("book.des.key", "WelsanexBookServerKey24!").toByteArray(Charsets.UTF_8)
        val iv = System.getProperty("book.des.iv", "20261218").toByteArray(Charsets.UTF_8)
        val c = Cipher.getInstance("DESede/CBC/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DESede"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(c.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    /** A w x h PNG with the RGB colour rgb(x, y) at each pixel (8-bit truecolour, filter 0 on every row). */
    private fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
        val row = ByteArray(1 + 3 * w)
        val idat = ByteArrayOutputStream()
        DeflaterOutputStream(idat).use { z -> repeat(h) { y ->
            for (x in 0 until w) { val c = rgb(x, y); row[1 + 3 * x] = (c shr 16).toByte(); row[2 + 3 * x] = (c shr 8).toByte(); row[3 + 3 * x] = c.toByte() }
            z.write(row)
        } }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun route(path: String, p: Params, base: String): Any {
        val st = store
        val u = st.byToken(p.str("token"))
        fun me() = u ?: throw Fail(401, "请先登录")
        val type = if (path.startsWith("comic/")) "comic" else "book"        // book/* or comic/*
        val kind = if (p.str("type") == "comic") "comic" else "book"          // cases/*, record/*: param type
        return when (path) {
            "init/index" -> JsonObject().also { o ->
                for ((k, v) in st.seed.init.entrySet()) o.add(k, v)
                o.addProperty("share_url", st.shareUrl(u))
            }
            "init/txt" -> mapOf("txt" to (st.seed.txt[p.str("type").ifEmpty { "1" }] ?: throw Fail(404, "协议不存在")))

            // ---- store pages and lists
            "book/index", "comic/index" -> st.indexJson(type, u, base)
            "book/type", "comic/type" -> st.typesJson(type, base)
            "book/data", "comic/data" -> st.page(st.search(type, p).map { st.bookJson(it, u, base) }, p)
            "book/info", "comic/info" -> st.bookJson(st.find(type, p.int("id")), u, base)
            "book/dir", "comic/dir" -> {
                val b = st.find(type, p.int("id"))
                val cs = if (p.int("size") > 0) b.chapters.take(p.int("size")) else b.chapters
                linkedMapOf("list" to cs.map { st.chapJson(b, it, u, base, false, 0) }, "page" to 1,
                    "total" to b.chapters.size, "pageJs" to 1)
            }
            "comic/addhits" -> st.find("comic", p.int("mid")).let {
                it.hits++; it.rhits++; it.zhits++; it.yhits++
                mapOf("hits" to it.hits)
            }

            // ---- reading and buying
            "book/read", "comic/pic" -> {
                val b = st.find(type, p.int(if (type == "comic") "id" else "bid"))
                val c = (if (p.int("zid") == 0) b.chapters.firstOrNull() else b.chapters.find { it.zid == p.int("zid") })
                    ?: throw Fail(404, "章节不存在")
                var ispay = 0
                if (p.int("auto") == 1 && u != null && st.lockOf(u, c) == 2 && u.cion >= c.cion) {
                    st.buy(u, b, c); ispay = 1
                }
                st.chapJson(b, c, u, base, true, ispay)
            }
            "book/buy", "comic/buy" -> {
                val b = st.find(type, p.int(if (type == "comic") "mid" else "did"))
                val c = b.chapters.find { it.zid == p.int("zid") } ?: throw Fail(404, "章节不存在")
                st.buy(me(), b, c)
                mapOf("cion" to me().cion)
            }
            "buy/index" -> {
                val mine = st.buys.filter { it.uid == me().id && (p.str("type").isEmpty() || it.type == p.str("type")) }
                val rows = mine.groupBy { it.type to it.bid }.entries.sortedByDescending { e -> mine.lastIndexOf(e.value.last()) }.map { e ->
                    st.bookJson(st.find(e.key.first, e.key.second), u, base).also {
                        it["cion"] = e.value.sumOf { x -> x.cion }; it["nums"] = e.value.size
                    }
                }
                st.page(rows, p)
            }

            // ---- accounts
            "user/tel_code", "user/tel_code/pass" -> {
                val tel = p.str("tel")
                if (!tel.matches(Regex("1\\d{10}"))) throw Fail(400, "请输入正确的手机号")
                if (path == "user/tel_code" && st.user(tel) != null) throw Fail(400, "该手机号已注册")
                if (path == "user/tel_code/pass" && st.user(tel) == null) throw Fail(404, "该手机号未注册")
                st.sendCode(tel)
                mapOf("tel" to tel)
            }
            "user/reg" -> {
                val tel = p.str("tel")
                if (st.user(tel) != null) throw Fail(400, "该手机号已注册")
                if (p.str("pass").length < 6) throw Fail(400, "密码至少6位")
                checkCode(tel, p.str("code"))
                st.userJson(st.login(st.addUser(tel, p.str("pass"), p.int("inviterId"))), base)
            }
            "user/login" -> {
                val x = st.user(p.str("tel"))
                if (x == null || p.str("pass").isEmpty() || x.pass != p.str("pass")) throw Fail(400, "手机号或密码错误")
                st.userJson(st.login(x), base)
            }
            "user/index" -> st.userJson(me(), base)
            "user/pass" -> {
                if (p.str("pass").length < 6) throw Fail(400, "密码至少6位")
                val t = st.user(p.str("tel")) ?: throw Fail(404, "该手机号未注册")
                checkCode(t.tel, p.str("code"))
                t.pass = p.str("pass")
                mapOf("id" to t.id)
            }
            "user/pass_edit" -> {
                if (p.str("pass").length < 6) throw Fail(400, "密码至少6位")
                val v = st.keyCodes[p.str("ckey")]
                if (v == null || v.substringAfter(':') != p.str("code")) throw Fail(400, "验证码错误")
                val x = st.users.find { it.id.toString() == v.substringBefore(':') } ?: throw Fail(404, "账号不存在")
                x.pass = p.str("pass")
                st.keyCodes.remove(p.str("ckey"))
                mapOf("id" to x.id)
            }
            "user/pass_code" -> {
                val email = p.str("email").ifEmpty { u?.email ?: "" }
                val x = st.users.find { email.isNotEmpty() && it.email == email } ?: throw Fail(404, "该邮箱未绑定账号")
                val key = st.newKey(); val code = st.newCode()
                st.keyCodes[key] = "${x.id}:$code"
                println("[bookserver] mail code for $email: $code")
                mapOf("ckey" to key, "code" to "")
            }
            "user/email" -> {
                val email = p.str("email")
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Fail(400, "请输入正确的邮箱")
                if (st.users.any { it.email == email && it !== me() }) throw Fail(400, "该邮箱已被绑定")
                me().email = email
                st.userJson(me(), base)
            }
            "user/bind" -> {
                val tel = p.str("tel")
                if (st.users.any { it.tel == tel && it !== me() }) throw Fail(400, "该手机号已被绑定")
                checkCode(tel, p.str("code"))
                me().tel = tel
                st.userJson(me(), base)
            }
            "user/backdd" -> {
                if (p.str("dd").isEmpty()) throw Fail(400, "请输入订单号")
                val x = st.users.find { p.str("dd") in it.orders } ?: throw Fail(404, "没有找到该订单")
                mapOf("id" to x.id, "name" to x.tel, "tel" to x.tel, "pass" to x.pass)
            }
            "user/qiandao" -> mapOf("cion" to st.signIn(me()), "qdnum" to me().qdnum)
            "user/share" -> st.shareUrl(me()).let { url ->
                val qr = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 120, 120)
                mapOf("text" to "nums=推广人数，day=会员天数", "nums" to st.users.count { it.inviter == me().id },
                    "day" to 0, "vipday" to st.seed.vipday,
                    "qrcode" to "data:image/png;base64," + Base64.getEncoder().encodeToString(png(120, 120) { x, y -> if (qr[x, y]) 0x333333 else 0xFFFFFF }),
                    "share_txt" to (st.seed.init.get("share_text")?.asString ?: ""), "share_url" to url)
            }

            // ---- shelf, reading records
            "cases/add" -> {
                val b = st.find(kind, p.int("id"))
                if (st.shelf.none { it.uid == me().id && it.type == kind && it.id == b.id }) st.shelf.add(Fav(me().id, kind, b.id, st.now()))
                mapOf("fav" to 1)
            }
            "cases/book", "cases/comic", "record/book", "record/comic" -> {
                val t = path.substringAfter('/')
                val ids = if (path.startsWith("cases")) st.shelf.filter { it.uid == me().id && it.type == t }.asReversed().map { it.id to null }
                else st.records.filter { it.uid == me().id && it.type == t }.asReversed().map { it.did to it.time }   // a record's row: when it was read
                st.page(ids.map { (id, time) -> st.bookJson(st.find(t, id), u, base).apply { if (time != null) put("addtime", time) } }, p)
            }
            "cases/del", "record/del" -> {
                val ids = p.str("ids").ifEmpty { p.str("id") }.split(',').mapNotNull { it.trim().toIntOrNull() }
                if (ids.isEmpty() && path == "cases/del") throw Fail(400, "请选择要删除的书籍")   // record/del with no ids clears the type
                val n = if (path == "cases/del") st.shelf.count { it.uid == me().id && it.type == kind && it.id in ids }.also {
                    st.shelf.removeAll { it.uid == me().id && it.type == kind && it.id in ids } }
                else st.records.count { it.uid == me().id && it.type == kind && (ids.isEmpty() || it.did in ids) }.also {
                    st.records.removeAll { it.uid == me().id && it.type == kind && (ids.isEmpty() || it.did in ids) } }
                mapOf("nums" to n)
            }
            "record/add" -> {
                val b = st.find(kind, p.int("did"))
                if (b.chapters.none { it.zid == p.int("zid") }) throw Fail(404, "章节不存在")
                st.records.removeAll { it.uid == me().id && it.type == kind && it.did == b.id }   // newest last
                st.records.add(ReadRec(me().id, kind, b.id, p.int("zid"), p.int("page"), st.now()))
                st.bookJson(b, u, base)
            }

            // ---- reports, settings, feedback
            "book/init", "comic/init" -> {
                val t = p.int("type")
                if (t != 1 && t != 2) throw Fail(400, "参数错误")
                val b = st.find(type, listOf("bid", "mid", "id").map { p.int(it) }.firstOrNull { it > 0 } ?: 0)
                st.reports.add(Report(u?.id ?: 0, type, t, b.id, p.int("zid"), st.now()))
                if (t == 1) b.reco++
                mapOf("reco" to b.reco)
            }
            "feedback/add" -> {
                if (p.str("text").isEmpty()) throw Fail(400, "请输入反馈内容")
                val f = FeedRec().apply {
                    id = (st.feedback.maxOfOrNull { it.id } ?: 0) + 1; uid = me().id; text = p.str("text"); addtime = st.now()
                }
                st.feedback.add(f)
                st.feedJson(f)
            }
            "feedback/index" -> st.page(st.feedback.filter { it.uid == me().id }.sortedByDescending { it.id }.map { st.feedJson(it) }, p)
            "feedback/show" -> st.feedJson(st.feedback.find { it.id == p.int("id") && it.uid == me().id } ?: throw Fail(404, "反馈不存在"))
            else -> throw Fail(404, "接口不存在: $path")
        }
    }

    private fun checkCode(tel: String, code: String) {
        if (code.isEmpty() || store.codes[tel] != code || !store.usedCodes.add("$tel:$code")) throw Fail(400, "验证码错误")
    }
}
