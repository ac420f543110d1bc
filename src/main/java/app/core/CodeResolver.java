/*
 * Lets a reader turn a property name into an int, so the reader can switch on numbers instead of
 * comparing strings.
 */
package app.core;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reads the next property name and resolves it to the numeric id the generated readers switch on.
 */
public interface CodeResolver {
    int resolve(JsonReader reader) throws IOException;
}
