/*
 * Collects per-key JSON reports about detected samples and hands finished ones to the uploader.
 * Callers use these methods in order: startEntry opens an entry for a key, addSampleMeta appends
 * one record per detected sample, and finishEntry removes the entry and submits it through
 * UrlFactory's SampleUploader. The three entry methods are synchronized on the instance, which
 * guards the shared pendingReports map. APK samples also get package info, certificates, and
 * base64 copies of two META-INF entries, which are extracted to a temporary file under the app's
 * files directory.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.ufo.Infection;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SampleMetaReporter
{
  private Context context;
  /**
   * Reports still being built, keyed by the caller's key; an entry lives from startEntry until
   * finishEntry and holds a "files" array.
   */
  private HashMap<Long, JSONObject> pendingReports;
  /**
   * Read once at construction; readUnpackedFile writes its temporary extracts under the tmp
   * subfolder of this path.
   */
  private String filesDirPath;

  /**
   * Wraps a finished report for the uploader; buildUrl matches this request name to append /meta
   * to the base URL.
   */
  final class UploadRequest implements UrlFactory.Request
  {
    private final JSONObject body;

    UploadRequest(JSONObject b)
    {
      this.body = b;
    }

    @Override
    public final String getName() {
      return "android_ultralight_sample";
    }

    @Override
    public final JSONObject getJson() {
      return body;
    }

  }

  public SampleMetaReporter(Context c) {
    context = c;
    filesDirPath = context.getFilesDir().getAbsolutePath();
    pendingReports = new HashMap<>();
  }

  /*
   * Entry API
   */

  public final synchronized boolean startEntry(final long key)
  {
    // A duplicate key is refused, so an entry that is already collecting samples is not replaced
    // by an empty one.
    if (pendingReports.containsKey(key)) {
      return false;
    }

    JSONObject entry = new JSONObject();

    try {
      JSONArray files = new JSONArray();
      entry.put("files", files);
    } catch (JSONException e) {
      return false;
    }

    pendingReports.put(key, entry);

    return true;
  }

  public final synchronized boolean addSampleMeta(final long key,
                                                  final Infection infection,
                                                  final ScanTarget sample,
                                                  final ScanResult scanResult)
  {
    // Samples can only be added between startEntry and finishEntry for the same key; otherwise
    // nothing is recorded and false is returned.
    JSONObject entry = pendingReports.get(key);
    if (entry == null) {
      return false;
    }

    try {
      JSONArray files = entry.getJSONArray("files");
      if (files == null) {
        return false;
      }

      JSONObject sampleMeta = new JSONObject();
      sampleMeta.put("type", "samplemeta-v1");
      // Brand MIND is reported as Lynx, and any other scan type as Cloud Lookup.
      sampleMeta.put("engine",
                     scanResult.scanType == Engine.ReportState.Brand.MIND ?
                     "Lynx" : "Cloud Lookup");
      sampleMeta.put("sha1", sample.getSha1());

      // See if we already have a uuid
      UltralightSettings settings = UltralightSettings.getInstance();
      // The uuid is created once and saved under ULSETT_z26, so later reports reuse the same
      // value.
      String uuid = settings.getString("ULSETT_z26");
      if (TextUtils.isEmpty(uuid)) {
        uuid = UUID.randomUUID().toString();
        settings.setString("ULSETT_z26", uuid);
      }

      sampleMeta.put("uuid", uuid);
      sampleMeta.put("test_call",
                     UltralightSettings.getInstance().getBoolean("ULSETT_a4") ? 1 : 0);
      sampleMeta.put("client_os", ClientInfo.getOsInfo());
      sampleMeta.put("component", ClientInfo.getSdkInfo());
      sampleMeta.put("fs_product", ClientInfo.getAppInfo(context));

      JSONArray detections = new JSONArray();
      JSONObject detection = new JSONObject();
      detection.put("name", infection.description);
      detection.put("disinfect", "none");
      detection.put("detected", true);
      detections.put(detection);

      sampleMeta.put("detections", detections);

      // The casts below assume that a target reporting FileType.APK is an ApkFile.
      if (sample.getFileType() == ScanTarget.FileType.APK) {
        JSONObject fileMeta = apkInfo((ApkFile)sample);
        sampleMeta.put("apk", fileMeta);

        // Try to get more android file content
        final ApkFile apk = (ApkFile)sample;

        JSONObject androidFiles = new JSONObject();
        androidFiles.put("timestamp", new File(apk.getAbsolutePath()).lastModified());
        androidFiles.put("filename", apk.getAbsolutePath());
        // An empty string is stored when the entry can't be extracted or read, because
        // readUnpackedFile swallows its errors.
        androidFiles.put("signature", readUnpackedFile(apk, "META-INF/CERT.RSA"));
        androidFiles.put("sha1", apk.getSha1());
        androidFiles.put("manifest", readUnpackedFile(apk, "META-INF/MANIFEST.MF"));
        sampleMeta.put("android_files", androidFiles);
      }

      // The record is appended only after every field is set; a JSONException along the way leaves
      // the files array unchanged and returns false.
      files.put(sampleMeta);
      return true;
    } catch (JSONException e) {
    }

    return false;
  }

  public final synchronized void finishEntry(final long key)
  {
    // The entry leaves the map before submitting, so the key can be reused with startEntry whether
    // or not an upload happens; an unknown key does nothing.
    JSONObject entry = pendingReports.get(key);

    if (entry != null) {
      pendingReports.remove(key);

      submitEntry(entry);
    }
  }

  private Future<Integer> submitEntry(JSONObject entry)
  {
    // Returns null without uploading when ULSETT_a6 is off, when no sample was added, or when the
    // files array can't be read.
    if (UltralightSettings.getInstance().getBoolean("ULSETT_a6")) {
      try {
        JSONArray files = entry.getJSONArray("files");

        if (files.length() > 0) {
          return UrlFactory.getInstance().submit(new UploadRequest(entry));
        }
      } catch (JSONException e) {
      }
    }

    return null;
  }

  /**
   * A JSONException stops filling at the failing field, so the object keeps only the keys put
   * before it.
   */
  private static JSONObject apkInfo(ApkFile apkFile)
  {
    JSONObject content = new JSONObject();

    try {
      content.put("mf.packagename", apkFile.getPackageName());
      content.put("mf.permissions", toJsonArray(apkFile.getPermissions()));
      content.put("cert", certificateArray(apkFile));
      content.put("installer", apkFile.getInstaller());
    } catch (JSONException e) {
      e.getMessage();
    }

    return content;
  }

  private static JSONArray toJsonArray(Set<String> content)
  {
    JSONArray result = new JSONArray();

    // Null or empty sets give an empty array instead of null, so mf.permissions is still an array.
    if (content != null && !content.isEmpty()) {
      for (final String str : content) {
        result.put(str);
      }
    }

    return result;
  }

  private static JSONArray certificateArray(ApkFile sap)
  {
    JSONArray array = new JSONArray();

    Set<ApkFile.SigningCert> certList = sap.loadSignatures();

    // Each signature's base64 text becomes one array element, and a null set yields an empty
    // array.
    if (certList != null) {
      for (ApkFile.SigningCert cert : certList) {
        array.put(cert.certBase64);
      }
    }

    return array;
  }

  private String readUnpackedFile(ApkFile apkf, String filename)
  {
    if (apkf == null || TextUtils.isEmpty(filename)) {
      return "";
    }

    String apkfPath = apkf.getAbsolutePath();
    String content = "";
    // Only the last path segment names the temp file; for example, META-INF/CERT.RSA is extracted
    // to the files dir plus /tmp/unpacked_CERT.RSA.
    String[] s = filename.split("/");
    final String destFile =
        filesDirPath + "/tmp/unpacked_" +
        s[s.length - 1];
    java.io.FileInputStream fileReader = null;

    // Any failure while extracting, reading or encoding leaves content as the empty string.
    try {
      CacheMigrator.unzipEntry(apkfPath, filename, destFile);
      File file = new File(destFile);
      fileReader = new java.io.FileInputStream(file);
      // The whole file is read into one buffer sized from its length, then base64-encoded without
      // line breaks.
      byte cb[] = new byte[(int)file.length()];
      new java.io.DataInputStream(fileReader).readFully(cb);
      String conv = Base64.encodeToString(cb, Base64.NO_WRAP);
      content = conv;
      file.delete();
    } catch (IOException ie) {
      // File cannot be read for some reason
    } catch (SecurityException se) {
    } catch (Exception e) {
    } finally {
      // The stream is closed on every path, and a failure to close is ignored.
      try {
        if (fileReader != null) {
          fileReader.close();
        }
      } catch (IOException ioe) {
      }
    }

    return content;
  }
}
