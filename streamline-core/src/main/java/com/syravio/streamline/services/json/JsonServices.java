/*
 * Static entry point for JSON conversion with the svenson library: it pools JSON serializers and
 * JSONParser instances and, each time one is borrowed, points it at one shared type-converter
 * repository, preloaded with date, integer, long and double converters, and gives serializers the
 * registered JSONifiers. Every conversion method borrows an instance, uses it, and hands it back
 * to its pool in a finally block, so a thrown exception does not keep a pooled object out. The
 * parse overloads differ in how type hints are given, by property path string or PathMatcher,
 * singly or as a map, and in whether a target class is named. mapJSON turns one object into
 * another type by serializing it and parsing the text back, optionally letting a registered
 * TypeMapper choose the target class.
 */
package com.syravio.streamline.services.json;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.converters.DateConverter;
import com.syravio.streamline.services.json.converters.DoubleConverter;
import com.syravio.streamline.services.json.converters.IntegerConverter;
import com.syravio.streamline.services.json.converters.LongConverter;
import com.syravio.streamline.services.pool.SimpleObjectPool;
import com.syravio.streamline.structures.collections.InnerMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.svenson.JSON;
import org.svenson.JSONParseException;
import org.svenson.JSONParser;
import org.svenson.JSONifier;
import org.svenson.converter.DefaultTypeConverterRepository;
import org.svenson.converter.TypeConverter;
import org.svenson.converter.TypeConverterRepository;
import org.svenson.matcher.PathMatcher;

public class JsonServices {

    private static SimpleObjectPool<JSON> jsonPool;
    private static SimpleObjectPool<JSONParser> parserPool;
    /**
     * Shared by every borrowed parser and serializer, so a converter added at runtime applies to
     * all later conversions.
     */
    private static DefaultTypeConverterRepository typeConverterRepository;
    /**
     * Registered on each serializer every time getJson hands one out, so entries added here take
     * effect on the next borrow.
     */
    private static Map<Class, JSONifier> jsonifiers = new InnerMap<Class, JSONifier>();

    /**
     * Consulted only by mapJSON, keyed by the class the caller asks for.
     */
    private static Map<Class, TypeMapper> typeMappers = new InnerMap<Class, TypeMapper>();

    public final static String LIST_PREFIX = "[";
    public final static String LIST_POSTFIX = "]";
    public final static String OBJECT_PREFIX = "{";
    public final static String OBJECT_POST = "}";


    private static String CDATA_PREFIX = "<![CDATA[";
    private static String CDATA_POSTFIX = "]]>";
    private static Logger logger;

    static {

        typeConverterRepository = new DefaultTypeConverterRepository();

        // The built-in converters are registered before either pool is created, so the first
        // borrowed instance already sees them.
        typeConverterRepository.addTypeConverter(new DateConverter());
        typeConverterRepository.addTypeConverter(new IntegerConverter());
        typeConverterRepository.addTypeConverter(new LongConverter());
        typeConverterRepository.addTypeConverter(new DoubleConverter());

        jsonPool = new SimpleObjectPool<JSON>(JSON.class);

        // Overrides the pool's initialize hook so a parser it prepares starts with an empty
        // type-hint map.
        parserPool = new SimpleObjectPool<JSONParser>(JSONParser.class) {

            @Override
            public void initialize(final JSONParser jsonParser) {
                jsonParser.setTypeHints(new HashMap<>());
            }
        };

        logger = LoggerFactory.getLogger(JsonServices.class);
    }

    /**
     * Returns the live map, so changes made through it alter what getJson registers.
     */
    public static Map<Class, JSONifier> getJsoNifiers() {
        return jsonifiers;
    }

    /**
     * Replaces the whole map that getJson reads from; later borrows register the new set only.
     */
    public static void setJsoNifiers(final Map<Class, JSONifier> jsonifiers) {
        JsonServices.jsonifiers = jsonifiers;
    }

