package com.welsanex.book.services

import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.welsanex.book.bean.Chapter
import com.welsanex.book.bean.ComicBean
import com.welsanex.book.net.RClient
import com.welsanex.book.net.ResponseCallBack
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.SqlDataUtils
import java.io.File
import java.net.URL

/**
 * Downloads the images of every cached chapter of a comic (extra "id") that is not yet complete.
 * The chapter rows come from the reader's download button. Each chapter's images are fetched
 * through comic/pic, saved under files/comic/<id>/, and recorded in cache_comic_img, so the
 * reader shows the chapter from local files.
 */
class ComicDownloadService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val comicId = intent?.getIntExtra("id", 0) ?: 0
        val book = SqlDataUtils.selectCacheById(comicId)
        if (comicId == 0 || book.id.toInt() == 0) {
            stopSelf(startId)
        } else {
            // c_state 1 marks a chapter whose images are all stored
            val chapters = SqlDataUtils.selectChapterCacheList(book.id.toInt()).filter { it.c_state == 0 }
            downloadChapter(comicId, chapters, 0, startId)
        }
        return START_NOT_STICKY
    }

    // Chapters are fetched one after another; the last one stops the service.
    private fun downloadChapter(comicId: Int, chapters: List<Chapter>, i: Int, startId: Int) {
        if (i >= chapters.size) {
            stopSelf(startId)
            return
        }
        val zid = chapters[i].zid
        val map = mutableMapOf<String, Any>()
        map["id"] = comicId
        map["zid"] = zid
        RClient.getImpl(this, false).cartoonChapterContent(map, object : ResponseCallBack<ComicBean>() {
            override fun success(resultBean: ComicBean?) {
                val images = resultBean?.image ?: ArrayList()
                SqlDataUtils.updateComicChapterState(zid, images.size.toString())
                Thread {
                    saveImages(comicId, zid, images)
                    handler.post { downloadChapter(comicId, chapters, i + 1, startId) }
                }.start()
            }

            override fun fail(msg: String?) {
                Logger.i("ComicDownloadService", "章节下载失败 $zid $msg")
                downloadChapter(comicId, chapters, i + 1, startId)
            }
        })
    }

    private fun saveImages(comicId: Int, zid: Int, images: List<String>) {
        val dir = File(filesDir, "comic/$comicId")
        dir.mkdirs()
        for ((index, url) in images.withIndex()) {
            try {
                val file = File(dir, "${zid}_$index")
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(file.absolutePath, options)
                val img = ComicBean()
                img.mid = comicId
                img.zid = zid
                img.read_page = index
                img.comicPic = url
                SqlDataUtils.addComicImg(img)
                SqlDataUtils.setComicImgState(url, file.absolutePath, options.outWidth, options.outHeight)
            } catch (e: Exception) {
                Logger.i("ComicDownloadService", "图片下载失败 $url")
            }
        }
    }
}
