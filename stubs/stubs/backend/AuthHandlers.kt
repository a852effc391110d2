package stubs.backend

import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/** Sign-up, sign-in, tokens, password reset and the account's own profile. */
internal class AuthHandlers {
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val usernamePattern = Regex("^[A-Za-z0-9_]{3,10}$")

    fun usernameAvailability(call: Call): Any {
        val username = call.query("username") ?: throw ApiError(400, "validation_error", "username is required")
        val valid = usernamePattern.matches(Store.handleKey(username))
        return mapOf("available" to (valid && call.store.userByUsername(username) == null))
    }

    fun sendEmailCode(call: Call): Any {
        val email = email(call)
        if (call.store.userByEmail(email) != null) {
            throw ApiError(409, "email_taken", "An account already exists for this e-mail")
        }
        mailCode(call, CodePurpose.Register, email, "registration")
        return Unit
    }

    fun verifyEmailCode(call: Call): Any {
        val entry = checkCode(call, CodePurpose.Register, email(call), call.string("code").trim())
        entry.verifiedAt = call.now
        return Unit
    }

    fun register(call: Call): Any {
        val store = call.store
        val email = email(call)
        val verified = store.codes[CodePurpose.Register to email]?.verifiedAt
        if (verified == null || Duration.between(verified, call.now) > VERIFIED_FOR) {
            throw ApiError(400, "email_not_verified", "Confirm the e-mail with its code first")
        }
        if (store.userByEmail(email) != null) {
            throw ApiError(409, "email_taken", "An account already exists for this e-mail")
        }
        val username = call.string("username").trim()
        if (!usernamePattern.matches(Store.handleKey(username))) {
            throw ApiError(400, "invalid_username", "3 to 10 Latin letters, digits or _")
        }
        if (store.userByUsername(username) != null) throw ApiError(409, "username_taken", "This username is taken")
        if (store.bannedUsernames.any { it.username == Store.handleKey(username) }) throw ApiError(409, "username_taken", "This username is taken")
        val displayName = call.string("displayName").trim()
        if (displayName.isEmpty() || displayName.length > 32) {
            throw ApiError(400, "invalid_display_name", "The name must have 1 to 32 characters")
        }
        val password = call.string("password")
        checkPassword(password)
        val born = birthDate(call.string("birthDate"))
        if (!call.bool("acceptedTerms")) throw ApiError(400, "validation_error", "The terms must be accepted")
        val handle = "@" + username.removePrefix("@")
        val user = User(
            id = store.newUserId(),
            email = email,
            username = handle,
            displayName = displayName,
            passwordHash = Secrets.hashPassword(password),
            avatarId = call.optString("avatarId").orEmpty(),
            coverId = call.optString("coverId").orEmpty(),
            birthDate = born.toString(),
            countryCode = call.optString("countryCode").orEmpty(),
            languageCode = call.optString("languageCode") ?: "ru",
            role = store.roleFor(email, handle),
            createdAt = call.now,
        )
        store.users += user
        user.referredBy = store.referralCodes.entries.firstOrNull { it.value == call.optString("referralCode") }?.key
        store.codes.remove(CodePurpose.Register to email)
        call.log.add("registered ${user.username} <$email> as ${user.role} (${user.id})")
        return signIn(call, user, trustToken = null)
    }

