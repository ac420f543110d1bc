/*
 * Callback that parses a settings response body with Gson into CosmosValues and passes its merged
 * values to each handler in list order. Any handler returning false turns into a JSONException.
 * CosmosValues also has writeTo and readFrom methods that move its one field to and from JSON
 * using numeric field-name codes.
 */
package com.telteno.ms.cosmos;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import app.core.CodeResolver;
import app.core.IndexedWriter;
import app.core.ResponseCallback;

import org.json.JSONException;

public class CosmosSettingsHandler implements ResponseCallback {

    private final List<ICosmosValuesHandler> handlers;

    /**
     * The handler list is stored as given, not copied.
     */
    CosmosSettingsHandler(List<ICosmosValuesHandler> pReceivers) {
        if (pReceivers == null) {
            throw new NullPointerException("pReceivers");
        }
        this.handlers = pReceivers;
    }

    @Override
    public final void onResponse(String response) throws JSONException {
        GsonBuilder builder = new GsonBuilder();
        // With this policy the mergedValues field maps to the JSON key merged_values.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        Gson codec = builder.create();
        Object parsed = response == null ? null : codec.fromJson(new StringReader(response), CosmosValues.class);
        // Primitives.wrap leaves a non-primitive class unchanged, so this is a plain checked cast
        // to CosmosValues.
        CosmosValues values = (CosmosValues) Primitives.wrap(CosmosValues.class).cast(parsed);
        CosmosMergedValues mergedValues = values.mergedValues;
        for (ICosmosValuesHandler receiver : handlers) {
            // Stops at the first handler that fails; handlers earlier in the list have already
            // processed the values.
            if (!receiver.handle(mergedValues)) {
                throw new JSONException("Failed to parse settings");
            }
        }
    }

    public class CosmosValues {
        CosmosMergedValues mergedValues;

        public CosmosValues() {}

        public final void writeTo(Gson codec, JsonWriter writer, IndexedWriter names) throws IOException {
            writer.beginObject();
            if ((Object) this != this.mergedValues) {
                // Writes the field name registered under code 15, followed by the merged values
                // serialized by their adapter.
                names.write(writer, 15);
                Class<CosmosMergedValues> type = CosmosMergedValues.class;
                CosmosMergedValues mergedValues = this.mergedValues;
                codec.getAdapter(type).write(writer, mergedValues);
            }
            writer.endObject();
        }

        public final void readFrom(Gson codec, JsonReader reader, CodeResolver names) throws IOException {
            reader.beginObject();
            fields: while (reader.hasNext()) {
                // numeric code of the current field name
                int code = names.resolve(reader);
                // Each field leaves this loop through continue fields; code 31 is skipped like
                // an unknown field.
                while (true) {
                    // The next token must be checked before reading, because a JSON null needs
                    // nextNull rather than the adapter.
                    int notNull = reader.peek() != JsonToken.NULL ? 1 : 0;
                    switch (code) {
                        case 31:
                            reader.skipValue();
                            continue fields;
                        case 46:
                            if (notNull != 0) {
                                // Only the field with code 46 fills mergedValues; a later field
                                // with the same code overwrites an earlier one.
                                mergedValues = (CosmosMergedValues) codec.getAdapter(CosmosMergedValues.class).read(reader);
                                continue fields;
                            }
                            // For example, a null under code 46 clears mergedValues and consumes
                            // that null token.
                            mergedValues = null;
                            reader.nextNull();
                            continue fields;
                        default:
                            reader.skipValue();
                            continue fields;
                    }
                }
            }
            reader.endObject();
        }
    }
}
