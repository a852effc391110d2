/*
 * Checks InputValidator's digit-only birth-date handling and its name sanitising.
 */
package com.belvalor.desktop.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class InputValidatorTest {

    @Test
    fun `birth date input is checked, shown and sent as ISO`() {
        // Dates are typed as DDMMYYYY digits: four digits are incomplete, 31 April is no date,
        // 1950 is out of range and 29 February 2000 passes as a leap day.
        assertEquals(InputValidator.DateError.Incomplete, InputValidator.checkDate("1203"))
        assertEquals(InputValidator.DateError.NotADate, InputValidator.checkDate("31042000"))
        assertEquals(InputValidator.DateError.YearOutOfRange, InputValidator.checkDate("01011950"))
        assertNull(InputValidator.checkDate("29022000"))
        assertEquals("12/03", InputValidator.formatDate("1203"))
        assertEquals("2000-02-29", InputValidator.toIsoDate("29022000"))
    }

    @Test
    fun `names keep allowed letters and twelve code points`() {
        assertEquals("abcdefghijkl", InputValidator.sanitizeInput("abcdefghijklmn"))
        // Cyrillic letters stay while the Greek omega is dropped.
        assertEquals("Анна", InputValidator.sanitizeInput("Анна\u03A9"))
        assertEquals(false, InputValidator.isValidName("ab"))
    }
}
