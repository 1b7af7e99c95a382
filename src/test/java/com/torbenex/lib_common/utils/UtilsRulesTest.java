/*
 * Checks static helpers against fixed inputs. For DateUtil it covers formatting, parsing, day
 * differences, the weekday name and relative-time text. For ConstantUtils.compareVersion it covers
 * prefixes, unequal lengths, numeric parts and bad input. It also checks that BundleWrap.Builder
 * fills one Bundle.
 */
package com.torbenex.lib_common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.torbenex.lib_common.entity.BundleWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * DateUtil's formats (GMT+8 whatever the device zone) and day counts, version comparison, and
 * BundleWrap's builder.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void dateUtilFormatsParsesAndCountsDays() {
        // Epoch millis 0 is midnight UTC, so in GMT+8 it reads 08:00:00.
        assertEquals("1970-01-01 08:00:00", DateUtil.format(0, DateUtil.DATETIME_FORMAT_PATTERN_WITH_SECOND));
        long t = DateUtil.parse("2024-02-29 12:30", DateUtil.DATETIME_FORMAT_PATTERN);
        assertEquals("2024.02.29", DateUtil.format(t, DateUtil.DATETIME_FORMAT_YY_DOT_MM_DOT_DD));
        // Text that doesn't match the pattern parses to 0 rather than throwing.
        assertEquals(0, DateUtil.parse("29/02/2024", DateUtil.DATETIME_FORMAT_PATTERN));
        long dec31 = new GregorianCalendar(2023, Calendar.DECEMBER, 31).getTimeInMillis();
        assertEquals(1, DateUtil.getDiffDay(dec31, new GregorianCalendar(2024, Calendar.JANUARY, 1).getTimeInMillis()));
        // 2024 is a leap year, so 31 Dec 2023 to 1 Jan 2025 is 1 + 366 = 367 days.
        assertEquals(367, DateUtil.getDiffDay(dec31, new GregorianCalendar(2025, Calendar.JANUARY, 1).getTimeInMillis()));
        // 29 Feb 2024 fell on a Thursday, returned as the Chinese weekday name.
        assertEquals("周四", DateUtil.getWeekOfDate(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime()));
        // A time equal to now gives the "just now" text.
        assertEquals("刚刚", DateUtil.parse(System.currentTimeMillis(), true));
    }

    @Test
    public void compareVersionIsTrueOnlyForANewerVersion() {
        // Parts compare as numbers, so 10 beats 9, and a leading v or V is ignored. A missing part
        // counts as 0, so 1.2.1 is newer than 1.2 but 1.2.0 is not. Equal, older, non-numeric or
        // empty versions give false.
        assertTrue(ConstantUtils.compareVersion("v1.2.10", "1.2.9"));
        assertTrue(ConstantUtils.compareVersion("1.2.1", "1.2"));
        assertFalse(ConstantUtils.compareVersion("1.2.0", "1.2"));
        assertFalse(ConstantUtils.compareVersion("V1.6.1", "V1.6.1"));
        assertFalse(ConstantUtils.compareVersion("1.2", "1.10"));
        assertFalse(ConstantUtils.compareVersion("1.x", "1.0"));
        assertFalse(ConstantUtils.compareVersion("", "1.0"));
    }

    @Test
    public void bundleWrapBuildsOneLiveBundle() {
        BundleWrap.Builder builder = BundleWrap.newBuilder().put("url", "http://127.0.0.1/").put("type", 3);
        Bundle bundle = builder.build();
        assertEquals("http://127.0.0.1/", bundle.getString("url"));
        assertEquals(3, bundle.getInt("type"));
        // The builder keeps writing into the Bundle it already returned, so a put after build
        // still shows in that Bundle.
        builder.put("late", true);
        assertTrue(bundle.getBoolean("late"));
    }
}
