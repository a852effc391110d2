package com.belvalor.shared.data.network

/** Who/what: carries a server error code and message. */
class ApiException(
    val code: String,
    override val message: String
) : RuntimeException(message)
