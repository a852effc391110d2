/*
 * Detects and launches a game and its launcher on Windows. isInstalled checks the registry for a
 * URI scheme key, then known data folders. Launching either starts an .exe directly or hands a URI
 * or other file to rundll32's FileProtocolHandler. launchGame tries an explicit path, then the
 * installed app package, then fixed launcher paths. Every public launcher returns a Boolean and
 * turns exceptions into false instead of throwing.
 */
package com.belvalor.desktop.media

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

object MinecraftLocator {

    fun isInstalled(): Boolean {
        // A registry access failure counts as not registered, so the folder check still runs.
        val isRegistered = runCatching {
            Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "minecraft") ||
            Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, "Software\\Classes\\minecraft")
        }.getOrDefault(false)
        if (isRegistered) return true

        // An unset variable yields an empty string, so the path starts with a backslash instead of
        // failing.
        val localAppData = System.getenv("LOCALAPPDATA").orEmpty()
        val appData = System.getenv("APPDATA").orEmpty()
        val folders = listOf(
            "$localAppData\\Packages\\Microsoft.MinecraftUWP_8wekyb3d8bbwe",
            "$appData\\Minecraft Bedrock",
        )
        return folders.any { File(it).isDirectory }
    }

    /**
     * True means only that the process was spawned, not that the handler opened the URI.
     */
    fun openUri(uri: String): Boolean = runCatching {
        ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri).start()
        true
    }.getOrDefault(false)

    /**
     * A null or blank target opens the scheme URI; anything else is treated as a file path, so a
     * URI passed here fails the isFile check and returns false.
     */
    fun openTarget(target: String?, scheme: String = "minecraft://"): Boolean {
        val value = target?.trim().orEmpty()
        return if (value.isEmpty()) openUri(scheme) else openFile(File(value))
    }

    fun openFile(file: File): Boolean = runCatching {
        // Because runCatching is inline, this return leaves openFile directly.
        if (!file.isFile) return false
        if (file.extension.equals("exe", ignoreCase = true)) {
            // The exe runs with its own folder as its working directory.
            ProcessBuilder(file.absolutePath).directory(file.parentFile).start()
        } else {
            ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", file.absolutePath).start()
        }
        true
    }.getOrDefault(false)

    fun hasLauncher(): Boolean {
        // Unlike launchGame, this does not skip the package check when LOCALAPPDATA is unset.
        val packageRoot = File("${System.getenv("LOCALAPPDATA").orEmpty()}\\Packages\\Microsoft.4297127D64EC6_8wekyb3d8bbwe")
        return packageRoot.isDirectory || launcherCandidates().any { it.isFile }
    }

    fun launchGame(path: String?): Boolean {
        val value = path?.trim().orEmpty()
        // A non-empty path that is not a file returns false without trying the fallbacks.
        if (value.isNotEmpty()) return openFile(File(value))
        val localAppData = System.getenv("LOCALAPPDATA").orEmpty()
        if (localAppData.isNotEmpty() && File("$localAppData\\Packages\\Microsoft.4297127D64EC6_8wekyb3d8bbwe").isDirectory) {
            val launched = runCatching {
                ProcessBuilder("explorer.exe", "shell:AppsFolder\\Microsoft.4297127D64EC6_8wekyb3d8bbwe!Minecraft").start()
                true
            }.getOrDefault(false)
            if (launched) return true
        }
        // Returns false when no candidate file exists.
        return launcherCandidates().firstOrNull { it.isFile }?.let(::openFile) ?: false
    }

    private fun launcherCandidates(): List<File> {
        val programFilesX86 = System.getenv("ProgramFiles(x86)").orEmpty()
        val programFiles = System.getenv("ProgramFiles").orEmpty()
        // Entries for unset Program Files variables are dropped; the last path is fixed and always
        // included.
        return listOfNotNull(
            programFilesX86.takeIf { it.isNotEmpty() }?.let { File("$it\\Minecraft Launcher\\MinecraftLauncher.exe") },
            programFiles.takeIf { it.isNotEmpty() }?.let { File("$it\\Minecraft Launcher\\MinecraftLauncher.exe") },
            File("C:\\XboxGames\\Minecraft Launcher\\Content\\Minecraft.exe"),
        )
    }

    val executableExtensions = setOf("exe", "lnk", "url")
}
