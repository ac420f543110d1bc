/*
 * Reads a session's user id, name and email from a JSON file in a fixed directory. It returns
 * UserMetadata.EMPTY when the file is missing or cannot be read or parsed.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

final class UserMetadataLoader {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private File directory;
    public UserMetadataLoader(File dir) {
        directory = dir;
    }

    public final UserMetadata loadUserMetadata(String sessionIdentifier) {
        InputStream inputStream = null;
        UserMetadata userMetadata = null;
        try {
            // The session identifier is joined directly to user.meta with no separator, so abc
            // gives abcuser.meta.
            File metaFile = new File(directory, sessionIdentifier+"user.meta");
            if (!metaFile.exists()) {
                return UserMetadata.EMPTY;
            }

            inputStream = new FileInputStream(metaFile);
            String uData = IoUtils.streamToString(inputStream);
            JSONObject object = new JSONObject(uData);
            // isNull is true for both an absent key and a JSON null, so either case yields a Java
            // null field.
            String userId = object.isNull("userId") ? null : object.optString("userId", null);
            String userName = object.isNull("userName") ? null : object.optString("userName", null);
            String userEmail = object.isNull("userEmail") ? null : object.optString("userEmail", null);
            userMetadata = new UserMetadata(userId, userName, userEmail);
        } catch (Exception e) {
            Assertions.getLogger();
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        // userMetadata stays null when any step above threw, so every failure falls back to EMPTY.
        return userMetadata != null ? userMetadata : UserMetadata.EMPTY;
    }
}
