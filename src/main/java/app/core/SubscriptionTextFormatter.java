/*
 * Turns an encoded template into display text: resolveTemplate decodes it with
 * Base642.decodeString, and fillPlaceholders substitutes the dash-formatted subscription code and
 * end date from FsmsUpdateInformation.
 */
package app.core;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import java.text.DateFormat;
import java.util.Date;

public final class SubscriptionTextFormatter {
    public Context context = null;

    public SubscriptionTextFormatter(Context context) {
        this.context = context;
    }

    public final String resolveTemplate(String str) {
        String decoded = null;
        try {
            // A null decode result or an IllegalArgumentException from the decoder makes
            // resolveTemplate return null with no substitution.
            decoded = Base642.decodeString(str);
            if (decoded == null) {
                return decoded;
            }
        } catch (IllegalArgumentException unused) {
            return decoded;
        }
        return fillPlaceholders(decoded);
    }

    public final String fillPlaceholders(String str) {
        FsmsUpdateInformation inst = FsmsUpdateInformation.getInstance(this.context);
        Date date = inst.getDate();
        // Every occurrence of each placeholder is replaced; the date uses the default locale's
        // medium date style.
        return str.replace("$(subs_code)", DeviceCodeChecker.formatWithDashes(inst.getVersion())).replace("$(subs_end_date)", DateFormat.getDateInstance().format(date));
    }
}
