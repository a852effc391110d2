/*
 * Names a place by kind, value and title, each defaulting to empty.
 */
package com.belvalor.shared.data.network

data class CommunityPlace(
    val kind: String = "",
    val value: String = "",
    val title: String = "",
)
