/*
 * Punishment kinds whose needsDuration flag is false only for Wipe and ClearDecoration.
 */
package com.belvalor.desktop.app.moderation

enum class PunishmentType(val needsDuration: Boolean) {
    Ban(true),
    BanStream(true),
    BanWorld(true),
    Freeze(true),
    Wipe(false),
    ClearDecoration(false),
}
