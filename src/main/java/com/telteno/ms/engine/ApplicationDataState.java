/*
 * Keeps an encrypted version marker in a private SharedPreferences file, so later startup code can
 * tell whether stored app data matches a known state. The constructor writes the marker only when
 * the key is absent. saveVersionId always overwrites it with the text "1", encrypted by the given
 * CipherService, and commits synchronously.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.CipherService;

class ApplicationDataState {
    
    private static final String PREF_VERSION_NAME = "04112016_001";
    private static final String PREF_VERSION_KEY = "VersionId";
    
    final Context context;
    final CipherService versionEncoder;
    
    public ApplicationDataState(final Context context, final CipherService algorithm) {
        this.context = context;
        this.versionEncoder = algorithm;
        
        final SharedPreferences sp = this.context.getSharedPreferences(PREF_VERSION_NAME, 0);
        // Only presence is tested here, so a stored value that no longer decrypts to "1" still
        // counts as present and is not rewritten.
        final boolean hasApplicationDataState = sp.getString(PREF_VERSION_KEY, null) != null;
        
        if (!hasApplicationDataState) {
            saveVersionId();
        }
    }
    
    public final void saveVersionId() {
        final String versionId = versionEncoder.encryptText("1");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_VERSION_NAME, 0).edit();
        editor.putString(PREF_VERSION_KEY, versionId);
        editor.commit();
    }
}
