package stubs.backend

/** Posts, likes, comments and reports as the feed sends them. */
internal class FeedHandlers {
    /** A text post by the caller, on a community's channel with `communityId`; media and polls are not stored. */
    fun createPost(call: Call): Any {
        val text = call.string("text").trim()
        if (text.isEmpty()) throw ApiError(400, "validation_error", "text is required", mapOf("field" to "text"))
        val community = CommunityHandlers.channelOf(call)
        val post = PostRecord(call.store.nextId(), call.me.id, text, call.now)
        call.store.posts += post
        community?.let { CommunityHandlers.addToChannel(call, it, post) }
        // Followers hear of it on their event socket.
        call.store.follows.filter { it.second == call.me.id }
            .forEach { call.hub.emit(it.first, mapOf("type" to "post_created", "postId" to post.id)) }
        return Json.post(call, post, call.me.id)
    }

    fun getPost(call: Call): Any = Json.post(call, post(call), call.me.id)

    fun viewPost(call: Call): Any {
        val post = post(call)
        post.viewedBy += call.me.id
        return mapOf("views" to post.viewedBy.size)
    }

    /** Only the author edits a post's text. */
    fun editPost(call: Call): Any {
        val post = ownPost(call)
        val text = call.string("text").trim()
        if (text.isEmpty()) throw ApiError(400, "validation_error", "text is required", mapOf("field" to "text"))
        post.text = text
        return Json.post(call, post, call.me.id)
    }

    /** Only the author deletes a post; its comments go with it. */
    fun deletePost(call: Call): Any {
        val post = ownPost(call)
        call.store.posts -= post
        call.store.comments.removeAll { it.postId == post.id }
        return Unit
    }

    fun pinPost(call: Call): Any {
        val post = ownPost(call)
        post.pinned = true
        return Json.post(call, post, call.me.id)
    }

    fun unpinPost(call: Call): Any {
        val post = ownPost(call)
        post.pinned = false
        return Json.post(call, post, call.me.id)
    }

    fun likePost(call: Call): Any {
        post(call).likedBy += call.me.id
        return Unit
    }

    fun unlikePost(call: Call): Any {
        post(call).likedBy -= call.me.id
        return Unit
    }

    /** A reply must name a comment of the same post. */
    fun createComment(call: Call): Any {
        val post = post(call)
        val text = call.string("text").trim()
        val replyTo = call.body["replyToCommentId"]?.takeUnless { it.isJsonNull }?.asLong
        if (replyTo != null && call.store.comments.none { it.id == replyTo && it.postId == post.id }) {
            throw ApiError(404, "comment_not_found", "No such comment")
        }
        val comment = CommentRecord(call.store.nextId(), post.id, call.me.id, text, replyTo, call.now)
        call.store.comments += comment
        return Json.comment(call, comment)
    }

    /** Only known targets can be reported: a post, a comment or a community message by its id, a user by theirs. */
    fun submitReport(call: Call): Any {
        val id = call.string("targetId")
        val known = when (call.string("targetType")) {
            "post" -> call.store.posts.any { it.id.toString() == id }
            "comment" -> call.store.comments.any { it.id.toString() == id }
            "user", "account" -> call.store.user(id) != null
            "community_message" -> call.store.communityMessages.any { it.id.toString() == id }
            else -> throw ApiError(400, "validation_error", "targetType is invalid", mapOf("field" to "targetType"))
        }
        if (!known) throw ApiError(404, "not_found", "Nothing to report")
        val reasons = call.body["reasons"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        call.store.reports += ReportRecord(call.store.nextId(), call.me.id, call.string("targetType"), id, reasons, call.optString("comment").orEmpty(), call.now)
        return Unit
    }

    private fun ownPost(call: Call): PostRecord =
        post(call).also { if (it.authorId != call.me.id) throw ApiError(403, "forbidden", "Not your post") }

    private fun post(call: Call): PostRecord {
        val id = call.pathLong("postId")
        return call.store.posts.firstOrNull { it.id == id } ?: throw ApiError(404, "post_not_found", "No such post")
    }
}
