/*
 * Sort orders for applyFilter: newest first, or most players first.
 */
package com.belvalor.desktop.app.servers

enum class SortMode { New, Players }
