package com.syravio.streamline.services;

/**
 * Text helpers and the alphabets that MathServices draws its ids from.
 */
public class StringServices {

    public static final char[] EMGLISH_ABC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    public static final char[] EMGLISH_ALNUM_ABC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    /**
     * Every visible ASCII character, from '!' to '~'.
     */
    public static final char[] EMGLISH_GRAPH_ABC = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".toCharArray();

    /**
     * Upper-cases the first character: "int" gives "Int". Null and empty text come back as they are.
     */
    public static String capitalize(String s) {
        return s == null || s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean startsWith(String s, String... prefixes) {
        for (String prefix : prefixes) {
            if (s.startsWith(prefix))
                return true;
        }
        return false;
    }
}
