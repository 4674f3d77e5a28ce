/*
 * Walks an activity's view tree depth first and prints one line per visible text, field, check
 * control and button, with two more spaces of indent per level. A view that is not VISIBLE hides
 * its whole subtree.
 */
package start

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

/** Prints what an activity shows: each visible text, field and button, in screen order. */
object Screen {
    @JvmStatic
    fun print(title: String, activity: Activity) {
        println("== $title: ${activity.javaClass.simpleName}")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // Order matters: CompoundButton extends Button, which extends TextView, so the narrower
        // checks must come first.
        val line = when (view) {
            is TextInputLayout -> "[field] ${view.hint ?: ""} = '${view.editText?.text ?: ""}'" +
                (if (view.isEnabled) "" else " (disabled)")
            is CompoundButton -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
            is android.widget.Button -> "<${view.text}>"
            is TextView -> view.text.takeIf { it.isNotBlank() }?.toString()
            else -> null
        }
        line?.let { println("$indent$it") }
        // A field's inner views are skipped, since its hint and text are already printed on its
        // own line.
        if (view is ViewGroup && view !is TextInputLayout) {
            for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
        }
    }
}
