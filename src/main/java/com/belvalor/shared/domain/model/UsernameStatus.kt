package com.belvalor.shared.domain.model

/** State of a username availability check. */
enum class UsernameStatus { Idle, Checking, Available, Taken, Invalid }
