/*
 * Keeps content hub items in the in-memory store and returns each as a map built by item.
 * Publishing and editing both go through save, which checks the kind, the category and the link's
 * host, then sets the item back to "pending", so every edit needs a new approval. Lists, ratings
 * and clicks reach items through filters where approved items are open to all, while visible also
 * lets the author and moderators or admins reach pending and rejected ones. Level is 1 + levelXp /
 * 20, so 80 XP gives level 5, the lowest that may publish. Approving or rejecting only sets the
 * status and the reason.
 */
package stubs.backend

import com.belvalor.desktop.app.servers.Categories
import java.net.URI
import java.time.Instant

/** A content hub item: a link to a map, add-on, pack or realm, listed once a moderator approves it. */
internal class ContentRecord(val id: Long, val authorId: String, val createdAt: Instant) {
    var kind = ""
    var title = ""
    var category = ""
    var version = ""
    var description = ""
    var url = ""
    var coverMediaId: String? = null
    var screenshots = listOf<String>()
    var status = "pending"
    var rejectReason: String? = null
    var clicks = 0L
    var updatedAt: Instant = createdAt
    val ratings = mutableMapOf<String, Int>()
}

/** The content hub: config, lists, publish (into review), edit, delete, rating, clicks and the review queue. */
internal class ContentHandlers {
    private val allowedHosts = listOf("mcpedl.com", "planetminecraft.com", "modrinth.com", "curseforge.com")
    private val minLevel = 5

    fun config(call: Call): Any {
        val level = 1 + call.me.levelXp / 20
        return linkedMapOf(
            "allowedHosts" to allowedHosts, "realmsHost" to "content-hub.example", "categories" to Categories.tagsByKind,
            "minLevel" to minLevel, "myLevel" to level, "canPublish" to (level >= minLevel), "maxScreenshots" to 5, "maxImageBytes" to 5L * 1024 * 1024,
        )
    }

    fun list(call: Call): Any {
        val kind = call.query("kind") ?: throw ApiError(400, "validation_error", "kind is required")
        val query = call.query("q")?.lowercase()
        val items = call.store.content.filter {
            it.status == "approved" && it.kind == kind &&
                (call.query("category") ?: it.category) == it.category && (call.query("version") ?: it.version) == it.version &&
                (query == null || query in it.title.lowercase() || query in it.description.lowercase())
        }
        val sorted = when (call.query("sort")) {
            "top" -> items.sortedByDescending { it.ratings.values.average().takeUnless(Double::isNaN) ?: 0.0 }
            "popular" -> items.sortedByDescending { it.clicks }
            else -> items.sortedByDescending { it.createdAt }
        }
        return sorted.drop(call.queryInt("offset", 0)).take(call.queryInt("limit", 30)).map { item(call, it) }
    }

    fun get(call: Call): Any = item(call, visible(call))

    fun userContent(call: Call): Any = call.store.content
        .filter { it.authorId == call.path("userId") && (it.authorId == call.me.id || it.status == "approved") }
        .filter { (call.query("kind") ?: it.kind) == it.kind }
        .sortedByDescending { it.createdAt }
        .drop(call.queryInt("offset", 0)).take(call.queryInt("limit", 30)).map { item(call, it) }

    fun create(call: Call): Any {
        if (1 + call.me.levelXp / 20 < minLevel) throw ApiError(403, "content_level_too_low", "Publishing needs level $minLevel")
        val record = ContentRecord(call.store.nextId(), call.me.id, call.now)
        save(call, record)
        call.store.content += record
        return item(call, record)
    }

    fun update(call: Call): Any {
        val record = own(call)
        save(call, record)
        return item(call, record)
    }

    fun delete(call: Call): Any {
        val record = call.store.content.firstOrNull { it.id == call.pathLong("itemId") } ?: throw notFound()
        if (record.authorId != call.me.id && !isStaff(call)) throw ApiError(403, "forbidden", "Only the author deletes this")
        call.store.content -= record
        return Unit
    }

    fun rate(call: Call): Any {
        val record = visible(call)
        val stars = call.body["stars"]?.asInt?.takeIf { it in 1..5 } ?: throw ApiError(400, "validation_error", "stars must be 1 to 5")
        if (record.status != "approved") throw ApiError(409, "content_not_published", "Only published items are rated")
        record.ratings[call.me.id] = stars
        return item(call, record)
    }

