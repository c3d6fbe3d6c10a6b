/*
 * Runs the app's first start end to end in one test. It mounts storage, puts whatever a newly
 * started CloudServer returns into the evvonor.server property, launches the launcher activity and
 * confirms the first shown dialog with its positive button. It then runs the main looper until the
 * map list has an adapter, paints the window into target/start.png and prints each listed map's
 * name. Last, it checks for the help row, the stored EULA flag, the cloud and meister folders, the
 * style file and the version in the footer.
 */
package net.evvonor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.evvonor.cloud.CloudServer;
import net.evvonor.license.R;
import net.evvonor.models.ResourceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part (storage, the stand-in server, the launcher), accepts the EULA
 * as a user would, waits for the first scan, saves target/start.png and prints the map list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Host.mount();
		// The property is set before the launch, so the app can read it when it starts.
		System.setProperty("evvonor.server", new CloudServer().start());
		final Activity list = Host.launch();
		((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> Host.mapList(list).getAdapter() != null);

		View window = list.getWindow().getDecorView();
		// The class asks for native graphics mode, which makes this draw put real pixels into the
		// bitmap before it is saved as PNG.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target", "start.png")))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ListAdapter rows = Host.mapList(list).getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
		{
			// Each adapter item is cast to ResourceModel, so a row of any other type ends the test
			// with a ClassCastException.
			shown.append(((ResourceModel) rows.getItem(i)).getName()).append('\n');
		}
		System.out.println("Maps listed:\n" + shown);
		assertTrue(shown.toString().contains("How to use"));
		assertTrue(Host.prefs().getBoolean("eulaAccepted", false));
		assertTrue(new File(App.cloudPath).isDirectory() && new File(App.meisterPath).isDirectory());
		assertTrue(new File(App.stylePath).isFile());
		assertTrue(((TextView) list.findViewById(R.id.MainFooter)).getText().toString().contains("v1.0"));
	}
}
