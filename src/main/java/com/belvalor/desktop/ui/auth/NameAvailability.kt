package com.belvalor.desktop.ui.auth

/** State of the name-availability check. */
enum class NameAvailability {
    /**
     * No check has been started yet, as for an empty name.
     */
    Idle,

    Checking,

    Available,

    Taken,

    Invalid,
}
