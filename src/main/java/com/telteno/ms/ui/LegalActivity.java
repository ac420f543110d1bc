/*
 * Shows the bundled license pages as one HTML document. onCreate reads four HTML files from assets
 * in a fixed order, joins them with horizontal rules and loads the result into the WebView. Assets
 * that can't be opened are skipped. A read error stops the remaining files, but whatever was
 * already read is still shown.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows the bundled license texts in a WebView.
 */
public class LegalActivity extends TrackableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationIfSmallScreen(this);

        setContentView(R.layout.legal_activity);

        WebView legalWebView = (WebView) findViewById(R.id.legal_licenses);
        
        StringBuilder text = new StringBuilder();
        try {
            appendAsset("licenses/Apache.html", text);
            appendAsset("licenses/MPAndroidChart.html", text);
            appendAsset("licenses/gson.html", text);
            appendAsset("licenses/kotlin.html", text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        legalWebView.loadDataWithBaseURL(null, text.toString(), "text/html", null, null);
    }

    private void appendAsset(String assetPath, StringBuilder text) throws IOException {
        InputStream in;
        try {
            in = getAssets().open(assetPath);
        } catch (IOException e) {
            // A missing asset is skipped.
            return;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(in));
            // The rule goes only between documents, never before the first one that loads.
            if (text.length() > 0) {
                text.append("<hr />");
            }
            String line;
            while ((line = r.readLine()) != null) {
                // readLine drops line breaks, so each line is followed by a newline again.
                text.append(line).append('\n');
            }
        } finally {
            // Closing the reader also closes the asset stream beneath it.
            if (r != null) {
                r.close();
            }
        }
    }

    @Override
    public final String getScreenName() {
        return "legal_activity";
    }
}
