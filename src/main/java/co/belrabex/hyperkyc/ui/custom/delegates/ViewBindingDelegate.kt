/*
 * Caches one binding for each fragment view and rebuilds it when the fragment gets a new view.
 * Reading it while the fragment has no view throws, through requireView.
 */
package co.belrabex.hyperkyc.ui.custom.delegates

import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty

/** The binding of the fragment's current view, made by [bind] once for each view. */
fun <T : Any> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> {
    var boundView: View? = null
    lateinit var binding: T
    return ReadOnlyProperty { fragment, _ ->
        val view = fragment.requireView()
        if (view !== boundView) {
            binding = bind(view)
            boundView = view
        }
        binding
    }
}