    public static Map<Class, TypeMapper> getTypeMappers() {
        return typeMappers;
    }

    public static void setTypeMappers(final Map<Class, TypeMapper> typeMappers) {
        JsonServices.typeMappers = typeMappers;
    }

    /**
     * One mapper per class: a second call for the same class replaces the first under the Map put
     * contract.
     */
    public static void addTypeMapper(final Class type, final TypeMapper typeMapper) {
        typeMappers.put(type, typeMapper);
    }

    public static TypeConverterRepository getTypeConverterRepository() {
        return typeConverterRepository;
    }

    /**
     * The cast is unchecked, so asking for a class that does not match the stored converter fails
     * with ClassCastException at the caller's assignment.
     */
    public static <T extends TypeConverter> T getTypeConverter(final Class<T> ct) {
        return (T) typeConverterRepository.getConverterByType(ct);
    }


    public static <T extends TypeConverter> T getTypeConverter(final String id) {
        return (T) typeConverterRepository.getConverterById(id);
    }


    public static void addTypeConverter(final TypeConverter converter) {
        typeConverterRepository.addTypeConverter(converter);
    }

    public static void addTypeConverter(final String name, final TypeConverter converter) {
        typeConverterRepository.addTypeConverter(name, converter);
    }

    /**
     * The repository is set on every borrow rather than once, so each pooled parser uses the
     * shared converters; pair every call with retrieveParser.
     */
    public static JSONParser getParser() {
        final JSONParser parser = parserPool.getInstance();
        parser.setTypeConverterRepository(typeConverterRepository);
        return parser;
    }

    public static void retrieveParser(final JSONParser parser) {
        parserPool.returnObject(parser);
    }

    /**
     * Every registered JSONifier is applied to the borrowed serializer before it is returned; pair
     * every call with retrieveJson.
     */
    public static JSON getJson() {
        final JSON json = jsonPool.getInstance();
        json.setTypeConverterRepository(typeConverterRepository);

        for (final Class aClass : jsonifiers.keySet())
            json.registerJSONifier(aClass, jsonifiers.get(aClass));

        return json;
    }

    public static void retrieveJson(final JSON json) {
        jsonPool.returnObject(json);
    }

    /**
     * Unlike toJSON(Object), exceptions from the serializer are not wrapped in
     * StreamLineException.
     */
    public static String toJSON(final Object o, final List<String> ignoredProps) {
        final JSON serializer = getJson();
        try {
            return serializer.forValue(o, ignoredProps);
        } finally {
            retrieveJson(serializer);
        }
    }


    /**
     * For example, JSON text a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, i.e. one section holding
     * a]] and a second holding >b.
     */
    public static String toJsonXML(final Object o) throws StreamLineException {
        // Wraps the JSON in a CDATA section so it can be embedded in XML text. A "]]>" inside is
        // split across two sections.
        return CDATA_PREFIX + toJSON(o).replace(CDATA_POSTFIX, "]]" + CDATA_POSTFIX + CDATA_PREFIX + ">") + CDATA_POSTFIX;
    }


    /**
     * Any exception from serialization is rethrown as StreamLineException carrying its message and
     * the original as cause.
     */
    public static String toJSON(final Object o) throws StreamLineException {
        final JSON serializer = getJson();
        try {
            return serializer.forValue(o);
        } catch (Exception e) {
            throw new StreamLineException(e.getMessage(), e);
        } finally {
            retrieveJson(serializer);
        }
    }


    /**
     * Returns one string per argument, in order; the first failure aborts the batch. A single
     * non-array argument resolves to toJSON(Object) instead, since Java prefers the non-varargs
     * overload.
     */
    public static String[] toJSON(final Object... os) throws StreamLineException {
        final String[] jsons = new String[os.length];
        for (int i = 0; i < os.length; i++) {
            jsons[i] = toJSON(os[i]);
        }
        return jsons;
    }


