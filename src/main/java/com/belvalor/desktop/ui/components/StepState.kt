/*
 * Declares three step states; their ordinals follow declaration order: Done, Current, Upcoming.
 */
package com.belvalor.desktop.ui.components

enum class StepState { Done, Current, Upcoming }
