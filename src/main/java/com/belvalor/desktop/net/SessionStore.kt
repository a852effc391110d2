/*
 * Keeps a list of saved accounts plus an optional unsaved draft account, and decides which one
 * supplies tokens and profile data. One lock object guards all state, and each change to saved
 * state rewrites the whole session file: JSON is encoded through the codec, written to a sibling
 * temp file and moved over the target. The constructor loads the file first, so callers see
 * persisted accounts at once. A draft account takes precedence over the active saved account and
 * is never written to disk, because only the active id and the saved list are serialized.
 */
package com.belvalor.desktop.net

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64

class SessionStore(
    private val sessionPath: Path,
    private val cipher: PayloadCodec = SessionCiphers
) {
    private val gson = Gson()
    private val lock = Object()

    private var accounts: List<SavedAccount> = emptyList()
    private var draftAccount: SavedAccount? = null
    /**
     * Null means no saved account is current; a loaded id that matches no stored account is also
     * reset to null.
     */
    private var activeUserId: String? = null

    init {
        loadSession()
    }

    fun currentAccessToken(): String? = synchronized(lock) {
        findCurrentAccount()?.accessToken?.takeIf { it.isNotBlank() }
    }

    fun currentRefreshToken(): String? = synchronized(lock) {
        findCurrentAccount()?.refreshToken?.takeIf { it.isNotBlank() }
    }

    fun hasRefreshToken(): Boolean = !currentRefreshToken().isNullOrBlank()

    /**
     * The returned list is never mutated, since every change assigns a new list, so callers hold a
     * stable snapshot.
     */
    fun getAccounts(): List<SavedAccount> = synchronized(lock) { accounts }

    fun getCurrentUserId(): String? = synchronized(lock) { findCurrentAccount()?.userId }

    // Reads the "exp" claim of the JWT access token and returns it in milliseconds.
    fun getAccessTokenExpiry(): Long? {
        // Any failure in splitting, decoding or parsing the token makes the whole call return
        // null. For example, an exp of 120 yields 120000, while an exp of zero or below yields
        // null.
        return runCatching {
            val token = currentAccessToken() ?: return null
            val payload = token.split('.').getOrNull(1) ?: return null
            val decoded = Base64.getUrlDecoder().decode(payload)
            val root = JsonParser.parseString(String(decoded, Charsets.UTF_8)).asJsonObject
            val exp = root.get("exp") ?: return null
            val seconds = exp.asLong
            if (seconds <= 0L) null else seconds * 1000L
        }.getOrNull()
    }

    fun storeAccount(account: SavedAccount, isSaved: Boolean) {
        synchronized(lock) {
            if (isSaved) {
                draftAccount = null
                // The saved account moves to the front and replaces any entry with the same
                // userId, so storing B' into [A, B] gives [B', A].
                accounts = listOf(account) + accounts.filterNot { it.userId == account.userId }
                activeUserId = account.userId
                saveSession()
            } else {
                draftAccount = account
                // Clearing the active id here means the next file write records no current
                // account, so after a restart the draft is gone and nothing is current.
                activeUserId = null
                saveSession()
            }
        }
    }

    fun updateTokens(accessToken: String, refreshToken: String) {
        synchronized(lock) {
            val draft = draftAccount
            if (draft != null) {
                draftAccount = draft.copy(accessToken = accessToken, refreshToken = refreshToken)
                // Draft changes return without saving, because the draft is never part of the
                // file.
                return
            }
            // With neither a draft nor an active account, the new tokens are dropped.
            val currentId = activeUserId ?: return
            accounts = accounts.map { account ->
                if (account.userId == currentId) {
                    account.copy(accessToken = accessToken, refreshToken = refreshToken)
                } else {
                    account
                }
            }
            saveSession()
        }
    }

    fun updateCredentials(displayName: String, username: String, email: String, avatarUrl: String?) {
        synchronized(lock) {
            val draft = draftAccount
            if (draft != null) {
                draftAccount = draft.copy(displayName = displayName, username = username, email = email, avatarUrl = avatarUrl)
                return
            }
            // As with tokens, profile changes are silently ignored when no account is current.
            val currentId = activeUserId ?: return
            accounts = accounts.map { account ->
                if (account.userId == currentId) {
                    account.copy(displayName = displayName, username = username, email = email, avatarUrl = avatarUrl)
                } else {
                    account
                }
            }
            saveSession()
        }
    }

    fun switchAccount(userId: String): Boolean = synchronized(lock) {
        val target = accounts.firstOrNull { it.userId == userId } ?: return false
        if (!target.hasSession) return false
        // Switching discards any draft, so the chosen saved account becomes the one
        // findCurrentAccount returns.
        draftAccount = null
        activeUserId = userId
        saveSession()
        true
    }

    fun clearCurrent() {
        synchronized(lock) {
            // The current account's stored tokens are kept here, so it can be switched back to
            // later.
            draftAccount = null
            activeUserId = null
            saveSession()
        }
    }

    fun clearActiveSession() {
        synchronized(lock) {
            draftAccount = null
            val currentId = activeUserId
            accounts = accounts.map { account ->
                if (account.userId == currentId) {
                    // Blank tokens keep the account listed while the token getters return null for
                    // it, because they filter out blank values.
                    account.copy(accessToken = "", refreshToken = "")
                } else {
                    account
                }
            }
            activeUserId = null
            saveSession()
        }
    }

    fun removeAccount(userId: String) {
        synchronized(lock) {
            // The draft is left untouched, so removing a saved account does not end a draft
            // session.
            accounts = accounts.filterNot { it.userId == userId }
            if (activeUserId == userId) {
                activeUserId = null
            }
            saveSession()
        }
    }

    private fun findCurrentAccount(): SavedAccount? {
        // The draft wins over the active saved account whenever one is set.
        return draftAccount ?: accounts.firstOrNull { it.userId == activeUserId }
    }

    private fun loadSession() {
        val file = runCatching {
            val encoded = Files.readAllBytes(sessionPath)
            val decoded = cipher.decode(encoded)
            gson.fromJson(String(decoded, Charsets.UTF_8), SessionFile::class.java)
        }.getOrNull() ?: return
        accounts = file.accounts ?: emptyList()
        activeUserId = file.activeUserId?.let { candidate ->
            if (accounts.any { it.userId == candidate }) candidate else null
        }
    }

    private fun saveSession() {
        val json = gson.toJson(SessionFile(activeUserId = activeUserId, accounts = accounts))
        val encoded = cipher.encode(json.toByteArray(Charsets.UTF_8))
        // The temp file sits in the same directory, so the atomic move can replace the session
        // file whole and readers never see a partly written file.
        val tempFile = sessionPath.resolveSibling(sessionPath.fileName.toString() + ".tmp")
        Files.write(tempFile, encoded)
        Files.move(
            tempFile,
            sessionPath,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    }
}
