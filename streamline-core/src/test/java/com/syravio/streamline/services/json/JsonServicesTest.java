/*
 * Round-trips beans, lists and maps through JsonServices with type hints, path matchers and
 * converters. It checks that the class hints of one parse do not carry over to the next, which
 * borrows the same pooled parser. It also covers the type mappers that choose a subclass from the
 * JSON, error payloads for malformed text, XML wrapping, and the registry of custom serializers
 * for classes.
 */
package com.syravio.streamline.services.json;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.converters.*;
import com.syravio.streamline.services.json.matchers.PatternMatcher;
import java.util.*;
import org.junit.Test;
import org.svenson.JSONParseException;
import org.svenson.converter.JSONConverter;
import org.svenson.matcher.PathMatcher;

public class JsonServicesTest {

    public static class Item {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public static class Bean {
        private Date when;
        private int count;
        private double ratio;
        private Item child;
        private List<Item> items;
        /**
         * DateConverter writes the date as its millisecond number, which the "when":1234567890
         * check relies on.
         */
        @JSONConverter(type = DateConverter.class)
        public Date getWhen() { return when; }
        public void setWhen(Date when) { this.when = when; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public double getRatio() { return ratio; }
        public void setRatio(double ratio) { this.ratio = ratio; }
        public Item getChild() { return child; }
        public void setChild(Item child) { this.child = child; }
        public List<Item> getItems() { return items; }
        public void setItems(List<Item> items) { this.items = items; }
    }

    /** Texts the converters write as numbers. */
    public static class Texts {
        /**
         * Each value is held as a string, and the converters on the getters write it as a JSON
         * number.
         */
        private String i = "7", l = "123", d = "2.5";
        @JSONConverter(type = IntegerConverter.class)
        public String getI() { return i; }
        @JSONConverter(type = LongConverter.class)
        public String getL() { return l; }
        @JSONConverter(type = DoubleConverter.class)
        public String getD() { return d; }
        /**
         * Only d has a setter, so parsing can set only d.
         */
        public void setD(String d) { this.d = d; }
    }

    public static class Shape { }

    public static class Circle extends Shape {
        private int radius;
        public int getRadius() { return radius; }
        public void setRadius(int radius) { this.radius = radius; }
    }

    public static class Secret { }

    private static Item item(String name) {
        Item i = new Item();
        i.name = name;
        return i;
    }

    @Test
    public void beanGoesToJsonAndBackTyped() throws Exception {
        Bean b = new Bean();
        b.setWhen(new Date(1234567890L));
        b.setCount(3);
        b.setRatio(2.5);
        b.setChild(item("c"));
        b.setItems(Arrays.asList(item("x"), item("y")));

        String json = JsonServices.toJSON(b);
        assertTrue(json, json.contains("\"when\":1234567890"));
        // The ".items[]" hint makes each element of items an Item instead of a map.
        Bean back = JsonServices.parseJSON(json, Bean.class, ".items[]", Item.class);

        assertEquals(1234567890L, back.getWhen().getTime());
        assertEquals(3, back.getCount());
        assertEquals(2.5, back.getRatio(), 0);
        assertEquals("c", back.getChild().getName());
        assertEquals("y", back.getItems().get(1).getName());
        // the hint stays with that parse: the next borrower of the pooled parser gets maps
        Bean plain = JsonServices.parseJSON(json, Bean.class);
        // Without the hint, the elements come back as maps inside the list typed as Item.
        assertTrue(((List) plain.getItems()).get(0) instanceof Map);
    }

