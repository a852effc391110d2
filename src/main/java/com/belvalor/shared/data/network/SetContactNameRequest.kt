/*
 * Carries one contact name string; an empty name is not rejected here.
 */
package com.belvalor.shared.data.network

data class SetContactNameRequest(val name: String)
