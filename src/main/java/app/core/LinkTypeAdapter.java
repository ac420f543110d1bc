package app.core;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Connects LearnMoreLink to Gson by sending reads and writes to the link's own streaming methods.
 * It does this with a CodeResolver for reading and an IndexedWriter for writing. The constructor
 * also takes a Gson instance and keeps it in a field.
 */
public final class LinkTypeAdapter
        extends TypeAdapter {
    private CodeResolver deserializationSelector;
    private Gson gson;
    private IndexedWriter serializationSelector;

    public LinkTypeAdapter(Gson paramSerializerConfig, CodeResolver paramCodeResolver, IndexedWriter paramIndexedWriter) {
        this.gson = paramSerializerConfig;
        this.deserializationSelector = paramCodeResolver;
        this.serializationSelector = paramIndexedWriter;
    }

    /**
     * A null value becomes a JSON null. Any other value must be a LearnMoreLink, or the cast
     * throws ClassCastException.
     */
    @Override
    public final void write(JsonWriter paramJsonWriter, Object paramObject)
            throws IOException {
        if (paramObject == null) {
            paramJsonWriter.nullValue();
            return;
        }
        ((LearnMoreConfig.LearnMoreLinks.LearnMoreLink) paramObject).write(paramJsonWriter, this.serializationSelector);
    }

    /**
     * A JSON null is consumed and gives null. Otherwise a new link is filled from the object at
     * the reader.
     */
    @Override
    public final Object read(JsonReader paramJsonReader)
            throws IOException {
        LearnMoreConfig.LearnMoreLinks.LearnMoreLink localLearnMoreLink = null;
        if (paramJsonReader.peek() == JsonToken.NULL) {
            paramJsonReader.skipValue();
        } else {
            localLearnMoreLink = new LearnMoreConfig.LearnMoreLinks.LearnMoreLink();
            localLearnMoreLink.read(paramJsonReader, this.deserializationSelector);
        }
        return localLearnMoreLink;
    }
}
