/*
 * Builds the UI font family from two font files read off the classpath, one for normal weight and
 * one for bold.
 */
package com.melnevio.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** The UI font family from the font files bundled under /fonts. */
fun loadBundledFonts(): FontFamily = FontFamily(
    bundledFont("DejaVuSans.ttf", FontWeight.Normal),
    bundledFont("DejaVuSans-Bold.ttf", FontWeight.Bold),
)

private fun bundledFont(name: String, weight: FontWeight): Font {
    // A font file missing from the classpath fails here with a NullPointerException.
    val bytes = object {}.javaClass.getResourceAsStream("/fonts/$name")!!.use { it.readBytes() }
    return Font(name, bytes, weight)
}
