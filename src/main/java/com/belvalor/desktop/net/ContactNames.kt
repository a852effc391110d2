package com.belvalor.desktop.net

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.shared.data.network.BlockRelations
import com.belvalor.shared.data.network.ContactName
import java.nio.file.Files
import java.nio.file.Path
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Holds the contact-name map (userId -> contact entry) and the block relations,
 * persisted to disk, plus an OkHttp interceptor that rewrites names and clears
 * avatars of hidden users in JSON responses.
 */
object ContactNames {

    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    @Volatile private var contactsByUserId: Map<String, ContactName> = emptyMap()
    @Volatile private var blockRelations: BlockRelations = BlockRelations()
    @Volatile private var storagePath: Path? = null

    /** Avatar field suffixes that are cleared for hidden users. */
    private val avatarFieldSuffixes = listOf("AvatarUri", "AvatarFrameId", "AvatarId")

    private data class Saved(
        val names: List<ContactName>? = null,
        val blocks: BlockRelations? = null
    )

    fun load(path: Path = AppDataPaths.dataDir.resolve("contact_names.json")) {
        storagePath = path
        // A missing, unreadable or unparsable file leaves the current in-memory state as it was;
        // storagePath is still set so later saves write here.
        val saved = runCatching {
            gson.fromJson(Files.readString(path), Saved::class.java)
        }.getOrNull() ?: return
        contactsByUserId = (saved.names ?: emptyList()).associateBy { it.userId }
        blockRelations = saved.blocks ?: BlockRelations()
    }

    /** Replaces the contacts and block relations and writes them to disk when a path is set. */
    fun save(contacts: List<ContactName>, relations: BlockRelations = blockRelations) {
        // With duplicate userIds the last entry in the list wins.
        contactsByUserId = contacts.associateBy { it.userId }
        blockRelations = relations
        val path = storagePath ?: return
        // Write failures are dropped; memory is already updated, so the disk copy may lag.
        runCatching {
            Files.writeString(path, gson.toJson(Saved(contacts, relations)))
        }
    }

    fun contactFor(userId: String): ContactName? = contactsByUserId[userId]

    /** True when the viewer has this user blocked. */
    fun isBlockedByMe(userId: String): Boolean =
        userId in (blockRelations.blockedByMe ?: emptyList())

    /** Forget everything, including the on-disk file. */
    fun reset() {
        contactsByUserId = emptyMap()
        blockRelations = BlockRelations()
        // Keeps storagePath, so the next save recreates the file.
        storagePath?.let { runCatching { Files.deleteIfExists(it) } }
    }

    /**
     * Rewrites a JSON body:
     *  - `*Name`/`displayName` fields whose paired id field is a contact get
     *    the contact's name.
     *  - avatar id/uri/frame fields whose paired id field is a hidden user
     *    are cleared.
     * Returns the input unchanged when nothing applies or it is not valid JSON.
     */
    fun maskContactNames(json: String): String {
        val contacts = contactsByUserId
        val hidden = blockRelations.hidden
        // Snapshot of the volatile map: a concurrent save() can swap it mid-call, so both checks
        // and the tree walk use this one copy.
        if (contacts.isEmpty() && hidden.isEmpty()) return json
        // Cheap reject: no known user id string appears anywhere in the body.
        if (contacts.keys.none { json.contains(it) } && hidden.none { json.contains(it) }) return json
        return runCatching {
            val root = JsonParser.parseString(json)
            // Re-serializes only on a change, so untouched bodies keep their original bytes and
            // formatting.
            if (root.redactElement(contacts, hidden)) gson.toJson(root) else json
        }.getOrDefault(json)
    }

    private fun JsonElement.redactElement(
        contacts: Map<String, ContactName>,
        hidden: Set<String>
    ): Boolean {
        var changed = false
        when {
            isJsonArray -> asJsonArray.forEach { if (it.redactElement(contacts, hidden)) changed = true }
            isJsonObject -> {
                val obj = asJsonObject
                if (obj.replaceNames(contacts)) changed = true
                if (hidden.isNotEmpty() && obj.redactHiddenKeys(hidden)) changed = true
                obj.entrySet().forEach { (_, value) ->
                    if (value.redactElement(contacts, hidden)) changed = true
                }
            }
        }
        return changed
    }

