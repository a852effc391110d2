package com.belvalor.desktop.app

import java.util.Locale

/**
 * Detects a known game from running process paths and window titles.
 */
object GameDetector {
    private val gameNamesByProcess =
        mapOf(
            "minecraft.windows.exe" to "minecraft",
            "robloxplayerbeta.exe" to "roblox",
            "fortniteclient-win64-shipping.exe" to "fortnite",
            "tslgame.exe" to "pubg",
            "cs2.exe" to "cs2",
            "valorant-win64-shipping.exe" to "valorant",
            "dota2.exe" to "dota2",
            "gta5.exe" to "gta5",
            "gta5_enhanced.exe" to "gta5",
            "r5apex.exe" to "apex",
            "r5apex_dx12.exe" to "apex",
            "league of legends.exe" to "lol",
            "rustclient.exe" to "rust",
            "terraria.exe" to "terraria",
            "rocketleague.exe" to "rocket_league",
            "overwatch.exe" to "overwatch",
            "genshinimpact.exe" to "genshin",
            "yuanshen.exe" to "genshin",
            "among us.exe" to "among_us",
        )

    /**
     * Matches titles starting with "Minecraft", an optional "*", an optional space, then a digit,
     * e.g. "Minecraft* 1.20.1".
     */
    private val minecraftVersionPattern = Regex("^Minecraft\\*? ?\\d")

    /**
     * Returns the game key for the first known process executable, or "minecraft" when a Java
     * process runs alongside a Minecraft-titled window; otherwise an empty string.
     */
    fun detectGame(processPaths: Collection<String>, windowTitles: Collection<String>): String {
        // Both separators are stripped so Windows and forward-slash paths reduce to the bare file
        // name; Locale.ROOT keeps lowercasing independent of the user's locale.
        val processNames =
            processPaths
                .map { it.substringAfterLast('\\').substringAfterLast('/').lowercase(Locale.ROOT) }
                .toSet()

        // Entries are checked in map insertion order, so when several known games run at once the
        // earliest listed one wins, not the first path given.
        gameNamesByProcess.entries.firstOrNull { processNames.contains(it.key) }?.let {
            return it.value
        }

        // Java Edition runs under javaw.exe, which alone is too generic, so a matching window
        // title is also required.
        if (processNames.contains("javaw.exe")) {
            if (windowTitles.any { minecraftVersionPattern.containsMatchIn(it.trim()) }) {
                return "minecraft"
            }
        }

        return ""
    }
}
