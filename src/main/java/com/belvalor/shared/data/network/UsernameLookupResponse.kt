/*
 * Answers whether a username is taken; defaults are false and a null holder, so an empty answer
 * reads as not taken.
 */
package com.belvalor.shared.data.network

data class UsernameLookupResponse(val taken: Boolean = false, val user: UsernameHolderDto? = null)
