package stubs.backend

import java.security.SecureRandom

/** The signed-in account's own second factor: app setup, backup codes, methods, trusted devices. */
internal class TwoFactorHandlers {
    private val auth = AuthHandlers()

    /** A new app secret; it counts only once [enable] gets a code over it. */
    fun setup(call: Call): Any {
        confirm(call, withCode = false)
        val secret = ByteArray(20).also(SecureRandom()::nextBytes)
        call.me.pendingTotpSecret = secret
        val key = base32(secret)
        return mapOf("secret" to key, "otpauthUri" to "otpauth://totp/${call.me.username}?secret=$key", "qrSize" to 0)
    }

    fun enable(call: Call): Any {
        val me = call.me
        val secret = me.pendingTotpSecret ?: throw ApiError(400, "two_factor_code_setup_needed", "Set up the app first")
        if (!Secrets.totpMatches(secret, call.string("code"), call.now)) throw ApiError(400, "invalid_code", "Wrong code")
        me.totpSecret = secret
        me.pendingTotpSecret = null
        // Adding the app to a second factor that is already on keeps its backup codes.
        if (me.twoFactorEnabledAt != null) return mapOf("backupCodes" to emptyList<String>())
        me.twoFactorEnabledAt = call.now
        // Turned on with the app, the second factor is the app code alone.
        me.approvalEnabled = false
        logEvent(call, "two_factor_on")
        return mapOf("backupCodes" to newBackupCodes(me))
    }

    fun enableApprovalOnly(call: Call): Any {
        confirm(call, withCode = false)
        val me = call.me
        me.approvalEnabled = true
        if (me.twoFactorEnabledAt == null) logEvent(call, "two_factor_on")
        me.twoFactorEnabledAt = me.twoFactorEnabledAt ?: call.now
        return mapOf("backupCodes" to newBackupCodes(me))
    }

    fun disable(call: Call): Any {
        val me = call.me
        if (me.twoFactorRequired) throw ApiError(403, "two_factor_required_for_staff", "Required for staff")
        confirm(call, withCode = true)
        me.twoFactorEnabledAt = null
        me.totpSecret = null
        me.backupCodes.clear()
        me.recoveryAvailableAt = null
        call.log.add("second factor of ${me.username} turned off")
        logEvent(call, "two_factor_off")
        return Unit
    }

    fun regenerateBackupCodes(call: Call): Any {
        confirm(call, withCode = true)
        return mapOf("backupCodes" to newBackupCodes(call.me))
    }

    fun setMethods(call: Call): Any {
        confirm(call, withCode = false)
        val me = call.me
        val code = call.bool("code")
        val approval = call.bool("approval")
        if (!code && !approval) throw ApiError(400, "two_factor_no_method", "At least one method must stay on")
        if (code && me.totpSecret == null) throw ApiError(400, "two_factor_code_setup_needed", "Set up the app first")
        if (!code) me.totpSecret = null
        me.approvalEnabled = approval
        return auth.twoFactorStatus(call)
    }

    fun forgetTrustedDevices(call: Call): Any {
        call.store.trusts.values.removeIf { it.userId == call.me.id }
        return Unit
    }

    fun cancelRecovery(call: Call): Any {
        call.me.recoveryAvailableAt = null
        call.log.add("second-factor recovery of ${call.me.username} cancelled")
        return Unit
    }

    /** The password, and while the app code is on also a current app code or a backup code. */
    private fun confirm(call: Call, withCode: Boolean) {
        val me = call.me
        if (!Secrets.passwordMatches(call.string("password"), me.passwordHash)) throw ApiError(400, "wrong_password", "Wrong password")
        val secret = me.totpSecret ?: return
        val code = call.optString("code").orEmpty()
        if (withCode && !Secrets.totpMatches(secret, code, call.now) && !me.backupCodes.remove(code)) {
            throw ApiError(400, "invalid_code", "Wrong code")
        }
    }

    private fun logEvent(call: Call, kind: String) {
        call.store.securityEvents += SecurityEventRecord(call.store.nextId(), call.me.id, kind, "Session ${call.caller?.session?.id?.take(6)}", call.now)
    }

    private fun newBackupCodes(user: User): List<String> {
        val codes = List(10) { Secrets.digits(7) + ('a'..'z').random() }
        user.backupCodes.clear()
        user.backupCodes.addAll(codes)
        return codes
    }

    /** RFC 4648 base32, the form authenticator apps take a key in. */
    private fun base32(bytes: ByteArray): String {
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[it.padEnd(5, '0').toInt(2)].toString() }
    }
}
