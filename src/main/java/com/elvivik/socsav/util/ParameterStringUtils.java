package com.elvivik.socsav.util;

import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.Full;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterStringUtils {
    // Returns the text up to the beginning of the parameter replacement string
    // (${token}), the token, and any remaining text
    private static final Pattern pattern = Pattern.compile("(.*)\\$\\{(.*)\\}(.*)");
    
    /**
     * Greedy groups mean only the last ${...} is handled. For example, "a${x}b${y}c" takes token y
     * with prefix "a${x}b" and suffix "c". An unknown token is removed and its surrounding text
     * kept.
     */
    public static String replace(Map<String, String> parameterValues, String unsubstituedParameterValue) {
        String result;
        Matcher m = pattern.matcher(unsubstituedParameterValue);
        if (m.find()) {
            String token = m.group(2);

            
            if (parameterValues != null && parameterValues.containsKey(token)) {
                String value = parameterValues.get(token);
                result = m.group(1) + value + m.group(3);
            }
            else {
                // No substitution was made. Remove the parameter token and keep
                // the surrounding text.
                result = m.group(1) + m.group(3);
            }
        }
        else {
            result = unsubstituedParameterValue;
        }

        return result;
    }


    /**
     * Like replace, but yields Empty when a token has no value, so the caller can drop the item.
     * Text without a token comes back unchanged as Full.
     */
    public static Box<String> substitute(Map<String, String> parameterValues, String unsubstituedParameterValue) {
        Box<String> result;
        Matcher m = pattern.matcher(unsubstituedParameterValue);
        if (m.find()) {
            String token = m.group(2);

            if (parameterValues != null && parameterValues.containsKey(token)) {
                // A key mapped to null still counts as present and is joined in as the text
                // "null".
                String value = parameterValues.get(token);
                result = new Full<>(m.group(1) + value + m.group(3));
            }
            else {
                // No substitution was made, so there is no value.
                result = new Empty<>();
            }
        }
        else {
            result = new Full<>(unsubstituedParameterValue);
        }

        return result;
    }
    /**
     * Replaces every occurrence of "${key}" in the string with the given value.
     *   
     * @param unsubstitutedString string containing the parameter tokens
     * @param key name of the parameter to replace
     * @param value replacement for the parameter
     * @return the string with the parameter substituted
     */
    public static String substituteParameters(String unsubstitutedString, String key, String value) {
        // The key is used as a regex fragment, so regex characters in the key are interpreted;
        // the value is inserted literally.
        String pattern = String.format("\\$\\{%s\\}", key);
        return unsubstitutedString.replaceAll(pattern, Matcher.quoteReplacement(value));
    }
}
