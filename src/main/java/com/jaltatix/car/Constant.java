/*
 * Holds a settings file name and two key strings as mutable static fields.
 */
package com.jaltatix.car;

public class Constant {
    public static String SettingFileName = "com.jaltatix";

    public static String LastPTTX = "LastPTTX";
    public static String LastPTTY = "LastPTTY";
}
