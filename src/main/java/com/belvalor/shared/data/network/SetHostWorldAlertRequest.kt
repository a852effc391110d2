/*
 * Carries one enabled flag with no default, so callers always pass it explicitly.
 */
package com.belvalor.shared.data.network

data class SetHostWorldAlertRequest(val enabled: Boolean)
