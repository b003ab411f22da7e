/*
 * Converts values between runtime types and builds objects from parsed JSON data. convert is the
 * hub: it handles nulls, strings, typed lists and maps and assignable values directly. It turns
 * maps into beans through fillObject, and otherwise picks a private convertTo overload by
 * reflection from the target's simple name and the value's runtime class. The parse methods feed
 * JSON text through JsonServices, sending simple types through convert, and the array form maps
 * argument strings onto a parameter type list, packing trailing strings into a varargs array.
 * getClass and getJsonType resolve type names, the first for class loading and the second for
 * loose JSON type words.
 */
package com.syravio.streamline.services;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TypeServices {

    //-------------------------------------
    // Basic Services
    //-------------------------------------

    public static Class getClass(String name)
            throws ClassNotFoundException
    {
        // Resolves against the loader that loaded TypeServices itself.
        return getClass(name, TypeServices.class.getClassLoader());
    }

    public static Class getClass(String name, ClassLoader loader)
            throws ClassNotFoundException
    {
        // Primitive names are matched first because ClassLoader.loadClass cannot load primitive
        // types; names not listed here, including char and void, go to the loader, which throws
        // ClassNotFoundException when it cannot find them.
        if (name.equals("float"))
        {
            return float.class;
        }
        else if (name.equals("double"))
        {
            return double.class;
        }
        else if (name.equals("byte"))
        {
            return byte.class;
        }
        else if (name.equals("short"))
        {
            return short.class;
        }
        else if (name.equals("int"))
        {
            return int.class;
        }
        else if (name.equals("long"))
        {
            return long.class;
        }
        else if (name.equals("boolean"))
        {
            return boolean.class;
        }
        else
        {
            return loader.loadClass(name);
        }
    }


    //-------------------------------------
    // Convertors
    //-------------------------------------

    private static boolean convertToBoolean(Boolean o)
    {
        // These overloads are never called by name; convert finds them by target name and
        // parameter type, so each target type needs one overload per source class it should
        // accept.
        return o;
    }

    private static boolean convertToBoolean(String o)
    {
        // Only "true" in any letter case gives true; every other string, such as "yes" or "1",
        // gives false rather than failing.
        return Boolean.parseBoolean(o);
    }

    private static byte convertToByte(String o)
    {
        // Malformed or out-of-range text throws NumberFormatException, which convert wraps in a
        // StreamLineException; the other parse-based overloads behave the same way.
        return Byte.parseByte(o);
    }

    private static byte convertToByte(Long o)
    {
        // Narrowing keeps only the low 8 bits, so 300L becomes 44 and 128L becomes -128.
        return (byte)(long)o;
    }

    private static byte convertToByte(Integer o)
    {
        return (byte)(int)o;
    }

    private static byte convertToByte(Short o)
    {
        return (byte)(short)o;
    }

    private static byte convertToByte(Float o)
    {
        // Float to byte narrows through int first, truncating toward zero, so 3.9f gives 3.
        return (byte)(float)o;
    }

    private static byte convertToByte(Double o)
    {
        return (byte)(double)o;
    }

    private static byte convertToByte(Byte o)
    {
        return o;
    }

    private static byte convertToByte(BigDecimal o)
    {
        // BigDecimal.byteValue drops the fraction and keeps the low 8 bits without a range check.
        return o.byteValue();
    }

    /**
     * The Int set serves the primitive target int.class and the Integer set further down serves
     * Integer.class, because the lookup name is built from the target's simple name, which differs
     * for the two.
     */
    private static int convertToInt(String o)
    {
        return Integer.parseInt(o);
    }

    private static int convertToInt(Long o)
    {
        // Casting long to int keeps the low 32 bits, so 4294967297L gives 1.
        return (int)(long)o;
    }

    private static int convertToInt(Integer o)
    {
        return o.intValue();
    }

    private static int convertToInt(Short o)
    {
        return o.shortValue();
    }

    private static int convertToInt(Float o)
    {
        // Float and double casts to int truncate toward zero and clamp to the int range, so 2.9
        // gives 2 and 1e20 gives Integer.MAX_VALUE.
        return (int)(float)o;
    }

    private static int convertToInt(Double o)
    {
        return (int)(double)o;
    }

    private static int convertToInt(Byte o)
    {
        return o.byteValue();
    }

    private static int convertToInt(BigDecimal o)
    {
        return o.intValue();
    }

    private static int convertToInteger(String o)
    {
        return Integer.parseInt(o);
    }

    private static int convertToInteger(Long o)
    {
        return (int)(long)o;
    }

    private static int convertToInteger(Integer o)
    {
        return o.intValue();
    }

    private static int convertToInteger(Short o)
    {
        return o.shortValue();
    }

    private static int convertToInteger(Float o)
    {
        return (int)(float)o;
    }

    private static int convertToInteger(Double o)
    {
        return (int)(double)o;
    }

    private static int convertToInteger(Byte o)
    {
        return o.byteValue();
    }

    private static int convertToInteger(BigDecimal o)
    {
        return o.intValue();
    }

    private static long convertToLong(String o)
    {
        return Long.parseLong(o);
    }

    private static long convertToLong(Long o)
    {
        return o.longValue();
    }

    private static long convertToLong(Integer o)
    {
        return o.longValue();
    }

    private static long convertToLong(Short o)
    {
        return o.shortValue();
    }

    private static long convertToLong(Float o)
    {
        // Values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE, and NaN gives 0.
        return (long)(float)o;
    }

    private static long convertToLong(Double o)
    {
        return (long)(double)o;
    }

    private static long convertToLong(Byte o)
    {
        return o.byteValue();
    }

    private static long convertToLong(BigDecimal o)
    {
        return o.longValue();
    }

    private static short convertToShort(String o)
    {
        return Short.parseShort(o);
    }

    private static short convertToShort(Long o)
    {
        // Goes through int and then keeps the low 16 bits, so 70000L gives 4464.
        return (short)(int)(long)o;
    }

    private static short convertToShort(Integer o)
    {
        return (short)(int)o;
    }

    private static short convertToShort(Short o)
    {
        return o;
    }

    private static short convertToShort(Float o)
    {
        return (short)(int)(float)o;
    }

    private static short convertToShort(Double o)
    {
        // The double is clamped to int before narrowing, so 1e10 becomes Integer.MAX_VALUE, whose
        // low 16 bits give -1.
        return (short)(int)(double)o;
    }

    private static short convertToShort(Byte o)
    {
        return o.shortValue();
    }

    private static short convertToShort(BigDecimal o)
    {
        return o.shortValue();
    }

    private static float convertToFloat(String o)
    {
        return Float.parseFloat(o);
    }

    private static float convertToFloat(Long o)
    {
        // A long widens to float implicitly but can lose precision above 2^24, so 16777217L gives
        // 16777216.0f.
        return o.longValue();
    }

    private static float convertToFloat(Integer o)
    {
        return o.intValue();
    }

    private static float convertToFloat(Short o)
    {
        return o.shortValue();
    }

    private static float convertToFloat(Float o)
    {
        return o;
    }

    private static float convertToFloat(Double o)
    {
        // Doubles outside the float range become infinity, and very small ones can become zero or
        // lose digits.
        return o.floatValue();
    }

    private static float convertToFloat(Byte o)
    {
        return o.byteValue();
    }

    private static float convertToFloat(BigDecimal o)
    {
        return o.floatValue();
    }


    private static double convertToDouble(String o)
    {
        return Double.parseDouble(o);
    }

    private static double convertToDouble(Long o)
    {
        // Longs above 2^53 may round, so 9007199254740993L gives 9007199254740992.0.
        return o.longValue();
    }

    private static double convertToDouble(Integer o)
    {
        return o.intValue();
    }

    private static double convertToDouble(Short o)
    {
        return o.shortValue();
    }

    private static double convertToDouble(Float o)
    {
        // Widening float to double is exact but exposes the float's binary value, so 0.1f gives
        // about 0.10000000149.
        return o.floatValue();
    }

    private static double convertToDouble(Double o)
    {
        return o;
    }

    private static double convertToDouble(Byte o)
    {
        return o.byteValue();
    }

    private static double convertToDouble(BigDecimal o)
    {
        return o.doubleValue();
    }

    private static String convertToString(String o)
    {
        return o;
    }

    private static String convertToString(Long o)
    {
        return o.toString();
    }

    private static String convertToString(Integer o)
    {
        return o.toString();
    }

    private static String convertToString(Short o)
    {
        return o.toString();
    }

    private static String convertToString(Float o)
    {
        return o.toString();
    }

    private static String convertToString(Double o)
    {
        return o.toString();
    }

    private static String convertToString(Byte o)
    {
        return o.toString();
    }

    private static String convertToString(BigDecimal o)
    {
        return o.toString();
    }

    public static Object convert(Object o, Class type)
            throws StreamLineException
    {
        return convert(o, type, null);
    }

    public static Object convert(Object o, Class type, Class containedType)
            throws StreamLineException
    {
        // A null value converts to null for every target and a String target always uses toString,
        // so these two cases never reach the reflective dispatch or the exception wrapping below.
        if (o == null)
        {
            return null;
        }
        else if (type.equals(String.class))
        {
            return o.toString();
        }
        try
        {
            // containedType names the element type of a List target or the value type of a Map
            // target; each element or value is converted recursively with no further contained
            // type, while map keys are copied unchanged.
            if (containedType != null)
            {
                if (List.class.isAssignableFrom(type))
                {
                    List l = (List)o;
                    // This branch always builds a fresh InnerList, and the map branch a fresh
                    // InnerMap, even when the input already is one.
                    InnerList res = new InnerList<>();
                    for (Object item : l)
                    {
                        res.add(
                                convert(item, containedType, null)
                        );
                    }
                    return res;
                }
                else if (Map.class.isAssignableFrom(type))
                {
                    Map m = (Map)o;
                    InnerMap res = new InnerMap();
                    for (Object key : m.keySet())
                    {
                        res.put(
                                key,
                                convert(m.get(key), containedType, null)
                        );
                    }
                    return res;
                }
            }
            else
            {
                // Without a contained type, a value already assignable to the target is returned
                // as is, and a map aimed at a non-map target is treated as property values for
                // fillObject.
                if (type.isAssignableFrom(o.getClass()))
                {
                    return o;
                }
                else if (o instanceof Map && !Map.class.isAssignableFrom(type))
                {
                    return fillObject((Map)o, type);
                }
            }
            // dispatches to the matching private convertTo<Type>(<source type>) method
            Method m = ReflectionServices.getMethod(TypeServices.class, "convertTo" + StringServices.capitalize(type.getSimpleName()), o.getClass());
            // Method.invoke ignores its first argument for static methods. Example: convert(5L,
            // Integer.class) finds convertToInteger(Long) and returns 5. A containedType given
            // with a non-collection target also ends here, skipping the assignability shortcut,
            // and any exception from lookup or invocation lands in the catch below.
            return m.invoke(TypeServices.class, o);
        }
        catch (Exception e)
        {
            throw new StreamLineException("Cannot convert " + o.getClass() + " to " + type, e);
        }
    }

    public static boolean isVarargs(Class[] types)
    {
        // Precondition: types is non-empty, otherwise indexing throws
        // ArrayIndexOutOfBoundsException. Only the last parameter type is inspected, so any
        // trailing array parameter counts as varargs.
        return types[types.length - 1].isArray();
    }

    public static Object parse(final String charSequence, final Class type)
            throws StreamLineException
    {
        // A null string or the literal text null in any case gives null. Simple targets are parsed
        // without a type and then passed through convert, which bridges whatever class the parser
        // produced to the requested one; other targets let JsonServices build the typed object.
        return
                charSequence == null || charSequence.equalsIgnoreCase("null") ? null :
                isSimpleType(type) ? convert(JsonServices.parseJSON(charSequence), type) : JsonServices.parseJSON(charSequence, type);
    }

    public static Object parse(final String charSequence, final Class type, final Map<String, Class> typeHints)
            throws StreamLineException
    {
        // typeHints reach only the typed JSON parse; simple targets ignore them, as the hint
        // arguments are ignored in the next overload.
        return
                charSequence == null || charSequence.equalsIgnoreCase("null") ? null :
                isSimpleType(type) ? convert(JsonServices.parseJSON(charSequence), type) : JsonServices.parseJSON(charSequence, type, typeHints);
    }

    public static Object parse(final String charSequence, final Class type, final String typeHint, final Class hintClass)
            throws StreamLineException
    {
        return
                charSequence == null || charSequence.equalsIgnoreCase("null") ? null :
                isSimpleType(type) ? convert(JsonServices.parseJSON(charSequence), type) : JsonServices.parseJSON(charSequence, type, typeHint, hintClass);
    }

    public static Object[] parse(final String[] charSequences, Class[] types)
            throws StreamLineException
    {
        // Both arrays empty means a call with no arguments; checking this first keeps isVarargs
        // from indexing an empty type array.
        if (charSequences.length == 0 && types.length == 0)
        {
            return new Object[0];
        }
        try
        {
            Object[] os;
            if (!isVarargs(types))
            {
                // The result length follows charSequences and each string is parsed against the
                // type at the same index, so types must be at least as long as charSequences.
                os = new Object[charSequences.length];
                for (int i=0; i<os.length; i++)
                {
                    os[i] = parse(charSequences[i], types[i]);
                }
            }
            else
            {
                // Example: types [String, Long[]] with strings ["a", "1", "2"] parses "a" as
                // String, then creates a Long array of 3 - 2 + 1 = 2 slots filled from the strings
                // at index 1 and 2.
                os = new Object[types.length];
                for (int i = 0; i < types.length - 1; i++)
                {
                    os[i] = parse(charSequences[i], types[i]);
                }

                Object[] array = (Object[])Array.newInstance(
                        types[types.length - 1].getComponentType(),
                        charSequences.length - types.length + 1);

                for (int i=0; i<array.length; i++)
                {
                    // Trailing strings are parsed without a target type and stored as produced,
                    // with no convert step.
                    array[i] = JsonServices.parseJSON(charSequences[types.length - 1 + i]);
                }

                os[types.length - 1] = array;
            }
            return os;
        }
        catch (Exception e)
        {
            // Every failure, including index and cast errors, is rethrown as StreamLineException
            // carrying the original message.
            throw new StreamLineException(e.getMessage(), e);
        }
    }


    public static boolean isSimpleType(Class c)
    {
        // Primitives, Boolean, String and every Number subclass such as BigDecimal count as
        // simple; Character, Date and collections do not, and take the typed JSON path in parse.
        return
                c.isPrimitive()
                || Boolean.class.isAssignableFrom(c)
                || String.class.isAssignableFrom(c)
                || Number.class.isAssignableFrom(c);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fillObject(Map map, String typeName, ClassLoader... loaders)
            throws StreamLineException
    {
        // Loaders are tried in the given order and the first that finds typeName wins; any failure
        // while building the object stops the search at once. With no loaders, or none that know
        // the name, a wrapped ClassNotFoundException is thrown.
        for (ClassLoader loader : loaders)
        {
            try
            {
                Class clazz = loader.loadClass(typeName);
                return (T)fillObject(map, clazz);
            }
            catch (ClassNotFoundException e)
            {
                // not known to this loader, try the next one
            }
            catch (Exception e)
            {
                throw new StreamLineException(e);
            }
        }
        throw new StreamLineException(new ClassNotFoundException(typeName));
    }

    public static <T> T fillObject(final Map map, final Class<T> type)
            throws StreamLineException
    {
        T instance = null;
        try
        {
            // The target needs an accessible no-argument constructor, which Class.newInstance
            // calls.
            instance = type.newInstance();
        }
        catch (InstantiationException e)
        {
            throw new StreamLineException("Cannot instantiate the class: " + type);
        }
        catch (IllegalAccessException e)
        {
            throw new StreamLineException("Cannot instantiate the class: " + type, e);
        }
        // Each key's toString names the property and its value is handed unchanged to
        // ReflectionServices; keys are applied in the map's iteration order, and the first failing
        // key aborts the fill and discards the partly filled instance.
        for (Object f : map.keySet())
        {
            try
            {
                ReflectionServices.setFieldValueThroughSetMethod(type, instance, f.toString(), map.get(f));
            }
            catch (Exception e)
            {
                throw new StreamLineException("Cannot set field:" + f, e);
            }
        }
        return instance;
    }

    public static Class getJsonType(String typeName)
            throws StreamLineException
    {
        if (typeName == null)
        {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS, "typeName cannot be null.");
        }

        // Matching is case-insensitive: "Integer" lowers to "integer" and maps to Long. Every
        // integral word maps to Long and both floating words to Double, so callers get the wider
        // boxed type rather than the named one.
        String t = typeName.toLowerCase();
        if (t.equals("int") || t.equals("integer") || t.equals("long") || t.equals("numeric") || t.equals("number"))
        {
            return Long.class;
        }
        else if (t.equals("double") || t.equals("float"))
        {
            return Double.class;
        }
        else if (t.equals("string") || t.equals("text"))
        {
            return String.class;
        }
        else if (t.equals("bool") || t.equals("boolean"))
        {
           return Boolean.class;
        }
        else if (t.equals("[]") || t.equals("list") || t.equals("array"))
        {
            return List.class;
        }
        else if (t.equals("{}") || t.equals("map") || t.equals("dict"))
        {
            return Map.class;
        }
        else if (t.equals("date") || t.equals("time"))
        {
            return Date.class;
        }
        // Unrecognised names fail with ERROR_INVALID_PARAMS and carry the original typeName as
        // payload.
        throw
                new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,
                        "typeName cannot be identified as a proper Json type.",
                        typeName);
    }

}
