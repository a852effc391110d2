/*
 * Shared fields that ShopItemFilter filters and sorts on, built from frame or effect DTOs.
 */
package com.belvalor.desktop.app.shop

internal data class ShopItemFacts(
    val owned: Boolean,
    val price: Int,
    val category: String,
    val names: List<String>,
)
