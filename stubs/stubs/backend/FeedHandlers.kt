package stubs.backend

/** Posts, likes, comments and reports as the feed sends them. */
internal class FeedHandlers {
    /** A post by the caller: text and/or uploaded media (`mediaIds`, else `mediaId`), with an optional poll; on a community's channel with `communityId`. */
    fun createPost(call: Call): Any {
        val text = call.string("text").trim()
        val media = call.body["mediaIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            ?: listOfNotNull(call.optString("mediaId")?.takeIf { it.isNotEmpty() })
        if (text.isEmpty() && media.isEmpty()) throw ApiError(400, "validation_error", "text is required", mapOf("field" to "text"))
        val community = CommunityHandlers.channelOf(call)
        val post = PostRecord(call.store.nextId(), call.me.id, text, call.now)
        post.mediaIds = media
        call.body["poll"]?.takeIf { it.isJsonObject }?.asJsonObject?.let { poll ->
            val options = poll["options"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.trim() }.orEmpty().filter { it.isNotEmpty() }
            if (options.size < 2) throw ApiError(400, "validation_error", "A poll needs two options", mapOf("field" to "poll"))
            post.poll = PollRecord(call.store.nextId(), poll["question"]?.asString.orEmpty().trim(), options.map { call.store.nextId() to it })
        }
        call.store.posts += post
        community?.let { CommunityHandlers.addToChannel(call, it, post) }
        tell(call, post, "post_created")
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
        tell(call, post, "post_updated")
        return Json.post(call, post, call.me.id)
    }

    /** Only the author deletes a post; its comments go with it. */
    fun deletePost(call: Call): Any {
        val post = ownPost(call)
        call.store.posts -= post
        call.store.comments.removeAll { it.postId == post.id }
        tell(call, post, "post_deleted")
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
        val post = post(call)
        if (post.likedBy.add(call.me.id)) notify(call, post.authorId, "post_like", "likes", post.id.toString(), mapOf("postId" to post.id))
        tellCounts(call, post)
        return Unit
    }

    fun unlikePost(call: Call): Any {
        val post = post(call)
        post.likedBy -= call.me.id
        tellCounts(call, post)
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
        comment.mediaId = call.optString("mediaId")?.takeIf { it.isNotEmpty() }
        if (text.isEmpty() && comment.mediaId == null) throw ApiError(400, "validation_error", "text is required", mapOf("field" to "text"))
        call.store.comments += comment
        notify(call, post.authorId, "post_comment", "comments", post.id.toString(), mapOf("postId" to post.id, "commentId" to comment.id))
        tell(call, post, "comment_created", "commentId" to comment.id)
        return Json.comment(call, comment)
    }

    /** The comment's author or the post's author deletes a comment; replies to it stay. */
    fun deleteComment(call: Call): Any {
        val comment = comment(call)
        val post = call.store.posts.firstOrNull { it.id == comment.postId }
        if (call.me.id != comment.authorId && call.me.id != post?.authorId) throw ApiError(403, "forbidden", "Not your comment")
        call.store.comments -= comment
        post?.let { tell(call, it, "comment_deleted", "commentId" to comment.id) }
        return Unit
    }

    /** One reaction per account: "like" or "dislike" replaces the other. */
    fun reactComment(call: Call): Any {
        val comment = comment(call)
        val reaction = call.string("reaction")
        if (reaction != "like" && reaction != "dislike") throw ApiError(400, "validation_error", "reaction is invalid", mapOf("field" to "reaction"))
        comment.likedBy -= call.me.id
        comment.dislikedBy -= call.me.id
        if (reaction == "like") comment.likedBy += call.me.id else comment.dislikedBy += call.me.id
        return Unit
    }

    fun unreactComment(call: Call): Any {
        val comment = comment(call)
        comment.likedBy -= call.me.id
        comment.dislikedBy -= call.me.id
        return Unit
    }

    /** Only the post's author pins a comment under it. */
    fun pinComment(call: Call): Any {
        val post = ownPost(call)
        val comment = comment(call).takeIf { it.postId == post.id } ?: throw ApiError(404, "comment_not_found", "No such comment")
        comment.pinned = call.bool("pinned")
        return Json.comment(call, comment)
    }

    private fun comment(call: Call): CommentRecord {
        val id = call.pathLong("commentId")
        return call.store.comments.firstOrNull { it.id == id } ?: throw ApiError(404, "comment_not_found", "No such comment")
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

    /** One vote per account; voting again moves it to the other option. */
    fun votePoll(call: Call): Any {
        val post = post(call)
        val poll = post.poll ?: throw ApiError(404, "poll_not_found", "This post has no poll")
        val option = call.body["optionId"]?.takeIf { it.isJsonPrimitive }?.asLong
        if (poll.options.none { it.first == option }) throw ApiError(400, "validation_error", "optionId is invalid", mapOf("field" to "optionId"))
        poll.votes[call.me.id] = option!!
        tell(call, post, "post_updated")
        return Json.post(call, post, call.me.id)
    }

    fun cancelPollVote(call: Call): Any {
        val post = post(call)
        val poll = post.poll ?: throw ApiError(404, "poll_not_found", "This post has no poll")
        poll.votes -= call.me.id
        tell(call, post, "post_updated")
        return Json.post(call, post, call.me.id)
    }

    /** Those whose feed holds [post] (its author and the author's followers), the caller aside, hear of a change to it on their event socket. */
    private fun tell(call: Call, post: PostRecord, type: String, vararg fields: Pair<String, Any>) =
        (call.store.follows.filter { it.second == post.authorId }.map { it.first } + post.authorId).filter { it != call.me.id }
            .forEach { call.hub.emit(it, mapOf("type" to type, "postId" to post.id) + fields) }

    private fun tellCounts(call: Call, post: PostRecord) =
        tell(call, post, "post_counts", "likes" to post.likedBy.size, "comments" to call.store.comments.count { it.postId == post.id })

    private fun ownPost(call: Call): PostRecord =
        post(call).also { if (it.authorId != call.me.id) throw ApiError(403, "forbidden", "Not your post") }

    private fun post(call: Call): PostRecord {
        val id = call.pathLong("postId")
        return call.store.posts.firstOrNull { it.id == id } ?: throw ApiError(404, "post_not_found", "No such post")
    }
}
