/*
 * Describes an installed package for export: its name, display label, installer and a hashed
 * identifier, plus its icon as a PNG data URI on demand. Both constructors read from the
 * PackageManager of the application context, and the String constructor throws
 * NameNotFoundException for a package that is not installed. toJson uses only the stored fields,
 * while getIconDataUri queries the PackageManager again.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import com.google.gson.JsonObject;

public final class PackageInfoWrapper {
    /**
     * Identifier derived from the package name by hashPackageName; it is null when DigestUtil
     * returns null.
     */
    public final String packageHash;
    private final String label;
    private final String packageName;
    private final String installerPackage;

    public PackageInfoWrapper(PackageInfo packageInfo) {
        this.packageName = packageInfo.packageName;
        this.packageHash = hashPackageName(this.packageName);

        PackageManager pm = MobileSecurityApplication.getAppContext().getPackageManager();
        String label = packageInfo.applicationInfo.loadLabel(pm).toString();
        // A blank or whitespace-only label is replaced by the package name.
        if (TextUtils.isEmpty(label.trim())) {
            label = this.packageName;
        }
        this.label = label;
        // Null when the system does not know the installer.
        this.installerPackage = pm.getInstallerPackageName(this.packageName);
    }

    public PackageInfoWrapper(String packageName) throws PackageManager.NameNotFoundException {
        this(MobileSecurityApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0));
    }

    public final JsonObject toJson() {
        JsonObject result = new JsonObject();
        // A null value is written as JSON null.
        result.addProperty("package", packageName);
        result.addProperty("label", label);
        result.addProperty("app_store", installerPackage);
        return result;
    }

    /**
     * Returns the icon as "data:image/png;base64,..." text, or "" on any failure, including a
     * package that has since been removed.
     */
    public final String getIconDataUri() {
        try {
            PackageManager pm = MobileSecurityApplication.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.packageName, 0);
            Drawable drawable = pi.applicationInfo.loadIcon(pm);
            Bitmap bitmap;
            // A bitmap icon is used as is. Any other drawable is drawn onto a new ARGB bitmap at
            // its intrinsic size, or at 1x1 when it reports no size.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            return "data:image/png;base64," + Base64.encodeToString(byteArray, 0);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Puts "x" in front of the lowercased hex digest, so the result never starts with a digit; a
     * null digest is returned as null.
     */
    public static String hashPackageName(String packageName) {
        String packageHash = DigestUtil.digestHex(DigestUtil.DigestAlgorithm.SHA256, packageName);
        if (packageHash != null) {
            packageHash = "x" + packageHash.toLowerCase(Locale.ENGLISH);
        }
        return packageHash;
    }
}
