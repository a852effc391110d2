@file:JvmName("AvatarFrameKt")

package com.belvalor.shared.domain.model

/** Picks the German or Russian name when requested; a blank one falls back to English. */
fun AvatarFrame.localizedName(russian: Boolean, german: Boolean): String = when {
    // German wins when both flags are set; only nameEn is used unconditionally.
    german -> nameDe.ifBlank { nameEn }
    russian -> nameRu.ifBlank { nameEn }
    else -> nameEn
}
