/*
 * Rounds a picture's corners in two steps. Glide's TransformationUtils first centre-crops it to
 * outWidth by outHeight. The crop is then painted through a BitmapShader along a rounded path into
 * a bitmap taken from the pool. equals, hashCode and updateDiskCacheKey are all built from the
 * pixel radius and cornerType, so Glide's caches keep each variant apart.
 */
package com.welsanex.book.other

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Crops the picture to the view (centre crop) and rounds the corners that cornerType names by
 * radius dp.
 */
class GlideRoundedCornersTransform(context: Context, radius: Float, private val cornerType: CornerType) :
    BitmapTransformation() {

    enum class CornerType {
        ALL, RIGHT
    }

    /**
     * Converted from dp to px once. For example, 8 dp at density 2.0 gives 16 px, so cache keys
     * also differ by screen density.
     */
    private val radius: Float = radius * context.resources.displayMetrics.density

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val source = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        val result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
        // With alpha on, the corners outside the path stay transparent instead of being filled.
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val r = radius
        // x/y pairs: top-left, top-right, bottom-right, bottom-left
        val radii = when (cornerType) {
            CornerType.ALL -> floatArrayOf(r, r, r, r, r, r, r, r)
            // Only the right-hand corners are rounded; the left-hand ones stay square.
            CornerType.RIGHT -> floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
        }
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radii, Path.Direction.CW)
        Canvas(result).drawPath(path, paint)
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Two instances with the same px radius and type are equal, so they share cache entries.
        return other is GlideRoundedCornersTransform && other.radius == radius && other.cornerType == cornerType
    }

    override fun hashCode(): Int {
        return ID.hashCode() * 31 + radius.hashCode() * 7 + cornerType.ordinal
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update((ID + radius + cornerType).toByteArray(CHARSET))
    }

    companion object {
        private const val ID = "com.welsanex.book.other.GlideRoundedCornersTransform"
    }
}
