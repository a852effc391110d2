package com.belvalor.desktop.ui.components

/**
 * Обработчики кнопок окна.
 */
class WindowButtons(
  val onMinimize: () -> Unit,
  val onClose: () -> Unit,
  val canMaximize: Boolean = false,
)
