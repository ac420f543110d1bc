/*
 * On a mount broadcast, looks for fsreset.txt at the mounted path and passes up to its first 100
 * bytes, trimmed, to the SMS command parser with source value 3. The file is then deleted whether
 * or not parsing succeeded.
 */
package com.telteno.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.core.SmsCommandParser;

public class OnSdCardMountedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		File sdCardFile = new File(intent.getData().getPath(),
				"fsreset.txt");
		String sdCardPath = sdCardFile.getPath();
		FileInputStream resetSDFile = null;
		if (sdCardFile.exists() && sdCardFile.canRead()) {

			try {
				resetSDFile = new FileInputStream(sdCardFile);
				// Only one read is made, so content beyond 100 bytes is ignored; unfilled bytes
				// stay zero, and trim removes them.
				byte[] tempResetString = new byte[100];
				int bufferSize;
				bufferSize = resetSDFile.read(tempResetString);
				if (bufferSize != -1) {
					String seCode = new String(tempResetString).trim();
					SmsCommandParser.parse(context, seCode, 3);

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (resetSDFile != null) {
					try {
						resetSDFile.close();
					} catch (IOException e) {
						e.getMessage();
					}
				}

				// Deletion runs in finally, so the file is consumed once even after a read or
				// parse error.
				boolean isFileDeleted = sdCardFile.delete();

				if (!isFileDeleted) {
				}
			}
		}

	}
}