    fun login(call: Call): Any {
        val store = call.store
        val login = call.string("email").trim().lowercase()
        val password = call.string("password")
        val key = Store.handleKey(login)
        store.lockedUntil[key]?.takeIf { it.isAfter(call.now) }?.let { until -> throw locked(until) }
        val user = store.userByLogin(login)
        if (user == null || !Secrets.passwordMatches(password, user.passwordHash)) {
            val attempts = (store.failedLogins[key] ?: 0) + 1
            if (attempts >= MAX_LOGIN_ATTEMPTS) {
                store.failedLogins.remove(key)
                val until = call.now.plus(LOCK_FOR)
                store.lockedUntil[key] = until
                throw locked(until)
            }
            store.failedLogins[key] = attempts
            throw ApiError(
                401,
                "invalid_credentials",
                "Wrong e-mail or password",
                mapOf(
                    "attempts" to attempts,
                    "maxAttempts" to MAX_LOGIN_ATTEMPTS,
                    "attemptsLeft" to MAX_LOGIN_ATTEMPTS - attempts,
                ),
            )
        }
        store.failedLogins.remove(key)
        user.ban?.takeIf { it.until == null || it.until.isAfter(call.now) }?.let { ban ->
            throw ApiError(
                403,
                "account_banned",
                "This account is banned",
                mapOf(
                    "reason" to ban.reason,
                    "bannedUntil" to ban.until?.toString(),
                    "appealDeadline" to ban.appealDeadline.toString(),
                    "appealToken" to ban.appealToken,
                    "appealStatus" to ban.appealStatus,
                ),
            )
        }
        user.recoveryAvailableAt?.takeIf { !it.isAfter(call.now) }?.let {
            turnOffSecondFactor(user)
            call.log.add("second factor of ${user.username} removed by the recovery asked for")
        }
        if (user.twoFactorEnabledAt != null && !trusted(call, user)) {
            val device = device(call) + ("ip" to call.ip)
            val challenge =
                Challenge(Secrets.token(), Secrets.token(9), user.id, device, call.now, call.now.plus(CHALLENGE_FOR))
            store.challenges[challenge.token] = challenge
            val approvers = user.approvalEnabled && store.sessions.values.any { it.userId == user.id }
            throw ApiError(
                403,
                "two_factor_required",
                "Confirm the sign-in",
                mapOf(
                    "challengeToken" to challenge.token,
                    "expiresAt" to challenge.expiresAt.toString(),
                    "canApprove" to approvers,
                    "recoveryAvailableAt" to user.recoveryAvailableAt?.toString(),
                    "codeEnabled" to (user.totpSecret != null),
                    "approvalEnabled" to user.approvalEnabled,
                ),
            )
        }
        return signIn(call, user, trustToken = null)
    }

    fun verifySecondFactor(call: Call): Any {
        val store = call.store
        val challenge = liveChallenge(call)
        val user = store.user(challenge.userId) ?: throw ApiError(400, "challenge_expired", "Sign in again")
        val code = call.string("code").filter(Char::isLetterOrDigit).lowercase()
        val byApp = code.length == 6 && user.totpSecret?.let { Secrets.totpMatches(it, code, call.now) } == true
        val byBackup = !byApp && user.backupCodes.remove(code)
        if (!byApp && !byBackup) {
            challenge.wrongTries++
            val left = MAX_CODE_TRIES - challenge.wrongTries
            if (left <= 0) {
                store.challenges.remove(challenge.token)
                throw ApiError(429, "two_factor_locked", "Too many wrong codes", mapOf("retryAfterSeconds" to 60))
            }
            throw ApiError(400, "invalid_code", "Wrong code", mapOf("attemptsLeft" to left))
        }
        return passChallenge(call, challenge, user)
    }

    /** Pending until a signed-in device of the account approves or denies the sign-in. */
    fun pollSecondFactor(call: Call): Any {
        val challenge = liveChallenge(call)
        return when (challenge.decision) {
            "approved" -> {
                val user = call.store.user(challenge.userId)
                    ?: throw ApiError(400, "challenge_expired", "Sign in again")
                mapOf("status" to "approved", "auth" to passChallenge(call, challenge, user))
            }
            "denied" -> {
                call.store.challenges.remove(challenge.token)
                throw ApiError(403, "login_denied", "The sign-in was denied on another device")
            }
            else -> mapOf("status" to "pending", "auth" to null)
        }
    }

