package com.telteno.ms.cosmos;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import app.core.AdapterLookup;
import app.core.CodeResolver;
import app.core.IndexedWriter;
import app.core.JsonCodec;
import app.core.JsonCodecBuilder;
import app.core.JsonStreamReader;
import app.core.JsonStreamWriter;
import app.core.JsonTokenKind;
import app.core.NamingPolicy;
import app.core.PrimitiveTypes;
import app.core.ResponseCallback;
import app.core.TypeKey;

import org.json.JSONException;

public class CosmosSettingsHandler implements ResponseCallback {

    private final List<ICosmosValuesHandler> handlers;

    CosmosSettingsHandler(List<ICosmosValuesHandler> pReceivers) {
        if (pReceivers == null) {
            // The handler list is required, because every response is dispatched to each entry.
            throw new NullPointerException("pReceivers");
        }
        this.handlers = pReceivers;
    }

    @Override
    public final void onResponse(String response) throws JSONException {
        JsonCodecBuilder builder = new JsonCodecBuilder();
        builder.namingPolicy = NamingPolicy.LOWER_CASE_WITH_UNDERSCORES;

        JsonCodec codec = builder.build();
        // A null response parses to null, and values.mergedValues then throws a
        // NullPointerException.
        Object parsed = response == null ? null : codec.fromJson(new StringReader(response), CosmosValues.class);
        CosmosValues values = (CosmosValues) PrimitiveTypes.wrap(CosmosValues.class).cast(parsed);
        CosmosMergedValues mergedValues = values.mergedValues;
        for (ICosmosValuesHandler receiver : handlers) {
            // Handlers run in list order; the first that returns false stops the loop with a
            // JSONException, and later handlers never see the values.
            if (!receiver.handle(mergedValues)) {
                throw new JSONException("Failed to parse settings");
            }
        }
    }

    public class CosmosValues {
        CosmosMergedValues mergedValues;

        public CosmosValues() {}

        public final void writeTo(JsonCodec codec, JsonStreamWriter writer, IndexedWriter names) throws IOException {
            writer.beginObject();
            // This compares the object with its own field, which is never the same object, so the
            // name and value are always written.
            if ((Object) this != this.mergedValues) {
                names.writeName(writer, 15);
                Class<CosmosMergedValues> type = CosmosMergedValues.class;
                CosmosMergedValues mergedValues = this.mergedValues;
                AdapterLookup.adapterFor(codec, type, mergedValues).write(writer, mergedValues);
            }
            writer.endScope(3, 5, "}");
        }

        public final void readFrom(JsonCodec codec, JsonStreamReader reader, CodeResolver names) throws IOException {
            reader.beginObject();
            fields: while (reader.hasNext()) {
                // numeric code of the current field name
                int code = names.resolve(reader);
                // Each field leaves this loop through continue fields; code 31 re-enters the
                // switch without reading or skipping a token.
                while (true) {
                    int notNull = reader.peek() != JsonTokenKind.NULL ? 1 : 0;
                    switch (code) {
                        case 31:
                            continue;
                        case 46:
                            if (notNull != 0) {
                                // A non-null value is read with the registered adapter, and a JSON
                                // null clears mergedValues.
                                mergedValues = (CosmosMergedValues) codec.getAdapter(new TypeKey(CosmosMergedValues.class)).read(reader);
                                continue fields;
                            }
                            mergedValues = null;
                            reader.nextNull();
                            continue fields;
                        default:
                            // Unknown fields are skipped so that extra keys in the response are
                            // tolerated.
                            reader.skipValue();
                            continue fields;
                    }
                }
            }
            reader.endObject();
        }
    }
}
