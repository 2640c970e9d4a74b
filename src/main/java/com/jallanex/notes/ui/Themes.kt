/*
 * Maps the saved theme key to one of five skins and applies that skin's style to an activity. An
 * unknown or unset key falls back to the first, default skin. Call apply before the activity
 * inflates its views so that setTheme takes effect.
 */
package com.jallanex.notes.ui

import android.app.Activity
import com.jallanex.notes.R
import com.jallanex.notes.data.Prefs

object Themes {
    class Skin(val key: String, val label: Int, val styleRes: Int)

    val skins = listOf(
        Skin("default", R.string.theme_name_default, R.style.Theme_Miji),
        Skin("green", R.string.theme_name_green, R.style.Theme_Miji_Green),
        Skin("blue", R.string.theme_name_blue, R.style.Theme_Miji_Blue),
        Skin("orange", R.string.theme_name_orange, R.style.Theme_Miji_Orange),
        Skin("pink", R.string.theme_name_pink, R.style.Theme_Miji_Pink)
    )

    fun current(): Skin = skins.firstOrNull { it.key == Prefs.themeKey } ?: skins.first()

    fun apply(activity: Activity) { activity.setTheme(current().styleRes) }
}
