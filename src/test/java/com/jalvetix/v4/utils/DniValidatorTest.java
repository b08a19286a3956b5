/*
 * Checks that DniValidator.isNifNie accepts eight digits with their control letter, in either
 * case, and refuses the other forms.
 */
package com.jalvetix.v4.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DniValidatorTest {

    @Test
    public void acceptsTheControlLetterOfTheNumberOnly() {
        // 12345678 mod 23 is 14, and the standard DNI letter table gives Z for 14.
        assertTrue(DniValidator.isNifNie("12345678Z"));
        assertTrue(DniValidator.isNifNie("12345678z"));
        assertFalse(DniValidator.isNifNie("12345678A"));
    }

    @Test
    public void refusesMalformedAndForeignerNumbers() {
        assertFalse(DniValidator.isNifNie("123456789Z"));
        assertFalse(DniValidator.isNifNie("12345678"));
        assertFalse(DniValidator.isNifNie("X1234567L"));
    }
}
