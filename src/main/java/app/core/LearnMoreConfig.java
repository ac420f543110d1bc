/*
 * Holds up to four sets of "learn more" links and answers which sets exist and which link suits a
 * language tag. Each set maps a language tag to a link with a title, a footer and a url. The
 * public constructor calls AppEnvironment.getInstance() and then parses an empty string with a
 * default Gson into LearnMoreLinks, dropping any failure, so links may stay null. Every lookup
 * goes through getLinkMap, which turns an index from 0 to 3 into one of the four maps.
 * LearnMoreLinks and LearnMoreLink also have streaming read and write methods, driven by a
 * CodeResolver and an IndexedWriter, which LearnMoreLinksTypeAdapter and LinkTypeAdapter call.
 */
package app.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

public final class LearnMoreConfig {
    /**
     * Stays null when the parse yields nothing or throws. getLinkMap reads this field without a
     * check, so hasLinks and hasNoLinks test it first.
     */
    public LearnMoreLinks links;

    /**
     * Passes the result of initEnvironment to the private constructor, and that string is what
     * gets parsed.
     */
    public LearnMoreConfig() {
        this(initEnvironment());
    }

    // The environment is obtained before the (empty) configuration is parsed.
    private static String initEnvironment() {
        // Only the side effect of this call is needed, because its return value is discarded.
        AppEnvironment.getInstance();
        return "";
    }

    /**
     * Any exception from parsing is swallowed, which leaves links null rather than failing
     * construction.
     */
    private LearnMoreConfig(String paramString) {
        try {
            Object localObject = new GsonBuilder().create().fromJson(new StringReader(paramString), LearnMoreLinks.class);
            // Primitives.wrap returns a non-primitive class unchanged, so this is a plain checked
            // cast that lets a null result through.
            this.links = ((LearnMoreLinks) Primitives.wrap(LearnMoreLinks.class).cast(localObject));
        } catch (Exception localException) {
        }
    }

