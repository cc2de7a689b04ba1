package com.welsanex.book.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.welsanex.book.bean.InitBean
import com.welsanex.book.bean.User
import java.io.File

/**
 * App-wide state (the user, the init config, the handler registry) and small view helpers.
 * Fields and their getX() forms both serve callers.
 */
object QUtils {

    @JvmField
    var user: User = User()

    @JvmField
    var initBean: InitBean? = null

    /** Handlers of the live screens by key (see BaseActivity/BaseFragment.addHandler). */
    @JvmField
    val handlers: MutableMap<String, Handler> = HashMap()

    /** True while the app has left the start screen for the main screen. */
    private var appState = false

    fun getUser(): User = user

    fun setUser(user: User) {
        this.user = user
    }

    fun getInitBean(): InitBean? = initBean

    fun setInitBean(bean: InitBean?) {
        initBean = bean
    }

    fun getHandlers(): MutableMap<String, Handler> = handlers

    fun setApp_state(state: Boolean) {
        appState = state
    }

    fun dip2px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun dip2px(context: Context, dp: Int): Int {
        return dip2px(context, dp.toFloat())
    }

    /** A rounded rectangle: radius in dp, fill colour a colour resource. */
    fun getGradientDrawable(context: Context, radius: Int, color: Int): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = dip2px(context, radius).toFloat()
        drawable.setColor(ContextCompat.getColor(context, color))
        return drawable
    }

    /** The same with a stroke of strokeWidth dp in the colour resource strokeColor. */
    fun getGradientDrawable(context: Context, radius: Int, color: Int, strokeWidth: Int, strokeColor: Int): GradientDrawable {
        val drawable = getGradientDrawable(context, radius, color)
        drawable.setStroke(dip2px(context, strokeWidth), ContextCompat.getColor(context, strokeColor))
        return drawable
    }

    fun loadImage(iv: ImageView, url: String?, transformation: Transformation<Bitmap>) {
        Glide.with(iv).load(url).transform(transformation).into(iv)
    }

    fun loadImage(iv: ImageView, res: Int, transformation: Transformation<Bitmap>) {
        Glide.with(iv).load(res).transform(transformation).into(iv)
    }

    /** placeholder: a drawable resource shown while loading and on failure, or null for none. */
    fun loadImage(iv: ImageView, url: String?, transformation: Transformation<Bitmap>, placeholder: Int?) {
        var request = Glide.with(iv).load(url).transform(transformation)
        if (placeholder != null) {
            request = request.placeholder(placeholder).error(placeholder)
        }
        request.into(iv)
    }

    fun loadComicImage(iv: ImageView, url: String) {
        Glide.with(iv).load(url).into(iv)
    }

    /**
     * Loads a comic picture scaled to width, sizes the view to it and records that size under the
     * url (SqlDataUtils.setImgData), so the next bind can size the view before the picture arrives.
     */
    fun loadComicImage(iv: ImageView, url: String, width: Int) {
        Glide.with(iv).asBitmap().load(url).override(width, Target.SIZE_ORIGINAL).into(object : CustomViewTarget<ImageView, Bitmap>(iv) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val height = resource.height * width / resource.width
                SqlDataUtils.setImgData(url, width, height)
                val params = iv.layoutParams
                params.width = width
                params.height = height
                iv.layoutParams = params
                iv.setImageBitmap(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                iv.setImageDrawable(errorDrawable)
            }

            override fun onResourceCleared(placeholder: Drawable?) {
                iv.setImageDrawable(placeholder)
            }
        })
    }

    /** Dims (alpha < 1) or restores (1) the window behind a popup. */
    fun setBackgroundAlpha(alpha: Float, activity: Activity) {
        val params = activity.window.attributes
        params.alpha = alpha
        activity.window.attributes = params
    }

    /** Shows score followed by "分", the unit in size sp. */
    fun setScoreSize(tv: TextView, score: String, size: Int = 12) {
        val text = SpannableString(score + "分")
        text.setSpan(AbsoluteSizeSpan(size, true), score.length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = text
    }

    /** Shows value with its last unitLength characters (the unit, e.g. "万") in size sp. */
    fun setScoreSize2(tv: TextView, value: String, size: Int, unitLength: Int) {
        val text = SpannableString(value)
        val start = (value.length - unitLength).coerceAtLeast(0)
        text.setSpan(AbsoluteSizeSpan(size, true), start, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = text
    }

    /** Lights one star for each 2 points of a score out of 10; the others are faded. */
    fun setStar(activity: Activity, stars: MutableList<ImageView>, score: String) {
        val value = score.toFloatOrNull() ?: 0f
        for (i in stars.indices) {
            stars[i].alpha = if (value >= (i + 1) * 2 - 1) 1f else 0.3f
        }
    }

    /** The number of lines the text of tv takes at width px. */
    fun getTextViewLines(tv: TextView, width: Int): Int {
        val text = tv.text ?: ""
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, tv.paint, width.coerceAtLeast(1))
            .setLineSpacing(tv.lineSpacingExtra, tv.lineSpacingMultiplier)
            .setIncludePad(tv.includeFontPadding)
            .build()
        return layout.lineCount
    }

    fun isEmpty(text: String?): Boolean {
        return TextUtils.isEmpty(text)
    }

    /** The device id; where the system refuses it, the Android id. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String {
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
        } catch (e: Exception) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
    }

    /** Clears the downloaded books and comics (database and comic pictures) and the app's cached files. */
    fun clearAllCache(context: Context) {
        SqlDataUtils.deleteAllCache()
        deleteFiles(File(context.filesDir, "comic"))
        deleteFiles(context.cacheDir)
        deleteFiles(context.externalCacheDir)
    }

    private fun deleteFiles(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Where the update APK is downloaded to and installed from. */
    fun getApkPath(context: Context): String? {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        return File(dir, "update.apk").absolutePath
    }
}
