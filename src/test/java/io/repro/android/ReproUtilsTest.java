/*
 * Checks ReproUtils parsing: parseColor reads eight hex digits with the alpha pair last and throws
 * NumberFormatException on six digits or a non-hex digit. isUuid accepts upper-case hex, rejects a
 * short string, a non-hex digit, a misplaced dash, and null.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReproUtilsTest {
    @Test
    public void colorsAreEightHexDigitsWithTheAlphaLast() {
        // "FF100A80" reads as red FF, green 10, blue 0A and alpha 80.
        assertEquals(Color.argb(0x80, 0xFF, 0x10, 0x0A), ReproUtils.parseColor("FF100A80"));
        for (String bad : new String[] {"FF100A", "FF100A8G"}) {
            try {
                ReproUtils.parseColor(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void uuidsNeedHexDigitsWithDashesAtTheirPlaces() {
        assertTrue(ReproUtils.isUuid("123e4567-e89b-12d3-A456-426614174000"));
        // One digit short of a UUID's 36 characters.
        assertFalse(ReproUtils.isUuid("123e4567-e89b-12d3-a456-42661417400"));
        assertFalse(ReproUtils.isUuid("123e4567-e89b-12d3-a456-42661417400g"));
        // The first dash is one place late.
        assertFalse(ReproUtils.isUuid("123e4567e-89b-12d3-a456-426614174000"));
        assertFalse(ReproUtils.isUuid(null));
    }
}
