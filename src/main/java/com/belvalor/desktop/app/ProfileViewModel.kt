/*
 * Holds the Compose state of one user's profile screen and the API calls that fill and change it.
 * loadProfileData starts a separate coroutine on the given scope for each section, so sections
 * arrive in any order and a failed fetch leaves only its own field as it was. Most edits set the
 * new state first and pass a rollback to launchAction, which restores it and shows a toast if the
 * request throws. Posts are stored in the shared postFeed and this class keeps only their ordered
 * ids, paged by the smallest id loaded so far.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.profile.SetAvatarCall
import com.belvalor.desktop.profile.SetCoverCall
import com.belvalor.desktop.profile.Zones
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.FriendRequestResponse
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileShowcase
import com.belvalor.shared.data.network.SteamActivity
import com.belvalor.shared.data.network.StreamGameDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.AvatarCrop
import com.belvalor.shared.domain.model.DesktopColumns
import com.belvalor.shared.domain.model.FavoriteGamesRequest
import com.belvalor.shared.domain.model.FriendState
import com.belvalor.shared.domain.model.LiveStream
import com.belvalor.shared.domain.model.ProfileEffect
import com.belvalor.shared.domain.model.ProfileLayout
import com.belvalor.shared.domain.model.ProfileLikeState
import com.belvalor.shared.domain.model.UserGift
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.shared.domain.model.withSafeCollections
import java.io.File
import java.time.LocalDate
import java.time.Period
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProfileViewModel(
    internal val container: AppController,
    val userId: String,
    private val scope: CoroutineScope,
) {
    /**
     * A getter, so the client is read from the container on every use rather than captured once.
     */
    private val api: PickleApi get() = container.container.apiClient.api

    /**
     * Recomputed on each read by comparing with the signed-in user's id, so it follows that value
     * if it changes.
     */
    val isOwnProfile get() = userId == container.user.userId
    var profile by mutableStateOf<UserProfile?>(null); private set
    var message by mutableStateOf<String?>(null); private set
    var favoriteIds by mutableStateOf(emptyList<Long>()); private set
    var isRefreshing by mutableStateOf(false); private set
    var canLoadMore by mutableStateOf(true); private set
    var friendState by mutableStateOf(FriendState()); private set
    var likeState by mutableStateOf(ProfileLikeState()); private set
    var liveStreams by mutableStateOf(emptyList<LiveStream>()); private set
    var content by mutableStateOf(emptyList<ContentItemDto>()); private set
    var effect by mutableStateOf<ProfileEffect?>(null); private set
    var showcase by mutableStateOf<ProfileShowcase?>(null); private set
    var steamActivity by mutableStateOf<SteamActivity?>(null); private set
    var gifts by mutableStateOf(emptyList<UserGift>()); private set
    var streamGames by mutableStateOf(emptyList<StreamGameDto>()); private set
    var achievements by mutableStateOf(emptyList<ReachedAchievement>()); private set
    /**
     * Unlike the fields above, these two can be set from outside the class.
     */
    var tab by mutableStateOf(MainTab.Posts)
    var isSubmitting by mutableStateOf(false)

    /**
     * Only the profile fetch reports errors, through message, and a success clears that message;
     * the other sections ignore failures and keep their previous values.
     */
    fun loadProfileData() {
        scope.launch { runCatching { api.profile(userId).requireData().withSafeCollections() } .onSuccess { profile = it; message = null }.onFailure { message = it.userFacingMessage(container.container.language) } }
        loadPosts()
        scope.launch { runCatching { api.profileLikeState(userId).requireData() }.onSuccess { likeState = it } }
        // The friendship state is fetched only for another user's profile and stays at its default
        // on one's own.
        if (!isOwnProfile) scope.launch { runCatching { api.friendState(userId).requireData() }.onSuccess { friendState = it } }
        scope.launch { runCatching { api.userStreams(userId).requireData() }.onSuccess { liveStreams = it } }
        scope.launch { runCatching { api.userContent(userId).requireData() }.onSuccess { content = it } }
        scope.launch { runCatching { api.userGifts(userId).requireData() }.onSuccess { gifts = it } }
        scope.launch { runCatching { api.userProfileEffect(userId).requireData().toDomain() }.onSuccess { effect = it } }
        scope.launch { runCatching { api.showcase(userId).requireData() }.onSuccess { showcase = it } }
        scope.launch { runCatching { api.steamActivity(userId).requireData() }.onSuccess { steamActivity = it } }
        scope.launch { runCatching { api.streamGames().requireData() }.onSuccess { streamGames = it } }
        scope.launch {
            // If progress fails to load, the list is empty; if the catalog fails, the coroutine
            // returns and achievements keeps its old value.
            val progress = runCatching { api.userAchievements(userId).requireData().progress }.getOrDefault(emptyList())
            val catalog = runCatching { api.achievementCatalog().requireData() }.getOrNull() ?: return@launch
            // Tier 0 means nothing reached and is dropped. Tier N selects steps[N - 1], so tier 2
            // reads the second step. Entries whose key is not in the catalog, or whose tier is
            // past the last step, are skipped.
            achievements = progress.filter { it.tier > 0 }.mapNotNull { item -> val def = catalog.achievements.firstOrNull { it.key == item.key } ?: return@mapNotNull null; val step = def.steps.getOrNull(item.tier - 1) ?: return@mapNotNull null; ReachedAchievement(container.container.localize(def.name), container.container.localize(step.title), step.rarity) }
        }
    }

    fun loadProfileEffect() { scope.launch { runCatching { api.userProfileEffect(userId).requireData().toDomain() }.onSuccess { effect = it } } }
    /**
     * The showcase is set locally with no request, and steam activity is fetched again afterwards.
     */
    fun updateShowcase(value: ProfileShowcase) { showcase = value; scope.launch { runCatching { api.steamActivity(userId).requireData() }.onSuccess { steamActivity = it } } }
    fun loadPosts() {
        // This guard blocks overlapping page loads and further loads once a short page has
        // arrived.
        if (isRefreshing || !canLoadMore) return
        isRefreshing = true
        scope.launch {
            // The smallest loaded id acts as the cursor for the next page of 20. New ids are
            // merged and re-sorted, and a page with fewer than 20 posts ends paging. On failure
            // canLoadMore stays true, so a later call retries.
            runCatching { api.userPosts(userId, 20, favoriteIds.minOrNull()).requireData().map { MediaUrlResolver.resolvePostMedia(it) } }.onSuccess { posts -> container.postFeed.putPosts(posts); favoriteIds = (favoriteIds + posts.map { it.id }).sortByKey(container.postFeed); canLoadMore = posts.size >= 20 }.onFailure { container.showToast(it.userFacingMessage(container.container.language)) }
            // Runs after success and after failure alike, so loading always unblocks.
            isRefreshing = false
        }
    }

    fun toggleLike() {
        val previous = likeState
        val next = !previous.likedByMe
        // Optimistic toggle. The count cannot drop below 0, so unliking at count 0 keeps it at 0.
        likeState = previous.copy(count = (previous.count + if (next) 1 else -1).coerceAtLeast(0), likedByMe = next)
        // The server's answer replaces the guess; on failure the state from before the tap is
        // restored.
        launchAction({ likeState = previous }) { likeState = if (next) api.likeProfile(userId).requireData() else api.unlikeProfile(userId).requireData() }
    }

    fun updateFriendAction() {
        launchAction {
            // The action depends on the current status: remove, cancel, accept, or otherwise send
            // a request. The result becomes the new friendState.
            friendState = when (friendState.status) {
                "friends" -> api.removeFriend(userId).requireData()
                "outgoing" -> api.cancelFriendRequest(userId).requireData()
                "incoming" -> { val requestId = friendState.requestId ?: return@launchAction; api.respondFriendRequest(requestId, FriendRequestResponse(true)).requireData() }
                else -> api.requestFriend(userId).requireData()
            }
        }
    }

    /**
     * No rollback is passed, so a failure only shows a toast and nothing is marked blocked
     * locally.
     */
    fun blockUser() {
        launchAction {
            api.blockUser(userId).requireSuccess()
            container.showToast(container.container.pickByLanguage("Пользователь заблокирован", "User blocked", "Nutzer blockiert"))
        }
    }

    fun updateFavoriteGames(value: List<String>) {
        val previous = profile
        // If profile is still null, the copy is null too and only the request has an effect.
        profile = profile?.copy(favoriteGames = value)
        launchAction({ profile = previous }) {
            val updated = api.updateFavoriteGames(FavoriteGamesRequest(value)).requireData().withSafeCollections()
            profile = updated
            // The container is given the server's profile so other screens pick up the change.
            container.onProfileLoaded(updated)
        }
    }

    fun updateProfile(value: UserProfile) { profile = value }

    /** Uploads the own avatar cut to [crop], or the cover, and takes the profile the server answers with. */
    fun uploadAvatar(file: File, crop: AvatarCrop?) = launchAction { ownProfileSaved(SetAvatarCall(api, FileUploader(api).uploadImage(file, "avatar", crop)).execute {}) }
    /**
     * Same path as the avatar upload, without a crop; the saved profile is handled by
     * ownProfileSaved.
     */
    fun uploadCover(file: File) = launchAction { ownProfileSaved(SetCoverCall(api, FileUploader(api).uploadImage(file, "cover")).execute {}) }

    /** Saves the sections' columns (top, left, right) into the own profile layout. */
    fun saveLayout(zones: Zones) {
        val previous = profile
        // Other layout fields are kept from the current profile, or taken from a default layout
        // when there is none.
        val layout = (previous?.profileLayout ?: ProfileLayout()).copy(desktop = DesktopColumns(zones.left, zones.right, zones.top))
        profile = previous?.copy(profileLayout = layout)
        launchAction({ profile = previous }) { ownProfileSaved(api.updateProfileLayout(layout).requireData()) }
    }
    /**
     * Local state gets the sanitized copy, while the container receives the profile as the server
     * returned it.
     */
    private fun ownProfileSaved(updated: UserProfile) { profile = updated.withSafeCollections(); container.onProfileLoaded(updated) }

    fun sellGift(gift: UserGift) {
        scope.launch {
            // Not optimistic: the gift leaves the list and the coin balance changes only after the
            // server confirms the sale.
            runCatching { api.sellGift(gift.id).requireData() }.onSuccess { result -> gifts = gifts.filterNot { it.id == gift.id }; container.setCoinBalance(result.balance) }.onFailure { container.showToast(it.userFacingMessage(container.container.language)) }
        }
    }

    fun setGiftHidden(gift: UserGift, hidden: Boolean) {
        val previous = gifts
        // The hidden flag is changed locally before the request, and the list from before is
        // restored if it fails.
        gifts = gifts.map { if (it.id == gift.id) it.copy(hidden = hidden) else it }
        scope.launch { runCatching { api.setGiftHidden(gift.id, mapOf("hidden" to hidden)).requireSuccess() }.onFailure { gifts = previous; container.showToast(it.userFacingMessage(container.container.language)) } }
    }

    private fun launchAction(rollback: () -> Unit = {}, block: suspend () -> Unit) {
        // The rollback runs before the toast, on any exception the block throws but a cancellation.
        scope.launch { runCatching { block() }.onFailure { if (it is CancellationException) throw it; rollback(); container.showToast(it.userFacingMessage(container.container.language)) } }
    }

    companion object {
        /**
         * Ids of pinned posts come first and each group follows by descending id; duplicates are
         * dropped first. For example, with 7 pinned, [3, 9, 7, 9] becomes [7, 9, 3].
         */
        fun List<Long>.sortByKey(manager: PostFeed) = distinct().sortedWith(ThenByPostIdComparator(PinnedPostComparator(manager)))
        /** Picks the one/few/many word form for [count] by the last one or two digits. */
        fun pluralize(count: Int, one: String, few: String, many: String): String { val mod100 = count % 100; val mod10 = count % 10; return when { mod100 in 11..14 -> many; mod10 == 1 -> one; mod10 in 2..4 -> few; else -> many } }
        /**
         * Returns the same list when either position is out of range. For example, [a, b,
         * c].moveItem(0, 2) removes a, giving [b, c], then inserts it at 2, giving [b, c, a].
         */
        fun <T> List<T>.moveItem(index: Int, delta: Int): List<T> { val target = index + delta; if (index !in indices || target !in indices) return this; return toMutableList().also { it.add(target, it.removeAt(index)) } }
        /**
         * Only the first ten characters are parsed as an ISO date, so a trailing time part is
         * ignored. Null, unparsable input or a result outside 1..120 years all give null, which
         * means an age of 0 is also reported as null.
         */
        fun parseAge(value: String?, today: LocalDate = LocalDate.now()): Int? = runCatching { Period.between(LocalDate.parse(requireNotNull(value).take(10)), today).years }.getOrNull()?.takeIf { it in 1..120 }
    }
}
