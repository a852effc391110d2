package com.belvalor.desktop.app.call

import com.belvalor.desktop.core.HotkeyCombo
import com.sun.jna.platform.win32.User32

/**
 * A key counts as down only when bit 0x8000 of the GetAsyncKeyState result is set. Any error, such
 * as the native library being unavailable, gives false.
 */
internal object TalkKeyRegistry {
  /**
   * Holds a virtual key code with its Russian, English and German labels.
   */
  data class TalkKey(val code: Int, val ru: String, val en: String, val de: String)

  /** Селектор кнопки разговора: Ё, Caps Lock, side-кнопки мыши, Alt. */
  val talkKeys: List<TalkKey> =
    listOf(
      TalkKey(192, "Ё (`)", "` (backtick)", "` (Zirkumflex)"),
      TalkKey(20, "Caps Lock", "Caps Lock", "Feststelltaste"),
      TalkKey(5, "Боковая кнопка мыши 1", "Mouse side button 1", "Maus-Seitentaste 1"),
      TalkKey(6, "Боковая кнопка мыши 2", "Mouse side button 2", "Maus-Seitentaste 2"),
      TalkKey(18, "Alt", "Alt", "Alt"),
    )

  /** Комбинации клавиш для кодов 10–13 (буквы M, D, A, H). */
  val chordsByCode: Map<Int, HotkeyCombo> =
    mapOf(
      10 to HotkeyCombo(3, 77),
      11 to HotkeyCombo(3, 68),
      12 to HotkeyCombo(3, 65),
      13 to HotkeyCombo(3, 72),
    )

  /**
   * Текущее состояние клавиши через user32 (GetAsyncKeyState); при ошибке - false.
   */
  fun isKeyDown(code: Int): Boolean =
    try {
      (User32.INSTANCE.GetAsyncKeyState(code).toInt() and 0x8000) != 0
    } catch (_: Throwable) {
      false
    }
}
