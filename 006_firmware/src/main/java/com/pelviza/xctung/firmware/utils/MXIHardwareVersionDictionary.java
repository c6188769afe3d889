/*
 * Maps each single uppercase letter A through Z to a "0x"-prefixed two-digit hexadecimal string
 * equal to that letter's position in the alphabet, through one public static map that is filled
 * once when the class loads. Callers read DICTIONARY by key, and the private constants exist only
 * to feed the static block.
 */
package com.pelviza.xctung.firmware.utils;

import java.util.HashMap;

public class MXIHardwareVersionDictionary {

    private static final String A = "0x01";
    private static final String B = "0x02";
    private static final String C = "0x03";
    private static final String D = "0x04";
    private static final String E = "0x05";
    private static final String F = "0x06";
    private static final String G = "0x07";
    private static final String H = "0x08";
    private static final String I = "0x09";
    private static final String J = "0x0A";
    private static final String K = "0x0B";
    private static final String L = "0x0C";
    private static final String M = "0x0D";
    private static final String N = "0x0E";
    private static final String O = "0x0F";
    private static final String P = "0x10";
    private static final String Q = "0x11";
    private static final String R = "0x12";
    private static final String S = "0x13";
    private static final String T = "0x14";
    private static final String U = "0x15";
    private static final String V = "0x16";
    private static final String W = "0x17";
    private static final String X = "0x18";
    private static final String Y = "0x19";
    private static final String Z = "0x1A";

    /**
     * Lookups must use exactly one uppercase letter; keys such as "a", "AA" or an empty string are
     * absent, so HashMap.get returns null for them.
     */
    public static final HashMap<String, String> DICTIONARY = new HashMap<>();

    static {
        // The order of the puts does not matter because each key is distinct; for example "J", the
        // tenth letter, maps to "0x0A" and "Z", the twenty-sixth, maps to "0x1A".
        DICTIONARY.put("A", A);
        DICTIONARY.put("B", B);
        DICTIONARY.put("C", C);
        DICTIONARY.put("D", D);
        DICTIONARY.put("E", E);
        DICTIONARY.put("F", F);
        DICTIONARY.put("G", G);
        DICTIONARY.put("H", H);
        DICTIONARY.put("I", I);
        DICTIONARY.put("J", J);
        DICTIONARY.put("K", K);
        DICTIONARY.put("L", L);
        DICTIONARY.put("M", M);
        DICTIONARY.put("N", N);
        DICTIONARY.put("O", O);
        DICTIONARY.put("P", P);
        DICTIONARY.put("Q", Q);
        DICTIONARY.put("R", R);
        DICTIONARY.put("S", S);
        DICTIONARY.put("T", T);
        DICTIONARY.put("U", U);
        DICTIONARY.put("V", V);
        DICTIONARY.put("W", W);
        DICTIONARY.put("X", X);
        DICTIONARY.put("Y", Y);
        DICTIONARY.put("Z", Z);
    }
}
