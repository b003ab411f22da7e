/*
 * Builds random identifiers from StringServices character tables and converts between "hh:mm:ss"
 * text and milliseconds. Every id method calls randomId, which draws from the shared SecureRandom.
 * The "new" variants append "_" and the current epoch milliseconds to the random part.
 */
package com.syravio.streamline.services;

import com.syravio.streamline.services.error.StreamLineException;

import java.security.SecureRandom;
import java.util.Random;

public class MathServices {
    /**
     * Public and mutable, so replacing it changes the source for every id generated afterwards.
     */
    public static Random random=new SecureRandom();
    /**
     * Length used by the no-argument newId and newAlnumId. Changing it affects later calls.
     */
    public static int DEFAULT_LENGTH=16;

    public static String newId(){
        return newId(DEFAULT_LENGTH);
    }
    public static String newAlnumId(){
        return newAlnumId(DEFAULT_LENGTH);
    }

    public static String newId(int length){
        return randomId(length, StringServices.EMGLISH_ABC)+"_"+System.currentTimeMillis();
    }

    public static String randomId(int length){
        return randomId(length, StringServices.EMGLISH_ABC);
    }
    public static String newAlnumId(int length){
        return randomId(length, StringServices.EMGLISH_ALNUM_ABC)+"_"+System.currentTimeMillis();
    }

    public static String randomAlnumId(int length){
        return randomId(length, StringServices.EMGLISH_ALNUM_ABC);
    }
    public static String newGraphId(int length){
        return randomId(length, StringServices.EMGLISH_GRAPH_ABC)+"_"+System.currentTimeMillis();
    }

    public static String randomGraphId(int length){
        return randomId(length, StringServices.EMGLISH_GRAPH_ABC);
    }

    public static String randomId(int length,char[] chars) {
        StringBuffer buffer = new StringBuffer();
        // Appends one random character per pass, so a length of 3 gives 3 characters and a length
        // of 0 gives an empty string. An empty chars array makes nextInt throw.
        while(length--!=0)
        {
            buffer.append(chars[random.nextInt(chars.length)]);
        }

        return buffer.toString();
    }

    public static long convertDuration(String s) throws StreamLineException {
        try {
            String[] dur = s.split("\\:");
            // 3600L keeps the sum in long arithmetic. "01:02:03" gives (3600+120+3)*1000 =
            // 3723000. Fields after the third are ignored. Fewer fields, or a field that is not a
            // number, end in the INVALID_PARAMS error below, which carries the input.
            return (Integer.parseInt(dur[0])*3600L+
                    Integer.parseInt(dur[1])*60+
                    Integer.parseInt(dur[2]))*1000;
        } catch (Exception e) {
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,"Unknown duration format. It should be like this hh:mm:ss",s);
        }
    }

    public static String convertDuration(long d) throws StreamLineException {
        // Milliseconds are truncated to whole seconds: 3723999 gives 3723 s, which is "01:02:03".
        // Hours have no cap, so 360000000 ms gives "100:00:00", and only values under 10 get a
        // leading zero.
        d/=1000;

        long hours=d/3600;
        long mins=(d%3600)/60;
        long secs=d%60;

        return (hours<10?"0":"")+hours+":"+(mins<10?"0":"")+mins+":"+(secs<10?"0":"")+secs;
    }
}
