package com.belvalor.desktop.net

import com.belvalor.desktop.core.AppDataPaths
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Per-install device identity for the pairing API.
 *
 * `hw_id` is derived from the Windows `HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid`, prefixed
 * and SHA-256 hashed. The `device_id` is a random UUID persisted in the data dir.
 */
class DeviceIdentity(
    val deviceId: String,
    val hwId: String,
    val name: String,
    val model: String,
    val country: String,
) {
    companion object {
        /**
         * Loads (or creates) this install's stable device id and pairing identity.
         * @param dataDir The app data directory; the `device_id` file is persisted here.
         */
        fun loadOrCreate(dataDir: Path = AppDataPaths.dataDir): DeviceIdentity {
            val idFile = dataDir.resolve("device_id")
            val deviceId = runCatching { Files.readString(idFile).trim() }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also {
                    // If persisting fails, the id still works for this run but a new UUID is
                    // generated on the next launch.
                    runCatching { Files.writeString(idFile, it) }
                }

            val machineGuid = readMachineGuid()
            // Without a readable MachineGuid, hwId is the empty string rather than a hash of
            // nothing.
            val hwId = machineGuid?.let(::hashHardwareId).orEmpty()

            // Limited to 80 characters; a missing or blank host name falls back to "PC".
            val deviceName = (System.getenv("COMPUTERNAME") ?: "").ifBlank { "PC" }.take(80)
            val model = (System.getProperty("os.name") ?: "").ifBlank { "Windows" }.take(80)
            // Only a two-letter region code is kept; a locale with no country or another form
            // yields "".
            val country = java.util.Locale.getDefault().country.uppercase(Locale.US).let { if (it.length == 2) it else "" }

            return DeviceIdentity(deviceId, hwId, deviceName, model, country)
        }

        /** Deterministic hash of the prefixed hardware id, as lowercase hex. */
        fun hashHardwareId(raw: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // The fixed prefix is part of the hashed input, so changing it changes every hwId.
            return digest.digest("pickle-hw-pc-v1:$raw".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        /** Windows MachineGuid via `reg query`, or null if unavailable. */
        private fun readMachineGuid(): String? = runCatching {
            val process = ProcessBuilder(
                "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid",
            ).redirectErrorStream(true).start()
            // Output is read before waiting, so a full pipe cannot block the process; the 5-second
            // wait then only bounds exit.
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
            Regex("""MachineGuid\s+REG_SZ\s+(\S+)""").find(output)?.groupValues?.get(1)
        }.getOrNull()
    }
}
