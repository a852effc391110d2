/*
 * Describes one avatar frame: names in several languages, asset, category, price, and owned and
 * equipped flags. The German name, percent, original price, season and sale end have defaults.
 */
package com.belvalor.shared.data.network

    data class AvatarFrameDto(
        val id: String,
        val nameRu: String,
        val nameEn: String,
        val nameDe: String = "",
        val asset: String,
        val category: String,
        val price: Int,
        val owned: Boolean,
        val equipped: Boolean,
        val avatarPercent: Float = 0f,
        val originalPrice: Int = 0,
        val season: String? = null,
        val saleEndsAt: String? = null,
    )
