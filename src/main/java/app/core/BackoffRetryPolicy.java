/*
 * Decides whether an HTTP request may be tried again, sleeping with a growing delay between tries,
 * and caches two device-feature checks in static fields. hasAttemptsLeft is the only method that
 * advances the attempt counter; shouldRetryOnError only reads it. A caller therefore calls
 * hasAttemptsLeft before each try.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public final class BackoffRetryPolicy implements HttpRetryPolicy {
  private static Boolean isChinaCache;
  private int maxAttempts = 3;
  private long delayMillis = 500L;
  public static Boolean cachedFlag;
  private float backoffFactor = 10.0F;
  private int attempts;
  private static Boolean isWatchCache;

  @TargetApi(20)
  public static boolean isWatch(Context context) {
    // Computed once per process, so later calls return the cached answer even when given another
    // Context.
    if (isWatchCache == null) {
      boolean isWatchResult = false;
      boolean apiCompatible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
      if (apiCompatible) {
        isWatchResult = context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
      }
      isWatchCache = isWatchResult;
    }
    return isWatchCache;
  }

  // 检查设备是否声明 cn.google 系统功能（仅在 API 21+ 上检查）
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static boolean isCnGoogle(Context context) {
    if (isChinaCache == null) {
      boolean isChina = false;
      // Below API 21 the feature is not queried and the cached answer is false.
      boolean hasCnGoogleFeature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
      if (hasCnGoogleFeature) {
        isChina = context.getPackageManager().hasSystemFeature("cn.google");
      }
      isChinaCache = isChina;
    }
    return isChinaCache;
  }

  /** 开始下一次尝试；非首次尝试前按当前延迟等待，没有剩余次数时返回 false */
  @Override
  public final boolean hasAttemptsLeft() {
    // 首次调用：尝试次数为 0，标记为首次尝试
    if (attempts == 0) {
      // The first call starts try 1 without sleeping.
      attempts += 1;
      return true;
    }

    // 检查是否超过最大尝试次数限制
    boolean hasRemainingAttempts = false;
    // With maxAttempts 3, successive calls return true, true after 500 ms, true after 5000 ms, and
    // then false once attempts has reached 3.
    if (attempts != 0 && attempts >= maxAttempts) {
      hasRemainingAttempts = false;
    } else {
      hasRemainingAttempts = true;
    }

    // 如果没有剩余尝试次数，返回 false
    if (!hasRemainingAttempts) {
      return false;
    }

    // 标记开始重试
    ++attempts;

    // 每次重试后延迟增长，用于 exponential backoff
    try {
      // 延迟 = 当前 delayMillis
      Thread.sleep(delayMillis);
      // 下次延迟 = 当前延迟 * backoffFactor (指数退避)
      delayMillis = (long) (delayMillis * backoffFactor);
    } catch (InterruptedException ignored) {
    }
    // Also reached after an interrupted sleep; in that case the delay was not multiplied.
    return true;
  }

  /** 判断是否还可以继续尝试 */
  @Override
  public final boolean shouldRetryOnError() {
    // 首次尝试（attempts == 0）或者尝试次数未达上限时返回 true
    if (attempts == 0 || (attempts != 0 && attempts < maxAttempts)) {
      // True while attempts is below maxAttempts, and this check does not count a try.
      return true;
    }
    return false;
  }
}
