/*
 * Tests EnumClass lookup and Jackson handling through a Color subclass. valueOf returns the
 * declared constants and creates instances for unknown names, and Jackson writes each value as its
 * bare name and reads names back to the same instances.
 */
package com.soltevo.ci.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

class EnumClassTest {

    /**
     * The public static final constants are the values valueOf finds, except HIDDEN, which
     * JsonIgnore excludes, as the first test shows.
     */
    public static class Color extends EnumClass {
        public static final Color RED = new Color("RED");
        public static final Color BLUE = new Color("BLUE");
        @JsonIgnore
        public static final Color HIDDEN = new Color("HIDDEN");

        public Color(String name) {
            super(name);
        }
    }

    /**
     * Holder used to test deserialization of a single property and of a list.
     */
    public static class Paint {
        public Color color;
        public List<Color> others;
    }

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void valueOfFindsDeclaredValuesAndGrowsForUnknownNames() {
        assertSame(Color.RED, EnumClass.valueOf("RED", Color.class));
        EnumClass purple = EnumClass.valueOf("PURPLE", Color.class);
        assertEquals("PURPLE", purple.name());
        // A second lookup of the new name returns the same instance, so unknown names are
        // remembered per class.
        assertSame(purple, EnumClass.valueOf("PURPLE", Color.class));
        // A JsonIgnore field is not registered, so its name makes a new, equal instance.
        EnumClass hidden = EnumClass.valueOf("HIDDEN", Color.class);
        assertNotSame(Color.HIDDEN, hidden);
        // Equality goes by name, so the separate HIDDEN instance still equals the constant.
        assertEquals(Color.HIDDEN, hidden);
        // A null class yields null rather than an exception.
        assertNull(EnumClass.valueOf("RED", null));
    }

    @Test
    void jacksonWritesTheNameAndReadsPropertiesCollectionsAndRootValues() throws Exception {
        Paint paint = new Paint();
        paint.color = Color.BLUE;
        paint.others = Arrays.asList(Color.RED, Color.BLUE);
        String json = mapper.writeValueAsString(paint);
        // Values serialize as plain JSON strings, and the fields appear in declaration order.
        assertEquals("{\"color\":\"BLUE\",\"others\":[\"RED\",\"BLUE\"]}", json);

        Paint read = mapper.readValue(json, Paint.class);
        // Reading gives back the registered constant itself, not a copy.
        assertSame(Color.BLUE, read.color);
        assertEquals(Arrays.asList(Color.RED, Color.BLUE), read.others);
        assertSame(Color.RED, mapper.readValue("\"RED\"", Color.class));
        // The anonymous TypeReference keeps the element type, so the list holds Color instances
        // instead of raw strings.
        List<Color> list = mapper.readValue("[\"BLUE\"]", new TypeReference<List<Color>>() { });
        assertSame(Color.BLUE, list.get(0));
    }
}
