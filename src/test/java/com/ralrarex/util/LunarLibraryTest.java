/*
 * Plain JUnit checks of the lunar calendar helpers on fixed dates. They cover conversion both
 * ways, including a leap month, the error raised for a false leap flag, and the can-chi names of
 * years. They also cover the chi of days, including under a default zone with summer time, the
 * good- and bad-day tables, and the good hours of a day's chi.
 */
package com.ralrarex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

public class LunarLibraryTest {
    @Test
    public void solarAndLunarDatesConvertBothWays() {
        // Tết Giáp Thìn; the day before Tết Ất Tỵ still belongs to lunar year 2024.
        assertArrayEquals(new int[]{1, 1, 2024, 0}, LunarHelper.Solar2Lunar(10, 2, 2024));
        assertArrayEquals(new int[]{29, 12, 2024, 0}, LunarHelper.Solar2Lunar(28, 1, 2025));
        assertArrayEquals(new int[]{10, 2, 2024}, LunarHelper.Lunar2Solar(1, 1, 2024, 0));
        assertArrayEquals(new int[]{28, 1, 2025}, LunarHelper.Lunar2Solar(29, 12, 2024, 0));
        // 2023 has a leap second month.
        assertArrayEquals(new int[]{1, 2, 2023, 1}, LunarHelper.Solar2Lunar(22, 3, 2023));
        assertArrayEquals(new int[]{22, 3, 2023}, LunarHelper.Lunar2Solar(1, 2, 2023, 1));
        assertArrayEquals(new int[]{20, 2, 2023}, LunarHelper.Lunar2Solar(1, 2, 2023, 0));
    }

    @Test
    public void leapFlagOnAMonthThatIsNotLeapThrows() {
        // A leap flag on a month with no leap copy raises a plain RuntimeException carrying this
        // message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> LunarHelper.Lunar2Solar(1, 3, 2024, 1));
        assertEquals("Incorrect input!", e.getMessage());
    }

    @Test
    public void canChiOfYearsAndChiOfDays() {
        assertEquals("Giáp Thìn", LunarHelper.yearLunar(2024));
        assertEquals("Bính Tý", LunarHelper.yearLunar(1996));
        assertEquals("Canh Ngọ", LunarHelper.yearLunar(1990));
        // Day chis follow a 12-day cycle, so 29 February and 1 March 1996 give the neighbours Thân
        // and Dậu.
        assertEquals("Dậu", LunarHelper.getChiDayLunar(1, 3, 1996));
        assertEquals("Ngọ", LunarHelper.getChiDayLunar(1, 1, 2000));
        assertEquals("Dần", LunarHelper.getChiDayLunar(18, 12, 2026));
        assertEquals("Thân", LunarHelper.getChiDayLunar(29, 2, 1996));
        // A summer day where the clocks have moved forward since the 1996 reference day.
        TimeZone zone = TimeZone.getDefault();
        try {
            // The previous default zone is restored in finally, so the change cannot leak into
            // other tests in the same JVM.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            assertEquals("Thìn", LunarHelper.getChiDayLunar(15, 7, 2024));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void goodAndBadDaysByChiAndLunarMonth() {
        assertTrue(LichHelper.isHoangDao("Tý", 1));
        // Chi names are matched regardless of case, so "tý" counts like "Tý".
        assertTrue(LichHelper.isHoangDao("tý", 7));
        assertTrue(LichHelper.isHacDao("Dần", 11));
        assertFalse(LichHelper.isHoangDao("Dần", 11));
        // Hợi is in both tables for month 3: it counts as Hoàng Đạo alone.
        assertTrue(LichHelper.isHoangDao("Hợi", 3));
        assertFalse(LichHelper.isHacDao("Hợi", 3));
        // Thìn is in neither table for month 1.
        assertFalse(LichHelper.isHoangDao("Thìn", 1) || LichHelper.isHacDao("Thìn", 1));
    }

    @Test
    public void goodHoursOfADayChi() {
        // Dần and Thân share the same good hours, and the lower-case "thân" still matches.
        String dan = "Tý (23-1), Sửu (1-3), Thìn (7-9), Tỵ (9-11), Mùi (13-15), Tuất (19-21)";
        assertEquals(dan, LichHelper.zodiacTime("Dần"));
        assertEquals(dan, LichHelper.zodiacTime("thân"));
        assertEquals("Tý (23-1), Sửu (1-3), Mão (5-7), Ngọ (11-13), Thân (15-17), Dậu (17-19)", LichHelper.zodiacTime("Ngọ"));
        // A name that is not a chi gives an empty string rather than an error.
        assertEquals("", LichHelper.zodiacTime("Rồng"));
    }
}
