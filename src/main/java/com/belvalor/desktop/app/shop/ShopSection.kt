/*
 * Lists the shop's four item sections: frames, effects, stream frames and gifts.
 */
package com.belvalor.desktop.app.shop

enum class ShopSection { Frames, Effects, StreamFrames, Gifts }
