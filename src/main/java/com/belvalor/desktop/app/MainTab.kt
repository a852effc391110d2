/*
 * Enumerates the five tabs by name, with ordinals following declaration order and Posts first.
 */
package com.belvalor.desktop.app

enum class MainTab {
    Posts,
    Streams,
    Worlds,
    Gifts,
    Info,
}
