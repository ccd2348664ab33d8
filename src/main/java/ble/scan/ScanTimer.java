/*
 * Gives every scan a ten-second limit. start posts a timeout to the main looper that calls stop,
 * and stop clears the scanning flag and any pending timeout. A start while already scanning
 * removes the old timeout first, so the limit restarts from ten seconds.
 */
package ble.scan;

import android.content.Context;
import android.os.Handler;

public abstract class ScanTimer implements Scanner {

	private final Handler handler;
	private Runnable timeoutTask;
	protected boolean scanning = false;

	public ScanTimer(Context context) {
		handler = new Handler(context.getMainLooper());
		timeoutTask = new Runnable() {
			public void run() {
				ScanTimer.this.stop();
			}
		};
	}

	public void start() {
		if (scanning) {
			handler.removeCallbacks(timeoutTask);
		}
		scanning = true;
		handler.postDelayed(timeoutTask, 10000L);
	}

	public void stop() {
		scanning = false;
		handler.removeCallbacks(timeoutTask);
	}

}
