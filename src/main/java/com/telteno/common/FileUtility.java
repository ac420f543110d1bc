/*
 * Provides helpers for creating an app-private file and for recursive deletion. An instance
 * snapshots a Throwable chain into plain fields: message, class name, a stack trace run through
 * the given StackTraceFilter, and the cause converted the same way.
 */
package com.telteno.common;

import android.content.Context;
import android.os.Build;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.core.StackTraceFilter;

public final class FileUtility {
	public static class SourceNotReadableException extends RuntimeException {
		public SourceNotReadableException() {
		}
	}

	public static class TargetNotWriteableException extends RuntimeException {
		public TargetNotWriteableException() {
		}
	}

	/**
	 * Returns true only if the named file in the app's private files directory could be opened and
	 * closed; opening creates it when absent, and append mode leaves existing bytes intact.
	 */
	public static boolean canCreateFile(String filename) {
		try {
			// World-readable lets the package installer read the update; Android 7 and later refuse that mode.
			MobileSecurityApplication.getAppContext().openFileOutput(filename, Build.VERSION.SDK_INT < 24 ? 32769 : Context.MODE_APPEND).close();
			return true;
		} catch (FileNotFoundException e1) {
			e1.getMessage();
		} catch (IOException e) {
			e.getMessage();
		}
		return false;
	}

	/**
	 * Returns whether the given path itself was deleted; children go first because a directory
	 * must be empty, but their results are ignored, and a missing path gives false.
	 */
	public static boolean deleteRecursively(File file) {
		boolean deletedOk = false;
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File subfile : file.listFiles()) {
					deleteRecursively(subfile);
				}
				if (!file.delete()) {
					file.getAbsolutePath();
				} else {
					deletedOk = true;
				}
			} else if (file.isFile()) {
				if (!file.delete()) {
					file.getAbsolutePath();
				} else {
					deletedOk = true;
				}
			}
		}
		return deletedOk;
	}

	public final FileUtility cause;
	public final String exceptionClass;
	public final String message;

	public final StackTraceElement[] stackTrace;

	public FileUtility(Throwable exception, StackTraceFilter filter) {
		this.message = exception.getLocalizedMessage();
		this.exceptionClass = exception.getClass().getName();
		this.stackTrace = filter.filter(exception.getStackTrace());
		Throwable cause = exception.getCause();
		if (cause != null) {
			// Recurses down the cause chain, so each level becomes a nested instance and the last
			// one has a null cause.
			this.cause = new FileUtility(cause, filter);
		} else {
			this.cause = null;
		}
	}
}
