package com.welsanex.book.services

import android.app.IntentService
import android.content.Intent
import com.welsanex.book.net.RClient
import com.welsanex.book.net.RequestBean
import com.welsanex.book.net.ServiceApi
import com.welsanex.book.net.ServiceImpl
import com.welsanex.book.utils.Logger
import com.welsanex.book.utils.SqlDataUtils

/**
 * Downloads a cached novel: for the book in extra "id" it fetches, through book/read, the text of every
 * chapter row that BookReadActivity's download button wrote and that is still pending (c_state 0),
 * and stores it with SqlDataUtils.updateChapterCache, which marks the row done. Requests run one after
 * the other on the service's worker thread.
 */
class CatchService : IntentService("CatchService") {

    override fun onHandleIntent(intent: Intent?) {
        val bookId = intent?.getIntExtra("id", 0) ?: 0
        val cacheId = SqlDataUtils.selectCacheById(bookId).id.toInt()
        if (cacheId == 0) return
        val api = RClient.getService(ServiceApi::class.java)
        for (chapter in SqlDataUtils.selectChapterCacheList(cacheId)) {
            if (chapter.c_state != 0) continue
            try {
                val params = HashMap<String, Any>(RequestBean().getMap())
                params["bid"] = bookId
                params["zid"] = chapter.zid
                params["auto"] = 0
                val result = api.getChapterRead(params).blockingFirst()
                val text = result.data?.text ?: ""
                if (result.code == ServiceImpl.SUCCESS && text != "") {
                    SqlDataUtils.updateChapterCache(chapter.zid, bookId, text)
                } else {
                    Logger.i("CatchService", "章节${chapter.zid}未缓存: ${result.msg}")
                }
            } catch (e: Exception) {
                Logger.i("CatchService", "章节${chapter.zid}下载异常: ${e.message}")
            }
        }
    }
}
