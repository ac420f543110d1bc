package app.core;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

public final class DynamiteVersionSource implements DynamiteModule.If.if_ {
  /**
   * ˎ() - delegates to DynamiteModule
   */
  @Override
  public final int ˎ(Context context, String name) {
    return DynamiteModule.ˋ(context, name);
  }

  /**
   * ॱ() - delegates to DynamiteModule, passing the flag on
   */
  @Override
  public final int ॱ(Context context, String dynamiteModuleName, boolean useBundledVersionFallback) {
    return DynamiteModule.ˏ(context, dynamiteModuleName, useBundledVersionFallback);
  }
}
