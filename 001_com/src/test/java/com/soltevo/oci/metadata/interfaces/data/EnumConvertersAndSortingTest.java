/*
 * Checks how REST text becomes enum constants through the per-enum converters and through a
 * catalogue entry, and how NaturalSortingValueNormalizer rewrites numbers so that plain string
 * order becomes numeric order. The converters differ on unmatched and null input: some return an
 * UNKNOWN or GENERIC constant, others return null.
 */
package com.soltevo.oci.metadata.interfaces.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.customSort.NaturalSortingValueNormalizer;
import com.soltevo.oci.metadata.interfaces.data.enums.DeviceType;
import com.soltevo.oci.metadata.interfaces.data.enums.DeviceTypeConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.ObjectMonitoringStatus;
import com.soltevo.oci.metadata.interfaces.data.enums.ObjectMonitoringStatusConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.PortState;
import com.soltevo.oci.metadata.interfaces.data.enums.PortStateConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.PortType;
import com.soltevo.oci.metadata.interfaces.data.enums.ZoneMemberTypeConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class EnumConvertersAndSortingTest {

    @Test
    void enumConvertersMapRestValues() {
        // the catalogue's port type field reads REST text through its converter
        final SearchMetaData portType = SearchMetaDataObjects.getSearchMetaData().stream()
                .filter(m -> m.getObjectType() == MetaDataObjectType.PORT && m.getName().equals("type"))
                .findFirst().orElseThrow();
        // Lower-case e-port maps to E_PORT, and unmatched text falls back to UNKNOWN rather than
        // null.
        assertEquals(PortType.E_PORT, portType.enumValueOf("e-port"));
        assertEquals(PortType.UNKNOWN, portType.enumValueOf("Z-Port"));

        // Port state is read from a numeric code: 2 is ONLINE, and the unmatched 7 is UNKNOWN.
        assertEquals(PortState.ONLINE, PortStateConverter.INSTANCE.restValueOf("2"));
        assertEquals(PortState.UNKNOWN, PortStateConverter.INSTANCE.restValueOf("7"));
        // unknown maps to GENERIC, but the unmatched router gives null.
        assertEquals(DeviceType.GENERIC, DeviceTypeConverter.INSTANCE.restValueOf("unknown"));
        assertNull(DeviceTypeConverter.INSTANCE.restValueOf("router"));
        // Null gives UNKNOWN for monitoring status but null for the zone member converter.
        assertEquals(ObjectMonitoringStatus.NOT_SUPPORTED, ObjectMonitoringStatusConverter.INSTANCE.restValueOf("Unsupported"));
        assertEquals(ObjectMonitoringStatus.UNKNOWN, ObjectMonitoringStatusConverter.INSTANCE.restValueOf(null));
        assertNull(ZoneMemberTypeConverter.INSTANCE.restValueOf(null));
    }

    @Test
    void naturalSortingOrdersNumbersByValue() {
        final NaturalSortingValueNormalizer normalizer = new NaturalSortingValueNormalizer();
        // A number becomes the count of its integer digits as two digits, an underscore, and the
        // value with four decimals: 2 gives 01_2.0000 and 1.5 gives 01_1.5000.
        assertEquals("v01_2.0000", normalizer.normalize("v2"));
        assertEquals("disk01_1.5000-a", normalizer.normalize("disk1.5-a"));

        final List<String> names = new ArrayList<>(List.of("vol1234567890", "vol10", "vol123456789", "vol9", "vol.5"));
        // Digit counts order by magnitude first: vol9 gets 01, vol10 gets 02, and the ten-digit
        // name gets 10, which still sorts after 09.
        names.sort(Comparator.comparing(normalizer::normalize));
        assertEquals(List.of("vol.5", "vol9", "vol10", "vol123456789", "vol1234567890"), names);
        // Text without digits comes back unchanged.
        assertTrue(normalizer.normalize("a").equals("a"));
    }
}
