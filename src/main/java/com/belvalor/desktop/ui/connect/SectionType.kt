/*
 * Declares a closed set of two section kinds as an enum.
 */
package com.belvalor.desktop.ui.connect

/**
 * Declaration order sets ordinals and values() order: Members 0, Media 1.
 */
enum class SectionType {
    Members,
    Media
}
