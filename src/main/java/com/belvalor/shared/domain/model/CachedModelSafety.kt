/*
 * Normalizes Post and UserProfile objects read from cache so that nullable text fields, lists and
 * the profile layout come back non-null. Blank identifiers fall back to fixed default strings, for
 * example avatar, frame, role, language, level tier and username. Because ifBlank runs after
 * orEmpty, both null and whitespace-only values get the default. For example, an authorAvatarId of
 * null becomes "" and then "avatar_default_1", and a username of "  " becomes "@". Post is rebuilt
 * field by field, and each comment and media item is passed through the per-item helpers below.
 * Fields such as URIs, counts, poll and badges are passed through as they are.
 */
package com.belvalor.shared.domain.model

// Replaces missing values from cached data with empty values or defaults.
fun Post.withSafeCollections(): Post = Post(
    id = id,
    authorUserId = authorUserId.orEmpty(),
    authorDisplayName = authorDisplayName.orEmpty(),
    authorUsername = authorUsername.orEmpty(),
    authorAvatarId = authorAvatarId.orEmpty().ifBlank { "avatar_default_1" },
    authorAvatarUri = authorAvatarUri,
    text = text.orEmpty(),
    mediaUri = mediaUri,
    thumbnailUri = thumbnailUri,
    likes = likes,
    likedByMe = likedByMe,
    views = views,
    viewerPreview = viewerPreview.orEmpty(),
    comments = comments.orEmpty().map { it.withSafeFields() },
    createdAt = createdAt,
    authorAvatarFrameId = authorAvatarFrameId.orEmpty().ifBlank { "pickle_neon" },
    authorRole = authorRole.orEmpty().ifBlank { "user" },
    authorBadge = authorBadge,
    pinned = pinned,
    poll = poll,
    media = media.orEmpty().map { it.withSafeFields() },
    authorFrozen = authorFrozen,
    freezeExempt = freezeExempt,
    communityId = communityId,
    communityName = communityName.orEmpty(),
    communityUsername = communityUsername.orEmpty(),
    communityAvatarUri = communityAvatarUri
)

/**
 * Only text is replaced, and copy keeps every other comment field. withSafeCollections applies
 * this to each entry of comments.
 */
fun PostComment.withSafeFields(): PostComment = copy(
    text = text.orEmpty()
)

/**
 * Only uri is replaced, turning null into "", and copy keeps the other media fields.
 * withSafeCollections applies this to each media item.
 */
fun PostMedia.withSafeFields(): PostMedia = copy(
    uri = uri.orEmpty()
)

// Replaces missing values from cached data with empty values or defaults.
fun UserProfile.withSafeCollections(): UserProfile = UserProfile(
    userId = userId.orEmpty(),
    displayName = displayName.orEmpty(),
    email = email.orEmpty(),
    username = username.orEmpty().ifBlank { "@" },
    bio = bio.orEmpty(),
    avatarId = avatarId.orEmpty().ifBlank { "avatar_default_1" },
    coverId = coverId.orEmpty().ifBlank { "cover_default_1" },
    avatarUri = avatarUri,
    coverUri = coverUri,
    avatarFrameId = avatarFrameId.orEmpty().ifBlank { "pickle_neon" },
    equippedTitle = equippedTitle.orEmpty(),
    profileLayout = profileLayout ?: ProfileLayout(),
    favoriteGames = favoriteGames.orEmpty(),
    posts = posts,
    followers = followers,
    following = following,
    likes = likes,
    birthDate = birthDate,
    countryCode = countryCode.orEmpty(),
    languageCode = languageCode.orEmpty().ifBlank { "ru" },
    isFollowing = isFollowing,
    profileNote = profileNote.orEmpty(),
    role = role.orEmpty().ifBlank { "user" },
    isOnline = isOnline,
    isBanned = isBanned,
    canMessage = canMessage,
    messagePolicy = messagePolicy.orEmpty(),
    socialLinks = socialLinks.orEmpty(),
    activeGame = activeGame.orEmpty(),
    activeGameSeconds = activeGameSeconds,
    level = level,
    levelTier = levelTier.orEmpty().ifBlank { "grey" },
    levelBadge = levelBadge,
    badge = badge,
    levelXp = levelXp,
    levelXpForNext = levelXpForNext
)