    /** Asks to drop the second factor; it goes at the first sign-in after the waiting time. */
    fun requestRecovery(call: Call): Any {
        val challenge = liveChallenge(call)
        val user = call.store.user(challenge.userId) ?: throw ApiError(400, "challenge_expired", "Sign in again")
        val at = user.recoveryAvailableAt ?: call.now.plus(RECOVERY_AFTER).also { user.recoveryAvailableAt = it }
        call.log.add("mail to ${user.email}: second-factor recovery asked for; it can be used from $at")
        return mapOf("availableAt" to at.toString())
    }

    /** Sign-ins of the caller's account that wait for this device's answer (when approval is on). */
    fun loginRequests(call: Call): Any = mapOf(
        "items" to call.store.challenges.values
            .filter { call.me.approvalEnabled && it.userId == call.me.id }
            .filter { it.decision == null && it.expiresAt.isAfter(call.now) }
            .sortedByDescending { it.createdAt }
            .map { challenge ->
                linkedMapOf<String, Any?>("id" to challenge.id) + challenge.device + mapOf(
                    "createdAt" to challenge.createdAt.toString(),
                    "expiresAt" to challenge.expiresAt.toString(),
                )
            },
    )

    fun approveLogin(call: Call): Any = decideLogin(call, "approved")

    fun denyLogin(call: Call): Any = decideLogin(call, "denied")

    fun twoFactorStatus(call: Call): Any {
        val me = call.me
        return linkedMapOf(
            "enabled" to (me.twoFactorEnabledAt != null),
            "enabledAt" to me.twoFactorEnabledAt?.toString(),
            "backupCodesLeft" to me.backupCodes.size,
            "trustedDevices" to call.store.trusts.values.count { it.userId == me.id && it.expiresAt.isAfter(call.now) },
            "required" to me.twoFactorRequired,
            "hasPassword" to true,
            "recoveryAvailableAt" to me.recoveryAvailableAt?.toString(),
            "codeEnabled" to (me.totpSecret != null),
            "approvalEnabled" to me.approvalEnabled,
        )
    }

    fun refresh(call: Call): Any {
        val refreshToken = call.string("refreshToken")
        val session = call.store.sessions.values.firstOrNull { it.refreshToken == refreshToken }
            ?: throw ApiError(401, "invalid_refresh_token", "Sign in again")
        session.refreshToken = Secrets.token()
        val expiresAt = call.now.plusSeconds(call.accessTokenSeconds)
        return mapOf(
            "accessToken" to Secrets.accessToken(session.userId, session.id, expiresAt),
            "accessExpiresAt" to expiresAt.toString(),
            "refreshToken" to session.refreshToken,
        )
    }

    fun logout(call: Call): Any {
        val refreshToken = call.string("refreshToken")
        call.store.sessions.values.firstOrNull { it.refreshToken == refreshToken }?.let { endSession(call, it) }
        return Unit
    }

    fun forgotPassword(call: Call): Any {
        val email = email(call)
        if (call.store.userByEmail(email) != null) {
            mailCode(call, CodePurpose.Reset, email, "password reset")
        } else {
            call.log.add("password reset asked for $email, which has no account: no mail sent")
        }
        return mapOf("expiresInSeconds" to CODE_FOR.seconds, "resendAfterSeconds" to RESEND_AFTER.seconds)
    }

    fun verifyResetCode(call: Call): Any {
        val email = email(call)
        checkCode(call, CodePurpose.Reset, email, call.string("code").filter(Char::isDigit))
        call.store.codes.remove(CodePurpose.Reset to email)
        val token = Secrets.token()
        call.store.resetGrants[token] = ResetGrant(email, call.now.plus(RESET_FOR))
        return mapOf("resetToken" to token)
    }

