package com.obvivia.xyecdict;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obvivia.xyecdict.stub.TranslateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: its launcher activity under Robolectric, with the translate
 * service stand-in up. The screen it shows is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Launcher {

	@Test
	public void start() throws Exception {
		HttpServer server = TranslateServer.start();
		try {
			View screen = launch().getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop(0);
		}
	}
}
