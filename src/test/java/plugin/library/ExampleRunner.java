/*
 * Builds the stub CoronaActivity with create() alone, so onCreate runs the main script before the
 * overlay listener is attached. Views added while the script runs are not printed and appear only
 * in the closing total, while views added by work posted to the main looper are printed as it
 * idles. Started activities are then drained from the shadow queue until it answers null, and
 * destroy lets the runtime listeners see the exit.
 */
package plugin.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaActivity;
import com.pelvozo.android.sdk.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs a Corona app's main script (-Dcorona.main, examples/main.lua by default) as the host would,
 * launched with -Dpermanent_token when given, and prints the ad views and the activities it starts.
 * Not part of the default test run: mvn test -Dtest=ExampleRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	private static String describe(View view) {
		// Reads the mpt and layout size of an ad view; every other view prints its toString.
		return view instanceof AdView
				? "ad view mpt " + ((AdView) view).getMpt() + " width " + view.getLayoutParams().width + " height " + view.getLayoutParams().height
				: view.toString();
	}

	@Test
	public void run() {
		// Writes the property back so that CoronaActivity, which would fall back to main.lua,
		// reads examples/main.lua when no path is given.
		System.setProperty("corona.main", System.getProperty("corona.main", "examples/main.lua"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class);
		if (System.getProperty("permanent_token") != null) {
			intent.putExtra("permanent_token", System.getProperty("permanent_token"));
		}
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, intent).create();
		CoronaActivity activity = controller.get();
		activity.getOverlayView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				System.out.println("overlay: added " + describe(child));
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				System.out.println("overlay: removed " + describe(child));
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("overlay: " + activity.getOverlayView().getChildCount() + " views left");
		for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
			System.out.println("started activity: action " + started.getAction() + ", data " + started.getDataString()
					+ ", package " + started.getPackage() + ", extras " + started.getExtras());
		}
		controller.destroy();
	}
}
