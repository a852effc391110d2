/*
 * Pairs a total count with a list of staff users; defaults empty.
 */
package com.belvalor.shared.data.network

data class StaffUserPage(val total: Long = 0L, val items: List<StaffUserItem> = emptyList())
