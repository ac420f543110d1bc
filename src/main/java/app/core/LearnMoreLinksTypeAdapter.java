/*
 * Connects LearnMoreLinks to Gson by sending reads and writes to the class's own streaming
 * methods. It keeps the Gson instance, which those methods use for the nested maps, along with a
 * CodeResolver for reading and an IndexedWriter for writing.
 */
package app.core;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class LearnMoreLinksTypeAdapter
        extends TypeAdapter {
    private CodeResolver deserializationSelector;
    private Gson gson;
    private IndexedWriter serializationSelector;

    public LearnMoreLinksTypeAdapter(Gson paramSerializerConfig, CodeResolver paramCodeResolver, IndexedWriter paramIndexedWriter) {
        this.gson = paramSerializerConfig;
        this.deserializationSelector = paramCodeResolver;
        this.serializationSelector = paramIndexedWriter;
    }

    /**
     * A null value becomes a JSON null. Any other value must be a LearnMoreLinks, or the cast
     * throws ClassCastException.
     */
    @Override
    public final void write(JsonWriter paramJsonWriter, Object paramObject)
            throws IOException {
        if (paramObject == null) {
            paramJsonWriter.nullValue();
            return;
        }
        ((LearnMoreConfig.LearnMoreLinks) paramObject).write(this.gson, paramJsonWriter, this.serializationSelector);
    }

    /**
     * A JSON null is consumed and gives null. Otherwise a new LearnMoreLinks is filled from the
     * object at the reader, which consumes that whole object.
     */
    @Override
    public final Object read(JsonReader paramJsonReader)
            throws IOException {
        LearnMoreConfig.LearnMoreLinks localLearnMoreLinks = null;
        if (paramJsonReader.peek() == JsonToken.NULL) {
            paramJsonReader.skipValue();
        } else {
            localLearnMoreLinks = new LearnMoreConfig.LearnMoreLinks();
            localLearnMoreLinks.read(this.gson, paramJsonReader, this.deserializationSelector);
        }
        return localLearnMoreLinks;
    }
}
