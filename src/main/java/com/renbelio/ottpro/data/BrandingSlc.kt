package com.renbelio.ottpro.data

import android.widget.ImageView
import coil.load

object BrandingSlc {
    /** Shows the panel's wallpaper; with none the layout's background stays. */
    fun applyWallpaper(view: ImageView?, url: String) {
        if (view == null || url.isBlank()) return
        view.load(url) { crossfade(true) }
    }
}