    /** Strips avatarId/avatarUri/avatarFrameId for users in [hidden]; true if anything changed. */
    private fun JsonObject.redactHiddenKeys(hidden: Set<String>): Boolean {
        var changed = false
        // Iterates a copy of the keys because addProperty/add write back into this object during
        // the loop.
        for (key in keySet().toList()) {
            // Exact lowercased suffix such as "avatarUri" pairs with the object's own userId/id;
            // "authorAvatarUri" yields prefix "author".
            val prefix = avatarFieldSuffixes.firstNotNullOfOrNull { suffix ->
                when {
                    key == suffix.replaceFirstChar { it.lowercase() } -> ""
                    key.endsWith(suffix) -> key.removeSuffix(suffix)
                    else -> null
                }
            } ?: continue
            val userId = findUserId(prefix) ?: continue
            if (userId !in hidden) continue
            val current = get(key)
            if (current == null || !current.isJsonPrimitive) continue
            // Uri fields become JSON null, id and frame fields become an empty string.
            if (key.endsWith("Uri")) {
                add(key, JsonNull.INSTANCE)
            } else {
                addProperty(key, "")
            }
            changed = true
        }
        return changed
    }

    /** Replaces *Name/displayName fields for users in [contacts]; true if changed. */
    private fun JsonObject.replaceNames(contacts: Map<String, ContactName>): Boolean {
        var changed = false
        for (key in keySet().toList()) {
            val prefix = when {
                key == "displayName" -> ""
                // Checked before "Name" so "authorDisplayName" gives prefix "author", not
                // "authorDisplay".
                key.endsWith("DisplayName") -> key.removeSuffix("DisplayName")
                key.endsWith("Name") -> key.removeSuffix("Name")
                else -> continue
            }
            val userId = findUserId(prefix) ?: continue
            val contact = contacts[userId] ?: continue
            val value = get(key)
            // Only primitives are overwritten; a nested object or array under a *Name key is left
            // for the recursive walk.
            if (value == null || !value.isJsonPrimitive) continue
            addProperty(key, contact.name)
            changed = true
        }
        return changed
    }

    /**
     * Resolves the user id paired with a field prefix: `authorId`/`authorUserId`
     * for prefix `author`, or `userId`/`id` for an empty prefix. Only string
     * values count.
     */
    private fun JsonObject.findUserId(fieldPrefix: String): String? {
        // Empty prefix: "userId" wins over "id" when both are strings.
        val candidates = when {
            fieldPrefix.isEmpty() -> listOf("userId", "id")
            else -> listOf("${fieldPrefix}Id", "${fieldPrefix}UserId")
        }
        for (candidate in candidates) {
            val value = get(candidate)
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString
            // Numeric ids never match, since only JSON string values are returned.
            if (value != null) return value
        }
        return null
    }

    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        val body = response.body
        val mediaType = body?.contentType()
        // Skips rewriting when there is nothing to mask, the body is not JSON, larger than 4 MiB
        // (4 * 1024 * 1024 = 4194304 bytes), or from moderation and contact-name endpoints.
        if ((contactsByUserId.isEmpty() && blockRelations.hidden.isEmpty()) ||
            body == null ||
            mediaType?.subtype?.contains("json") != true ||
            body.contentLength() > 4 * 1024 * 1024 ||
            "/moderation" in request.url.encodedPath ||
            request.url.encodedPath.endsWith("/contact-names")
        ) {
            response
        } else {
            // string() consumes the body, so a new body must be built; the unknown length (-1)
            // passes the size check and is read in full.
            val text = body.string()
            response.newBuilder()
                .body(maskContactNames(text).toResponseBody(mediaType.toString().toMediaTypeOrNull()))
                .build()
        }
    }

}
