/*
 * Models the services document DoormanHelper parses: allowed APIs with analytics endpoint
 * settings, a list of denied APIs, and license state with per-service status. Each nested class
 * has a streaming read and write pair. The read method walks the members of one JSON object and
 * asks the CodeResolver for an int code per member. It then fills the matching field and skips any
 * unknown member. The write method emits a numbered key through the IndexedWriter before each
 * value. Nested objects, maps and lists are handed to the adapter that config.getAdapter returns
 * for their type. JSON null clears a reference field, and a boolean arriving in a string field is
 * stored as its text.
 */
package com.telteno.ms.doorman;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.CodeResolver;
import app.core.IndexedWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DoormanServicesJSON {
    /**
     * The field names already match the underscore JSON keys, so the LOWER_CASE_WITH_UNDERSCORES
     * policy leaves them unchanged.
     */
    public AllowedApis allowed_apis;
    /**
     * Read through an ArrayList<String> type token; an absent member leaves the field null rather
     * than empty.
     */
    public ArrayList<String> denies_apis;
    public License license;

    /**
     * Non-static inner class, so each License instance is tied to an enclosing DoormanServicesJSON
     * instance.
     */
    public class License {
        public String expires;
        public Service service;
        public String state;

        public class Service {
            public Dis2 dis2;

            /**
             * Same expires and state pair as License, but without a service member; it uses the
             * same codes for those two fields, 17 and 32 on read and 40 and 2 on write.
             */
            public class LicenseStatus {
                public String expires;
                public String state;

                /**
                 * Fields are written only when the check passes.
                 */
                public final void write(JsonWriter out, IndexedWriter struct) throws IOException {
                    // Each written field is a numbered key from the IndexedWriter followed by its
                    // value; these numbers are a separate table from the read codes, so expires
                    // goes out as 40 but is matched as 17 on read.
                    out.beginObject();
                    if ((Object) this != expires) {
                        struct.write(out, 40);
                        out.value(expires);
                    }
                    if ((Object) this != state) {
                        struct.write(out, 2);
                        out.value(state);
                    }
                    out.endObject();
                }

                /**
                 * The labeled outer loop takes one member per pass, and each handled case consumes
                 * exactly that member's value before continue fields, which keeps the reader
                 * aligned on the next name.
                 */
                public final void read(JsonReader in, CodeResolver transients) throws IOException {
                    in.beginObject();
                    fields:
                    while (in.hasNext()) {
                        // The cases below peek at and read the value directly, so resolve must
                        // already have consumed the member name.
                        int code = transients.resolve(in);
                        while (true) {
                            // Computed before the switch so every case can tell JSON null from a
                            // real value without consuming it.
                            boolean present = in.peek() != JsonToken.NULL;
                            switch (code) {
                                case 14:
                                    // loops on the same field code
                                    continue;
                                case 17:
                                    if (present) {
                                        // nextString returns both strings and numbers as text; a
                                        // boolean is converted separately, so true is stored as
                                        // "true".
                                        if (in.peek() != JsonToken.BOOLEAN) {
                                            expires = in.nextString();
                                        } else {
                                            expires = Boolean.toString(in.nextBoolean());
                                        }
                                    } else {
                                        // An explicit null must still be consumed with nextNull,
                                        // otherwise the next hasNext or resolve call would land on
                                        // the null value instead of a name.
                                        expires = null;
                                        in.nextNull();
                                    }
                                    continue fields;
                                case 32:
                                    if (present) {
                                        if (in.peek() != JsonToken.BOOLEAN) {
                                            state = in.nextString();
                                        } else {
                                            state = Boolean.toString(in.nextBoolean());
                                        }
                                    } else {
                                        state = null;
                                        in.nextNull();
                                    }
                                    continue fields;
                                default:
                                    // An unknown code skips the whole value, including nested
                                    // objects and arrays, so extra server members do not break
                                    // parsing.
                                    in.skipValue();
                                    continue fields;
                            }
                        }
                    }
                    in.endObject();
                }
            }

            /**
             * This Dis2 under the license service holds only a license status, unlike
             * AllowedApis.Dis2, whose analytics member carries endpoint settings.
             */
            public class Dis2 {
                public LicenseStatus analytics;

                public final void write(Gson config, JsonWriter out, IndexedWriter struct) throws IOException {
                    out.beginObject();
                    if ((Object) this != analytics) {
                        struct.write(out, 19);
                        // Written through the adapter config returns for LicenseStatus rather than
                        // by calling write directly, so whatever adapter config holds for that
                        // type produces the nested object.
                        config.getAdapter(LicenseStatus.class).write(out, analytics);
                    }
                    out.endObject();
                }

                public final void read(Gson config, JsonReader in, CodeResolver transients) throws IOException {
                    in.beginObject();
                    fields:
                    while (in.hasNext()) {
                        int code = transients.resolve(in);
                        while (true) {
                            boolean present = in.peek() != JsonToken.NULL;
                            switch (code) {
                                case 6:
                                    if (present) {
                                        // The LicenseStatus adapter must consume the whole nested
                                        // object, including its closing brace, before control
                                        // returns to continue fields.
                                        analytics = (LicenseStatus) config.getAdapter(LicenseStatus.class).read(in);
                                    } else {
                                        analytics = null;
                                        in.nextNull();
                                    }
                                    continue fields;
                                case 14:
                                    // loops on the same field code
                                    continue;
                                default:
                                    in.skipValue();
                                    continue fields;
                            }
                        }
                    }
                    in.endObject();
                }
            }

            public final void write(Gson config, JsonWriter out, IndexedWriter struct) throws IOException {
                out.beginObject();
                if ((Object) this != dis2) {
                    struct.write(out, 4);
                    config.getAdapter(Dis2.class).write(out, dis2);
                }
                out.endObject();
            }

            /**
             * dis2 is matched as code 38 here but written under 4; AllowedApis uses the same pair
             * of numbers for its own dis2.
             */
            public final void read(Gson config, JsonReader in, CodeResolver transients) throws IOException {
                in.beginObject();
                fields:
                while (in.hasNext()) {
                    int code = transients.resolve(in);
                    while (true) {
                        boolean present = in.peek() != JsonToken.NULL;
                        switch (code) {
                            case 11:
                                // loops on the same field code
                                continue;
                            case 38:
                                if (present) {
                                    dis2 = (Dis2) config.getAdapter(Dis2.class).read(in);
                                } else {
                                    dis2 = null;
                                    in.nextNull();
                                }
                                continue fields;
                            default:
                                in.skipValue();
                                continue fields;
                        }
                    }
                }
                in.endObject();
            }
        }

        public final void write(Gson config, JsonWriter out, IndexedWriter struct) throws IOException {
            out.beginObject();
            if ((Object) this != expires) {
                struct.write(out, 40);
                out.value(expires);
            }
            if ((Object) this != state) {
                struct.write(out, 2);
                out.value(state);
            }
            // service is written last, after the two strings, through the Service adapter.
            if ((Object) this != service) {
                struct.write(out, 34);
                config.getAdapter(Service.class).write(out, service);
            }
            out.endObject();
        }

        /**
         * Mixes scalar and nested members: code 8 hands the value to the Service adapter, 17 and
         * 32 read strings, and anything else is skipped, so member order in the JSON does not
         * matter.
         */
        public final void read(Gson config, JsonReader in, CodeResolver transients) throws IOException {
            in.beginObject();
            fields:
            while (in.hasNext()) {
                int code = transients.resolve(in);
                while (true) {
                    boolean present = in.peek() != JsonToken.NULL;
                    switch (code) {
                        case 8:
                            if (present) {
                                service = (Service) config.getAdapter(Service.class).read(in);
                            } else {
                                service = null;
                                in.nextNull();
                            }
                            continue fields;
                        case 17:
                            if (present) {
                                if (in.peek() != JsonToken.BOOLEAN) {
                                    expires = in.nextString();
                                } else {
                                    expires = Boolean.toString(in.nextBoolean());
                                }
                            } else {
                                expires = null;
                                in.nextNull();
                            }
                            continue fields;
                        case 31:
                            // loops on the same field code
                            continue;
                        case 32:
                            if (present) {
                                if (in.peek() != JsonToken.BOOLEAN) {
                                    state = in.nextString();
                                } else {
                                    state = Boolean.toString(in.nextBoolean());
                                }
                            } else {
                                state = null;
                                in.nextNull();
                            }
                            continue fields;
                        default:
                            in.skipValue();
                            continue fields;
                    }
                }
            }
            in.endObject();
        }
    }

    /**
     * Mirrors the dis2-then-analytics nesting under License.service, but ends in endpoint settings
     * instead of a license status.
     */
    public class AllowedApis {
        public Dis2 dis2;

        public class Dis2 {
            public Analytics analytics;

            /**
             * Analytics endpoint settings: a URL, a ttl number, and string-to-string header and
             * parameter maps.
             */
            public class Analytics {
                public String serviceUrl;
                /**
                 * Primitive, so it defaults to 0 and is never null; read leaves it unchanged on
                 * JSON null.
                 */
                public int ttl;
                public HashMap<String, String> headers;
                public HashMap<String, String> params;

                /**
                 * ttl is written first and on every call, boxed through Integer.valueOf so
                 * JsonWriter.value(Number) emits it; the reference fields follow.
                 */
                public final void write(Gson config, JsonWriter out, IndexedWriter struct) throws IOException {
                    out.beginObject();
                    struct.write(out, 22);
                    out.value(Integer.valueOf(ttl));
                    if ((Object) this != serviceUrl) {
                        struct.write(out, 26);
                        out.value(serviceUrl);
                    }
                    if ((Object) this != headers) {
                        struct.write(out, 0);
                        // A new anonymous TypeToken is created on each call to capture the generic
                        // HashMap<String, String> type, which a class literal cannot express.
                        config.getAdapter(new TypeToken<HashMap<String, String>>() {}).write(out, headers);
                    }
                    if ((Object) this != params) {
                        struct.write(out, 10);
                        config.getAdapter(new TypeToken<HashMap<String, String>>() {}).write(out, params);
                    }
                    out.endObject();
                }

                public final void read(Gson config, JsonReader in, CodeResolver transients) throws IOException {
                    in.beginObject();
                    fields:
                    while (in.hasNext()) {
                        int code = transients.resolve(in);
                        while (true) {
                            boolean present = in.peek() != JsonToken.NULL;
                            switch (code) {
                                case 12:
                                    if (present) {
                                        // The unchecked cast relies on the adapter for this
                                        // HashMap type token returning a HashMap.
                                        headers = (HashMap<String, String>) config.getAdapter(new TypeToken<HashMap<String, String>>() {}).read(in);
                                    } else {
                                        headers = null;
                                        in.nextNull();
                                    }
                                    continue fields;
                                case 14:
                                    // loops on the same field code
                                    continue;
                                case 19:
                                    if (present) {
                                        try {
                                            // nextInt accepts a JSON number or a numeric string
                                            // such as "300", and throws NumberFormatException for
                                            // a value like 1.5 or "abc".
                                            ttl = in.nextInt();
                                        } catch (NumberFormatException e) {
                                            // Rewrapped so a malformed ttl surfaces as Gson's
                                            // JsonSyntaxException, with the NumberFormatException
                                            // kept as its cause.
                                            throw new JsonSyntaxException(e);
                                        }
                                        continue fields;
                                    }
                                    // A JSON null for ttl is consumed but not assigned, so ttl
                                    // keeps its current value, which is 0 on a new object.
                                    in.nextNull();
                                    continue fields;
                                case 26:
                                    if (present) {
                                        if (in.peek() != JsonToken.BOOLEAN) {
                                            serviceUrl = in.nextString();
                                        } else {
                                            serviceUrl = Boolean.toString(in.nextBoolean());
                                        }
                                    } else {
                                        serviceUrl = null;
                                        in.nextNull();
                                    }
                                    continue fields;
                                case 33:
                                    if (present) {
                                        params = (HashMap<String, String>) config.getAdapter(new TypeToken<HashMap<String, String>>() {}).read(in);
                                    } else {
                                        params = null;
                                        in.nextNull();
                                    }
                                    continue fields;
                                default:
                                    in.skipValue();
                                    continue fields;
                            }
                        }
                    }
                    in.endObject();
                }
            }

            /**
             * Same shape as Service.Dis2.write, but the nested value goes through the Analytics
             * adapter.
             */
            public final void write(Gson config, JsonWriter out, IndexedWriter struct) throws IOException {
                out.beginObject();
                if ((Object) this != analytics) {
                    struct.write(out, 19);
                    config.getAdapter(Analytics.class).write(out, analytics);
                }
                out.endObject();
            }

            /**
             * analytics is matched as code 6, the same code Service.Dis2.read uses for its
             * analytics member, and written under 19 in both classes.
             */
            public final void read(Gson config, JsonReader in, CodeResolver transients) throws IOException {
                in.beginObject();
                fields:
                while (in.hasNext()) {
                    int code = transients.resolve(in);
                    while (true) {
                        boolean present = in.peek() != JsonToken.NULL;
                        switch (code) {
                            case 6:
                                if (present) {
                                    analytics = (Analytics) config.getAdapter(Analytics.class).read(in);
                                } else {
                                    analytics = null;
                                    in.nextNull();
                                }
                                continue fields;
                            case 11:
                                // loops on the same field code
                                continue;
                            default:
                                in.skipValue();
                                continue fields;
                        }
                    }
                }
                in.endObject();
            }
        }

        public final void write(Gson config, JsonWriter out, IndexedWriter struct) throws IOException {
            out.beginObject();
            if ((Object) this != dis2) {
                struct.write(out, 4);
                config.getAdapter(Dis2.class).write(out, dis2);
            }
            out.endObject();
        }

        /**
         * dis2 is read under code 38 as in Service, with the same skip for unknown members.
         */
        public final void read(Gson config, JsonReader in, CodeResolver transients) throws IOException {
            in.beginObject();
            fields:
            while (in.hasNext()) {
                int code = transients.resolve(in);
                while (true) {
                    boolean present = in.peek() != JsonToken.NULL;
                    switch (code) {
                        case 31:
                            // loops on the same field code
                            continue;
                        case 38:
                            if (present) {
                                dis2 = (Dis2) config.getAdapter(Dis2.class).read(in);
                            } else {
                                dis2 = null;
                                in.nextNull();
                            }
                            continue fields;
                        default:
                            in.skipValue();
                            continue fields;
                    }
                }
            }
            in.endObject();
        }
    }

    /**
     * Writes allowed_apis, denies_apis and license in that order, under keys 44, 35 and 16; the
     * list goes through an ArrayList<String> type token.
     */
    public final void write(Gson config, JsonWriter out, IndexedWriter struct) throws IOException {
        out.beginObject();
        if ((Object) this != allowed_apis) {
            struct.write(out, 44);
            config.getAdapter(AllowedApis.class).write(out, allowed_apis);
        }
        if ((Object) this != denies_apis) {
            struct.write(out, 35);
            config.getAdapter(new TypeToken<ArrayList<String>>() {}).write(out, denies_apis);
        }
        if ((Object) this != license) {
            struct.write(out, 16);
            config.getAdapter(License.class).write(out, license);
        }
        out.endObject();
    }

    /**
     * Unlike the nested readers, the top level uses a single loop with break, handling each member
     * once per pass: code 0 is license, 22 is allowed_apis and 36 is denies_apis.
     */
    public final void read(Gson config, JsonReader in, CodeResolver transients) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            int code = transients.resolve(in);
            boolean present = in.peek() != JsonToken.NULL;
            switch (code) {
                case 0:
                    if (present) {
                        license = (License) config.getAdapter(License.class).read(in);
                    } else {
                        license = null;
                        in.nextNull();
                    }
                    break;
                case 22:
                    if (present) {
                        allowed_apis = (AllowedApis) config.getAdapter(AllowedApis.class).read(in);
                    } else {
                        allowed_apis = null;
                        in.nextNull();
                    }
                    break;
                case 36:
                    if (present) {
                        denies_apis = (ArrayList<String>) config.getAdapter(new TypeToken<ArrayList<String>>() {}).read(in);
                    } else {
                        denies_apis = null;
                        in.nextNull();
                    }
                    break;
                default:
                    // An unknown top-level member is skipped as a whole, nested content included.
                    in.skipValue();
                    break;
            }
        }
        // The loop ends only when hasNext is false, so the reader sits at the closing brace that
        // this consumes.
        in.endObject();
    }
}
