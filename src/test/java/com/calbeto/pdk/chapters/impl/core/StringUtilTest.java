/*
 * Checks that SMIL clock strings in millisecond, second, minute, hour, bare-number and colon forms
 * convert to milliseconds, and that other text is rejected with a NumberFormatException.
 */
package com.calbeto.pdk.chapters.impl.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {
    private final StringUtil stringUtil = new StringUtil();

    @Test
    public void readsSmilClockValuesAsMillis() {
        assertEquals(5000, stringUtil.timeToMillis("5000ms"));
        assertEquals(2500, stringUtil.timeToMillis("2.5s"));
        // A bare number is taken as milliseconds.
        assertEquals(3000, stringUtil.timeToMillis("3000"));
        assertEquals(90000, stringUtil.timeToMillis("1.5min"));
        assertEquals(3600000, stringUtil.timeToMillis("1h"));
        // 1 h + 2 min + 3.5 s = 3600000 + 120000 + 3500.
        assertEquals(3723500, stringUtil.timeToMillis("01:02:03.5"));
        // Surrounding spaces are ignored, and 2 min 3.25 s is 123250.
        assertEquals(123250, stringUtil.timeToMillis(" 02:03.25 "));
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsAnythingElse() {
        stringUtil.timeToMillis("soon");
    }
}
