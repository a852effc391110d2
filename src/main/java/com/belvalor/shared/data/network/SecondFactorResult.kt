package com.belvalor.shared.data.network

/** Result of verifying a second sign-in factor against the server. */
sealed interface SecondFactorResult {
    /** A full session was issued. */
    data class SignedIn(val auth: AuthResponse) : SecondFactorResult
    /** Still waiting for approval. */
    data object Pending : SecondFactorResult
    /** Wrong code, with the attempts left if known. */
    data class WrongCode(val attemptsLeft: Int?) : SecondFactorResult
    /** Locked for this many seconds. */
    data class Locked(val retryAfterSeconds: Int) : SecondFactorResult
    /** The code/challenge expired. */
    data object Expired : SecondFactorResult
    /** The request was denied. */
    data object Denied : SecondFactorResult
    /** Recovery requested; available at the given time. */
    data class RecoveryRequested(val availableAt: String) : SecondFactorResult
    /** Anything else. */
    data class Failed(val code: String, val message: String) : SecondFactorResult
}
