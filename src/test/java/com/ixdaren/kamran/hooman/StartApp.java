package com.ixdaren.kamran.hooman;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: starts the app as Android would, under Robolectric, and prints the titles
 * that its list shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestHost.reset();
		TestHost.bindableCacheService();

		// The manifest's launcher activity, started with the launcher's intent
		Intent launch = TestHost.app().getPackageManager().getLaunchIntentForPackage(TestHost.app().getPackageName());
		Audio271328 activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Audio271328.class), launch).setup().get();
		TestHost.runStartedServices();

		ListAdapter titles = activity.getListAdapter();
		for (int i = 0; i < titles.getCount(); i++) {
			System.out.println(titles.getItem(i));
		}
	}
}
