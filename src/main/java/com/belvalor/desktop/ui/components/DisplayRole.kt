/*
 * Two display roles, Primary and Secondary, with no attached data or behavior.
 */
package com.belvalor.desktop.ui.components

enum class DisplayRole {
    Primary,
    Secondary,
}