    @Test
    public void encapsulationMatcherPicksTheElementClass() throws Exception {
        List<Item> list = JsonServices.parseJSON("[{\"name\":\"a\"}]",
                PatternMatcher.createEncapsulationMatcher("[]"), Item.class);
        assertEquals("a", list.get(0).getName());

        // "[]{}" is a map of lists
        Map<String, List<Item>> map = JsonServices.parseJSON("{\"k\":[{\"name\":\"b\"}]}",
                Collections.<PathMatcher, Class>singletonMap(PatternMatcher.createEncapsulationMatcher("[]{}"), Item.class), Map.class);
        // The list under key k holds Items because the matcher covers list elements inside a map.
        assertEquals("b", map.get("k").get(0).getName());

        // An empty pattern and "x]" are both rejected with -32009.
        for (String bad : new String[]{"", "x]"}) {
            StreamLineException e = assertThrows(StreamLineException.class, () -> PatternMatcher.createEncapsulationMatcher(bad));
            assertEquals(-32009, e.getErrorCode());
        }
    }

    @Test
    public void mapJsonParsesIntoTheClassTheMapperPicks() throws Exception {
        // The mapper chooses Circle for a non-empty map and keeps Shape for an empty one.
        JsonServices.addTypeMapper(Shape.class, (json, type) -> ((Map) json).isEmpty() ? type : Circle.class);
        Shape s = JsonServices.mapJSON(Collections.singletonMap("radius", 2), Shape.class);
        assertEquals(2, ((Circle) s).getRadius());
        assertEquals(Shape.class, JsonServices.mapJSON(new HashMap<>(), Shape.class).getClass());
    }

    @Test
    public void malformedTextFailsWithInvalidParamsCarryingTheText() throws Exception {
        StreamLineException e = assertThrows(StreamLineException.class, () -> JsonServices.parseJSON("{bad", Bean.class));
        assertEquals(StreamLineException.ERROR_INVALID_PARAMS, e.getErrorCode());
        assertEquals("{bad", e.getPayLoad());
        // For a list of texts, the payload is the text that failed, "[x", not the whole list.
        StreamLineException e2 = assertThrows(StreamLineException.class, () -> JsonServices.parseJSON(Arrays.asList("{\"name\":\"a\"}", "[x"), Item.class));
        assertEquals("[x", e2.getPayLoad());
        // Without a target class, a parse error comes through as the library's own exception
        // instead of a StreamLineException.
        assertThrows(JSONParseException.class, () -> JsonServices.parseJSON("{bad"));
    }

    @Test
    public void listsOfTextsAndXml() throws Exception {
        List<Item> items = JsonServices.parseJSON(Arrays.asList("{\"name\":\"a\"}", "{\"name\":\"b\"}"), Item.class);
        assertEquals("b", items.get(1).getName());
        // Without a class, each text parses to a plain list or map, with whole numbers as longs.
        List untyped = JsonServices.parseJSON(Arrays.asList("[1]", "{\"a\":2}"));
        assertEquals(Arrays.asList(1L), untyped.get(0));
        assertEquals(2L, ((Map) untyped.get(1)).get("a"));
        // Each argument becomes its own JSON text.
        assertArrayEquals(new String[]{"1", "\"a\""}, JsonServices.toJSON(1, "a"));
        // The JSON is wrapped in a CDATA section.
        assertEquals("<![CDATA[{\"a\":1}]]>", JsonServices.toJsonXML(Collections.singletonMap("a", 1)));
    }

    @Test
    public void registeredConvertersAndJsonifiersApply() throws Exception {
        String json = JsonServices.toJSON(new Texts());
        for (String part : new String[]{"\"i\":7", "\"l\":123", "\"d\":2.5"})
            assertTrue(json, json.contains(part));

        // Parsing "1" through DoubleConverter into a string field gives "1.0".
        assertEquals("1.0", JsonServices.parseJSON("{\"d\":\"1\"}", Texts.class).getD());

        // A serializer registered for Secret writes its JSON in place of the normal bean output.
        JsonServices.getJsoNifiers().put(Secret.class, o -> "\"***\"");
        assertEquals("{\"s\":\"***\"}", JsonServices.toJSON(Collections.singletonMap("s", new Secret())));
    }
}
