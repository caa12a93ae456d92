package com.synodor.library.util;

import java.util.regex.Pattern;

/**
 * Search patterns from what the user typed.
 */
public class PatternUtil {

    /**
     * Finds the text literally, ignoring case.
     */
    public static Pattern create(String query) {
        return Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
