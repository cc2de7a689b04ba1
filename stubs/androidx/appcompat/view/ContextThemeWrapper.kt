// Stand-in for AppCompat's ContextThemeWrapper, which is not on the class path. Glide's
// DrawableDecoderCompat names it (an optional dependency that Glide guards with try/catch); HotSpot's
// verifier, unlike ART, loads it when linking that class, so without it every Glide placeholder fails
// with NoClassDefFoundError. Glide falls back to the framework's drawables when AppCompat's are missing.
package androidx.appcompat.view

import android.content.Context
import android.content.res.Resources

open class ContextThemeWrapper(base: Context, theme: Resources.Theme) : android.view.ContextThemeWrapper(base, theme)
