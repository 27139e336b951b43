/*
 * Worker thread that makes sure the owner's data file is in place and then sends the given message
 * code to the owner's handler, setting the static DataLoader.loading flag while it runs.
 */
package com.renroro.data;

import java.io.File;

final class LoadThread extends Thread {

	private final int what;
	final DataLoader owner;

	LoadThread(DataLoader loader, int what) {
		super();
		this.owner = loader;
		this.what = what;
	}

	@Override
	public final void run() {
		DataLoader.loading = true;
		if (DataLoader.isReady(owner.context)) {
			owner.handler.sendEmptyMessage(what);
		} else {
			try {
				// 从安装包资源中取出数据文件并保存
				File file = DataLoader.extractResource(
						owner.context,
						owner.context.getClassLoader()
								.getResourceAsStream("sresources/kong.dat"));
				DataLoader.saveFile(owner.context, file);
				owner.handler.sendEmptyMessage(what);
			} catch (Exception e) {
				// If extracting or saving fails, no message is sent, but loading is still reset
				// below.
				e.printStackTrace();
			}
		}
		DataLoader.loading = false;
	}
}