    fun click(call: Call): Any {
        val record = visible(call)
        record.clicks++
        return mapOf("url" to record.url)
    }

    fun queue(call: Call): Any {
        staff(call)
        val status = call.query("status") ?: "pending"
        return call.store.content.filter { it.status == status }.sortedBy { it.createdAt }.map { item(call, it) }
    }

    fun approve(call: Call): Any = review(call, "approved", null)

    fun reject(call: Call): Any = review(call, "rejected", call.string("reason"))

    private fun review(call: Call, status: String, reason: String?): Any {
        staff(call)
        val record = call.store.content.firstOrNull { it.id == call.pathLong("itemId") } ?: throw notFound()
        record.status = status
        record.rejectReason = reason
        return Unit
    }

    private fun save(call: Call, record: ContentRecord) {
        val kind = call.string("kind")
        val categories = Categories.tagsByKind[kind] ?: throw ApiError(400, "validation_error", "Unknown kind")
        val title = call.string("title").trim().ifEmpty { throw ApiError(400, "validation_error", "title is required") }
        val category = call.string("category").takeIf { it in categories } ?: throw ApiError(400, "validation_error", "Unknown category")
        val url = call.string("url").trim()
        val host = runCatching { URI(url).takeIf { it.scheme == "https" || it.scheme == "http" }?.host }.getOrNull()?.removePrefix("www.")
        if (host == null || (host !in allowedHosts && kind != "realm")) throw ApiError(400, "content_host_not_allowed", "Links to this site are not allowed")
        record.kind = kind
        record.title = title
        record.category = category
        record.version = call.optString("version").orEmpty()
        record.description = call.optString("description").orEmpty().trim()
        record.url = url
        record.coverMediaId = call.optString("coverMediaId")
        record.screenshots = call.body["screenshotMediaIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty().take(5)
        record.status = "pending"
        record.rejectReason = null
        record.updatedAt = call.now
    }

    private fun own(call: Call): ContentRecord =
        visible(call).also { if (it.authorId != call.me.id) throw ApiError(403, "forbidden", "Only the author edits this") }

    private fun visible(call: Call): ContentRecord = call.store.content.firstOrNull {
        it.id == call.pathLong("itemId") && (it.status == "approved" || it.authorId == call.me.id || isStaff(call))
    } ?: throw notFound()

    private fun isStaff(call: Call) = call.me.role == "moderator" || call.me.role == "admin"

    private fun staff(call: Call) {
        if (!isStaff(call)) throw ApiError(403, "forbidden", "Moderators only")
    }

    private fun notFound() = ApiError(404, "content_not_found", "No such item")

    private fun item(call: Call, record: ContentRecord): Map<String, Any?> {
        val author = call.store.user(record.authorId)
        return linkedMapOf(
            "id" to record.id, "kind" to record.kind, "title" to record.title, "category" to record.category, "version" to record.version,
            "description" to record.description, "url" to record.url, "host" to runCatching { URI(record.url).host }.getOrNull().orEmpty(),
            "coverUri" to record.coverMediaId, "coverMediaId" to record.coverMediaId,
            "screenshots" to record.screenshots.map { mapOf("mediaId" to it, "uri" to it) },
            "status" to record.status, "rejectReason" to record.rejectReason, "linkDead" to false, "clicks" to record.clicks,
            "rating" to (record.ratings.values.average().takeUnless(Double::isNaN) ?: 0.0), "ratingCount" to record.ratings.size,
            "myRating" to (record.ratings[call.me.id] ?: 0), "isMine" to (record.authorId == call.me.id),
            "author" to linkedMapOf("id" to record.authorId, "displayName" to author?.displayName.orEmpty(), "username" to author?.username.orEmpty(), "avatarId" to author?.avatarId.orEmpty(), "avatarUri" to Json.uploaded(call.store, author?.avatarId), "avatarFrameId" to author?.avatarFrameId.orEmpty()),
            "createdAt" to record.createdAt.toString(), "updatedAt" to record.updatedAt.toString(),
        )
    }
}
