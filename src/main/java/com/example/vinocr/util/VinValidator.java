/*
 * Checks vehicle identification numbers: the 17-character alphabet without I, O and Q, the check
 * digit in position 9 (letters transliterated to numbers, position weights, sum mod 11, 10 written
 * as X) and the WMI, VDS and VIS parts. Input is taken as given by the caller, so null, short and
 * lower-case strings are accepted without throwing; lower case is read as upper case, as in
 * VinRecognitionProcessor's case-insensitive patterns.
 */
package com.example.vinocr.util;

import java.util.regex.Pattern;

/**
 * VIN 校验工具
 */
public class VinValidator {

    // 17位，不含 I、O、Q
    private static final Pattern VIN_FORMAT = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");

    // 各位权重（第9位为校验位，权重为0）
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

    // 字母转数值：A-Z 依次对应，I、O、Q 不使用
    private static final String TRANSLITERATION = "12345678-12345-7-923456789";

    /**
     * 格式校验
     */
    public static boolean isValidFormat(String vin) {
        return vin != null && VIN_FORMAT.matcher(vin.toUpperCase()).matches();
    }

    /**
     * 校验位是否正确
     */
    public static boolean isCheckDigitValid(String vin) {
        Character checkDigit = calculateCheckDigit(vin);
        return checkDigit != null && Character.toUpperCase(vin.charAt(8)) == checkDigit;
    }

    /**
     * 计算第9位校验位，格式无效时返回 null
     */
    public static Character calculateCheckDigit(String vin) {
        if (!isValidFormat(vin)) {
            return null;
        }
        String upper = vin.toUpperCase();
        int sum = 0;
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : TRANSLITERATION.charAt(c - 'A') - '0';
            sum += value * WEIGHTS[i];
        }
        int remainder = sum % 11;
        return remainder == 10 ? 'X' : (char) ('0' + remainder);
    }

    /**
     * 世界制造商识别代码（第1-3位）
     */
    public static String getWMI(String vin) {
        return part(vin, 0, 3);
    }

    /**
     * 车辆说明部分（第4-9位）
     */
    public static String getVDS(String vin) {
        return part(vin, 3, 9);
    }

    /**
     * 车辆指示部分（第10-17位）
     */
    public static String getVIS(String vin) {
        return part(vin, 9, 17);
    }

    private static String part(String vin, int start, int end) {
        if (vin == null || vin.length() < end) {
            return null;
        }
        return vin.substring(start, end).toUpperCase();
    }
}
