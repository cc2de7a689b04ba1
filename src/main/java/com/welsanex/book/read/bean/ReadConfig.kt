package com.welsanex.book.read.bean

import android.content.Context
import android.content.SharedPreferences
import com.welsanex.book.R

/**
 * The reader's settings: text size, line spacing, theme, page-turn mode and night mode. They are kept
 * in the SharedPreferences "read_config", so they survive a restart. init must run before the values
 * are read; until then the defaults apply.
 */
object ReadConfig {
    private const val MIN_SIZE = 12
    private const val MAX_SIZE = 30
    private const val NORMAL_SIZE = 18
    private const val SIZE_STEP = 2

    // Index 0 to 4 of the theme buttons; the colours are resources, read with getColor.
    private val themes = intArrayOf(
        R.color.read_theme_1, R.color.read_theme_2, R.color.read_theme_3, R.color.read_theme_4, R.color.read_theme_5
    )

    // Index 0 to 2 of the spacing buttons: many, in, less.
    private val spaces = floatArrayOf(2.0f, 1.6f, 1.3f)

    private var prefs: SharedPreferences? = null

    /** Text size in sp. */
    var tvSize = NORMAL_SIZE
        private set
    var spaceIndex = 1
        private set
    var themeIndex = 0
        private set
    var night = false
        private set
    private var mode = 0

    /** 0 to 3, the index of the page-turn buttons. */
    val pageMode: Int
        get() = mode

    /** Colour resource id of the page background. */
    val bgColor: Int
        get() = if (night) R.color.read_night else themes[themeIndex]

    /** Colour resource id of the page text. */
    val textColor: Int
        get() = if (night) R.color.read_text_night else R.color.read_text

    /** Line height as a multiple of the text size. */
    val lineSpace: Float
        get() = spaces[spaceIndex]

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("read_config", Context.MODE_PRIVATE)
        prefs = p
        tvSize = p.getInt("tvSize", NORMAL_SIZE)
        spaceIndex = p.getInt("space", 1)
        themeIndex = p.getInt("theme", 0)
        night = p.getBoolean("night", false)
        mode = p.getInt("pageMode", 0)
    }

    private fun save() {
        prefs?.edit()?.putInt("tvSize", tvSize)?.putInt("space", spaceIndex)?.putInt("theme", themeIndex)
            ?.putBoolean("night", night)?.putInt("pageMode", mode)?.apply()
    }

    /** False when the size is already the smallest. */
    fun reduceTvSize(): Boolean {
        if (tvSize - SIZE_STEP < MIN_SIZE) return false
        tvSize -= SIZE_STEP
        save()
        return true
    }

    /** False when the size is already the largest. */
    fun plusTvSize(): Boolean {
        if (tvSize + SIZE_STEP > MAX_SIZE) return false
        tvSize += SIZE_STEP
        save()
        return true
    }

    /** False when the size is already the normal one. */
    fun normalTvSize(): Boolean {
        if (tvSize == NORMAL_SIZE) return false
        tvSize = NORMAL_SIZE
        save()
        return true
    }

    /** False when nothing changed. */
    fun setSpace(index: Int): Boolean {
        if (index == spaceIndex) return false
        spaceIndex = index
        save()
        return true
    }

    fun setTheme(index: Int) {
        themeIndex = index
        save()
    }

    fun setPageMode(index: Int) {
        mode = index
        save()
    }

    fun changeNightLight() {
        night = !night
        save()
    }
}
