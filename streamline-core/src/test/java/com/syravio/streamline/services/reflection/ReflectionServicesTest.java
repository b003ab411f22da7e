/*
 * Exercises the reflection and annotation helpers against the small nested service classes
 * declared here. It covers which methods getReferences publishes and under which keys, and how
 * invokeMethodALike turns loose arguments (strings, maps, lists, arrays) into declared parameter
 * types. It also covers bean reads and writes, dotted-path lookups, variable substitution, timed
 * invocation and annotation collection. Calc, Twin, Third and Marked are the shared fixtures, and
 * each test builds its own instances of them.
 */
package com.syravio.streamline.services.reflection;

import static org.junit.Assert.*;

import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.TypeServicesTest.Person;
import com.syravio.streamline.services.error.StreamLineException;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ReflectionServicesTest {

    /** A service class as callers publish them: every parameter named with P. */
    public static class Calc {
        /**
         * Static list that note appends to; because note is a static method, getReferences marks
         * its reference as static.
         */
        static final List<String> NOTES = new ArrayList<>();
        public int add(@P(name = "a") int a, @P(name = "b") int b) { return a + b; }
        public static void note(@P(name = "text") String text) { NOTES.add(text); }
        public String greet(@P(name = "p") Person p) { return "Hi " + p.getName(); }
        /**
         * total reads only indexes 0 and 1. collectedType tells the converter to build a Person
         * from each incoming list element.
         */
        public int total(@P(name = "people", collectedType = Person.class) List<Person> l) { return l.get(0).getAge() + l.get(1).getAge(); }
        /**
         * Only the entry under key "a" is read; collectedType makes each map value a Person.
         */
        public String first(@P(name = "m", collectedType = Person.class) Map<String, Person> m) { return m.get("a").getName(); }
        /**
         * The varargs last parameter lets callers pass the parts as separate arguments, as one
         * List, or as one String array.
         */
        public static String join(@P(name = "sep") String sep, @P(name = "parts") String... parts) { return String.join(sep, parts); }
        public String slow() throws InterruptedException { Thread.sleep(300); return "late"; }
        public int fail(@P(name = "x") int x) { throw new IllegalStateException("no"); }
        /**
         * Without a P annotation this method is not published by getReferences.
         */
        public int plain(int x) { return x; }
    }

    /**
     * Declares add under the same bare name as Calc, to test how getReferences handles a name
     * published by two classes.
     */
    public static class Twin {
        public int add(@P(name = "a") int a) { return -a; }
    }

    /**
     * A third class publishing add, this time as a static method.
     */
    public static class Third {
        public static int add(@P(name = "a") int a) { return 3; }
    }

    /**
     * Carries Deprecated on the class, on a field and on a method, each with its own since value,
     * so the order of collection can be checked.
     */
    @Deprecated(since = "class")
    public static class Marked {
        @Deprecated(since = "field") public int f;
        @Deprecated(since = "method") public void m() { }
    }

    @Test
    public void referencesOfAnnotatedClassesAndSingletons() throws Exception {
        // References are keyed both by bare method name and by Class.method, and both keys lead to
        // the same type.
        Map<String, ReflectionReference> refs = ReflectionServices.getReferences(Calc.class);
        assertEquals(Calc.class, refs.get("add").getTypeReference());
        assertFalse(refs.get("Calc.add").isStaticReference());
        assertTrue(refs.get("note").isStaticReference());
        assertFalse(refs.containsKey("plain"));

        // a bare name shared by two classes is dropped, a third does not bring it back
        refs = ReflectionServices.getReferences(Calc.class, Twin.class);
        // With Calc and Twin both publishing add, the bare key is ambiguous and is removed; the
        // qualified Twin.add key stays.
        assertFalse(refs.containsKey("add"));
        assertEquals(Twin.class, refs.get("Twin.add").getTypeReference());
        refs = ReflectionServices.getReferences(Calc.class, Twin.class, Third.class);
        // Adding a third class with add does not restore the bare key once a collision has removed
        // it.
        assertFalse(refs.containsKey("add"));

        Calc single = new Calc();
        // Passing an instance instead of a class makes a singleton reference: newInstance hands
        // back that same object.
        refs = ReflectionServices.getReferences(single);
        assertSame(single, refs.get("add").newInstance());
        // A set size of 1 means the singleton reference equals a plain class reference of the same
        // class, so equality and hashing do not depend on the held instance.
        assertEquals(1, new HashSet<>(Arrays.asList(refs.get("add"), new ReflectionReference(Calc.class))).size());
    }

    @Test
    public void invokeMethodALikeConvertsParameters() throws Exception {
        Calc c = new Calc();
        // The string "2" is converted to int before the call, so add returns 2 + 3 = 5.
        assertEquals(5, (int) ReflectionServices.invokeMethodALike("add", c, "2", 3));
        HashMap<String, Object> ann = new HashMap<>();
        ann.put("name", "Ann");
        ann.put("age", 40);
        // A map with name and age keys is turned into a Person bean for greet.
        assertEquals("Hi Ann", ReflectionServices.invokeMethodALike("greet", c, ann));
        HashMap<String, Object> bob = new HashMap<>();
        bob.put("age", "2");
        // The two maps become Persons with ages 40 and "2" converted to 2, so total returns 40 + 2
        // = 42; the trailing null element is never read.
        assertEquals(42, (int) ReflectionServices.invokeMethodALike("total", c, Arrays.asList(ann, bob, null)));
        HashMap<String, Object> byName = new HashMap<>();
        byName.put("a", ann);
        byName.put("b", null);
        // The null value under "b" does not stop the conversion; first reads only "a".
        assertEquals("Ann", ReflectionServices.invokeMethodALike("first", c, byName));
        // When the declared type is already Map, reformulateParameters passes the argument through
        // as the same object rather than a copy.
        assertSame(ann, ReflectionServices.reformulateParameters(Arrays.asList("m"), Arrays.asList(Map.class), Collections.singletonMap("m", ann))[0]);
        assertEquals("a,b", ReflectionServices.invokeMethodALike("join", Calc.class, ",", "a", "b"));
        // A List, or below an array, in the varargs position is taken as the whole parts array and
        // gives the same "a,b" as separate arguments.
        assertEquals("a,b", ReflectionServices.invokeMethodALike("join", Calc.class, ",", Arrays.asList("a", "b")));
        assertEquals("a,b", ReflectionServices.invokeMethodALike("join", Calc.class, ",", new String[]{"a", "b"}));
        // An unknown method name surfaces as NoSuchMethodException, not wrapped in
        // StreamLineException.
        assertThrows(NoSuchMethodException.class, () -> ReflectionServices.invokeMethodALike("nothing", c));
    }

    @Test
    public void beanGetAndSet() throws Exception {
        Person p = new Person();
        // The string "41" is converted to the int type of age before it is written.
        ReflectionServices.setFieldValue(Person.class, p, "age", "41");
        assertEquals(41, p.getAge());
        // no setter: the field is written directly
        ReflectionServices.setFieldValue(Person.class, p, "nick", "A");
        assertEquals("A", p.nick);
        assertEquals(41, (int) ReflectionServices.getBeanFieldValue(Person.class, p, "age"));
        // A name that is neither a setter nor a field fails with this fixed message.
        StreamLineException e = assertThrows(StreamLineException.class, () -> ReflectionServices.setFieldValue(Person.class, p, "height", 1));
        assertEquals("Cannot found referred field!", e.getMessage());
        // Unlike setFieldValue, getBeanFieldValue does not fall back to the raw field: reading
        // nick throws with error code -32602.
        StreamLineException e2 = assertThrows(StreamLineException.class, () -> ReflectionServices.getBeanFieldValue(Person.class, p, "nick"));
        assertEquals(-32602, e2.getErrorCode());
    }

    @Test
    public void embeddedDataOnDottedPaths() throws Exception {
        Person p = new Person();
        p.setName("Ann");
        // The path x.p.name walks two map keys and then a bean property of the Person found under
        // p.
        Map<String, Object> root = Collections.singletonMap("x", Collections.singletonMap("p", p));
        assertEquals("Ann", ReflectionServices.getEmbeddedData(root, "x.p.name"));
        assertTrue(ReflectionServices.hasEmbeddedData(root, "x.p"));
        // A missing map key on the path makes hasEmbeddedData return false rather than throw.
        assertFalse(ReflectionServices.hasEmbeddedData(root, "x.q.name"));
        // A bean property that does not exist at the end of the path throws
        // IllegalArgumentException from getEmbeddedData.
        assertThrows(IllegalArgumentException.class, () -> ReflectionServices.getEmbeddedData(root, "x.p.height"));
    }

    @Test
    public void replacesEnvironmentVariables() {
        System.setProperty("coreTestProp", "val");
        long before = System.currentTimeMillis();
        // Substitution recurses into the map key and into each list element; the non-string 7
        // passes through unchanged, and $SYSTEM_TIME becomes the current time in milliseconds.
        Map<?, ?> out = (Map<?, ?>) ReflectionServices.replaceEnvironmentVariables(
                Collections.singletonMap("$coreTestProp", Arrays.asList("at $SYSTEM_TIME", "$coreTestProp!", 7)));
        List<?> l = (List<?>) out.get("val");
        assertTrue(l.get(0).toString(), l.get(0).toString().matches("at \\d+"));
        // The digits after "at " must parse as a time no earlier than the moment taken before the
        // call.
        assertTrue(Long.parseLong(l.get(0).toString().substring(3)) >= before);
        assertEquals("val!", l.get(1));
        assertEquals(7, l.get(2));
        // values go in as they are, not as regex replacement text
        System.setProperty("coreDir", "C:\\temp");
        System.setProperty("corePrice", "5$");
        assertEquals("C:\\temp costs 5$", ReflectionServices.getEnvironmentVariable("$coreDir costs $corePrice"));
    }

    @Test
    public void invokeMethodWithTimeout() throws Exception {
        Calc c = new Calc();
        // Within a one-second limit add(2, 3) completes and returns 5.
        assertEquals(5, (int) ReflectionServices.invokeMethod("add", c, 1, TimeUnit.SECONDS, new Object[]{2, 3}));
        // slow sleeps 300 ms, well past the 50 ms limit, so the call times out with a
        // StreamLineException that has no cause.
        StreamLineException e = assertThrows(StreamLineException.class, () -> ReflectionServices.invokeMethod("slow", c, 50, TimeUnit.MILLISECONDS, new Object[0]));
        assertEquals("Method did not executed in time", e.getMessage());
        assertNull(e.getCause());
        long start = System.currentTimeMillis();
        // fail throws at once; the exception arrives wrapped with its cause, and the elapsed time
        // staying under 4000 ms shows the caller does not wait out the 5-second limit.
        StreamLineException e2 = assertThrows(StreamLineException.class, () -> ReflectionServices.invokeMethod("fail", c, 5, TimeUnit.SECONDS, new Object[]{1}));
        assertNotNull(e2.getCause());
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void annotationsOfClassFieldsAndMethods() throws Exception {
        List<String> since = new ArrayList<>();
        // The collected order class, field, method shows getAnnotations visits the class first,
        // then its fields, then its methods.
        for (Deprecated d : AnnotationServices.getAnnotations(Marked.class, Deprecated.class))
            since.add(d.since());
        assertEquals(Arrays.asList("class", "field", "method"), since);
        // The member name selects which annotation is returned; "f" resolves to the field.
        assertEquals("field", AnnotationServices.getAnnotation(Marked.class, Deprecated.class, "f").since());
        // With parameter types given, add(int, int) is found but carries no Deprecated, so the
        // result is null.
        assertNull(AnnotationServices.getAnnotation(Calc.class, Deprecated.class, "add", int.class, int.class));
    }
}
