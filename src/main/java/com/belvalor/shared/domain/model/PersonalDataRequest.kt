/*
 * Carries birth date, country code and language code, each as an unvalidated plain string.
 */
package com.belvalor.shared.domain.model

data class PersonalDataRequest(
    val birthDate: String,
    val countryCode: String,
    val languageCode: String
)