    fun resetPassword(call: Call): Any {
        val store = call.store
        val email = email(call)
        val token = call.string("resetToken")
        val grant = store.resetGrants[token]?.takeIf { it.email == email && it.expiresAt.isAfter(call.now) }
            ?: throw ApiError(400, "invalid_code", "The reset link has expired; ask for a new code")
        val password = call.string("password")
        checkPassword(password)
        val user = store.userByEmail(grant.email) ?: throw ApiError(404, "user_not_found", "No such account")
        store.resetGrants.remove(token)
        user.passwordHash = Secrets.hashPassword(password)
        store.lockedUntil.remove(Store.handleKey(user.email))
        store.lockedUntil.remove(Store.handleKey(user.username))
        store.sessions.values.filter { it.userId == user.id }.forEach { endSession(call, it) }
        call.log.add("password of ${user.username} reset; its sessions ended")
        return Unit
    }

    fun verifyPassword(call: Call): Any {
        val user = call.me
        if (!Secrets.passwordMatches(call.string("password"), user.passwordHash)) {
            throw ApiError(400, "invalid_password", "Wrong password")
        }
        val token = Secrets.token()
        call.store.stepUps[token] = user.id to call.now.plus(STEP_UP_FOR)
        return mapOf("token" to token, "expiresInSeconds" to STEP_UP_FOR.seconds)
    }

    fun changePassword(call: Call): Any {
        val user = call.me
        call.store.stepUps.remove(call.string("stepUpToken"))?.takeIf { it.first == user.id && it.second.isAfter(call.now) }
            ?: throw ApiError(403, "step_up_required", "Confirm the current password again")
        val password = call.string("password")
        checkPassword(password)
        user.passwordHash = Secrets.hashPassword(password)
        call.log.add("password of ${user.username} changed")
        call.store.securityEvents += SecurityEventRecord(call.store.nextId(), user.id, "password_changed", "Session ${call.caller?.session?.id?.take(6)}", call.now)
        return Unit
    }

    fun accountOverview(call: Call): Any = mapOf("email" to call.me.email, "hasPassword" to true, "sessionKnown" to true)

    /** A device is one of the account's open sessions. */
    fun devices(call: Call): Any = mapOf(
        "devices" to call.store.sessions.values.filter { it.userId == call.me.id }
            .map { mapOf("id" to it.id, "name" to it.device["deviceName"].orEmpty().ifEmpty { "Session ${it.id.take(6)}" }, "current" to (it.id == call.caller?.session?.id)) + it.device - "deviceName" },
    )

    fun revokeDevice(call: Call): Any {
        val session = call.store.sessions[call.path("deviceId")]?.takeIf { it.userId == call.me.id }
            ?: throw ApiError(404, "not_found", "No such device")
        endSession(call, session)
        return Unit
    }

    fun signOutOthers(call: Call): Any {
        val others = call.store.sessions.values.filter { it.userId == call.me.id && it.id != call.caller?.session?.id }
        others.forEach { endSession(call, it) }
        return mapOf("signedOut" to others.size)
    }

    fun banAppeal(call: Call): Any {
        val token = call.string("appealToken")
        val text = call.string("text").trim()
        val ban = call.store.users.mapNotNull { it.ban }.firstOrNull { it.appealToken == token }
            ?: throw ApiError(404, "appeal_not_found", "No ban with this appeal token")
        if (ban.appealDeadline.isBefore(call.now) || ban.appealStatus != "none") {
            throw ApiError(409, "appeal_unavailable", "This ban can no longer be appealed")
        }
        if (text.isEmpty()) throw ApiError(400, "invalid_appeal", "Write the appeal")
        ban.appealStatus = "pending"
        ban.appealText = text
        return Unit
    }

    fun me(call: Call): Any = Json.profile(call, call.me, call.me.id)

    /** Settings' personal data: birth date, country and language, checked as at registration. */
    fun updatePersonal(call: Call): Any {
        val me = call.me
        me.birthDate = birthDate(call.string("birthDate")).toString()
        me.countryCode = call.string("countryCode").uppercase().takeIf { it.length == 2 }
            ?: throw ApiError(400, "validation_error", "The country code has two letters", mapOf("field" to "countryCode"))
        me.languageCode = call.optString("languageCode") ?: me.languageCode
        return Json.profile(call, me, me.id)
    }

