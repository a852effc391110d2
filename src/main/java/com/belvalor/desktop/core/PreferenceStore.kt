/*
 * Contract for storing one optional string value that can be read, set or cleared.
 */
package com.belvalor.desktop.core

interface PreferenceStore {
    fun getValue(): String?

    fun setValue(value: String)

    fun clear()
}
