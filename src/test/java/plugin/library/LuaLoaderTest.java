/*
 * Robolectric tests of the plugin.library Lua module, run through the stub Corona activity. start
 * writes MAIN plus a script to a temporary file that the activity runs as its main script. lua
 * evaluates an expression in the live runtime. Both idle the main looper, so work posted there,
 * such as events sent to Lua, has run before the assertions. Events land in the Lua global events
 * as "name type code", the code being the event's mpt or permanent_token, which is how the tests
 * see what reached Lua.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.pelvozo.android.sdk.AdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String CONNECT = "it.mediaset.mediasetconnect.android";
	/** Requires the plugin and records each system and adsEvent event in the global events. */
	private static final String MAIN = "lib = require 'plugin.library'\n"
			+ "events = {}\n"
			+ "local function record(e) events[#events + 1] = e.name .. ' ' .. e.type .. ' ' .. tostring(e.mpt or e.permanent_token) end\n"
			+ "Runtime:addEventListener('system', record)\n"
			+ "Runtime:addEventListener('adsEvent', record)\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<CoronaActivity> controller;

	/** Launches the Corona activity on MAIN followed by script, and lets the main looper run. */
	private CoronaActivity start(String script, String token) throws Exception {
		File main = folder.newFile();
		Files.write(main.toPath(), (MAIN + script).getBytes());
		System.setProperty("corona.main", main.getPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class);
		if (token != null) {
			intent.putExtra("permanent_token", token);
		}
		// setup() takes the activity through create, start and resume; a given token travels as
		// the permanent_token extra.
		controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a Lua expression in the runtime, lets the main looper run, and returns its value as a string. */
	private String lua(String expression) {
		// Pushes the expression as a returned value and keeps one result; LuaState.toString gives
		// null for anything but a string or number, so expressions of other types are wrapped in
		// tostring.
		LuaState L = controller.get().getRuntime().getLuaState();
		L.load(new ByteArrayInputStream(("return " + expression).getBytes()), "=test");
		L.call(0, 1);
		String value = L.toString(-1);
		L.pop(1);
		idle();
		return value;
	}

	private String events() {
		return lua("table.concat(events, ', ')");
	}

	private AdView adView(int index) {
		return (AdView) controller.get().getOverlayView().getChildAt(index);
	}

	@After
	public void destroy() {
		// Also called in the middle of a test; the stub then clears the runtime listeners, so the
		// next start begins with none.
		if (controller != null) {
			controller.destroy();
		}
	}

	@Test
	public void requireGivesTheNineFunctions() throws Exception {
		start("", null);
		assertEquals("init,launchConnect,removeAllBanner,show,showBanner,showInterstitial,showPoweredBy,showSplashPage,showVideoSponsor",
				lua("(function() local t = {} for k, v in pairs(lib) do if type(v) == 'function' then t[#t + 1] = k end end"
						+ " table.sort(t) return table.concat(t, ',') end)()"));
		// require hands back the very table stored in package.loaded.
		assertEquals("true", lua("tostring(package.loaded['plugin.library'] == lib)"));
	}

	@Test
	public void startSendsTheLaunchTokenToSystemListeners() throws Exception {
		start("", "token-1");
		// The launch sends one system event of type sso carrying the intent's permanent_token, or
		// nil when the intent has none.
		assertEquals("system sso token-1", events());
		destroy();
		start("", null);
		assertEquals("system sso nil", events());
	}

	@Test
	public void adEventsReachLuaOnlyAfterInit() throws Exception {
		start("lib.show()", null);
		// show before init produces no adsEvent; after lib.init the same call reports
		// closedByNoAdv with the phone banner code.
		assertEquals("system sso nil", events());
		lua("lib.init(function() end)");
		lua("lib.show()");
		assertEquals("system sso nil, adsEvent closedByNoAdv rti_ga_aua_andro_pa_u", events());
	}

	@Test
	public void launchConnectStartsTheConnectAppWithTheToken() throws Exception {
		ComponentName connect = new ComponentName(CONNECT, CONNECT + ".Main");
		// The connect app is found through its launcher activity, so the test registers both the
		// activity and a MAIN/LAUNCHER filter.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(connect);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(connect, filter);
		CoronaActivity activity = start("lib.launchConnect('token-2')", null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(connect, started.getComponent());
		assertEquals("token-2", started.getStringExtra("permanent_token"));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
	}

	@Test
	public void launchConnectOpensTheStorePageWithoutTheAppAndNeedsAToken() throws Exception {
		CoronaActivity activity = start("lib.launchConnect('token-3')", null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Without the connect app installed, launchConnect opens its store page with ACTION_VIEW
		// instead.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=" + CONNECT, started.getDataString());
		// Called with no token, it raises a Lua error and starts nothing.
		assertTrue(lua("select(2, pcall(lib.launchConnect))").contains("bad argument #1 (string expected, got nil)"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void exitReleasesTheListenerReference() throws Exception {
		start("lib.init(function() end)", null);
		LuaState L = controller.get().getRuntime().getLuaState();
		// lib.init keeps the listener as a registry reference, and the stub's ref takes the lowest
		// free integer key, so the first reference is 1; after destroy that key holds no function,
		// so onExiting dropped the reference.
		L.rawGet(LuaState.REGISTRYINDEX, 1);
		assertTrue(L.isFunction(-1));
		controller.destroy();
		// Set to null so the @After method does not destroy the activity a second time.
		controller = null;
		L.rawGet(LuaState.REGISTRYINDEX, 1);
		assertFalse(L.isFunction(-1));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void showAddsA320By50DpBannerAndUpdatesIt() throws Exception {
		start("lib.init(function() end)\nlib.show()", null);
		assertEquals(1, controller.get().getOverlayView().getChildCount());
		AdView adView = adView(0);
		assertEquals("rti_ga_aua_andro_pa_u", adView.getMpt());
		// xhdpi has density 2, so the 320 by 50 dp banner is 640 by 100 px.
		assertEquals(640, adView.getLayoutParams().width);
		assertEquals(100, adView.getLayoutParams().height);
		// With no ad to serve, the AdView logs the ids it asked with, and Lua gets closedByNoAdv.
		assertEquals("no ad for cid 21 mpo sdk_avantiunaltronew_android mpt rti_ga_aua_andro_pa_u",
				ShadowLog.getLogsForTag("AdView").get(0).msg);
		assertEquals("system sso nil, adsEvent closedByNoAdv rti_ga_aua_andro_pa_u", events());
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp")
	public void showBannerScalesToTheScreenHeightAndChecksItsArguments() throws Exception {
		start("lib.showBanner(0, 0, 160, 25)", null);
		AdView adView = adView(0);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
		assertEquals("rti_ga_aua_andro_pa_u", adView.getMpt());
		// On this 320 by 640 dp screen the requested size doubles: 160 by 25 becomes 320 by 50 px,
		// placed bottom-centre.
		assertEquals(320, params.width);
		assertEquals(50, params.height);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
		// A missing height or a non-number y raises a bad argument error, and neither call adds a
		// view.
		assertTrue(lua("select(2, pcall(lib.showBanner, 0, 0, 160))").contains("bad argument #4 (number expected, got nil)"));
		assertTrue(lua("select(2, pcall(lib.showBanner, 0, 'x', 160, 25))").contains("bad argument #2"));
		assertEquals(1, controller.get().getOverlayView().getChildCount());
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp")
	public void showPoweredByUsesThePoweredByCodes() throws Exception {
		start("lib.showPoweredBy(0, 0, 320, 32)", null);
		assertEquals("rti_ga_aua_andro_ai_u", adView(0).getMpt());
		// The same doubling applies here: 320 by 32 becomes 640 by 64.
		assertEquals(640, adView(0).getLayoutParams().width);
		assertEquals(64, adView(0).getLayoutParams().height);
	}

	@Test
	public void fullScreenAdsFillTheOverlayWithTheirCodes() throws Exception {
		start("lib.showInterstitial()\nlib.showSplashPage()\nlib.showVideoSponsor()", null);
		// Interstitial, splash page and video sponsor each cover the whole overlay, in call order.
		String[] mpts = {"rti_ga_aua_andro_ax_u", "rti_ga_aua_andro_af_u", "rti_ga_aua_andro_avs_u"};
		for (int i = 0; i < mpts.length; i++) {
			assertEquals(mpts[i], adView(i).getMpt());
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView(i).getLayoutParams().width);
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView(i).getLayoutParams().height);
		}
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void aTabletDisplayPicksTheTabletCodes() throws Exception {
		start("lib.show()\nlib.showInterstitial()\nlib.showSplashPage()\nlib.showVideoSponsor()\nlib.showBanner(0, 0, 1, 1)\nlib.showPoweredBy(0, 0, 1, 1)", null);
		// On a large mdpi screen both show and showBanner use the tablet pt code, and the mpo
		// switches to its tablet form.
		String[] mpts = {"rti_ga_aua_tandr_pt_u", "rti_ga_aua_tandr_gx_u", "rti_ga_aua_tandr_gf_u",
				"rti_ga_aua_tandr_tvs_u", "rti_ga_aua_tandr_pt_u", "rti_ga_aua_tandr_gs_u"};
		for (int i = 0; i < mpts.length; i++) {
			assertEquals(mpts[i], adView(i).getMpt());
		}
		assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.contains("mpo sdk_avantiunaltronew_tabletandroid "));
	}

	@Test
	public void closingAFullScreenAdRemovesItAndTellsLua() throws Exception {
		start("lib.init(function() end)\nlib.showBanner(0, 0, 320, 50)\nlib.showSplashPage()", null);
		// Closing the splash page removes it, leaves the banner below it and sends onClose with
		// the splash code.
		adView(1).getAdListener().onClose();
		idle();
		assertEquals(1, controller.get().getOverlayView().getChildCount());
		assertEquals("rti_ga_aua_andro_pa_u", adView(0).getMpt());
		assertEquals("system sso nil, adsEvent onClose rti_ga_aua_andro_af_u", events());
		lua("lib.showBanner(0, 0, 320, 50)");
		// With no full-screen ad left, onClose from a banner's listener removes nothing and sends
		// nothing.
		adView(1).getAdListener().onClose();
		idle();
		assertEquals(2, controller.get().getOverlayView().getChildCount());
		assertEquals("system sso nil, adsEvent onClose rti_ga_aua_andro_af_u", events());
		// A banner shown after the interstitial does not keep it from closing.
		lua("lib.showInterstitial()");
		lua("lib.showBanner(0, 0, 320, 50)");
		// Index 3 is the later banner, yet its listener's onClose removes the interstitial at
		// index 2 and reports its ax code, leaving both banners in place.
		adView(3).getAdListener().onClose();
		idle();
		assertEquals(3, controller.get().getOverlayView().getChildCount());
		assertEquals("rti_ga_aua_andro_pa_u", adView(2).getMpt());
		assertEquals("system sso nil, adsEvent onClose rti_ga_aua_andro_af_u, adsEvent onClose rti_ga_aua_andro_ax_u", events());
	}

	@Test
	public void removeAllBannerRemovesOnlyTheAdViews() throws Exception {
		CoronaActivity activity = start("lib.show()\nlib.showInterstitial()", null);
		View other = new View(activity);
		// A plain view placed between the two ad views must survive removeAllBanner.
		activity.getOverlayView().addView(other, 1);
		lua("lib.removeAllBanner()");
		assertEquals(1, activity.getOverlayView().getChildCount());
		assertEquals(other, activity.getOverlayView().getChildAt(0));
	}

	@Test
	public void sdkEventsReachLuaWithTheCurrentCode() throws Exception {
		start("lib.init(function() end)\nlib.showVideoSponsor()", null);
		adView(0).getAdListener().onNotifySoundOn();
		adView(0).getAdListener().onNotifySoundOff();
		adView(0).getAdListener().onAdSkippedByFreq();
		// After idle, each SDK callback reaches Lua as an adsEvent named soundOn, soundOff or
		// lockedByFreq, with the video sponsor's code.
		idle();
		assertEquals("system sso nil, adsEvent soundOn rti_ga_aua_andro_avs_u, adsEvent soundOff rti_ga_aua_andro_avs_u,"
				+ " adsEvent lockedByFreq rti_ga_aua_andro_avs_u", events());
	}
}