    /**
     * True only when links is set, the index is 0 to 3, and that map exists but holds no entries.
     * A null links, an out-of-range index or an absent map each give false, so hasNoLinks and
     * hasLinks can both be false at once.
     */
    public final boolean hasNoLinks(int paramInt) {
        if (this.links != null) {
            Map localMap = getLinkMap(paramInt);
            if ((localMap != null) && (localMap.size() == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the set at the index holds at least one entry. For example, index 1 with
     * learn_more_2 holding only "en" gives true, while index 4 always gives false.
     */
    public final boolean hasLinks(int paramInt) {
        if (this.links != null) {
            Map localMap = getLinkMap(paramInt);
            if ((localMap != null) && (localMap.size() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the exact tag first, then the text before the first hyphen, then "en". It returns
     * null when none of these match or when the index selects no set. For "pt-BR" it tries
     * "pt-BR", then "pt", then "en". links must be non-null, because getLinkMap dereferences it.
     */
    public final LearnMoreConfig.LearnMoreLinks.LearnMoreLink getLink(int paramInt, String paramString) {
        Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink> localMap = getLinkMap(paramInt);
        LearnMoreConfig.LearnMoreLinks.LearnMoreLink localObject = null;
        if (localMap != null) {
            localObject = localMap.get(paramString);
            if (localObject == null) {
                // Fall back to the language part of a tag such as "pt-BR"
                String[] arrayOfString = paramString.split("-");
                // A tag made only of hyphens, such as "-", splits into an empty array because
                // split drops trailing empty strings, so this guard skips the language fallback.
                if (arrayOfString.length > 0) {
                    localObject = localMap.get(arrayOfString[0]);
                }
            }
            // Reached when both the exact lookup and the language lookup miss.
            if (localObject == null) {
                localObject = localMap.get("en");
            }
        }
        return localObject;
    }

    /**
     * Maps index 0 to learn_more_1 through index 3 to learn_more_4, and any other index to null.
     * It returns the field itself, so changes made to the returned map show up in this object.
     */
    private Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink> getLinkMap(int paramInt) {
        Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink> localObject;
        switch (paramInt) {
            case 0:
                localObject = this.links.learnMore1;
                break;
            case 1:
                localObject = this.links.learnMore2;
                break;
            case 2:
                localObject = this.links.learnMore3;
                break;
            case 3:
                localObject = this.links.learnMore4;
                break;
            default:
                localObject = null;
                break;
        }
        return localObject;
    }

    /**
     * A set that is absent from the JSON stays null. hasLinks and hasNoLinks treat that
     * differently from an empty set.
     */
    public static class LearnMoreLinks {
        @SerializedName("learn_more_1")
        private Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink> learnMore1;
        @SerializedName("learn_more_2")
        private Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink> learnMore2;
        @SerializedName("learn_more_3")
        private Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink> learnMore3;
        @SerializedName("learn_more_4")
        private Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink> learnMore4;

        public LearnMoreLinks() {
        }

        /**
         * Expects the reader at the start of an object and leaves it past the matching end. For
         * each name, the resolver gives a code that picks a field: 35, 21, 13 and 2 fill
         * learnMore1 to learnMore4. Any other code skips the value, so unknown keys are ignored. A
         * repeated key overwrites the earlier value.
         */
        public final void read(Gson paramSerializerConfig, JsonReader paramJsonReader, CodeResolver paramCodeResolver)
                throws IOException {
            paramJsonReader.beginObject();
            nextName:
            while (paramJsonReader.hasNext()) {
                int i = paramCodeResolver.resolve(paramJsonReader);
                while (true) {
                    // Tested before the switch so that a JSON null is consumed with nextNull
                    // instead of going to the map adapter. This keeps the reader positioned at the
                    // next name.
                    boolean bool = paramJsonReader.peek() != JsonToken.NULL;
                    switch (i) {
                        case 2:
                            if (bool) {
                                // The TypeToken subclass keeps its generic argument at runtime, so
                                // getAdapter can return an adapter for the whole map of links.
                                this.learnMore4 = ((Map) paramSerializerConfig.getAdapter(new LearnMore4MapToken()).read(paramJsonReader));
                            } else {
                                this.learnMore4 = null;
                                paramJsonReader.nextNull();
                            }
                            continue nextName;
                        case 13:
                            if (bool) {
                                this.learnMore3 = ((Map) paramSerializerConfig.getAdapter(new LearnMore3MapToken()).read(paramJsonReader));
                            } else {
                                this.learnMore3 = null;
                                paramJsonReader.nextNull();
                            }
                            continue nextName;
                        case 21:
                            if (bool) {
                                this.learnMore2 = ((Map) paramSerializerConfig.getAdapter(new LearnMore2MapToken()).read(paramJsonReader));
                            } else {
                                this.learnMore2 = null;
                                paramJsonReader.nextNull();
                            }
                            continue nextName;
                        case 31:
                            // Re-checks the same code without advancing the reader
                            continue;
                        case 35:
                            if (bool) {
                                this.learnMore1 = ((Map) paramSerializerConfig.getAdapter(new LearnMore1MapToken()).read(paramJsonReader));
                            } else {
                                this.learnMore1 = null;
                                paramJsonReader.nextNull();
                            }
                            continue nextName;
                        default:
                            paramJsonReader.skipValue();
                            continue nextName;
                    }
                }
            }
            paramJsonReader.endObject();
        }

        /**
         * Writes the sets in the order learn_more_1 to learn_more_4. Before each value it calls
         * the IndexedWriter with codes 17, 29, 11 and 42, then writes the map with Gson's adapter
         * for the map type. Inside an object, JsonWriter needs a name before each value, so each
         * selector call must come before its value.
         */
        public final void write(Gson paramSerializerConfig, JsonWriter paramJsonWriter, IndexedWriter paramIndexedWriter)
                throws IOException {
            paramJsonWriter.beginObject();
            // A field never refers to this object, so every field is written, nulls included.
            if (this != this.learnMore1) {
                paramIndexedWriter.write(paramJsonWriter, 17);
                Object localObject = new LearnMore1MapToken();
                Map localMap = this.learnMore1;
                TypeAdapter localTypeAdapter = paramSerializerConfig.getAdapter((TypeToken) localObject);
                localObject = this.learnMore1;
                localTypeAdapter.write(paramJsonWriter, localObject);
            }
            if (this != this.learnMore2) {
                paramIndexedWriter.write(paramJsonWriter, 29);
                Object localObject = new LearnMore2MapToken();
                Map localMap = this.learnMore2;
                TypeAdapter localTypeAdapter = paramSerializerConfig.getAdapter((TypeToken) localObject);
                localObject = this.learnMore2;
                localTypeAdapter.write(paramJsonWriter, localObject);
            }
            if (this != this.learnMore3) {
                paramIndexedWriter.write(paramJsonWriter, 11);
                Object localObject = new LearnMore3MapToken();
                Map localMap = this.learnMore3;
                TypeAdapter localTypeAdapter = paramSerializerConfig.getAdapter((TypeToken) localObject);
                localObject = this.learnMore3;
                localTypeAdapter.write(paramJsonWriter, localObject);
            }
            if (this != this.learnMore4) {
                paramIndexedWriter.write(paramJsonWriter, 42);
                Object localObject = new LearnMore4MapToken();
                Map localMap = this.learnMore4;
                TypeAdapter localTypeAdapter = paramSerializerConfig.getAdapter((TypeToken) localObject);
                localObject = this.learnMore4;
                localTypeAdapter.write(paramJsonWriter, localObject);
            }
            paramJsonWriter.endObject();
        }

        /**
         * One localized link with three string fields, which read fills and write emits.
         */
        public static class LearnMoreLink {
            @SerializedName("footer")
            public String footer;
            @SerializedName("title")
            public String title;
            @SerializedName("url")
            public String url;

            public LearnMoreLink() { }

            /**
             * Codes 4, 37 and 47 fill title, footer and url, and any other code skips its value. A
             * JSON boolean becomes the text "true" or "false", so {"title": true} gives the title
             * "true". Other non-null values go through nextString.
             */
            public final void read(JsonReader in, CodeResolver dsel) throws IOException {
                in.beginObject();
                nextName:
                while (in.hasNext()) {
                    int code = dsel.resolve(in);
                    while (true) {
                        boolean isNotNull = in.peek() != JsonToken.NULL;
                        switch (code) {
                            case 4:
                                if (isNotNull) {
                                    title = ((in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean()));
                                } else {
                                    title = null;
                                    in.nextNull();
                                }
                                continue nextName;
                            case 11:
                                // Re-checks the same code without advancing the reader
                                continue;
                            case 37:
                                if (isNotNull) {
                                    footer = ((in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean()));
                                } else {
                                    footer = null;
                                    in.nextNull();
                                }
                                continue nextName;
                            case 47:
                                if (isNotNull) {
                                    url = ((in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean()));
                                } else {
                                    url = null;
                                    in.nextNull();
                                }
                                continue nextName;
                            default:
                                in.skipValue();
                                continue nextName;
                        }
                    }
                }
                in.endObject();
            }

            /**
             * Writes title, footer and url in that order. Before each value it calls the selector
             * with 36, 23 and 14.
             */
            public final void write(JsonWriter out, IndexedWriter sel) throws IOException {
                out.beginObject();
                // A field never refers to this object, so every field is written, nulls included.
                if ((Object) this != title) {
                    sel.write(out, 36);
                    out.value(title);
                }
                if ((Object) this != footer) {
                    sel.write(out, 23);
                    out.value(footer);
                }
                if ((Object) this != url) {
                    sel.write(out, 14);
                    out.value(url);
                }
                out.endObject();
            }
        }
    }
}
