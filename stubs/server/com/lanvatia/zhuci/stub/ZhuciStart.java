/*
 * Drives one launch from start to finish. The backend is stopped in a finally block even if
 * launching or drawing throws. The main looper is drained every 50 ms until the engine status is
 * no longer negative or ten seconds pass, then drained once more. The decor view is then measured
 * and laid out at a fixed 720 by 1280 before it is drawn.
 */
package com.lanvatia.zhuci.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvatia.zhuci.ZhuciMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, against the backend stand-in (run only by
 * `mvn -q test -Pstart`): starts BackendServer on a free port, points the app at it (System
 * property zhuci.server) and the speech SDK stand-in's microphone at stubs/sdk/mic.wav (unless
 * aiengine.mic is already set), launches ZhuciMainActivity as Android would, waits for the speech
 * engine to initialise, then draws the screen into target/zhuci-start.png and prints the path, the
 * tab labels and the engine status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZhuciStart {

	private static final int WIDTH = 720;
	private static final int HEIGHT = 1280;
	private static final long ENGINE_TIMEOUT_MS = 10000;

	@Test
	public void start() throws Exception {
		BackendServer backend = BackendServer.start(0);
		try {
			System.setProperty("zhuci.server", backend.address());
			if (System.getProperty("aiengine.mic") == null) {
				System.setProperty("aiengine.mic", new File("stubs/sdk/mic.wav").getAbsolutePath());
			}
			System.out.println("backend: " + backend.address());

			ZhuciMainActivity activity = Robolectric.buildActivity(ZhuciMainActivity.class).setup().get();

			// The engine starts on a worker thread and reports on the main looper.
			long deadline = System.currentTimeMillis() + ENGINE_TIMEOUT_MS;
			while (ZhuciMainActivity.getEngineStatus() < 0 && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			shadowOf(Looper.getMainLooper()).idle();

			View decor = activity.getWindow().getDecorView();
			decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, WIDTH, HEIGHT);
			Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/zhuci-start.png");
			png.getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}

			System.out.println("screen: " + png.getAbsolutePath());
			System.out.println("tabs: " + tabLabels(decor));
			int status = ZhuciMainActivity.getEngineStatus();
			System.out.println("speech engine status: " + status + " (" + describe(status) + ")");
		} finally {
			backend.stop();
		}
	}

	private static List<String> tabLabels(View decor) {
		List<String> labels = new ArrayList<String>();
		View tabs = decor.findViewById(android.R.id.tabs);
		if (tabs instanceof ViewGroup) {
			ViewGroup bar = (ViewGroup) tabs;
			for (int i = 0; i < bar.getChildCount(); i++) {
				View title = bar.getChildAt(i).findViewById(android.R.id.title);
				if (title instanceof TextView) {
					labels.add(((TextView) title).getText().toString());
				}
			}
		}
		return labels;
	}

	private static String describe(int status) {
		switch (status) {
			case -2:
				return "not started";
			case -1:
				return "still initialising";
			case 0:
				return "ready";
			case 1:
				return "failed to initialise";
			default:
				return "unknown";
		}
	}
}
