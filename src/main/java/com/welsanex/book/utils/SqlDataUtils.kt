/*
 * Keeps an on-device SQLite cache for offline reading, with four tables: measured image sizes,
 * cached books, their chapters, and each comic page image. A caller runs init first, then
 * addCacheBook, whose returned row id becomes the cacheId for chapters added through addCacheList.
 * Text chapters are filled in by updateChapterCache. Comic chapters get one queued row per page
 * from addComicImg and an expected page count from updateComicChapterState; setComicImgState then
 * marks pages done and flips the chapter to finished once the counts match. Every method shares
 * the single static db handle.
 */
package com.welsanex.book.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.welsanex.book.bean.BookBean
import com.welsanex.book.bean.Chapter
import com.welsanex.book.bean.ChapterCacheBean
import com.welsanex.book.bean.ComicBean
import com.welsanex.book.bean.ComicImgBean

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * All members sit in the companion object, so callers use SqlDataUtils.init and the other methods
 * without an instance, and they all share one open database.
 */
class SqlDataUtils {

    companion object {
        /**
         * Stays null until init runs. Each method dereferences it with !!, so a call before init
         * throws a NullPointerException. Methods with a try block swallow that exception and fall
         * back to their default result.
         */
        var db: SQLiteDatabase? = null
        var TAG: String = "SqlDataUtils"

        /**
         * Opens or creates reading.db3 in the app's files directory. Every table uses "if not
         * exists", so calling this again keeps the stored data. Several readers fetch columns by
         * position, so the column order written here has to stay as it is.
         */
        fun init(context: Context) {
            db = SQLiteDatabase.openOrCreateDatabase("${context.filesDir}/reading.db3", null)
            // Columns by position are 0 _id, 1 imgUrl, 2 width and 3 height; getImg reads indexes
            // 2 and 3.
            db!!.execSQL("create table if not exists comic_read_img(_id integer primary key autoincrement, imgUrl varchar(100), width integer(4), height integer(4))")
            // Columns by position are 0 _id, 1 bookId, 2 name, 3 cache_type, 4 img_url and 5
            // add_time, and selectAllCacheBook reads them by these indexes. add_time holds
            // formatted text, not a number.
            db!!.execSQL("create table if not exists cache_book(" +
                    " _id integer primary key autoincrement," +
                    " bookId varchar(50), " +
                    "name varchar(50), " +
                    "cache_type integer(6), " +
                    "img_url varchar(100), " +
                    "add_time varchar(50))")
            // cacheId points at cache_book._id. By position, chapterId is 3, c_name 4 and c_state
            // 7, as read by selectChapterCacheList. c_state is 0 while pending and 1 when cached.
            // For comics, chapter_num holds the expected page count.
            db!!.execSQL("create table if not exists cache_chapter(" +
                    " _id integer primary key autoincrement," +
                    " cacheId integer(6)," +
                    " bookId integer(6)," +
                    " chapterId integer(6)," +
                    " c_name varchar(50)," +
                    " c_text text," +
                    " chapter_num integer(6)," +
                    " c_state integer(2))")
            // state is 0 for a queued page and 1 once setComicImgState has stored its local copy.
            // img_index is the page number used for de-duplication.
            db!!.execSQL("create table if not exists cache_comic_img(" +
                    " _id integer primary key autoincrement," +
                    " bookId integer(6)," +
                    " chapterId integer(6)," +
                    " img_index integer(6), " +
                    "url varchar(100), " +
                    "localUrl varchar(100), " +
                    "state integer(6), " +
                    "width integer(4), " +
                    " height integer(4)" +
                    ")")
        }

        /**
         * 删除所有缓存
         */
        fun deleteAllCache() {
            // Clears the three cache tables but leaves comic_read_img. The deletes run outside a
            // transaction, so if a later one fails, the earlier deletions still stand.
            try {
                db!!.delete("cache_book", null, null)
                db!!.delete("cache_chapter", null, null)
                db!!.delete("cache_comic_img", null, null)
            } catch (e : Exception) {
                Logger.i(TAG,"清理数据库缓存异常")
            }
        }

        /**
         * An empty url reads the whole table; otherwise only rows for that URL are read. The last
         * row the cursor yields is used, so repeated entries for one URL resolve to that final
         * row. Returns null when nothing matches.
         */
        fun getImg(url : String = "") : ComicImgBean? {
            val cursor = if (url == "") {
                db!!.rawQuery("select * from comic_read_img", null)
            } else {
                db!!.rawQuery("select * from comic_read_img where imgUrl = ?", arrayOf(url))
            }
            var bean : ComicImgBean? = null
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    bean = ComicImgBean(cursor.getInt(2), cursor.getInt(3))
                }
                cursor.close()
            }
            return bean
        }

        /**
         * Inserts without checking for an existing row, so the same URL can be stored several
         * times; getImg copes with this by taking the last row. Failures only print a console
         * message.
         */
        fun setImgData(url : String, w : Int, h : Int) {
            try {

                val values = ContentValues()
                values.put("imgUrl", url)
                values.put("width", w)
                values.put("height", h)
                db!!.insert("comic_read_img", null, values)
            } catch (e : Exception) {
                println("保存图片大小失败")
            }
        }

        /**
         * An empty URL returns without touching the table, and any delete error is ignored.
         */
        fun deleteImgData(url : String) {
            if (url == "") return
            try {
                db!!.delete("comic_read_img","imgUrl = ?", Array(1){url})
            }catch (e : Exception) {

            }
        }


        /**
         * 获取所有缓存列表
         */
        fun selectAllCacheBook(type : Int) : List<BookBean> {
            // add_time is zero-padded "yyyy-MM-dd  HH:mm" text, so descending string order is also
            // newest-first order, down to the minute. For example, "2020-01-02  09:05" sorts above
            // "2020-01-01  23:59".
            val cursor = db!!.rawQuery("select * from cache_book where cache_type = '${type}' order by add_time desc", null)

            val list = ArrayList<BookBean>()
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Logger.i("cache_book","_id: ${cursor.getInt(0)}   书id：${cursor.getInt(1)}  书名字： ${cursor.getString(2)}  类型： ${cursor.getInt(3)}  封面地址： ${cursor.getString(4)}")
                    val bean = BookBean()
                    // cacheId takes the row's own _id, which chapters reference and
                    // deleteCacheBook expects. id takes the bookId column.
                    bean.cacheId = cursor.getInt(0)
                    bean.id = cursor.getInt(1).toLong()
                    bean.book_read_type = cursor.getInt(3)
                    bean.name = cursor.getString(2)
                    bean.book_img = cursor.getString(4)
                    list.add(bean)
                }
            }
            cursor.close()
            return list
        }

        /**
         * id is a cache_book._id. The count covers only finished chapters (c_state 1), so a book
         * with 10 chapters, 3 of them cached, returns 3; count always yields one row, so 0 comes
         * back when there are none.
         */
        fun selectCacheChapterNum(id : Int) : Int {
            val cursor = db!!.rawQuery("select count(_id) from cache_chapter where cacheId = '${id}' and c_state = 1", null)
            var num = 0
            if (cursor != null) {
                cursor.moveToFirst()
                num = cursor.getInt(0)
                cursor.close()
            }
            return num
        }

        fun deleteCacheBook(id : Int) : Boolean {
            try {
                // A book's chapters are keyed by cacheId (this _id) and its comic images by
                // the bookId of this row. The result is true only when the book row and at least
                // one chapter row were deleted, so a book with no chapters reports false even
                // though its row is gone.
                db!!.delete("cache_comic_img", "bookId = (select bookId from cache_book where _id = ?)", Array(1){id.toString()})
                // The cache_comic_img delete runs before this one because its subquery reads
                // bookId from this very row; after this row is removed, that lookup would match
                // nothing.
                val del = db!!.delete("cache_book", "_id = ?", Array(1){id.toString()})
                val chapterDel = db!!.delete("cache_chapter", "cacheId = ?", Array(1){id.toString()})
                Logger.i("sqlDataUtils","清理缓存结果：${del}   ----  ${chapterDel}")
                if (del > 0 && chapterDel > 0) return true
            } catch (e : Exception) {
                Logger.i("sqlDataUtils","删除缓存异常")
            }
            return false
        }



        /**
         * Matches on the bookId column, but the returned bean.id holds the row's _id, not the
         * bookId. Only the first match is used, and a default BookBean comes back when there is
         * none.
         */
        fun selectCacheById(id : Int) : BookBean {
            val cursor = db!!.rawQuery("select _id,name from cache_book where bookId = '${id}'", null)
            val bean = BookBean()
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    bean.id = cursor.getInt(0).toLong()
                    bean.name = cursor.getString(1)
                }
                cursor.close()
            }
            return bean
        }

        /**
         * id is the cacheId, so every chapter row stored under one cache_book entry is returned.
         */
        fun selectChapterCacheList(id : Int) : List<Chapter>{
            val cursor = db!!.rawQuery("select * from cache_chapter where cacheId = '${id}' ", null)
            Logger.i("selectChapterCacheList", cursor.count.toString())
            val list = ArrayList<Chapter>()
            while (cursor.moveToNext()) {
                val chapter = Chapter()
                // Both id and zid are filled from column 3, chapterId.
                chapter.id = cursor.getLong(3)
                chapter.zid = cursor.getInt(3)
                chapter.name = cursor.getString(4)
                chapter.c_state = cursor.getInt(7)
                list.add(chapter)
            }
            cursor.close()
            return list
        }

        fun getComicImg(cid : Int) : ComicBean{
            val bean = ComicBean()
            bean.image = ArrayList()
            // Only downloaded image rows are included: localUrl is written only by
            // setComicImgState, and a row still being downloaded has none yet.
            val cursor = db!!.rawQuery("select localUrl from cache_comic_img where chapterId = '${cid}'",null)
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    // The cast holds because image was set to a fresh ArrayList just above.
                    cursor.getString(0)?.let { (bean.image as MutableList<String>).add(it) }
                }
            }
            cursor.close()
            Logger.i("getComicImg","漫画缓存返回$bean")
            return bean
        }

        /**
         * Pages with a zero book or chapter id are ignored. A page already stored for the same
         * book, chapter and index is not inserted again. New rows start at state 0 with no
         * localUrl.
         */
        fun addComicImg(comic: ComicBean) {
            if (comic.mid != 0 && comic.zid != 0) {
                if (!isComicImg(comic)) {
                    Logger.i("addComicImg","插入漫画图片")
                    val values = ContentValues()
                    values.put("bookId", comic.mid)
                    values.put("chapterId", comic.zid)
                    values.put("img_index", comic.read_page)
                    values.put("url", comic.comicPic)
                    values.put("state", 0)
                    val insert = db!!.insert("cache_comic_img", null, values)
                    Logger.i("addComicImg", "漫画缓存插入记录$insert")
                } else {
                    Logger.i("addComicImg","漫画图片已经存在")
                }
            }
        }

        /**
         * True when a row with the same bookId, chapterId and img_index (read_page) already
         * exists.
         */
        fun isComicImg(comic: ComicBean) : Boolean {
            val cursor = db!!.rawQuery("select count(_id) from cache_comic_img where bookId = '${comic.mid}' and chapterId = '${comic.zid}'" +
                    " and img_index = ${comic.read_page}", null)
            cursor.moveToFirst()
            val num = cursor.getInt(0)
            cursor.close()
            return num > 0
        }

        /**
         * Writes the expected page count to every chapter row with this chapterId, whatever its
         * book. The integer column affinity stores a numeric string such as "12" as the number 12,
         * which setComicImgState compares against.
         */
        fun updateComicChapterState(id : Int,num : String) {
            Logger.i("updateComicChapterState","修改章节数量参数${id} -- ${num}")
            val unit = db!!.execSQL("UPDATE cache_chapter SET chapter_num=? WHERE chapterId= '${id}'", arrayOf<Any>(num))
            Logger.i("updateComicChapterState","修改结果："+unit)
        }

        /**
         * Only rows for this URL still at state 0 are updated, so a repeated call leaves the
         * stored path and size unchanged. The chapter is then resolved from the first row carrying
         * this URL.
         */
        fun setComicImgState(url : String, localUrl : String, w : Int, h : Int) {
            val values = ContentValues()
            values.put("state", 1)
            values.put("localUrl", localUrl)
            values.put("width", w)
            values.put("height", h)
            val update = db!!.update("cache_comic_img", values, "url = ? and state = 0", arrayOf(url))
            Logger.i("setComicImgState","修改状态:${update}")

            var cursor = db!!.rawQuery("select chapterId from cache_comic_img where url = ?", arrayOf(url))
            if (cursor.moveToFirst()) {
                val chapterId = cursor.getInt(0)
                cursor.close()

                // 已完成的图片数是否等于章节图片总数
                cursor = db!!.rawQuery("select count(*) from (select _id,chapter_num from cache_chapter where chapterId = '${chapterId}') as cha," +
                        "(select count(_id) as img_num from cache_comic_img where chapterId = '${chapterId}' and state = 1 ) as c_img " +
                        "where cha.chapter_num = c_img.img_num",null)

                // The query cross-joins the chapter rows with a single finished-page count and
                // keeps the pairs where they are equal. With chapter_num 12, the twelfth finished
                // page gives 1 and marks the chapter; at 11 finished it gives 0. A chapter_num
                // left at 0 never matches once any page is done.
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) > 0) {
                        Logger.i("setComicImgState", "章节查询状态" + cursor.getInt(0))
                        Logger.i("setComicImgState", "修改章节ID $chapterId")

                        val chapterValues = ContentValues()
                        chapterValues.put("c_state", 1)
                        // The c_state = 0 condition makes later completions for an already
                        // finished chapter a no-op.
                        val chapterUpdate = db!!.update("cache_chapter", chapterValues, "chapterId = '${chapterId}' and c_state = 0", null)
                        Logger.i("setComicImgState", "修改章节结果 $chapterUpdate")
                    }
                    cursor.close()
                }
            } else {
                cursor.close()
            }
        }

        /**
         * A book whose bookId is already cached is skipped. The result is the new row id, used as
         * the chapters' cacheId, or 0 when the book was skipped or an exception occurred.
         * SQLiteDatabase.insert reports a failed insert as -1, which is passed through.
         */
        fun addCacheBook(book: BookBean) : Int{
            if (!selectCacheByUrl(book)) {
                try {
                    // Minute resolution with two spaces between date and time; selectAllCacheBook
                    // sorts on this exact text.
                    val formatter = SimpleDateFormat("yyyy-MM-dd  HH:mm")
                    val data = formatter.format(Date().time)
                    val values = ContentValues()
                    values.put("bookId", book.id)
                    values.put("name", book.name)
                    values.put("cache_type", book.book_read_type)
                    values.put("img_url", book.book_img)
                    values.put("add_time", data)
                    val insert = db!!.insert("cache_book", null, values)
                    Logger.i("addCacheBook","缓存插入ID ${insert}")
                    return insert.toInt()
                } catch (e : Exception) {
                    println("新增缓存失败")
                }
            }
            return 0
        }

        /**
         * De-duplicates on chapterId plus bookId. A new chapter starts with empty text, c_state 0
         * and chapter_num 0, so it counts as pending until text or all pages arrive. Returns the
         * row id, 0 when the chapter already exists, or -1 if the insert fails.
         */
        fun addCacheList(book : ChapterCacheBean) : Long{
            if (!selectChapterCache(book.chapterId,book.bookId)) {
                val values = ContentValues()
                values.put("cacheId", book.b_id)
                values.put("chapterId", book.chapterId)
                values.put("bookId", book.bookId)
                values.put("c_name", book.c_name)
                values.put("c_text", "")
                values.put("c_state", 0)
                values.put("chapter_num", 0)

                val insert = db!!.insert("cache_chapter",null,values)
                Logger.i("addCacheList","插入结果$insert")
                return insert
            }
            return 0
        }

        /**
         * Any exception is reported as false, which lets addCacheList go ahead and insert.
         */
        fun selectChapterCache(cid : Int,bookId : Int) : Boolean {
            try {
                val cursor = db!!.rawQuery("select count(_id) from cache_chapter  where chapterId = '${cid}' and bookId = '${bookId}'", null)
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val flag = cursor.getInt(0) > 0
                    cursor.close()
                    return flag
                }
            }catch (e : Exception) {

            }

            return false
        }

        /**
         * 获取章节文本内容
         */
        fun selectChapterText(chapterId : Int,bookId: Int) : Chapter {
            // Uses only the first matching row. When none exists, an empty Chapter is returned.
            val chapter = Chapter()
            val cursor = db!!.rawQuery("select c_text,c_name,chapterId from cache_chapter where chapterId = '${chapterId}' and bookId = '${bookId}'", null)
            Logger.i("selectChapterCache", cursor.count.toString())
            if (cursor.count > 0) {
                cursor.moveToFirst()
                Logger.i("selectChapterCache", "内容查询结果：" + cursor.getString(0))
                chapter.text = cursor.getString(0)
                chapter.name = cursor.getString(1)
                chapter.zid = cursor.getInt(2)
                cursor.close()
            } else {
                cursor.close()
            }
            return chapter
        }

        /**
         * True only when stored text is non-empty. Chapters are inserted with "", so this stays
         * false until updateChapterCache writes text, and a null c_text ends in the catch and
         * gives false.
         */
        fun selectTextCache(cid : Int,bookId: Int) : Boolean {
            try {
                val cursor = db!!.rawQuery("select c_text from cache_chapter where chapterId = '${cid}' and bookId = '${bookId}'", null)
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val flag = cursor.getString(0).length > 0
                    cursor.close()
                    return flag
                }
            } catch (e : Exception) {
                Logger.i(TAG,"")
            }
            return false
        }

        /**
         * Matches on chapterId alone and checks the first row found. Any positive c_state counts
         * as cached.
         */
        fun selectComicCache(cid : Int) : Boolean{
            try {
                val cursor = db!!.rawQuery("select c_state from cache_chapter where chapterId = '${cid}'", null)
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val flag = cursor.getInt(0) > 0
                    cursor.close()
                    return flag
                }
            } catch (e : Exception) {
                Logger.i(TAG,"")
            }
            return false
        }



        /**
         * The match is on bookId only; the book's URL fields play no part.
         */
        fun selectCacheByUrl(book: BookBean) : Boolean{
            val cursor = db!!.rawQuery("select count(_id) from cache_book where bookId = '${book.id}' ", null)
            cursor.moveToFirst()
            val num : Int = cursor.getInt(0)
            cursor.close()
            return num > 0
        }

        /**
         * 更新内容
         */
        fun updateChapterCache(id : Int,bookId : Int,text : String) : Boolean{
            // Stores the text and marks the chapter finished in one statement, with the text bound
            // as a parameter.
            val unit = db!!.execSQL("UPDATE cache_chapter SET c_text=? , c_state = 1 WHERE chapterId='${id}' and bookId = '${bookId}'", arrayOf<Any>(text))
            Logger.i("updateChapterCache","修改结果："+unit)
            // Reads the row back by chapterId alone, only so it can be logged.
            var cursor = db!!.rawQuery("select c_text,c_state from cache_chapter where chapterId='${id}' ", null)
            if (cursor != null) {
                cursor.moveToFirst()
                Logger.i("updateChapterCache","  内容："+cursor.getString(0)+"  状态： "+cursor.getInt(1))
                cursor.close()
            }

            return false
        }

        /**
         * True while any chapter under this cache row is still pending. For 5 chapters with 4
         * finished, the count is 1 and the result is true.
         */
        fun selectChapterIsCache(caId : Int) : Boolean {
            val cursor = db!!.rawQuery("select count(_id) from cache_chapter where cacheId = '${caId}' and c_state = 0 ", null)
            cursor.moveToFirst()
            val num = cursor.getInt(0)
            cursor.close()
            return num > 0
        }
    }

}
