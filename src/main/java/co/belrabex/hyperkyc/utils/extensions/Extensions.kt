/*
 * Small helpers for views, units, colours and logging.
 */
package co.belrabex.hyperkyc.utils.extensions

import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.ViewGroup

data class Margin(val top: Int = 0, val bottom: Int = 0, val start: Int = 0, val end: Int = 0)

/** Sets the margin on the view's layout params; the view must already be in its parent. */
fun View.addMargin(margin: Margin?) {
    margin ?: return
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.setMargins(margin.start, margin.top, margin.end, margin.bottom)
        // These are set after setMargins so that start and end follow the layout direction.
        // Assigning the params back makes the view lay out again.
        it.marginStart = margin.start
        it.marginEnd = margin.end
        layoutParams = it
    }
}

fun Int.asColorStateList(): ColorStateList = ColorStateList.valueOf(this)

/**
 * Uses the system density and truncates: 3.dp at density 2.625 is 7.875, which becomes 7.
 */
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Matches the whole string against six or eight hex digits after #, so #FF0000 passes and #F00
 * does not.
 */
fun String.isValidHexColor() = matches(Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})"))

fun String?.nullIfBlank() = if (isNullOrBlank()) null else this

/** The entry name of the view's id, such as btnPositive. */
fun View.resName(): String = resources.getResourceEntryName(id)

/**
 * Anonymous classes have an empty simple name, so the tag falls back to the tail of the binary
 * name, such as Outer$1.
 */
private val Any.logTag: String get() = javaClass.simpleName.ifEmpty { javaClass.name.substringAfterLast('.') }

fun Any.log(message: String) = Log.v(logTag, message)

fun Any.logD(message: String) = Log.d(logTag, message)

fun Any.logI(message: String) = Log.i(logTag, message)

fun Any.logW(message: String) = Log.w(logTag, message)
