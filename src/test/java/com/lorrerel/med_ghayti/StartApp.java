package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, which is its host here, and does the Android host's part and
 * no more: launches the screen named by -Dactivity (default Audio620546) through its launcher
 * entry, lets its services bind and run and its looper turn, then prints the screen's texts and
 * writes a picture of it to target/. Not a test (its name matches none of surefire's patterns):
 *
 *     java stubs/MediaServer.java &      (the remote tracks, at 127.0.0.1:8765)
 *     mvn -B test -Dtest=StartApp -Dactivity=Audio620546
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "Audio620546");

		Intent launcher = null;
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
		{
			ActivityInfo activity = info.activityInfo;
			if (activity.name.endsWith("." + name))
			{
				launcher = new Intent(main).setClassName(activity.packageName, activity.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		assertNotNull("no launcher entry " + name, launcher);

		ServiceHost host = new ServiceHost();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		host.run();

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getTitle());
		print(root);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	// Every shown text on the screen, in layout order, with its view id.
	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
		{
			String id = (view.getId() != View.NO_ID) ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(id + ": " + ((TextView) view).getText());
		}
		else if ((view instanceof ImageButton) && (view.getId() != View.NO_ID))
		{
			System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + "]");
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i));
			}
		}
	}
}
