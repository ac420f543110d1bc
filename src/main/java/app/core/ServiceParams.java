/*
 * Holds the application context, the report settings and two strings, tag and label, in
 * package-visible final fields set once by the constructor.
 */
package app.core;

import android.content.Context;

/**
 * Model class for service-related parameters.
 */
 public final class ServiceParams {
    final Context appContext;
    final ReportConstants settings;
    final String tag;
    final String label;

    public ServiceParams(Context context, ReportConstants settings, String tag, String label) {
      this.appContext = context;
      this.settings = settings;
      this.tag = tag;
      this.label = label;
    }
  }
