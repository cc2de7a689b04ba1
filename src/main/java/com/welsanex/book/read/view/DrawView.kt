package com.welsanex.book.read.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Message
import android.util.TypedValue
import com.welsanex.book.bean.Chapter
import com.welsanex.book.read.bean.ReadConfig
import com.welsanex.book.utils.QUtils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The drawing engine of the novel reader. It splits a chapter's text into pages by the text size and
 * line spacing of ReadConfig and the size of pageWidget's page, and draws the current page with the
 * chapter name, page number, battery and time into the widget's bitmap.
 *
 * The chapters are the reader's own list: a chapter counts as loaded when it has text or is the object
 * handed over by openBook/addChapter (a refilled list is loaded again). When a page turn needs a
 * neighbouring chapter that is not loaded, it sends message 1003 with arg1 = chapter index to the
 * "read" handler, whose answer arrives as addChapter; coin chapters are not preloaded (bought only
 * when the reader turns into them). prePage/nextPage return 0 when the page turned, 1 on the
 * first/last page of the book and 2 while the chapter is still loading.
 */
class DrawView(private val context: Context, private val advHeight: Int) {

    /** One page: the text offset it starts at, its lines, and on a chapter's first page the title. */
    private class Page(val start: Int, val title: List<String>?) {
        val lines = ArrayList<String>()
    }

    lateinit var pageWidget: BookPageWidget
    private var chapters: MutableList<Chapter> = ArrayList()
    private val pages = HashMap<Int, List<Page>>()
    private val added = HashSet<Chapter>()
    private val requested = HashSet<Int>()
    private var opened = false
    private var pageIndex = 0
    private var battery = 100
    private var showAd = false
    private var builtFor = ""

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val widths = HashMap<Float, HashMap<Char, Float>>()
    private val timeFormat = SimpleDateFormat("HH:mm")

    var chapterIndex = 0
        private set

    /** zid of the chapter on screen, 0 before one is open. */
    val currentId: Int
        get() = if (opened && chapterIndex < chapters.size) chapters[chapterIndex].zid else 0

    /** Index in the chapter list of the chapter on screen. */
    val currentPosition: Int
        get() = chapterIndex

    /** Page within the chapter, from 1. */
    val pageNum: Int
        get() = pageIndex + 1

    /** On the first page of a chapter that has a chapter before it. */
    val isBeforePage: Boolean
        get() = opened && pageIndex == 0 && chapterIndex > 0

    /** On the last page of a chapter that has a chapter after it. */
    val isLastPage: Boolean
        get() = opened && pageIndex == pagesOf(chapterIndex).size - 1 && chapterIndex < chapters.size - 1

    init {
        ReadConfig.init(context)
        titlePaint.isFakeBoldText = true
    }

    /** Forgets the open chapter and the page splits; the next openBook starts on page 1. */
    fun initState() {
        opened = false
        pageIndex = 0
        pages.clear()
        added.clear()
        requested.clear()
    }

    /** After the page was resized: split again, and with reset go to page index page; draws it. */
    fun initData(reset: Boolean, page: Int) {
        if (reset) {
            pages.clear()
            builtFor = ""
        }
        pageIndex = page
        draw()
    }

    /**
     * Opens chapter pos of list. Opening the chapter already on screen again keeps the page, so a
     * second answer for the same chapter does not move the reader back to page 1.
     */
    fun openBook(list: MutableList<Chapter>, pos: Int, isOpen: Boolean) {
        val same = opened && list === chapters && pos == chapterIndex
        chapters = list
        chapterIndex = pos
        pages.remove(pos)
        added.add(list[pos])
        opened = true
        if (!same) pageIndex = 0
        draw()
    }

    /** The text of chapter pos has arrived in the list. */
    fun addChapter(pos: Int) {
        pages.remove(pos)
        chapters.getOrNull(pos)?.let { added.add(it) }
        requested.remove(pos)
        if (opened && pos == chapterIndex) draw()
    }

    fun refresh() {
        draw()
    }

    /** Splits again with the new text size or spacing and stays near the same text. */
    fun changeSize(position: Int, redraw: Boolean) {
        if (redraw) draw()
    }

    /** A turn is never left half done, so the current page is only drawn again. */
    fun cancelPage() {
        draw()
    }

    fun nextPage(): Int {
        if (!opened) return 2
        if (pageIndex < pagesOf(chapterIndex).size - 1) {
            pageIndex++
        } else {
            val next = chapterIndex + 1
            if (next >= chapters.size) return 1
            if (!loaded(next)) {
                request(next)
                return 2
            }
            chapterIndex = next
            pageIndex = 0
        }
        draw()
        if (pageIndex == pagesOf(chapterIndex).size - 1) preload(chapterIndex + 1)
        return 0
    }

    fun prePage(): Int {
        if (!opened) return 2
        if (pageIndex > 0) {
            pageIndex--
        } else {
            val pre = chapterIndex - 1
            if (pre < 0) return 1
            if (!loaded(pre)) {
                request(pre)
                return 2
            }
            chapterIndex = pre
            pageIndex = pagesOf(pre).size - 1
        }
        draw()
        if (pageIndex == 0) preload(chapterIndex - 1)
        return 0
    }

    fun updateBattery(level: Int) {
        battery = level
        draw()
    }

    fun updateTime() {
        draw()
    }

    fun setShowAdState(show: Boolean) {
        showAd = show
    }

    fun destroy() {
        initState()
    }

    private fun loaded(index: Int): Boolean {
        return chapters[index] in added || chapters[index].text.isNotEmpty()
    }

    private fun preload(index: Int) {
        if (index < 0 || index >= chapters.size || loaded(index) || index in requested || chapters[index].pay in 2..3) return
        requested.add(index)
        request(index)
    }