    public static <T> T parseJSON(final String jsonText, final Map<PathMatcher, Class> typeHints,
                                  final Class<T> type) throws StreamLineException {

        // A null hint map is rejected before any parser is borrowed, so nothing needs returning to
        // the pool.
        if (typeHints == null)
            throw new StreamLineException("Invalid type hint parameters!");

        final JSONParser parser = getParser();
        // Clears hints a borrowed parser may still hold before this call's hints are added.
        parser.setTypeHints(new HashMap<>());

        try {
            for (final PathMatcher pathMatcher : typeHints.keySet()) {
                parser.addTypeHint(pathMatcher, typeHints.get(pathMatcher));
            }

            logger.debug("To parse: " + jsonText);
            logger.debug("To type: " + type);
            logger.debug("TypeHints: " + typeHints);

            // Only JSONParseException is mapped to ERROR_INVALID_PARAMS with the input text
            // attached; other runtime exceptions pass through unchanged.
            return parser.parse(type, jsonText);
        } catch (final JSONParseException pe) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                    pe.getMessage(), jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * Same flow as the PathMatcher variant, but each hint is keyed by a property path string.
     */
    public static <T> T parseJSON(final String jsonText, final Class<T> type, final Map<String, Class> typeHints) throws StreamLineException {
        if (typeHints == null)
            throw new StreamLineException("Invalid type hint parameters!");

        final JSONParser parser = getParser();
        parser.setTypeHints(new HashMap<>());
        try {
            for (final String typeHint : typeHints.keySet()) {
                parser.addTypeHint(typeHint, typeHints.get(typeHint));
            }

            logger.debug("To parse: " + jsonText);
            logger.debug("To type: " + type);
            logger.debug("TypeHints: " + typeHints);

            return parser.parse(type, jsonText);
        } catch (final JSONParseException pe) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                    pe.getMessage(), jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * No target class is named, so the parser's default result is cast unchecked to T and a wrong
     * T fails only at the caller.
     */
    public static <T> T parseJSON(final String jsonText, final Map<String, Class> typeHints) throws StreamLineException {
        if (typeHints == null)
            throw new StreamLineException("Invalid type hint parameters!");

        final JSONParser parser = getParser();
        parser.setTypeHints(new HashMap<>());
        try {
            for (final String typeHint : typeHints.keySet()) {
                parser.addTypeHint(typeHint, typeHints.get(typeHint));
            }

            logger.debug("To parse: " + jsonText);
            logger.debug("TypeHints: " + typeHints);

            return (T) parser.parse(jsonText);
        } catch (final JSONParseException pe) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                    pe.getMessage(), jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * Unlike the map overloads, this adds its hint to whatever hints the borrowed parser holds
     * without clearing them first.
     */
    public static <T> T parseJSON(final String jsonText, final String typeHint, final Class hintClass) throws StreamLineException {
        final JSONParser parser = getParser();
        try {
            parser.addTypeHint(typeHint, hintClass);

            logger.debug("To parse: " + jsonText);
            logger.debug("A hint: " + typeHint + " " + hintClass);

            return (T) parser.parse(jsonText);
        } catch (final JSONParseException pe) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                    pe.getMessage(), jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * Same as the string-hint variant above, with the hint located by a PathMatcher and the
     * untyped result cast to T.
     */
    public static <T> T parseJSON(final String jsonText, final PathMatcher pathMatcher, final Class hintClass) throws StreamLineException {
        final JSONParser parser = getParser();
        try {
            parser.addTypeHint(pathMatcher, hintClass);

            logger.debug("To parse: " + jsonText);
            logger.debug("A hint: " + pathMatcher + " " + hintClass);

            return (T) parser.parse(jsonText);
        } catch (final JSONParseException pe) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS, pe.getMessage(),
                    jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * Combines a named target class with one PathMatcher hint; hints already on the parser are not
     * cleared.
     */
    public static <T> T parseJSON(final String jsonText, final Class<T> type, final PathMatcher pathMatcher, final Class hintClass) throws StreamLineException {
        final JSONParser parser = getParser();
        try {
            parser.addTypeHint(pathMatcher, hintClass);
            logger.debug("To parse: " + jsonText);
            logger.debug("A hint: " + pathMatcher + " " + hintClass);
            return parser.parse(type, jsonText);
        } catch (final JSONParseException pe) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                    pe.getMessage(), jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * Combines a named target class with one path-string hint; hints already on the parser are not
     * cleared.
     */
    public static <T> T parseJSON(final String jsonText, final Class<T> type, final String typeHint, final Class hintClass) throws StreamLineException {
        final JSONParser parser = getParser();
        try {
            parser.addTypeHint(typeHint, hintClass);
            logger.debug("To parse: " + jsonText);
            logger.debug("A hint: " + typeHint + " " + hintClass);
            return parser.parse(type, jsonText);
        } catch (final JSONParseException pe) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                    pe.getMessage(), jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * If a mapper is registered for the requested class, it picks the concrete class from the
     * source object, and type is reassigned to it. The object is then serialized and parsed into
     * that class, so the result is a new instance holding only what survives the JSON round trip.
     */
    public static <T> T mapJSON(final Object json, Class<T> type) throws StreamLineException {

        if (typeMappers.containsKey(type))
            type = typeMappers.get(type).getRealType(json, type);

        return parseJSON(toJSON(json), type);

    }


    /**
     * Besides wrapping, a parse failure here also prints its stack trace to standard error.
     */
    public static <T> T parseJSON(final String jsonText, final Class<T> type) throws StreamLineException {
        final JSONParser parser = getParser();
        try {

            logger.debug("To parse: " + jsonText);
            logger.debug("To type: " + type);


            return parser.parse(type, jsonText);
        } catch (final JSONParseException pe) {
            pe.printStackTrace();

            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                    pe.getMessage(), jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


    /**
     * Each string is parsed on its own and results keep input order; a parse failure propagates
     * unwrapped from parseJSON(String) and the partial list is dropped.
     */
    public static List parseJSON(final Iterable<String> jsonText) {
        final LinkedList l = new LinkedList();
        for (final String s : jsonText) {
            l.add(parseJSON(s));
        }
        return l;
    }


    /**
     * Typed batch form: each element goes through parseJSON(String, Class), so the first failure
     * throws StreamLineException and stops the batch.
     */
    public static <T> List<T> parseJSON(final Iterable<String> jsonText, final Class<T> type) throws StreamLineException {
        final LinkedList<T> l = new LinkedList<T>();
        for (final String s : jsonText) {
            l.add(parseJSON(s, type));
        }

        return l;
    }


    /**
     * Each element is parsed with the same single path-string hint and target class.
     */
    public static <T> List<T> parseJSON(final Iterable<String> jsonText, final Class<T> type, final String typeHint, final Class hintClass) throws StreamLineException {
        final LinkedList<T> l = new LinkedList<T>();
        for (final String s : jsonText) {
            l.add(parseJSON(s, type, typeHint, hintClass));
        }

        return l;
    }


    /**
     * Each element is parsed with the same hint map; a null map fails on the first element, while
     * an empty iterable returns an empty list without checking it.
     */
    public static <T> List<T> parseJSON(final Iterable<String> jsonText, final Class<T> type, final Map<String, Class> typeHints) throws StreamLineException {
        final LinkedList<T> l = new LinkedList<T>();
        for (final String s : jsonText) {
            l.add(parseJSON(s, type, typeHints));
        }

        return l;
    }


    /**
     * No hints, logging or wrapping: JSONParseException reaches the caller unchanged, and the
     * result is cast unchecked to T.
     */
    public static <T> T parseJSON(final String jsonText) {
        final JSONParser parser = getParser();
        try {
            return (T) parser.parse(jsonText);
        } finally {
            retrieveParser(parser);
        }
    }


}
