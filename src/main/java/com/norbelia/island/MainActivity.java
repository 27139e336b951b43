/*
 * Shows a loading text, attaches the activity to Statistic.getInstance() and starts a DataLoader.
 * The handler sets the text to "Data ready" only for a message whose what equals the value passed
 * to load.
 */
package com.norbelia.island;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.renroro.data.DataLoader;
import com.renroro.statisticingame.Statistic;

public class MainActivity extends Activity {

	private static final int DATA_READY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView status = new TextView(this);
		status.setText("Loading data...");
		setContentView(status);
		Statistic.getInstance().attachActivity(this);
		// Built on the main looper, so setText runs on the UI thread whichever thread sends the
		// message.
		new DataLoader(this, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DATA_READY) {
					status.setText("Data ready");
				}
			}
		}).load(DATA_READY);
	}
}
