/*
 * Holds the shop listing criteria as read-only values, so a change goes through copy().
 */
package com.belvalor.desktop.app.shop

data class ShopFilter(
    val query: String = "",
    val category: String = "",
    val ownership: OwnershipFilter = OwnershipFilter.All,
    val sort: SortOrder = SortOrder.Recommended
)
