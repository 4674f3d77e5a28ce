/*
 * Serializable so that it can travel inside the launch config. Fonts and weights always hold
 * values, so the font setters always replace the typeface. Medium and regular both render at
 * normal weight; only semiBold and bold render bold.
 */
package co.belrabex.hypersnapsdk.model

import java.io.Serializable

/**
 * How the SDK's screens look. Colours are hex strings; a colour, size or alignment left null, or
 * a colour that is not valid hex, keeps the screen's own.
 */
data class UIConfig(
    val colors: UIColors = UIColors(),
    val font: UIFont = UIFont(),
    val fontWeight: UIFontWeight = UIFontWeight(),
    val fontSize: UIFontSize = UIFontSize(),
    /** "left", "center" or "right". */
    val titleTextAlignment: String? = null,
    val descTextAlignment: String? = null,
    /** Button corner radius, in dp. */
    val buttonBorderRadius: Int? = null,
) : Serializable

/**
 * Each colour takes the form #RRGGBB or #AARRGGBB, with alpha first. A border colour also gives a
 * button that has no stroke a stroke about 1dp wide.
 */
data class UIColors(
    val titleTextColor: String? = null,
    val descriptionTextColor: String? = null,
    val primaryButtonBackgroundColor: String? = null,
    val primaryButtonBorderColor: String? = null,
    val primaryButtonTextColor: String? = null,
    val secondaryButtonBackgroundColor: String? = null,
    val secondaryButtonBorderColor: String? = null,
    val secondaryButtonTextColor: String? = null,
) : Serializable

/** Font family names. */
data class UIFont(
    val titleText: String = "sans-serif",
    val descText: String = "sans-serif",
    val buttonText: String = "sans-serif",
) : Serializable

/** "regular", "medium", "semiBold" or "bold". */
data class UIFontWeight(
    val titleWeight: String = "bold",
    val descWeight: String = "regular",
    val buttonWeight: String = "medium",
) : Serializable

/** Text sizes, in sp. */
data class UIFontSize(
    val titleSize: Float? = null,
    val descSize: Float? = null,
    val buttonSize: Float? = null,
) : Serializable