    private fun birthDate(value: String): LocalDate {
        val born = runCatching { LocalDate.parse(value) }.getOrNull()
        if (born == null || born.isAfter(LocalDate.now()) || born.isBefore(LocalDate.now().minusYears(120))) {
            throw ApiError(400, "invalid_birth_date", "The birth date is not valid")
        }
        return born
    }

    fun freeze(call: Call): Any = Json.freeze(call.me.freeze, call.now)

    fun freezeAppeal(call: Call): Any {
        val freeze = call.me.freeze?.takeIf { Json.isFrozen(call.me, call.now) }
            ?: throw ApiError(409, "appeal_unavailable", "The account is not frozen")
        val text = call.string("text").trim()
        if (text.isEmpty()) throw ApiError(400, "invalid_appeal", "Write the appeal")
        if (freeze.appealStatus == "pending") throw ApiError(409, "appeal_unavailable", "An appeal is already pending")
        freeze.appealStatus = "pending"
        freeze.appealText = text
        return Unit
    }

    fun setAvatar(call: Call): Any {
        call.me.avatarId = call.string("avatarId").trim()
            .ifEmpty { throw ApiError(400, "invalid_media_id", "No avatar") }
        return Json.profile(call, call.me, call.me.id)
    }

    fun setCover(call: Call): Any {
        call.me.coverId = call.string("coverId").trim()
            .ifEmpty { throw ApiError(400, "invalid_media_id", "No cover") }
        return Json.profile(call, call.me, call.me.id)
    }

    /** The device a request comes from, as the client's headers name it; a header it leaves out reads empty. */
    private fun device(call: Call): Map<String, String> = mapOf(
        "deviceName" to call.header("X-Pickle-Device-Name")?.let { URLDecoder.decode(it, Charsets.UTF_8) }.orEmpty(),
        "model" to call.header("X-Pickle-Device-Model")?.let { URLDecoder.decode(it, Charsets.UTF_8) }.orEmpty(),
        "platform" to call.header("X-Pickle-Platform").orEmpty(),
        "appVersion" to call.header("X-Pickle-App-Version").orEmpty(),
        "country" to call.header("X-Pickle-Country").orEmpty(),
    )

    private fun signIn(call: Call, user: User, trustToken: String?): Map<String, Any?> {
        val session = Session(Secrets.token(12), user.id, Secrets.token(), device(call) + ("firstSeenAt" to call.now.toString()))
        call.store.sessions[session.id] = session
        val expiresAt = call.now.plusSeconds(call.accessTokenSeconds)
        call.log.add("signed in ${user.username} (session ${session.id})")
        call.store.securityEvents += SecurityEventRecord(call.store.nextId(), user.id, "sign_in", "Session ${session.id.take(6)}", call.now)
        return linkedMapOf(
            "accessToken" to Secrets.accessToken(user.id, session.id, expiresAt),
            "accessExpiresAt" to expiresAt.toString(),
            "refreshToken" to session.refreshToken,
            "user" to Json.profile(call, user, user.id),
            "twoFactorSetupRequired" to false,
            "trustToken" to trustToken,
            "backupCodesLeft" to if (user.twoFactorEnabledAt != null) user.backupCodes.size else null,
        )
    }

    private fun passChallenge(call: Call, challenge: Challenge, user: User): Map<String, Any?> {
        call.store.challenges.remove(challenge.token)
        val trustToken = if (call.bool("trustDevice")) {
            Secrets.token().also { call.store.trusts[it] = Trust(user.id, call.now.plus(TRUST_FOR)) }
        } else {
            null
        }
        return signIn(call, user, trustToken)
    }

    private fun decideLogin(call: Call, decision: String): Any {
        val id = call.path("requestId")
        val challenge = call.store.challenges.values
            .firstOrNull { it.id == id && it.userId == call.me.id && it.expiresAt.isAfter(call.now) }
            ?: throw ApiError(404, "not_found", "This sign-in request has expired")
        if (challenge.decision != null) throw ApiError(409, "not_allowed", "This sign-in request is already answered")
        challenge.decision = decision
        call.log.add("sign-in request $id of ${call.me.username} $decision")
        return Unit
    }

