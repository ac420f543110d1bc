/*
 * Combines a blocking retry counter with small object helpers: a varargs hashCode, null-aware
 * equality, and a ToStringHelper that builds ClassName{key=value, ...} strings. retry grants three
 * attempts per instance, sleeping before each one and multiplying the delay by ten afterwards; the
 * count and delay are never reset.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RetryPolicy {
    private int maxRetries = 3;
    private long delayMs = 500;
    private float backoffFactor = 10;
    private int retryCount;

    /**
     * Returns false once three retries have been granted. The sleeps are 500 ms, 5000 ms and 50000
     * ms on the first, second and third calls.
     */
    public final boolean retry() {
        if (this.retryCount >= this.maxRetries) {
            return false;
        }
        this.retryCount++;
        try {
            Thread.sleep(this.delayMs);
            this.delayMs = (long) (((float) this.delayMs) * this.backoffFactor);
            return true;
        } catch (InterruptedException e) {
            // An interrupted sleep still counts as a granted retry, but the delay is not
            // increased.
            return true;
        }
    }

    public static int hashCode(Object... objArr) {
        return Arrays.hashCode(objArr);
    }

    public static boolean equal(Object obj, Object obj2) {
        // Two nulls are equal; a null and a non-null are not.
        return obj == obj2 || (obj != null && obj.equals(obj2));
    }

    public static final class ToStringHelper {
        private final Object reference;
        private final List<String> fields;

        private ToStringHelper(Object obj) {
            if (obj == null) {
                throw new NullPointerException("null reference");
            }
            this.reference = obj;
            this.fields = new ArrayList<>();
        }

        public ToStringHelper(Object obj, byte b) {
            this(obj);
        }

        @Override
        public final String toString() {
            // With fields a=1 and b=x added for a Foo, the result is Foo{a=1, b=x}; with no fields
            // it is Foo{}.
            StringBuilder append = new StringBuilder(100).append(this.reference.getClass().getSimpleName()).append('{');
            int size = this.fields.size();
            for (int i = 0; i < size; i++) {
                append.append(this.fields.get(i));
                if (i < size - 1) {
                    append.append(", ");
                }
            }
            return append.append('}').toString();
        }

        public final ToStringHelper add(String str, Object obj) {
            List<String> list = this.fields;
            String str2 = str;
            // String.valueOf renders a null value as the text null.
            str = String.valueOf(obj);
            int length = String.valueOf(str2).length() + 1 + String.valueOf(str).length();
            StringBuilder stringBuilder = new StringBuilder(length);
            stringBuilder.append(str2).append("=").append(str);
            list.add(stringBuilder.toString());
            return this;
        }
    }
}
