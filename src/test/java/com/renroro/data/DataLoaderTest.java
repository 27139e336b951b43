/*
 * Drives DataLoader with the Robolectric application context and a main-looper handler that
 * records each what it receives. The cases cover a first copy from the packaged resource, an
 * existing kong.dat left alone while the what is still sent, and a failing copy.
 */
package com.renroro.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norbelia.island.TestWait;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final File data = new File(context.getFilesDir(), "kong.dat");
	private final List<Integer> received = new ArrayList<Integer>();
	/**
	 * Returning add's true tells the Handler the message was handled.
	 */
	private final DataLoader loader = new DataLoader(context,
			new Handler(Looper.getMainLooper(), msg -> received.add(msg.what)));

	@Test
	public void firstLoadCopiesResourceAndSendsWhat() throws Exception {
		loader.load(7);
		// Waiting for loading to drop as well means the thread has finished; the flag is static,
		// so a test that left it true would keep the next load from starting anything.
		TestWait.until(() -> !received.isEmpty() && !DataLoader.loading);
		assertEquals(List.of(7), received);
		byte[] packaged = getClass().getClassLoader().getResourceAsStream("sresources/kong.dat").readAllBytes();
		assertArrayEquals(packaged, Files.readAllBytes(data.toPath()));
	}

	@Test
	public void savedDataIsLeftAsItIs() throws Exception {
		Files.write(data.toPath(), "saved".getBytes(StandardCharsets.UTF_8));
		loader.load(3);
		TestWait.until(() -> !received.isEmpty() && !DataLoader.loading);
		assertEquals(List.of(3), received);
		assertEquals("saved", new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void failedCopySendsNothingAndClearsLoading() throws Exception {
		// A folder where the copy is written makes the copy fail.
		new File(context.getFilesDir(), "kong.dat.tmp").mkdirs();
		// run() instead of start() does the load on the test thread, so the idle below sees any
		// message it posted.
		new LoadThread(loader, 5).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), received);
		assertFalse(DataLoader.loading);
		assertFalse(data.exists());
	}
}
