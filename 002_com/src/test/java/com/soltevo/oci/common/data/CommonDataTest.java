/*
 * Tests several common helpers through their public calls: the content hash in
 * ExtendedAttributeData signatures, down-sampling of a time series, PeriodicAction's
 * once-per-period gate and the shape of generated passwords. Each test builds its own inputs, so
 * the tests share no state.
 */
package com.soltevo.oci.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.soltevo.oci.common.timeseries.DownSampleProcessor;
import com.soltevo.oci.common.util.PasswordUtil;
import com.soltevo.oci.common.util.PeriodicAction;

class CommonDataTest {

    @Test
    void signatureHashIgnoresInsertionOrderButNotTypeAndFollowsChanges() {
        ExtendedAttributeData a = new ExtendedAttributeData();
        a.putItem("x", "1");
        a.putItem("y", 2L);
        ExtendedAttributeData b = new ExtendedAttributeData();
        b.putItem("y", 2L);
        b.putItem("x", "1");
        // The same keys and values added in opposite order must give equal hashes, so the hash
        // does not depend on insertion order.
        assertEquals(a.getSignature().getHash(), b.getSignature().getHash());
        assertEquals(2, a.getSignature(true).getSize());
        // getSignature(true) marks the signature obsolete, and the size counts the two items.
        assertTrue(a.getSignature(true).isObsolete());

        ExtendedAttributeData sameValueOtherType = new ExtendedAttributeData();
        sameValueOtherType.putItem("x", "1");
        sameValueOtherType.putItem("y", "2");
        // Here y holds the string "2" rather than the long 2, and the hashes must differ, so value
        // types feed the hash.
        assertNotEquals(a.getSignature().getHash(), sameValueOtherType.getSignature().getHash());

        long before = a.getSignature().getHash();
        a.putItem("x", "2");
        assertNotEquals(before, a.getSignature().getHash());
        // Data with no items is expected to hash to exactly 0.
        assertEquals(0, new ExtendedAttributeData().getSignature().getHash());

        // a stored NaN comes back as NaN and still hashes
        ExtendedAttributeData stored = ExtendedAttributeData.createFromDocumentMap(Map.of(ExtendedAttributeData.OUTER_KEY,
                Map.of(ExtendedAttributeData.DOUBLE_KEY, Map.of("d", "NaN"))));
        // The NaN is read back from its string form "NaN" under the double section of the document
        // map.
        assertTrue(stored.getDouble("d").isNaN());
        assertNotEquals(0, stored.getSignature().getHash());
    }

    @Test
    void downSamplingKeepsShortSeriesAndDropsTrailingNaN() {
        SortedMap<Long, Double> few = new TreeMap<>();
        few.put(1L, 1.0);
        few.put(2L, 2.0);
        // With 5 as the second argument, the two points come back unchanged and unflagged.
        DownsampledResults unchanged = DownSampleProcessor.downSample(few, 5, false);
        assertFalse(unchanged.isDownsampled());
        assertEquals(few, unchanged.getDataPoints());

        SortedMap<Long, Double> series = new TreeMap<>();
        for (long t = 1; t <= 20; t++) {
            // Values cycle through 1 to 6 and then 0, so the series is not flat; point 21 is a
            // trailing NaN.
            series.put(t, (double) (t % 7));
        }
        series.put(21L, Double.NaN);
        DownsampledResults result = DownSampleProcessor.downSample(series, 5, false);
        assertTrue(result.isDownsampled());
        List<Double> values = new ArrayList<>(result.getDataPoints().values());
        assertFalse(values.stream().anyMatch(v -> v != null && v.isNaN()), values.toString());
        // The last real point, t=20 with value 20 % 7 = 6, survives at its own timestamp.
        assertEquals(series.get(20L), result.getDataPoints().get(20L));
    }

    @Test
    void periodicActionRunsOncePerPeriod() {
        PeriodicAction action = new PeriodicAction(1, TimeUnit.HOURS);
        // The first call in a period runs the action; a second call within the hour gets the value
        // of the else supplier.
        assertEquals("first", action.doOnPeriod(() -> "first", () -> "else"));
        assertEquals("else", action.doOnPeriod(() -> "again", () -> "else"));
        // Without an else supplier, a call inside the same period returns null.
        assertNull(action.doOnPeriod(() -> "again"));
    }

    @Test
    void generatedPasswordsHaveTheAskedShape() {
        assertTrue(PasswordUtil.generateRandomSecuredAlphaNumericPassword(16).matches("[A-Za-z0-9]{16}"));
        // [!-~] is the printable ASCII range without the space.
        assertTrue(PasswordUtil.generateRandomSecuredPassword().matches("[!-~]{12}"));
    }
}
