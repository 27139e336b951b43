/*
 * Starts MainActivity with a local StatsServer running and checks both start-up effects: the
 * status text reaches "Data ready" with kong.dat written, and exactly one login report arrives
 * carrying Config.GPID.
 */
package com.norbelia.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.renroro.statisticingame.Config;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private StatsServer server;

	@Before
	public void startServer() throws Exception {
		server = new StatsServer(80);
	}

	@After
	public void stopServer() {
		// Stopping after each test frees port 80 for the next test's server.
		server.stop();
	}

	@Test
	public void startLoadsDataAndReportsLogin() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The status TextView is the content view's only child, since onCreate sets it with
		// setContentView.
		TextView status = (TextView) content.getChildAt(0);
		TestWait.until(() -> status.getText().toString().equals("Data ready"));
		assertTrue(new File(activity.getFilesDir(), "kong.dat").isFile());
		TestWait.until(() -> server.getLogins().size() == 1);
		assertEquals(Config.GPID, server.getLogins().get(0).get("gpid"));
	}
}
