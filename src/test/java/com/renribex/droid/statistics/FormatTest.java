/*
 * Pins down how NumberFormat groups, signs and shortens numbers, and how Misc maps currencies to
 * IDs and darkens colours. It runs under Robolectric so that android.graphics.Color works.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.renribex.droid.statistics.helper.Misc;
import com.renribex.droid.statistics.helper.NumberFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The number and currency rules that the lists, tables and settings rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @Test
    public void commaGroupsDigitsInThrees() {
        assertEquals("1,234,567", NumberFormat.comma("1234567"));
        // Input that already has commas comes back unchanged, and empty input stays empty.
        assertEquals("123,456", NumberFormat.comma("123,456"));
        assertEquals("999", NumberFormat.comma("999"));
        assertEquals("", NumberFormat.comma(""));
    }

    @Test
    public void growthSplitsSignNumberAndColour() {
        // growth returns three strings: a sign that is + for positive, - for negative and empty
        // for zero; the digits without the sign; and a colour chosen by the sign.
        assertArrayEquals(new String[] {"+", "300", "#41a200"}, NumberFormat.growth("300"));
        assertArrayEquals(new String[] {"-", "42", "#e53b00"}, NumberFormat.growth("-42"));
        assertArrayEquals(new String[] {"", "0", "#cccccc"}, NumberFormat.growth("0"));
    }

    @Test
    public void shorthandAbbreviatesLargeNumbers() {
        // Below 1000 a number is kept as is, zero becomes --, and text that does not parse becomes
        // 0. Above 999, a decimal is kept only while the leading part has one digit, so 1234 gives
        // 1.2k but 12345 gives 12k.
        assertEquals("999", NumberFormat.shorthand("999", null));
        assertEquals("--", NumberFormat.shorthand("0", null));
        assertEquals("1k", NumberFormat.shorthand("1000", null));
        assertEquals("1.2k", NumberFormat.shorthand("1234", null));
        assertEquals("12k", NumberFormat.shorthand("12345", null));
        // When the string is null the long argument is used: 2512023 gives 2.5M.
        assertEquals("2.5M", NumberFormat.shorthand(null, 2512023L));
        assertEquals("-1.5k", NumberFormat.shorthand("-1500", null));
        assertEquals("0", NumberFormat.shorthand("many", null));
    }

    @Test
    public void currenciesMapBothWaysAndFallBackToUsd() {
        String[] codes = {"USD", "CAD", "EUR", "GBP", "JPY", "AUD"};
        // IDs run from 1 in the order of codes, so USD is 1 and AUD is 6. An unknown code maps to
        // 1, and an unknown ID such as 9 maps to USD.
        for (int id = 1; id <= codes.length; id++) {
            assertEquals(Integer.valueOf(id), Misc.Currency2ID(codes[id - 1]));
            assertEquals(codes[id - 1], Misc.ID2Currency(id));
        }
        assertEquals(Integer.valueOf(1), Misc.Currency2ID("XYZ"));
        assertEquals("USD", Misc.ID2Currency(9));
    }

    @Test
    public void colorDarkerScalesTheChannelsAndKeepsAlpha() {
        // Each colour channel is multiplied by 0.8, so 200, 100 and 50 become 160, 80 and 40,
        // while alpha stays at 128.
        assertEquals(Color.argb(128, 160, 80, 40), Misc.colorDarker(Color.argb(128, 200, 100, 50), 0.8f));
    }
}
