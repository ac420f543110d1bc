/*
 * Shows an explanation text with one inline link and a button. Clicking the link displays a
 * banking toast, and the button starts BrowserActivity as a new task. Closing the screen uses a
 * custom exit animation.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.toasts.FsmsToastBanking;

public class BankingProtectionActivity extends BaseFullScreenActivity
{
    @Override
    protected final String createDialog(String screen)
    {
        return null;
    }

    private Button openBrowserButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.banking_protection2);

        TextView vBankingHtmlText = (TextView) findViewById(R.id.banking_protection_text);
        final UiHelper.ITextViewLinkCallback bankingTextHtmlCallback = new UiHelper.ITextViewLinkCallback()
        {
            @Override
            public final void onLinkClicked(View view, URLSpan span)
            {
                MobileSecurityApplication.getAppContext();

                FsmsToastBanking toast = new FsmsToastBanking();
                toast.display(true);
            }
        };

        // The link is marked with href #link; the callback runs for clicks on it and does not
        // check the href.
        UiHelper.setLinkedHtmlText(vBankingHtmlText, "When you use Safe Browser, Banking Protection makes sure that your online banking is always safe. When entering a trusted online banking web site, you will see the <a href=#link>Banking Protection notification</a>. Note: Banking Protection works only when you are browsing the Internet with Safe Browser.<br><br>Start safe online banking now!", bankingTextHtmlCallback);

        openBrowserButton = (Button) findViewById(R.id.banking_protection_open_browser_btn);

        openBrowserButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Context context = MobileSecurityApplication.getAppContext();
                Intent i = new Intent(Intent.ACTION_MAIN);
                // The button starts the activity with FLAG_ACTIVITY_NEW_TASK, using the
                // application context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setClass(context, BrowserActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called right after super.finish() so the exit transition applies to this screen closing.
        overridePendingTransition(R.anim.stay, R.anim.motorola_out);
    }

    @Override
    public final String getScreenName() {
        return "banking_protection_activity";
    }
}
