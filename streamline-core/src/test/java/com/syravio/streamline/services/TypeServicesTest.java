/*
 * Checks the conversions of TypeServices: numbers, strings, typed collections and beans filled
 * from maps. It covers narrowing and the errors for input that cannot be converted, the parsing of
 * string arrays against parameter classes with a trailing varargs slot, and the mapping of JSON
 * type names and class names to classes.
 */
package com.syravio.streamline.services;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import java.util.*;
import org.junit.Test;

public class TypeServicesTest {

    /**
     * nick is a public field without a setter, while name and age are set through setters.
     */
    public static class Person {
        private String name;
        private int age;
        public String nick;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    /**
     * Age is given as the string "41", so filling a bean has to convert it to int.
     */
    private static Map<String, Object> person() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", "Ann");
        m.put("age", "41");
        return m;
    }

    @Test
    public void convertsNumbersStringsCollectionsAndBeans() throws Exception {
        assertEquals(5, TypeServices.convert("5", Integer.class));
        assertEquals("5", TypeServices.convert(5L, String.class));
        // The third argument is the element class, so "1" and "2" become the longs 1 and 2.
        assertEquals(Arrays.asList(1L, 2L), TypeServices.convert(Arrays.asList("1", "2"), List.class, Long.class));
        assertEquals(Collections.singletonMap("a", 1.5),
                TypeServices.convert(Collections.singletonMap("a", "1.5"), Map.class, Double.class));
        // The map keys name the setters, which gives a Person with name Ann and age 41.
        Person p = (Person) TypeServices.convert(person(), Person.class);
        assertEquals("Ann", p.getName());
        assertEquals(41, p.getAge());
    }

    @Test
    public void numberConversionRules() throws Exception {
        // narrowing wraps around instead of clamping
        assertEquals((byte) 44, TypeServices.convert(300L, byte.class));
        // 4294967297 is 2^32 + 1, so keeping its low 32 bits gives 1, just as 300 above keeps its
        // low byte, 300 - 256 = 44.
        assertEquals(1, TypeServices.convert(4294967297L, int.class));
        Integer same = 1000;
        // A value that is already an instance of the target is returned as the same object.
        assertSame(same, TypeServices.convert(same, Number.class));
        // Null gives null even for a primitive target.
        assertNull(TypeServices.convert(null, int.class));
        // A plain Object to Integer, a string to a typed list, and non-numeric text to int all
        // fail with a message starting "Cannot convert".
        for (Object[] bad : new Object[][]{{new Object(), Integer.class}, {"x", List.class, Long.class}, {"x", int.class}}) {
            StreamLineException e = assertThrows(StreamLineException.class, () -> TypeServices.convert(bad[0], (Class) bad[1], bad.length > 2 ? (Class) bad[2] : null));
            assertTrue(e.getMessage().startsWith("Cannot convert"));
        }
    }

    @Test
    public void fillsBeansByNameAndReportsMissingSetters() throws Exception {
        // The class is loaded by name through the given loader before it is filled.
        Person p = TypeServices.fillObject(person(), Person.class.getName(), TypeServices.class.getClassLoader());
        assertEquals(41, p.getAge());
        StreamLineException e = assertThrows(StreamLineException.class, () -> TypeServices.fillObject(person(), "no.such.Type", TypeServices.class.getClassLoader()));
        assertTrue(e.getCause() instanceof ClassNotFoundException);
        // A key without a matching setter fails and names the field in the message.
        StreamLineException e2 = assertThrows(StreamLineException.class, () -> TypeServices.fillObject(Collections.singletonMap("height", 1), Person.class));
        assertEquals("Cannot set field:height", e2.getMessage());
    }

    @Test
    public void parsesStringArraysWithAndWithoutVarargs() throws Exception {
        // Each text is parsed as JSON and then converted: "NULL" gives null and "2.9" gives 2 for
        // int.
        assertArrayEquals(new Object[]{"a", 5L, null, 2},
                TypeServices.parse(new String[]{"\"a\"", "5", "NULL", "2.9"}, new Class[]{String.class, Long.class, Integer.class, int.class}));

        // A final Object[] class collects every remaining text, so four texts give three values,
        // the last being an array that holds a list and a map.
        Object[] os = TypeServices.parse(new String[]{"\"a\"", "5", "[1]", "{\"k\":true}"},
                new Class[]{String.class, Long.class, Object[].class});
        assertEquals(3, os.length);
        Object[] rest = (Object[]) os[2];
        assertEquals(Arrays.asList(1L), rest[0]);
        assertEquals(true, ((Map) rest[1]).get("k"));

        assertEquals(0, TypeServices.parse(new String[0], new Class[0]).length);
        assertEquals("Ann", ((Person) TypeServices.parse("{\"name\":\"Ann\"}", Person.class)).getName());
        // One text for two fixed parameters and a varargs slot is too few, so parsing fails.
        assertThrows(StreamLineException.class, () -> TypeServices.parse(new String[]{"\"a\""}, new Class[]{String.class, Long.class, Object[].class}));
    }

    @Test
    public void namesJsonTypesAndClasses() throws Exception {
        // Type names match without regard to case and accept several aliases, such as "[]" for a
        // list and "dict" for a map.
        Object[][] names = {{"INT", Long.class}, {"float", Double.class}, {"text", String.class},
                {"bool", Boolean.class}, {"[]", List.class}, {"dict", Map.class}, {"time", Date.class}};
        for (Object[] n : names)
            assertEquals(n[0].toString(), n[1], TypeServices.getJsonType((String) n[0]));
        // An unknown name fails with invalid params, carrying the name as its payload.
        StreamLineException e = assertThrows(StreamLineException.class, () -> TypeServices.getJsonType("blob"));
        assertEquals(StreamLineException.ERROR_INVALID_PARAMS, e.getErrorCode());
        assertEquals("blob", e.getPayLoad());

        // Primitive names map to their classes, though "char" is not among them and fails.
        assertEquals(int.class, TypeServices.getClass("int"));
        assertEquals(Person.class, TypeServices.getClass(Person.class.getName()));
        assertThrows(ClassNotFoundException.class, () -> TypeServices.getClass("char"));
    }
}
