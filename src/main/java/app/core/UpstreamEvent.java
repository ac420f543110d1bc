/*
 * Finds a licence file and reads a licence key from it, and separately wraps a JSON event that can
 * be stamped, checked for required fields and asked for its consent. resolveLicence locates a
 * plain or encrypted licence file through findLicenceFile. An encrypted file is decrypted into a
 * temporary copy by copyDecryptedLicence, and the key is read from the XML. getLicenceKey keeps
 * only keys that come from plain files. On the event side, the constructors set the upstreamEvent
 * field, and isValid and getProductImprovementConsent read it.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UpstreamEvent {
    
    /**
     * Stays null after the no-argument constructor until something assigns it. The one-object
     * constructor keeps the caller's object itself, not a copy.
     */
    public JSONObject upstreamEvent;
    
    public final static class LicenceResult {
        /**
         * 0 means no licence file was found, 1 a file that could not be used, 2 a key from a plain
         * file and 3 a key from a decrypted copy.
         */
        public int status;
        public String path;
        public String key;

        LicenceResult(int status, String path, String key) {
            this.status=status;
            this.path=path;
            this.key = key;
        }
    }

    public static String getLicenceKey(Context ctx) {
        String result = null;
        LicenceResult licenceOutcome =
                    resolveLicence(ctx, StorageContext.bypassFilePath);
        // Keys with status 3, from the decrypted copy, are not returned, so only a plain licence
        // file gives a key here.
        if (licenceOutcome.status == 2) {
            result = licenceOutcome.key;
        }
                return result;
    }

    public static UpstreamEvent.LicenceResult resolveLicence(
            Context context, String path) {
        File file;
        int statusCode;
        // With no path given, the plain file name is searched for first, and the encrypted name
        // only if the plain one is absent.
        if (path == null) {
            statusCode = 2;
            path = findLicenceFile(context, "licence.xml");
            if (path == null) {
                path = findLicenceFile(context, "FS76_licence.xml");
                if (path == null) {
                    return new LicenceResult(0, null, null);
                }
                // path keeps the encrypted file's location, while parsing uses the decrypted
                // temporary copy.
                statusCode = 3;
                file = copyDecryptedLicence(context, path);
                if (file == null) {
                    return new LicenceResult(1, null, null);
                }
            } else {
                file = new File(path);
            }
        } else {
            file = new File(path);
            // An explicit path that does not exist is reported as unusable (1), not as missing
            // (0).
            if (!file.exists()) {
                return new LicenceResult(1, null, null);
            }
            statusCode = 2;
        }
        XmlConfig xml = new XmlConfig(file);
        if (xml.document == null) {
            return new LicenceResult(1, null, null);
        }
        String configKey = xml.getXmlElementText("fsimport/fsmav/key");
        // Only codes that DeviceCodeChecker accepts are normalized. Any other key is kept as read.
        if (configKey != null && configKey.length() > 0 && DeviceCodeChecker.isValidCode(configKey)) {
            configKey = DeviceCodeChecker.normalize(configKey);
        }
        // A missing or empty key element makes the file unusable.
        if (configKey == null || configKey.isEmpty()) {
            return new LicenceResult(1, null, null);
        }
        return new LicenceResult(statusCode, path, configKey);
    }

    private static String findLicenceFile(Context context,
            String fileName) {
        LicenceSearchPath[] paths =
                LicenceSearchPath.getSearchPaths(context);
        // The first regular file found wins, searched in this order: the listed search paths, then
        // the external storage root when mounted read-write or read-only, then the public
        // Downloads folder.
        for (LicenceSearchPath licencePath : paths) {
            String result = licencePath.directory + "/" + fileName;
            File file = new File(result);
            boolean exists = file.exists() && file.isFile();
            if (exists) {
                return result;
            }
        }
        String stateStr = Environment.getExternalStorageState();
        if (stateStr.equals("mounted") || stateStr.equals("mounted_ro")) {
            String result =
                    StorageContext.getExternalStoragePath() + "/" +
                            fileName;
            File file = new File(result);
            boolean exists = file.exists() && file.isFile();
            if (exists) {
                return result;
            }
        }
        File file = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder is checked for existence before the file path is built inside it.
        if (file != null && file.exists()) {
            String path = file.getPath() + "/" + fileName;
            file = new File(path);
            boolean exists = file.exists() && file.isFile();
            if (exists) {
                return path;
            }
        }
        return null;
    }

    private static File copyDecryptedLicence(Context context, String path) {
        File tempFile = null;
        File file = new File(path);
        if (file.exists() && file.canRead()) {
            byte[] byteArray = new byte[2048];
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(file);
            
                // Reads with a single call into a 2048-byte buffer, so only what that call returns
                // is decrypted. An empty file leaves tempFile null.
                int length = fis.read(byteArray);
                if (length>0) {
                    String cleartext;
                    // The key phrase begins with the device's ANDROID_ID setting, which ties the
                    // decryption to that device.
                    String keyPhrase = Settings.Secure
                            .getString(context.getContentResolver(),
                                    "android_id") + "abcabba";
                    cleartext = new AesCipher(keyPhrase, "")
                            .decrypt(new String(byteArray, 0, length));
                    // The copy is written to the app's files directory and is not deleted here.
                    tempFile = File.createTempFile(
                            "license", "xml", context.getFilesDir());
                    fos = new FileOutputStream(tempFile);
                    fos.write(cleartext.getBytes());
                }
            } catch (Exception e) {
                // an incompletely written copy is not handed out
                tempFile = null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException closeError) {
                        closeError.getMessage();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException closeError) {
                        closeError.getMessage();
                    }
                }
            }
        }
        return tempFile;
    }
    
    public UpstreamEvent() {
    }
    
    public UpstreamEvent(JSONObject event, JSONObject user_meta_data) throws JSONException {
        // Copied through its text form so the fields added below leave the caller's object
        // untouched. Any time or event_id the event already held is replaced.
        upstreamEvent = new JSONObject(event.toString());
        
        JSONObject time = new JSONObject();
        // Milliseconds since the epoch.
        time.put("create_timestamp", System.currentTimeMillis());
        
        upstreamEvent.put("time", time);
        upstreamEvent.put("event_id", UUID.randomUUID().toString());
        
        if (user_meta_data!=null) {
            // The metadata is also copied before it is merged into the event.
            JSONObject obj = new JSONObject(user_meta_data.toString());
            JsonMerger.merge(obj, upstreamEvent, false);
        }
    }
    
    public UpstreamEvent(JSONObject obj) {
        upstreamEvent = obj;
    }
    
    @Override
    public String toString() {
        return upstreamEvent.toString();
    }
    
    public boolean isValid() {
        try {
            // Every listed key must exist, and consent must also hold product_improvement unless
            // force_send is true. Only presence is checked, so a product_improvement of false
            // still passes.
            if (upstreamEvent.has("event_id") && upstreamEvent.has("source") &&
                    upstreamEvent.has("format") && upstreamEvent.has("tenant_id") &&
                    upstreamEvent.has("type") && upstreamEvent.has("time") && 
                    upstreamEvent.getJSONObject("time").has("create_timestamp") && 
                    upstreamEvent.has("consent"))
            {

                JSONObject consent = upstreamEvent.getJSONObject("consent");
                if (!consent.has("product_improvement") && !consent.optBoolean("force_send", false)) return false;
            } else {
                return false;
            }
            
            if (upstreamEvent.has("application")) {
                JSONObject application = upstreamEvent.getJSONObject("application");
                if (!application.has("name") || !application.has("version") || !application.has("package_name")) return false;
            } else {
                return false;
            }
            
            if (upstreamEvent.has("device")) {
                JSONObject device = upstreamEvent.getJSONObject("device");
                if (!device.has("device_id") || !device.has("manufacturer") || !device.has("model") || 
                        !device.has("language") || !device.has("display_resolution") || !device.has("operating_system")) return false;
                
                JSONObject operating_system = device.getJSONObject("operating_system");
                
                if (!operating_system.has("kind") || !operating_system.has("version")) return false;
            } else {
                return false;
            }
            return true;
        } catch (JSONException ex) {
            // Reached when a key such as consent or device holds a non-object value, which makes
            // getJSONObject throw. The event then counts as invalid.
            DiagnosticLog.error("Upstream.UpstreamEvent", ex.toString());
        }
        return false;
    }
    
    public Boolean getProductImprovementConsent() {
        Boolean optin = null;
        try {
            if (upstreamEvent.has("consent")) {
                JSONObject consent = upstreamEvent.getJSONObject("consent");
                // force_send true wins over product_improvement: force_send true with
                // product_improvement false gives true. With neither key, or with no consent
                // object, the result is null.
                if (consent.optBoolean("force_send", false)) {
                    optin = true;
                }
                else if (consent.has("product_improvement")) {
                    // A non-boolean value throws, which is logged, and null is returned.
                    optin = consent.getBoolean("product_improvement");
                }
            } 
        } catch (JSONException ex) {
            DiagnosticLog.error("Upstream.UpstreamEvent", ex.toString());
            DiagnosticLog.error("Upstream.UpstreamEvent", Log.getStackTraceString(ex));
        }
        return optin;
    }
}
