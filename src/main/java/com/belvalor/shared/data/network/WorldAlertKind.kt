/*
 * Names the two string values for a world alert's kind, one of which is WorldAlertDto's default.
 */
package com.belvalor.shared.data.network

object WorldAlertKind {
    const val CRITERIA = "criteria"
    const val HOST = "host"
}
