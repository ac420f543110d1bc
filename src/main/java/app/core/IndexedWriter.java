/*
 * Contract for writing a JSON property name picked by an int index.
 */
package app.core;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public interface IndexedWriter {
	public void write(JsonWriter writer, int index) throws IOException;
}
