/*
 * Pairs each content section with its kind key; only Servers has null.
 */
package com.belvalor.desktop.app.servers

enum class ContentKind(val kind: String?) {
    Servers(null),
    Maps("map"),
    Addons("addon"),
    Packs("resourcepack"),
    Realms("realm")
}
