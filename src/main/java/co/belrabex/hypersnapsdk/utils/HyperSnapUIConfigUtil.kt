/*
 * Applies the launch's UI config to single views. Each setter reads the current uiConfig and
 * changes its view only where the config holds a usable value. A screen keeps its own look for
 * anything left unset or invalid.
 */
package co.belrabex.hypersnapsdk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import co.belrabex.hypersnapsdk.model.UIConfig
import com.google.android.material.button.MaterialButton

/**
 * Applies the UI config that the flow was launched with to the SDK's views.
 */
object HyperSnapUIConfigUtil {

    /**
     * One shared instance for the whole process, which the flow activity replaces on each launch.
     * A screen styled later reads the latest launch's config.
     */
    var uiConfig = UIConfig()

    /**
     * A getter, not a copy, so it always follows the current uiConfig.
     */
    private val colors get() = uiConfig.colors

    /**
     * Null, or anything other than # followed by six or eight hex digits, yields null, and the
     * caller then skips the change. Eight digits are read alpha first.
     */
    private fun color(hex: String?) =
        hex?.takeIf { it.matches(Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) }?.let(Color::parseColor)

    private fun TextView.textColor(hex: String?) = color(hex)?.let { setTextColor(it) }

    private fun TextView.textSize(sp: Float?) = sp?.let { setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }

    /**
     * An unknown or null alignment returns before assigning, so the view keeps its gravity. A
     * known alignment replaces the whole gravity value.
     */
    private fun TextView.alignment(alignment: String?) {
        gravity = when (alignment) {
            "left" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> return
        }
    }

    private fun MaterialButton.background(hex: String?) =
        color(hex)?.let { backgroundTintList = ColorStateList.valueOf(it) }

    private fun MaterialButton.border(hex: String?) = color(hex)?.let {
        strokeColor = ColorStateList.valueOf(it)
        // Only a button without a stroke gets one, about 1dp wide. Density 2.75 gives 2px, and
        // density 0.75 truncates to 0, which is raised to 1.
        if (strokeWidth == 0) strokeWidth = (resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }

    private fun MaterialButton.radius() = uiConfig.buttonBorderRadius?.let {
        // Converts dp to pixels and truncates: 8 at density 2.625 is 21px.
        cornerRadius = (it * resources.displayMetrics.density).toInt()
    }

    /** The typeface of the font family [font] at [weight]; bold for "semiBold" and "bold". */
    fun getFont(context: Context, font: String, weight: String): Typeface =
        Typeface.create(font, if (weight == "bold" || weight == "semiBold") Typeface.BOLD else Typeface.NORMAL)

    fun setTitleTextColor(view: TextView) = view.textColor(colors.titleTextColor)
    fun setTitleTextSize(view: TextView) = view.textSize(uiConfig.fontSize.titleSize)
    fun setTitleTextAlignment(view: TextView) = view.alignment(uiConfig.titleTextAlignment)
    fun setTitleTextFont(view: TextView, context: Context) {
        view.typeface = getFont(context, uiConfig.font.titleText, uiConfig.fontWeight.titleWeight)
    }

    fun setDescTextColor(view: TextView) = view.textColor(colors.descriptionTextColor)
    fun setDescTextSize(view: TextView) = view.textSize(uiConfig.fontSize.descSize)
    fun setDescTextAlignment(view: TextView) = view.alignment(uiConfig.descTextAlignment)
    fun setDescTextFont(view: TextView, context: Context) {
        view.typeface = getFont(context, uiConfig.font.descText, uiConfig.fontWeight.descWeight)
    }

    fun setPrimaryButtonBackgroundColor(view: MaterialButton) = view.background(colors.primaryButtonBackgroundColor)
    fun setPrimaryButtonBorderColor(view: MaterialButton) = view.border(colors.primaryButtonBorderColor)
    fun setPrimaryButtonTextColor(view: MaterialButton) = view.textColor(colors.primaryButtonTextColor)
    /**
     * Primary and secondary buttons share one font, size and corner radius; only their colours
     * differ.
     */
    fun setPrimaryButtonFont(view: MaterialButton, context: Context) = setButtonFont(view, context)
    fun setPrimaryButtonTextSize(view: MaterialButton) = view.textSize(uiConfig.fontSize.buttonSize)
    fun setPrimaryButtonBorderRadius(view: MaterialButton) = view.radius()

    fun setSecondaryButtonBackgroundColor(view: MaterialButton) = view.background(colors.secondaryButtonBackgroundColor)
    fun setSecondaryButtonBorderColor(view: MaterialButton) = view.border(colors.secondaryButtonBorderColor)
    fun setSecondaryButtonTextColor(view: MaterialButton) = view.textColor(colors.secondaryButtonTextColor)
    fun setSecondaryButtonFont(view: MaterialButton, context: Context) = setButtonFont(view, context)
    fun setSecondaryButtonTextSize(view: MaterialButton) = view.textSize(uiConfig.fontSize.buttonSize)
    fun setSecondaryButtonBorderRadius(view: MaterialButton) = view.radius()

    private fun setButtonFont(view: MaterialButton, context: Context) {
        view.typeface = getFont(context, uiConfig.font.buttonText, uiConfig.fontWeight.buttonWeight)
    }
}
