/*
 * Checks a log tag on construction: null throws NullPointerException and a tag over 23 characters
 * throws IllegalArgumentException, so a stored tag is 0 to 23 characters long.
 */
package app.core;

public final class LogTagValidator {
    private final String tag;
    private final String unused;

    private LogTagValidator(String str) {
        this.unused = null;
        if (str == null) {
            throw new NullPointerException(String.valueOf("log tag cannot be null"));
        }
        boolean fits = str.length() <= 23;
        Object[] objArr = new Object[]{str, Integer.valueOf(23)};
        if (!fits) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", objArr));
        }
        this.tag = str;
    }

    /**
     * The byte argument is ignored.
     */
    public LogTagValidator(String str, byte b) {
        this(str);
    }
}
