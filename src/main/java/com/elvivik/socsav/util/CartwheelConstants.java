/*
 * Holds shared string constants: the names of preference files and the keys stored in them,
 * literal strings for booleans and null, an Android package name, and single punctuation
 * characters used when building or splitting text. Only static fields are declared, so nothing
 * here has behavior or state of its own.
 */
package com.elvivik.socsav.util;

/**
 * This class will contain shared string constants such as preference names, keys and symbols
 */
@SuppressWarnings("unused")
public class CartwheelConstants {

    //Preference file names and keys
    public static final String PREFS_TUTORIAL = "tutorial";
    /**
     * KEY_ constants are keys inside the preference file named by a PREFS_ constant. Changing a
     * value makes flags saved under the old key unreadable, so stored tutorial progress would look
     * unseen.
     */
    public static final String KEY_SWIPE_TUTORIAL_SEEN = "swipe_tutorial_seen";
    public static final String KEY_BOUNCE_TUTORIAL_SEEN = "bounce_tutorial_seen";
    public static final String KEY_PRIVATE_OFFER_TUTORIAL_SEEN = "private_offer_tutorial_seen";
    public static final String KEY_TUTORIAL_VIEWED = "tutorial_viewed";
    
    public static final String KEY_FIRST_MENU_TUTORIAL_SEEN = "menu_first_tutorial_seen";
    public static final String KEY_SECOND_MENU_TUTORIAL_SEEN = "menu_second_tutorial_seen";
    public static final String KEY_FIRST_PRIVATE_OFFER_LOCK = "menu_first_private_offer_lock";

    /**
     * Name of a separate preference file, with KEY_PUSH_SETTING as a key within it.
     */
    public static final String PREFS_PUSH = "pushPrefs";
    public static final String KEY_PUSH_SETTING = "pushSetting";
    public static final String TUTORIAL_STATE = "tutorialState";
    public static final String SWIPE_TUTORIAL = "swipe_tutorial";
    public static final String SECOND_TUTORIAL = "second_tutorial";
    public static final String PRIVATE_OFFER_TUTORIAL = "private_offer_tutorial";
    public static final String FIRST_TUTORIAL = "first_tutorial";

    /**
     * Textual forms of booleans and null, for comparing against values that are stored or received
     * as strings rather than as typed values.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String NULL = "null";
    public static final String EMPTY_STRING = "";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    //Quotes and parens
    public static final String SINGLE_QUOTE = "'";
    public static final String QUOTE = "\"";
    public static final String OPEN_PAREN = "(";
    public static final String CLOSE_PAREN = ")";
    public static final String OPEN_CURLY_BRACE = "{";
    public static final String CLOSE_CURLY_BRACE = "}";

    //Symbols
    public static final String PERIOD = ".";
    public static final String PIPE = "|";
    /**
     * DOT holds the same character as PERIOD, so either one can be used.
     */
    public static final String DOT = ".";
    public static final String COMMA = ",";
    public static final String COLON = ":";
    public static final String SPACE = " ";
    public static final String LINE_BREAK = "\n";
    public static final String FORWARD_SLASH = "/";
    public static final String ASTERISK = "*";

    public static final String GREATER_THAN = ">";
    public static final String LESS_THAN = "<";
    public static final String POUND = "#";

    public static final String UNDER_SCORE = "_";
    public static final String DASH = "-";

}
