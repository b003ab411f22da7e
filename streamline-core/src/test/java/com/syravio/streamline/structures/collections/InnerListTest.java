/*
 * Checks InnerList and the InnerMap and SelectorMap constructors. InnerList skips duplicates when
 * adding unless tolerateDuplicates is set, and offers regex, predicate and index-range selections.
 * The map constructors merge maps, pair keys with values by position, or read alternating key and
 * value arguments.
 */
package com.syravio.streamline.structures.collections;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import java.util.*;
import org.junit.Test;

public class InnerListTest {

    @Test
    public void dropsDuplicatesAndSelects() throws Exception {
        // The repeated "a" in the constructor is skipped, as are the later "b" and "a", so the
        // list ends as a, b, c, d, e.
        InnerList<String> l = new InnerList<>("a", "b", "a");
        l.add("c", "b").add(Arrays.asList("d", "a", "e"));
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), l);
        // Array arguments are flattened in order and the second "b" is skipped, giving b, a.
        assertEquals(Arrays.asList("b", "a"), new InnerList<>(new String[]{"b"}, new String[]{"a", "b"}));
        l.setTolerateDuplicates(true);
        // With duplicates tolerated, the extra "a" is appended as a sixth element;
        // removeLastOccurrence then drops it, back to five elements.
        assertEquals(6, l.add(new String[]{"a"}).size());
        l.removeLastOccurrence("a");

        assertEquals(Arrays.asList("c", "d"), l.selectByRegular("[cd]"));
        // The predicate keeps values strictly between "a" and "e" except "c", which leaves b and
        // d.
        assertEquals(Arrays.asList("b", "d"), l.subset(v -> v.compareTo("a") > 0 && v.compareTo("e") < 0 && !v.equals("c")));
        assertArrayEquals(new String[]{"a", "b", "c", "d", "e"}, l.asArray(String.class));

        // getAttributes("class") reads each element's class through its getter, giving String and
        // Integer.
        assertEquals(Arrays.asList(String.class, Integer.class), new InnerList<Object>("x", 1).getAttributes("class"));
        // String has no name property, so the lookup fails with error code -32603.
        StreamLineException e = assertThrows(StreamLineException.class, () -> new InnerList<Object>("plain").getAttributes("name"));
        assertEquals(-32603, e.getErrorCode());
    }

    @Test
    public void subsetForms() {
        InnerList<Integer> l = new InnerList<>(0, 1, 2, 3, 4);
        List<Integer> none = Collections.emptyList();
        // A positive count takes the first n elements and a negative count the last n. Zero gives
        // an empty list, and -9, past the size, gives an empty list too rather than the whole
        // list.
        assertEquals(Arrays.asList(0, 1, 2), l.subset(3));
        assertEquals(Arrays.asList(3, 4), l.subset(-2));
        assertEquals(none, l.subset(0));
        assertEquals(none, l.subset(-9));
        // An end index past the size is cut to the size, so 1 to 9 yields 1..4; a negative start
        // yields an empty list.
        assertEquals(Arrays.asList(1, 2, 3, 4), l.subset(1, 9));
        assertEquals(none, l.subset(-1, 2));
        // With step -1 the elements from 1 to 3 come back reversed as 3, 2, 1; an end past the
        // size yields an empty list here, unlike the forward form.
        assertEquals(Arrays.asList(3, 2, 1), l.subset(1, 3, -1));
        assertEquals(none, l.subset(1, 9, -1));
    }

    @Test
    public void mapConstructors() {
        Map<String, Integer> a = new InnerMap<String, Integer>("k", 1, "m", 2);
        Map<String, Integer> b = new InnerMap<String, Integer>("k", 3);
        // The later map wins on shared keys, so k becomes 3 while m keeps 2.
        assertEquals(new InnerMap<String, Integer>("k", 3, "m", 2), new InnerMap<>(a, b));
        // each key takes the value at its own position; a repeated key keeps its last value
        assertEquals(new InnerMap<String, Integer>("a", 2, "b", 1, "c", 3),
                new InnerMap<>(new String[]{"a", "b", "a", "c"}, new Integer[]{1, 1, 2, 3}));
        assertEquals(new InnerMap<String, Integer>("x", 0, "y", 0, "z", 1),
                new InnerMap<>(Arrays.asList("x", "y", "z"), Arrays.asList(0, 0, 1)));
        // SelectorMap drops pairs whose key or value is null, so only a to 1 is kept.
        assertEquals(new InnerMap<String, Integer>("a", 1), new SelectorMap<String, Integer>("a", 1, null, 2, "c", null));
        // An odd number of alternating arguments leaves the last key without a value, and reading
        // past the array throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new InnerMap<String, Integer>("a", 1, "b"));
    }
}
