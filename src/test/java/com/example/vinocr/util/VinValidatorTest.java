/*
 * Checks VinValidator's static helpers directly: check digit arithmetic, the 17-character format
 * without I, O or Q, case handling, and that null, empty and short input give false or null
 * instead of throwing.
 */
package com.example.vinocr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VinValidatorTest {

    @Test
    public void checkDigitIsWeightedSumModElevenWithTenAsX() {
        // The standard weights 8,7,6,5,4,3,2,10,0,9,8,7,6,5,4,3,2 on the transliterated values
        // give a sum of 311 for this VIN, and 311 mod 11 = 3; the next VIN's sum leaves 10,
        // written X.
        assertEquals(Character.valueOf('3'), VinValidator.calculateCheckDigit("1HGCM82633A004352"));
        assertEquals(Character.valueOf('X'), VinValidator.calculateCheckDigit("1M8GDM9AXKP042788"));
        assertTrue(VinValidator.isCheckDigitValid("1M8GDM9AXKP042788"));
        assertTrue(VinValidator.isCheckDigitValid("1m8gdm9axkp042788"));
        assertFalse(VinValidator.isCheckDigitValid("1M8GDM9A1KP042788"));
        assertFalse(VinValidator.isCheckDigitValid("1HGCM82643A004352"));
    }

    @Test
    public void formatTakesSeventeenCharactersWithoutIOQ() {
        assertTrue(VinValidator.isValidFormat("1HGCM82633A004352"));
        assertTrue(VinValidator.isValidFormat("1hgcm82633a004352"));
        assertFalse(VinValidator.isValidFormat("1HGCM82633A00435"));
        assertFalse(VinValidator.isValidFormat("1HGCM82633A0043521"));
        assertFalse(VinValidator.isValidFormat("1HGCM82633AO04352"));
        assertFalse(VinValidator.isValidFormat("1HGCM82633AI04352"));
        assertFalse(VinValidator.isValidFormat("1HGCM82633AQ04352"));
        // A VIN that fails the format has no check digit at all, not a wrong one.
        assertNull(VinValidator.calculateCheckDigit("1HGCM82633AO04352"));
    }

    @Test
    public void missingOrShortInputGivesNoAnswerWithoutThrowing() {
        for (String vin : new String[] {null, "", "1HG"}) {
            assertFalse(VinValidator.isValidFormat(vin));
            assertFalse(VinValidator.isCheckDigitValid(vin));
            assertNull(VinValidator.calculateCheckDigit(vin));
            assertNull(VinValidator.getVDS(vin));
            assertNull(VinValidator.getVIS(vin));
        }
        // Two characters are too short for the three-character WMI.
        assertNull(VinValidator.getWMI("1H"));
    }
}
