/*
 * Treats the data as ready once kong.dat exists in the app's files folder. The data is written to
 * kong.dat.tmp and then renamed, so the ready name appears only over a finished copy. load hands
 * this loader and the what to a LoadThread.
 */
package com.renroro.data;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the game's data file out of the package into the app's files on first start; the
 * handler gets the given what once the data is there.
 */
public class DataLoader {

	private static final String DATA_FILE = "kong.dat";

	/**
	 * Static, so one flag covers every DataLoader in the process; load only reads it, and no
	 * method here writes it.
	 */
	static volatile boolean loading = false;

	final Context context;
	final Handler handler;

	public DataLoader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Starts a LoadThread unless a load is already running.
	 */
	public void load(int what) {
		if (!loading) {
			new LoadThread(this, what).start();
		}
	}

	static boolean isReady(Context context) {
		return new File(context.getFilesDir(), DATA_FILE).exists();
	}

	// Copied to a temporary file first: only saveFile gives it the name that isReady looks for.
	static File extractResource(Context context, InputStream in) throws IOException {
		File file = new File(context.getFilesDir(), DATA_FILE + ".tmp");
		// Closing both streams here also closes the caller's stream, even when a read or write
		// throws.
		try (InputStream input = in; FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		return file;
	}

	static void saveFile(Context context, File file) throws IOException {
		// renameTo signals failure by returning false, which becomes an IOException; the .tmp file
		// then stays where it was.
		if (!file.renameTo(new File(context.getFilesDir(), DATA_FILE))) {
			throw new IOException("cannot save " + file);
		}
	}
}
