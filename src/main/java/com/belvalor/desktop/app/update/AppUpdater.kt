/*
 * Keeps a Compose-observable update state for a desktop app and moves it through checking,
 * downloading, ready, failed and up-to-date outcomes. A check fetches a manifest and its detached
 * signature, verifies the signature over the raw bytes, parses and validates the manifest, then
 * downloads the installer when the version is newer. The download streams into a ".part" file,
 * publishing progress into the same state, and replaces the target only after size and SHA-256
 * match. Installing re-hashes the ready file before handing it to the launcher.
 */
package com.belvalor.desktop.app.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.belvalor.desktop.core.AppDataPaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.PublicKey
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Fetches a signed update manifest, downloads the installer it points to and launches it.
class AppUpdater(
    private val scope: CoroutineScope,
    private val client: OkHttpClient,
    private val manifestUrl: String,
    private val folder: Path = AppDataPaths.dataDir.resolve("updates"),
    private val currentVersion: String = "0.1.16",
    private val publicKey: PublicKey? = loadPublicKey(),
    private val launcher: (File) -> Unit = ::launchInstaller,
    private val requireHttps: Boolean = true,
) {
    var state: UpdateState by mutableStateOf(UpdateState.Idle); private set
    var busy: Boolean by mutableStateOf(false)

    val readyUpdate: UpdateState.Ready? get() = state as? UpdateState.Ready
    /**
     * False whenever no update is Ready, so callers can read it at any time.
     */
    val isUpdateRequired: Boolean get() = readyUpdate?.manifest?.let { UpdateVerifier.isUpdateRequired(it, currentVersion) } ?: false

    fun startPeriodicCheck() {
        scope.launch {
            while (true) {
                // Skips checks while a download runs or an installer is ready, so a verified file
                // is not replaced; the delay is 6 × 3,600,000 ms, six hours.
                if (state !is UpdateState.Downloading && state !is UpdateState.Ready) checkForUpdate()
                delay(6 * 60 * 60 * 1000L)
            }
        }
    }

    suspend fun checkForUpdate() {
        state = UpdateState.Checking
        // Any throwable, including network errors, becomes Failed with its message or an empty
        // string.
        state = try {
            withContext(Dispatchers.IO) { fetchAndVerifyManifest() }
        } catch (t: Throwable) { UpdateState.Failed(t.message ?: "") }
    }

    private fun fetchBytes(url: String): ByteArray? {
        // A 404 returns null so callers can tell a missing channel from a server error.
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (r.code == 404) return null
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            return r.body?.bytes()
        }
    }

    private fun fetchAndVerifyManifest(): UpdateState {
        // Without a bundled key nothing is fetched and the channel counts as absent.
        val publicKey = this.publicKey ?: return UpdateState.NoChannel
        val manifestBytes = fetchBytes(manifestUrl) ?: return UpdateState.NoChannel
        // The signature lives at the manifest URL plus ".sig" and is read as ASCII text.
        val signature = fetchBytes("$manifestUrl.sig") ?: return UpdateState.Failed("no signature")
        if (!UpdateVerifier.verifySignature(manifestBytes, String(signature, Charsets.US_ASCII), publicKey))
            return UpdateState.Failed("bad signature")
        val m = Gson().fromJson(String(manifestBytes, Charsets.UTF_8), UpdateManifest::class.java) ?: return UpdateState.Failed("empty")
        UpdateVerifier.validateManifest(m, requireHttps)?.let { return UpdateState.Failed(it) }
        // An up-to-date result clears every file from the update folder.
        if (!UpdateVerifier.isNewerVersion(m.version, currentVersion)) { removeStaleFiles(null); return UpdateState.UpToDate }
        return downloadUpdate(m)
    }

    private fun downloadUpdate(manifest: UpdateManifest): UpdateState {
        Files.createDirectories(folder)
        val target = folder.resolve(UpdateVerifier.getInstallerName(manifest)).toFile()
        // Deletes everything except the target, including any earlier partial download.
        removeStaleFiles(target.name)
        // Reuses an installer already on disk when its length and hash match, skipping the
        // download; this needs a declared size.
        if (manifest.size != null && target.length() == manifest.size && UpdateVerifier.computeSha256(target).equals(manifest.sha256, true)) return UpdateState.Ready(manifest, target)

        // With no declared size, max is 0, so the loop's size check rejects any body that has
        // bytes.
        val part = File(target.path + ".part"); val max = manifest.size ?: 0L
        state = UpdateState.Downloading(manifest, 0f)
        client.newCall(Request.Builder().url(manifest.url ?: "").build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            val body = r.body ?: throw IOException("empty")
            FileOutputStream(part).use { out ->
                body.byteStream().use { ins ->
                    val buf = ByteArray(65536); var total = 0L; var n: Int
                    // Progress is bytes over declared size; after the first 65,536 bytes of a
                    // 1,000,000-byte file it is about 0.066.
                    while (ins.read(buf).also { n = it } >= 0) { total += n; if (total > max) throw IOException("too big"); out.write(buf, 0, n); state = UpdateState.Downloading(manifest, (total.toFloat()/max).coerceIn(0f,1f)) }
                }
            }
        }
        // Both the exact length and the case-insensitive hash must match, otherwise the partial
        // file is removed.
        if (part.length() != max || !UpdateVerifier.computeSha256(part).equals(manifest.sha256, true)) { part.delete(); return UpdateState.Failed("hash mismatch") }
        // The installer name receives the file only after both checks pass.
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); return UpdateState.Ready(manifest, target)
    }

    /**
     * A missing folder makes listFiles return null, so nothing happens; delete failures are
     * ignored.
     */
    private fun removeStaleFiles(keep: String?) = folder.toFile().listFiles()?.filter { it.name != keep }?.forEach { runCatching { it.delete() } }

    fun installUpdate(): Boolean {
        val ready = readyUpdate ?: return false; val file = ready.file ?: return false; val manifest = readyUpdate?.manifest ?: return false
        // Hashes again because the file may have changed on disk since it became Ready.
        if (!UpdateVerifier.computeSha256(file).equals(manifest.sha256, true)) { state = UpdateState.Failed("hash mismatch"); return false }
        // Returns true only if the launcher returned normally; its exception is stored as Failed.
        val r = runCatching { launcher(file) }; r.exceptionOrNull()?.let { state = UpdateState.Failed(it.message ?: "") }; return r.isSuccess
    }

    companion object {
        /**
         * Any read or parse failure yields null, which later makes every check report no channel.
         */
        private fun loadPublicKey(): PublicKey? = runCatching { AppUpdater::class.java.getResourceAsStream("/update-public.key")?.use { String(it.readBytes(), Charsets.US_ASCII) }?.let(UpdateVerifier::parsePublicKey) }.getOrNull()
        /**
         * Starts the installer with "--update" and does not wait for it.
         */
        private fun launchInstaller(file: File) { ProcessBuilder(file.path, "--update").start() }
    }
}
