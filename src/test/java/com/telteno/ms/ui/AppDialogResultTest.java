/*
 * Checks the confirm dialog AntiVirusSettingsActivity shows before turning antivirus off, and what
 * each of its buttons does. A shared helper taps the antivirus item twice and returns the newest
 * dialog. Each test builds its own screen and presses one button.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.telteno.ms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The antivirus settings screen asks with confirm dialog 200 before turning Antivirus off,
 * and the button pressed reaches its onDialogResult under the dialog's tag "anti.virus.disabling".
 */
@RunWith(RobolectricTestRunner.class)
public class AppDialogResultTest {

    /** Unlicensed, Antivirus shows off: the first tap turns the item on, the second asks to turn it off. */
    private AlertDialog askToTurnAntivirusOff(AntiVirusSettingsActivity screen) {
        FsmsSettingItem item = screen.findViewById(R.id.anti_virus_item);
        assertFalse(item.isChecked());
        // The first tap turns the item on, and the second tap asks to turn it off, which raises
        // the dialog.
        item.performClick();
        item.performClick();
        // Runs posted main-looper work so the dialog is actually showing before it is fetched.
        ShadowLooper.idleMainLooper();
        // ShadowDialog.getLatestDialog returns the last dialog shown; the cast fails if that
        // dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmingTheDisablingDialogClosesTheScreen() {
        AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
        AlertDialog dialog = askToTurnAntivirusOff(screen);

        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.ms_antivirus_disabling_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The labels are compared as literal English words, so the check depends on the
        // default-locale resources.
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming turns antivirus off and closes the settings screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answeringNoKeepsTheScreenAndRestoresTheItem() {
        AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
        AlertDialog dialog = askToTurnAntivirusOff(screen);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        // After No the item reads off again, which matches what it showed before the two taps.
        assertFalse(((FsmsSettingItem) screen.findViewById(R.id.anti_virus_item)).isChecked());
    }
}