    private fun request(index: Int) {
        val handler = QUtils.handlers["read"] ?: return
        val message = Message.obtain()
        message.what = 1003
        message.arg1 = index
        handler.sendMessage(message)
    }

    private fun dp(v: Float): Float = v * context.resources.displayMetrics.density

    private fun sp(v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, context.resources.displayMetrics)

    private fun pagesOf(index: Int): List<Page> {
        return pages.getOrPut(index) { split(chapters[index]) }
    }

    /** Sets the paints from ReadConfig; a new page size, text size or spacing drops the old splits. */
    private fun applyConfig() {
        textPaint.textSize = sp(ReadConfig.tvSize.toFloat())
        titlePaint.textSize = textPaint.textSize * 1.4f
        infoPaint.textSize = sp(12f)
        val color = context.getColor(ReadConfig.textColor)
        textPaint.color = color
        titlePaint.color = color
        infoPaint.color = color
        val key = "${pageWidget.pageWidth}x${pageWidget.pageHeight}:${ReadConfig.tvSize}:${ReadConfig.spaceIndex}"
        if (key == builtFor) return
        builtFor = key
        val offset = pages[chapterIndex]?.getOrNull(pageIndex)?.start
        pages.clear()
        if (opened && offset != null && chapterIndex < chapters.size) {
            pageIndex = Math.max(0, pagesOf(chapterIndex).indexOfLast { it.start <= offset })
        }
    }

    private fun contentTop(): Float = dp(16f) + infoPaint.textSize + dp(12f)

    private fun contentBottom(): Float = pageWidget.pageHeight - dp(16f) - infoPaint.textSize - dp(12f)

    private fun split(chapter: Chapter): List<Page> {
        val width = pageWidget.pageWidth - 2 * dp(16f)
        val lineHeight = textPaint.textSize * ReadConfig.lineSpace
        val contentHeight = contentBottom() - contentTop()
        val title = wrap(chapter.name, titlePaint, width, 0).map { it.first }
        val lines = ArrayList<Pair<String, Int>>()
        var offset = 0
        for (paragraph in chapter.text.split("\n")) {
            val p = paragraph.trim()
            if (p.isNotEmpty()) {
                lines.addAll(wrap("\u3000\u3000" + p, textPaint, width, offset + paragraph.indexOf(p)))
            }
            offset += paragraph.length + 1
        }
        val result = ArrayList<Page>()
        var page = Page(0, title)
        var room = ((contentHeight - title.size * titlePaint.textSize * 1.5f - lineHeight) / lineHeight).toInt()
        for (line in lines) {
            if (page.lines.size >= Math.max(1, room)) {
                result.add(page)
                page = Page(line.second, null)
                room = (contentHeight / lineHeight).toInt()
            }
            page.lines.add(line.first)
        }
        result.add(page)
        return result
    }

    /** Breaks text into lines no wider than width; each line comes with its offset from base. */
    private fun wrap(text: String, paint: Paint, width: Float, base: Int): List<Pair<String, Int>> {
        val cache = widths.getOrPut(paint.textSize) { HashMap() }
        val out = ArrayList<Pair<String, Int>>()
        var start = 0
        var w = 0f
        for (i in text.indices) {
            val cw = cache.getOrPut(text[i]) { paint.measureText(text[i].toString()) }
            if (w + cw > width && i > start) {
                out.add(Pair(text.substring(start, i), base + start))
                start = i
                w = 0f
            }
            w += cw
        }
        if (start < text.length) out.add(Pair(text.substring(start), base + start))
        return out
    }

    private fun draw() {
        if (!::pageWidget.isInitialized) return
        applyConfig()
        val bitmap = pageWidget.pageBitmap ?: return
        val canvas = Canvas(bitmap)
        canvas.drawColor(context.getColor(ReadConfig.bgColor))
        if (opened && chapterIndex < chapters.size) {
            val list = pagesOf(chapterIndex)
            pageIndex = Math.min(pageIndex, list.size - 1)
            drawPage(canvas, chapters[chapterIndex], list[pageIndex], list.size)
        }
        pageWidget.invalidate()
    }

    private fun drawPage(canvas: Canvas, chapter: Chapter, page: Page, count: Int) {
        val margin = dp(16f)
        val width = pageWidget.pageWidth.toFloat()
        val lineHeight = textPaint.textSize * ReadConfig.lineSpace
        // Header: the chapter name.
        canvas.drawText(chapter.name, margin, margin + infoPaint.textSize, infoPaint)
        var y = contentTop()
        page.title?.forEach {
            y += titlePaint.textSize * 1.5f
            canvas.drawText(it, margin, y, titlePaint)
        }
        if (page.title != null) y += lineHeight
        for (line in page.lines) {
            canvas.drawText(line, margin, y + textPaint.textSize, textPaint)
            y += lineHeight
        }
        // Footer: battery, time and page number.
        val baseline = pageWidget.pageHeight - margin
        val bw = dp(22f)
        val bh = dp(11f)
        val top = baseline - bh
        infoPaint.style = Paint.Style.STROKE
        canvas.drawRect(margin, top, margin + bw, baseline, infoPaint)
        infoPaint.style = Paint.Style.FILL
        canvas.drawRect(margin + bw, top + bh / 4, margin + bw + dp(2f), baseline - bh / 4, infoPaint)
        canvas.drawRect(margin + dp(2f), top + dp(2f), margin + dp(2f) + (bw - dp(4f)) * battery / 100, baseline - dp(2f), infoPaint)
        canvas.drawText(timeFormat.format(Date()), margin + bw + dp(10f), baseline, infoPaint)
        val number = "${pageIndex + 1}/$count"
        canvas.drawText(number, width - margin - infoPaint.measureText(number), baseline, infoPaint)
    }
}
