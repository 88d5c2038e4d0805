/*
 * Checks that the sign of DataUtils.compareToCurrentAppVersion orders a version against the app's
 * own, comparing numeric parts.
 */
package com.obdaro.android.tools

import com.obdaro.android.tools.data.DataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataUtilsTest {
    // The app's version is 5.12.19.
    @Test
    fun versionsCompareNumericallyPartByPart() {
        // The third parts 2 and 19 compare as numbers, not as text.
        assertTrue(DataUtils.compareToCurrentAppVersion("5.12.2") < 0)
        assertTrue(DataUtils.compareToCurrentAppVersion("5.13") > 0)
        assertTrue(DataUtils.compareToCurrentAppVersion("5.9") < 0)
        // A part missing on one side matches a zero.
        assertEquals(0, DataUtils.compareToCurrentAppVersion("5.12.19.0"))
    }
}