    private fun turnOffSecondFactor(user: User) {
        user.twoFactorEnabledAt = null
        user.totpSecret = null
        user.backupCodes.clear()
        user.recoveryAvailableAt = null
    }

    private fun endSession(call: Call, session: Session) {
        call.store.sessions.remove(session.id)
        call.hub.endSession(session.id)
    }

    private fun trusted(call: Call, user: User): Boolean {
        val token = call.header("X-Pickle-2FA-Trust") ?: return false
        val trust = call.store.trusts[token] ?: return false
        return trust.userId == user.id && trust.expiresAt.isAfter(call.now)
    }

    private fun liveChallenge(call: Call): Challenge {
        val token = call.string("challengeToken")
        return call.store.challenges[token]?.takeIf { it.expiresAt.isAfter(call.now) }
            ?: throw ApiError(400, "challenge_expired", "The sign-in request has expired")
    }

    private fun locked(until: Instant) = ApiError(
        429,
        "account_locked",
        "Too many wrong passwords; try again later",
        mapOf("lockedUntil" to until.toString(), "attempts" to MAX_LOGIN_ATTEMPTS, "maxAttempts" to MAX_LOGIN_ATTEMPTS),
    )

    private fun email(call: Call): String {
        val email = call.string("email").trim().lowercase()
        if (!emailPattern.matches(email)) throw ApiError(400, "invalid_email", "This is not an e-mail address")
        return email
    }

    private fun checkPassword(password: String) {
        if (password.length < 6) throw ApiError(400, "invalid_password", "The password needs at least 6 characters")
    }

    /** Writes a fresh code to the log, where a mail server would send it. */
    private fun mailCode(call: Call, purpose: CodePurpose, email: String, what: String) {
        val previous = call.store.codes[purpose to email]
        if (previous != null) {
            val wait = Duration.between(call.now, previous.sentAt.plus(RESEND_AFTER)).seconds
            if (wait > 0) {
                throw ApiError(429, "code_rate_limited", "Wait before asking again", mapOf("retryAfterSeconds" to wait))
            }
        }
        val code = Secrets.digits(6)
        call.store.codes[purpose to email] = EmailCode(email, code, call.now, call.now.plus(CODE_FOR))
        call.log.add("mail to $email: your $what code $code")
    }

    private fun checkCode(call: Call, purpose: CodePurpose, email: String, code: String): EmailCode {
        val entry = call.store.codes[purpose to email]?.takeIf { it.expiresAt.isAfter(call.now) }
            ?: throw ApiError(400, "invalid_code", "The code has expired; ask for a new one")
        if (entry.code != code) {
            entry.wrongTries++
            if (entry.wrongTries >= MAX_CODE_TRIES) call.store.codes.remove(purpose to email)
            val left = MAX_CODE_TRIES - entry.wrongTries
            throw ApiError(400, "invalid_code", "Wrong code", mapOf("attemptsLeft" to left))
        }
        return entry
    }

    private companion object {
        const val MAX_LOGIN_ATTEMPTS = 5
        const val MAX_CODE_TRIES = 5
        val LOCK_FOR: Duration = Duration.ofMinutes(15)
        val CODE_FOR: Duration = Duration.ofMinutes(10)
        val RESEND_AFTER: Duration = Duration.ofSeconds(60)
        val VERIFIED_FOR: Duration = Duration.ofMinutes(30)
        val RESET_FOR: Duration = Duration.ofMinutes(15)
        val STEP_UP_FOR: Duration = Duration.ofMinutes(10)
        val CHALLENGE_FOR: Duration = Duration.ofMinutes(10)
        val TRUST_FOR: Duration = Duration.ofDays(30)
        val RECOVERY_AFTER: Duration = Duration.ofDays(7)
    }
}
