/*
 * Exercises the object from Statistic.getInstance() against a local StatsServer, starting a
 * MainActivity and waiting for its login report before each test. Purchases are checked through
 * the charge.properties counts file. The charge upload, started by attachActivity, is checked
 * through the server's totals, the date saved in the settings preferences and the counts left
 * behind.
 */
package com.renroro.statisticingame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norbelia.island.MainActivity;
import com.norbelia.island.TestWait;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

	private StatsServer server;
	private MainActivity activity;
	private final Statistic statistic = Statistic.getInstance();

	@Before
	public void start() throws Exception {
		// The charge upload's AsyncTask runs as it is executed, so its answer is in when the
		// main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new StatsServer(80);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each test then begins with exactly one login on the server, which
		// loginIsReportedOnceADay relies on.
		TestWait.until(() -> server.getLogins().size() == 1);
	}

	@After
	public void stop() {
		server.stop();
	}

	private Properties counts() throws Exception {
		Properties counts = new Properties();
		try (FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), "charge.properties"))) {
			counts.load(in);
		}
		return counts;
	}

	private String savedDate() {
		// An empty string means no upload has saved a date yet.
		return activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("date", "");
	}

	@Test
	public void purchasesAreCountedPerIdAndEmptyIdsIgnored() throws Exception {
		statistic.statisticInAppPurchase("gold");
		statistic.statisticInAppPurchase("gold");
		statistic.statisticInAppPurchase("gem");
		// The empty and null ids add no entry, so only gold and gem are counted: 2 properties.
		statistic.statisticInAppPurchase("");
		statistic.statisticInAppPurchase(null);
		Properties counts = counts();
		assertEquals(2, counts.size());
		assertEquals("2", counts.getProperty("gold"));
		assertEquals("1", counts.getProperty("gem"));
	}

	@Test
	public void loginIsReportedOnceADay() throws Exception {
		Map<String, String> login = server.getLogins().get(0);
		assertEquals(Config.GPID, login.get("gpid"));
		assertEquals("1.0", login.get("version"));
		// The Config.getImsi fallback, so the test device gives no subscriber id.
		assertEquals("000000", login.get("imsi"));
		statistic.attachActivity(activity);
		// The pause gives a second, unwanted report time to reach the server before the count is
		// checked.
		Thread.sleep(500);
		assertEquals(1, server.getLogins().size());
	}

	@Test
	public void chargeUploadClearsCountsAndSavesDateOnOk() throws Exception {
		statistic.statisticInAppPurchase("gold");
		statistic.statisticInAppPurchase("gold");
		statistic.statisticInAppPurchase("gem");
		statistic.attachActivity(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// The counts sent in one upload, 2 gold and 1 gem, become the server's totals; on the ok
		// answer the date is today's in yyyy-MM-dd and the counts file is left empty.
		assertEquals(Map.of("gold", 2, "gem", 1), server.getTotals(Config.GPID));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), savedDate());
		assertEquals(0, counts().size());
	}

	@Test
	public void chargeUploadKeepsCountsAndDateWithoutServer() throws Exception {
		// With no server the upload fails, so the date stays unset and the gold count of 1 is
		// kept.
		server.stop();
		statistic.statisticInAppPurchase("gold");
		statistic.attachActivity(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", savedDate());
		assertEquals("1", counts().getProperty("gold"));
	}
}
