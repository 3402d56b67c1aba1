/*
 * Shows ads from an ad SDK and launches a companion app, all on behalf of Lua code in a Corona
 * app. On require, invoke registers wrapper functions that forward to methods of this one loader
 * instance. Each show method posts a runnable to the UI thread. That runnable picks phone or
 * tablet codes, builds an AdView and adds it to the activity's overlay view. SDK callbacks go to
 * one shared AdListener, built by init, which reports back through sendRuntimeEvent; views made
 * before init get the still-null listener, and currentMpt and currentFullScreenMpt carry state
 * between the show runnables and those callbacks.
 */
package plugin.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.pelvozo.android.sdk.AdListener;
import com.pelvozo.android.sdk.AdView;
import com.pelvozo.android.sdk.mraid.BannerSizeProperties;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import it.mediaset.auaarcade.CoronaApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("all")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * init checks the Lua listener against this name, but dispatched events take their name from
	 * the "name" parameter, or "adsEvent" when it is absent.
	 */
	private static final String EVENT_NAME = "pluginlibraryevent";
	/**
	 * Stays null until init runs; after that, one instance is handed to every AdView created.
	 */
	private AdListener adListener = null;
	/**
	 * Set in onStarted and read by sendRuntimeEvent; an event sent before then fails with a
	 * NullPointerException, which the outer catch there prints, and the event is dropped.
	 */
	private CoronaRuntime myRuntime;
	/**
	 * Phone codes, one per ad format, used when isTablet is false; each show method passes one of
	 * them to AdView as its last argument.
	 */
	private static final String MPT_SPLASHPAGE = "rti_ga_aua_andro_af_u";
	private static final String MPT_VIDEOSPONSOR = "rti_ga_aua_andro_avs_u";
	private static final String MPT_POWEREDBY = "rti_ga_aua_andro_ai_u";
	private static final String MPT_BANNER = "rti_ga_aua_andro_pa_u";
	private static final String MPT_INTERSTITIAL = "rti_ga_aua_andro_ax_u";

	/**
	 * Tablet counterparts of the codes above, used when isTablet is true; onClose recognises the
	 * full-screen codes from both sets.
	 */
	private static final String MPT_SPLASHPAGE_TABLET = "rti_ga_aua_tandr_gf_u";
	private static final String MPT_VIDEOSPONSOR_TABLET = "rti_ga_aua_tandr_tvs_u";
	private static final String MPT_POWEREDBY_TABLET = "rti_ga_aua_tandr_gs_u";
	private static final String MPT_BANNER_TABLET = "rti_ga_aua_tandr_pt_u";
	private static final String MPT_INTERSTITIAL_TABLET = "rti_ga_aua_tandr_gx_u";

	/**
	 * Code of the most recently shown ad of any format; listener callbacks copy it into the "mpt"
	 * field of their events. removeAllBanner resets it to null, and so does removeBanner when the
	 * closed code matches it.
	 */
	private String currentMpt = null;
	/** The code of the last full-screen ad shown, which onClose removes; null once it is closed. */
	private String currentFullScreenMpt = null;
	/**
	 * Chosen together with currentMpt in every show method, and used only as an AdView constructor
	 * argument.
	 */
	private String currentMpo = null;

	/**
	 * Phone and tablet values for currentMpo, selected by isTablet.
	 */
	private static final String MPO = "sdk_avantiunaltronew_android";
	private static final String MPO_TABLET = "sdk_avantiunaltronew_tabletandroid";
	
	/**
	 * Passed unchanged as the second AdView constructor argument for every ad.
	 */
	private static final String CID = "21";

	/**
	 * Computed once in the constructor and never changed afterwards; it selects every code pair.
	 */
	private boolean isTablet = false;
	/**
	 * Pixel size of the default display; screenHeight is the base that showBanner and
	 * showPoweredBy scale from.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
     * Lua registry ID of the listener passed to init().
		*/
	private int fListener;

	/**
	 * Registers for runtime events and then classifies the device from the physical size of the
	 * default display. It uses the application context, so it does not depend on an activity
	 * existing yet.
	 */
	public LuaLoader() {
		fListener = -1;
		// Set up this plugin to listen for Corona runtime events.
		CoronaEnvironment.addRuntimeListener(this);
		
		
		
		Context context = CoronaApplication.getAppContext();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Fills size with the display size in pixels as getSize reports it. That is stored
		// separately from the metrics read below.
		display.getSize(size);
		screenWidth= size.x;
		screenHeight = size.y;
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		  
		display.getMetrics(metrics);
	    int width  = metrics.widthPixels;
	    int height = metrics.heightPixels;

	    float widthDpi = metrics.xdpi;
	    float heightDpi = metrics.ydpi;
	    // Pixels divided by dots per inch gives inches. For example, 1080 px at xdpi 480 is 2.25
	    // in, and 1920 px at ydpi 480 is 4.0 in, so the diagonal is sqrt(5.06 + 16) ≈ 4.59 and the
	    // device is a phone. A 1200 x 1920 screen at 213 dpi gives 5.63 by 9.01 in, a diagonal of
	    // about 10.6, so it is a tablet.
	    float widthInches = width / widthDpi;
	    float heightInches = height / heightDpi;
	    double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
	   
	    System.out.println("ORAZIO: dimensioni in pollici " + diagonalInches);
	    
	    // Devices with a diagonal of 7 inches or more are treated as tablets
	    if (diagonalInches >= 7){
	    	System.out.println("ORAZIO: Il dispositivo \u00e8 un tablet");
	    	isTablet = true;
	    } else {
	    	System.out.println("ORAZIO: Il dispositivo \u00e8 un phone");
	    	isTablet = false;
	    }
	}

	/**
	 * Called by Lua require; it binds each wrapper's getName string to its method in a single
	 * library table.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(), 
				new ShowWrapper(),
				new ShowBannerWrapper(),
				new ShowPoweredByWrapper(),
				new ShowInterstitialWrapper(),
				new ShowSplashPageWrapper(),
				new ShowVideoSponsorWrapper(), 
				new RemoveAllBannerWrapper(),
				new LaunchConnectWrapper()};
		// Index 1 holds the module name that require was called with. The table is registered
		// under that name and left on the stack for the return below.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		
	
		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}
	
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Nothing to do here for this plugin.
	}

	/**
	 * Runs once the runtime has started. It sends one "sso" event to Lua, carrying the
	 * permanent_token extra from the intent that launched the activity when that extra exists.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
		myRuntime = runtime;
		//Qui posso gestire la gestione del pt, passato come intent se il plugin viene richiamato tramite myapp su android
	
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
								
												
			// Reads from the activity's current intent, which is the intent the companion app
			// fills when it starts this app with a token.
			String pt = activity.getIntent().getStringExtra("permanent_token");
			// Logs only whether the token is present, never its value.
			System.err.println("ORAZIOAUA\n\n\n\n\n\n\n\n\n" + (pt != null ? "permanent_token received" : "no permanent_token") + "\n\n\n\n\n\n\n\n\n\n\n");
			
			Map<String, String> parameters = new HashMap<String,String>();
			
			// The token is left out when the activity was not started with this extra, so Lua sees
			// nil. The "system" name routes the event to Lua "system" listeners instead of "adsEvent".
			if (pt != null){
				parameters.put("permanent_token", pt);
			}
			parameters.put("name", "system");
			
			this.sendRuntimeEvent("sso", parameters);
			
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		// Nothing to do here for this plugin.
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		// Nothing to do here for this plugin.
	}

	/**
	 * Releases the registry reference that init took; -1 marks that no listener is held.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = -1;
	}

	/**
	 * Each wrapper class pairs the Lua-visible name returned by getName with a call to the loader
	 * method of the same purpose. The outer LuaLoader.this keeps shared fields such as adListener
	 * in one place.
	 */
	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.init(L);
		}
	}

	private class ShowWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.show(L);
		}
	}
	
	private class ShowBannerWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showBanner";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.showBanner(L);
		}
	}
	
	private class ShowPoweredByWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showPoweredBy";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.showPoweredBy(L);
		}
	}
	
	private class ShowInterstitialWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showInterstitial";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.showInterstitial(L);
		}
	}
	
	private class ShowSplashPageWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showSplashPage";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.showSplashPage(L);
		}
	}
	
	private class ShowVideoSponsorWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showVideoSponsor";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.showVideoSponsor(L);
		}
	}
	
	private class RemoveAllBannerWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "removeAllBanner";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.removeAllBanner(L);
		}
	}
	
	/**
	 * Exposed to Lua as launchConnect(token), which needs one string argument.
	 */
	private class LaunchConnectWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "launchConnect";
		}
	
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.launchConnect(L);
		}
	}

	/**
     * 
		* This corresponds to the "init()" function call in the Lua API exposed by this plugin.
     * 
     * [Lua] init( listener )
     * 
     * - listener (function): A listener for "pluginlibraryevent" events; a reference to it is kept in the Lua registry.
     * 
     */
	@SuppressWarnings("unchecked")
	public int init(final LuaState L) {
		
		// Set up the listener that the application uses to respond to events raised by this plugin
		int listenerIndex = 1;
		// A reference is taken only when argument 1 is a function or a table listener for
		// EVENT_NAME; any other value leaves fListener as it was.
		if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) ) {
			fListener = CoronaLua.newRef( L, listenerIndex );
		}
		// Runs whether or not a listener was given, and replaces the shared listener. Views
		// created earlier keep the instance they were handed.
		initAdListener();
		
		return 0;
	}
	
	
	/**
	 * Shows a fixed 320 x 50 dp banner and reads no Lua arguments. The work is posted to the UI
	 * thread, so the call returns before the view exists.
	 */
	public int show(LuaState L) {
		
		
		Runnable runnable = new Runnable() {
			public void run() {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity != null) {
					Resources r = activity.getResources();
					// Converts dp to pixels with the display density; at density 3.0 this gives
					// 960 x 150 px.
					Float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());
					Float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
					
					if (!isTablet){
						currentMpo =   MPO;
					    currentMpt =  MPT_BANNER;		
					} else {
						currentMpo =   MPO_TABLET;
					    currentMpt =   MPT_BANNER_TABLET;
					}
					
					System.out.println("ORAZIO: currentMpo " + currentMpo + " currentMpt " + currentMpt);
					
					AdView adView = new AdView(activity, CID, currentMpo,  currentMpt);
					adView.setAdListener(adListener);
					adView.setLogLevel(AdView.LogLevel.Debug);
					// Plain ViewGroup.LayoutParams carry no gravity, so the overlay places the
					// view by its own default rules.
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthPx.intValue(), heightPx.intValue());
					adView.setLayoutParams(params);
					adView.requestLayout();
				    activity.getOverlayView().addView(adView);
				    // This is the only show method that calls update after adding the view.
				    adView.update();
				}
			}
		}; 
		   
		this.postOnUiThread(runnable);
									
		return 0;
	}
	
	
	 /**
	  * Size comes from arguments 3 and 4, scaled to the screen height; arguments 1 and 2 are only
	  * logged. checkInteger raises a Lua error if any of the four is not a number, before anything
	  * is posted.
	  */
	 public int showBanner(LuaState L) { 
		 int xl =  L.checkInteger(1);
		 int yl =  L.checkInteger(2);
		 final int wl =  L.checkInteger(3);
		 final int hl =  L.checkInteger(4);
		 
		 System.out.println("ORAZIO VALORI PASSATI AL PLUGIN: " + xl  + " " + yl  + " " + wl  + " " + hl + " ");
		 
		 Runnable runnable = new Runnable() {
				public void run() {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity != null) {
						// Sizes are scaled from a 320-unit reference to the screen height
						Float widthPx = new Float(wl*1.0/320*screenHeight);
						Float heightPx = new Float(hl*1.0/320*screenHeight);
						
						if (!isTablet){
							currentMpo =   MPO;
						    currentMpt =  MPT_BANNER;		
						} else {
							currentMpo =   MPO_TABLET;
						    currentMpt =   MPT_BANNER_TABLET;
						}
						
						System.out.println("ORAZIO: currentMpo " + currentMpo + " currentMpt " + currentMpt + " widthPx " + widthPx.intValue() + " heightPx "+ heightPx.intValue());
						
						AdView adView = new AdView(activity, CID, currentMpo,  currentMpt);
						adView.setAdListener(adListener);
						adView.setLogLevel(AdView.LogLevel.Debug);
						// Unlike show, these FrameLayout params pin the view to the bottom centre
						// of the overlay.
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx.intValue(), heightPx.intValue(), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
						adView.setLayoutParams(params);
						adView.requestLayout();
					    activity.getOverlayView().addView(adView);
					}
				}
			}; 
		this.postOnUiThread(runnable);

		return 0;
		 
	 }
	 
	 /**
	  * Same argument checks, sizing and bottom-centre placement as showBanner, but it uses the
	  * POWEREDBY codes. It does not set currentFullScreenMpt, so onClose leaves it in place.
	  */
	 public int showPoweredBy(LuaState L) { 
		 int xl =  L.checkInteger(1);
		 int yl =  L.checkInteger(2);
		 final int wl =  L.checkInteger(3);
		 final int hl =  L.checkInteger(4);
		 
		 System.out.println("ORAZIO (POWEREDBY) VALORI PASSATI AL PLUGIN: " + xl  + " " + yl  + " " + wl  + " " + hl + " ");
		 
		 Runnable runnable = new Runnable() {
				public void run() {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity != null) {
						Float widthPx = new Float(wl*1.0/320*screenHeight);
						Float heightPx = new Float(hl*1.0/320*screenHeight);
						
						if (!isTablet){
							currentMpo =   MPO;
						    currentMpt =   MPT_POWEREDBY;		
						} else {
							currentMpo =   MPO_TABLET;
						    currentMpt =   MPT_POWEREDBY_TABLET;
						}
						
						System.out.println("ORAZIO: currentMpo " + currentMpo + " currentMpt " + currentMpt + " widthPx " + widthPx.intValue() + " heightPx "+ heightPx.intValue());
						
						AdView adView = new AdView(activity, CID, currentMpo,  currentMpt);
						adView.setAdListener(adListener);
						adView.setLogLevel(AdView.LogLevel.Debug);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx.intValue(), heightPx.intValue(), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
						adView.setLayoutParams(params);
						adView.requestLayout();
					    activity.getOverlayView().addView(adView);
					}
				}
			}; 
		this.postOnUiThread(runnable);

		return 0;
		 
	 }
	 
	 /**
	  * Adds a full-screen view with MATCH_PARENT in both directions. It records its code in
	  * currentFullScreenMpt so that a later onClose callback can find and remove it.
	  */
	 public int showInterstitial(LuaState L) { 
		 Runnable runnable = new Runnable() {
				public void run() {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity != null) {
						if (!isTablet){
							currentMpo =   MPO;
						    currentMpt =  MPT_INTERSTITIAL;		
						} else {
							currentMpo =   MPO_TABLET;
						    currentMpt =   MPT_INTERSTITIAL_TABLET;
						}
						// Set before the view is added, so a close reported for this ad already
						// sees its code.
						currentFullScreenMpt = currentMpt;
						
						System.out.println("ORAZIO: currentMpo " + currentMpo + " currentMpt " + currentMpt );
						
						AdView adView = new AdView(activity, CID, currentMpo,  currentMpt);
						adView.setAdListener(adListener);
						adView.setLogLevel(AdView.LogLevel.Debug);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						adView.setLayoutParams(params);
					    activity.getOverlayView().addView(adView);
					}
				}
			}; 
		this.postOnUiThread(runnable);

		return 0;
		 
	 }
	 
	 /**
	  * Works like showInterstitial with the VIDEOSPONSOR codes; onClose removes it as a
	  * full-screen ad.
	  */
	 public int showVideoSponsor(LuaState L) { 
		 Runnable runnable = new Runnable() {
				public void run() {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity != null) {
						if (!isTablet){
							currentMpo =   MPO;
						    currentMpt =  MPT_VIDEOSPONSOR;		
						} else {
							currentMpo =   MPO_TABLET;
						    currentMpt =   MPT_VIDEOSPONSOR_TABLET;
						}
						currentFullScreenMpt = currentMpt;
						
						System.out.println("ORAZIO: currentMpo " + currentMpo + " currentMpt " + currentMpt );
						
						AdView adView = new AdView(activity, CID, currentMpo,  currentMpt);
						adView.setAdListener(adListener);
						adView.setLogLevel(AdView.LogLevel.Debug);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						adView.setLayoutParams(params);
					    activity.getOverlayView().addView(adView);
					}
				}
			}; 
		this.postOnUiThread(runnable);

		return 0;
		 
	 }
	 
	 /**
	  * Works like showInterstitial with the SPLASHPAGE codes; onClose removes it as a full-screen
	  * ad.
	  */
	 public int showSplashPage(LuaState L) { 
		 Runnable runnable = new Runnable() {
				public void run() {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity != null) {
						if (!isTablet){
							currentMpo =   MPO;
						    currentMpt =   MPT_SPLASHPAGE;		
						} else {
							currentMpo =   MPO_TABLET;
						    currentMpt =   MPT_SPLASHPAGE_TABLET;
						}
						currentFullScreenMpt = currentMpt;
						
						System.out.println("ORAZIO: currentMpo " + currentMpo + " currentMpt " + currentMpt );
						
						AdView adView = new AdView(activity, CID, currentMpo,  currentMpt);
						adView.setAdListener(adListener);
						adView.setLogLevel(AdView.LogLevel.Debug);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						adView.setLayoutParams(params);
					    activity.getOverlayView().addView(adView);
					}
				}
			}; 
		this.postOnUiThread(runnable);

		return 0;
		 
	 }
	 
	 
	 /**
	  * Removes every AdView in the overlay, whatever its code, and sends no event to Lua. Views of
	  * other types are left alone.
	  */
	 public int removeAllBanner(LuaState L) { 
		 Runnable runnable = new Runnable() {
				public void run() {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity != null) {
						int last = activity.getOverlayView().getChildCount();
						 // Walks from the last index down, so removing a child does not shift the
						 // ones not yet visited. With children [adA, other, adB], i = 2 removes
						 // adB, i = 1 keeps the other view, and i = 0 removes adA.
						 for (int i=last-1; i>=0; i--) {
							 View v = activity.getOverlayView().getChildAt(i);
							 if (v instanceof AdView){
								 AdView adView = (AdView) v;
								 adView.removeBanner();
								 activity.getOverlayView().removeView(adView); 
							 }
						 }
						 
					}
					// Cleared here on the UI thread, where the show runnables set it.
					currentMpt = null;
				}
			}; 
		this.postOnUiThread(runnable);
		return 0;
		 
	 }
	 
	 
	/**
	 * Called from onClose with the code captured at that moment. The runnable runs later on the UI
	 * thread and can remove only a view whose getMpt matches that code. The return value is always
	 * 0.
	 */
	private int removeBanner(final String mpt) { 
	    /**Unlike removeAllBanner, this removes only the current banner and fires an "onClose" event*/
		Runnable runnable = new Runnable() {
			public void run() {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity != null) {
					int last = activity.getOverlayView().getChildCount();
					 for (int i=last-1; i>=0; i--) {
						 View v = activity.getOverlayView().getChildAt(i);
						 if (v instanceof AdView){
							 AdView adView = (AdView) v;
							 // Each view's code comes from the SDK view itself, not from the
							 // loader's fields.
							 String bannerMpt = adView.getMpt();
							 System.out.println("ORAZIO: bannerMpt " + bannerMpt + " mpt "+ mpt);
							 // Codes are compared ignoring case. Once a view matches,
							 // currentFullScreenMpt becomes null, so each call removes at most one
							 // view, the highest-index match.
							 if (currentFullScreenMpt!=null &&
								 bannerMpt!=null &&
								 bannerMpt.equalsIgnoreCase(mpt)){
								 
								 adView.removeBanner();
								 activity.getOverlayView().removeView(adView); 
								 HashMap<String,String> params = new HashMap<String,String>();
								 
								 if (mpt!=null){
							    	params.put("mpt",  mpt);
								 }
						         // Lua receives type "onClose", name "adsEvent" and, when given,
						         // the closed code as "mpt".
						         sendRuntimeEvent("onClose",params);
						         // A banner shown since keeps its code for its own events.
						         if (mpt.equalsIgnoreCase(currentMpt)){
						        	 currentMpt = null;
						         }
						         currentFullScreenMpt = null;
							 }
						 }
					 }
				}
			}
		}; 
		this.postOnUiThread(runnable);
		return 0; 
	 }
	 
	 
	/**
     * This initializes the ad listener, so we can pass it to the methods
     * that take an  AdListener.
     * 
     */
	private void initAdListener() {
		
		// Every callback reads currentMpt when it fires, so with several ads on screen the "mpt"
		// field names the ad shown last, not necessarily the one reporting. Most callbacks only
		// log.
		adListener = new AdListener() {
			
			@Override
			public void handleRequest(String request) {
				System.out.println("ORAZIO AdListener handleRequest: " + request);
			}

			@Override
			public boolean onAdSkippedByFreq() {
				System.out.println("ORAZIO AdListener onAdSkippedByFreq " + currentMpt);
			    HashMap<String,String> params = new HashMap<String,String>();
			 
			    if (currentMpt!=null){
			    	params.put("mpt",  currentMpt);
				}
			    
		        // Forwarded to Lua as "lockedByFreq", with the current code when one is set.
		        sendRuntimeEvent("lockedByFreq",params);
				return false;
			}

			@Override
			public void onAdReLoadedByRefresh() {
				System.out.println("ORAZIO AdListener onAdReLoadedByRefresh");
			}

			@Override
			public boolean onClose() {
				// Only the six full-screen codes match, so closing a banner or powered-by view
				// removes nothing here. The removal itself is posted, so it happens after this
				// callback returns.
				System.out.println("ORAZIO AdListener onClose " + currentFullScreenMpt);
				
				// Full-screen ads are removed from the overlay when closed
			    if (currentFullScreenMpt!=null &&
			    	(currentFullScreenMpt.equalsIgnoreCase(MPT_INTERSTITIAL) ||
					currentFullScreenMpt.equalsIgnoreCase(MPT_INTERSTITIAL_TABLET)||
				    currentFullScreenMpt.equalsIgnoreCase(MPT_SPLASHPAGE)    || 
				    currentFullScreenMpt.equalsIgnoreCase(MPT_SPLASHPAGE_TABLET)||
				    currentFullScreenMpt.equalsIgnoreCase(MPT_VIDEOSPONSOR)  || 
				    currentFullScreenMpt.equalsIgnoreCase(MPT_VIDEOSPONSOR_TABLET))){
			    	
			    	 removeBanner(currentFullScreenMpt);		
			    }

				
				return false;
			}

			@Override
			public void onConfigurationLoaded() {
				System.out.println("ORAZIO AdListener onConfigurationLoaded");
			}

			@Override
			public void onCreateEvent() {
				System.out.println("ORAZIO AdListener onCreateEvent");
			}

			@Override
			public boolean onExpand() {
				System.out.println("ORAZIO AdListener onExpand");
				return false;
			}

			@Override
			public boolean onOpen() {
				System.out.println("ORAZIO AdListener onOpen");
				return false;
			}

			@Override
			public void onOrientationProperties() {
				System.out.println("ORAZIO AdListener onOrientationProperties");
			}

			@Override
			public void onPlayVideo() {
				System.out.println("ORAZIO AdListener onPlayVideo");
			}

			@Override
			public boolean onResize() {
				System.out.println("ORAZIO AdListener onResize");
				return false;
			}

			@Override
			public void onNoAdv() {
				
				System.out.println("ORAZIO AdListener onNoAdv " + currentMpt);
			    HashMap<String,String> params = new HashMap<String,String>();
			 
			    if (currentMpt!=null){
			    	params.put("mpt",  currentMpt);
				}
			    
		        // Sent as "closedByNoAdv" when the SDK reports that it has no ad to show.
		        sendRuntimeEvent("closedByNoAdv",params);
			}

			@Override
			public void onLoadError(boolean bTransition) {
				System.out.println("ORAZIO AdListener onLoadError: " + bTransition);
			}

			@Override
			public void onNotifySoundOn() {
				System.out.println("ORAZIO AdListener onNotifySoundOn: " + currentMpt);
				HashMap<String,String> params = new HashMap<String,String>();
				 
			    if (currentMpt!=null){
			    	params.put("mpt",  currentMpt);
				}
			    
		        // Sound state changes reach Lua as "soundOn" or "soundOff", each tagged with the
		        // current code.
		        sendRuntimeEvent("soundOn",params);
			}

			@Override
			public void onNotifySoundOff() {
				System.out.println("ORAZIO AdListener onNotifySoundOff: " + currentMpt);
				HashMap<String,String> params = new HashMap<String,String>();
				 
			    if (currentMpt!=null){
			    	params.put("mpt",  currentMpt);
				}
			    
		        sendRuntimeEvent("soundOff",params);
			}

			@Override
			public void onNotifyBannerSize(
					BannerSizeProperties bannerSizeProperties) {
				// The reported size is logged only and is not forwarded to Lua.
				System.out.println("ORAZIO AdListener onNotifyBannerSize: " + currentMpt);
			}
		};
	}
	
	
	/**
     * Dispatches an event to the Lua Runtime.
		*
     * @param eventType - the event type
     * @param parameters - the event's fields
     */
    synchronized public void sendRuntimeEvent(final String eventType, final Map<String,String> parameters) {
        // Delivery takes two hops: first to the UI thread, then through the dispatcher to the
        // Corona runtime thread, where the Lua state may be used. The synchronized modifier covers
        // only this scheduling, not the later task.
        try {
            final LuaState lua = myRuntime.getLuaState();
            final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(lua);

            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Notify the Corona runtime thread.
                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState L = runtime.getLuaState();

                            // After these steps the stack holds Runtime and dispatchEvent;
                            // pushValue below copies Runtime as the self argument, and the new
                            // table becomes the second argument.
                            L.getGlobal("Runtime");
                            L.getField(-1, "dispatchEvent");

                            // Runtime
                            L.pushValue(-2);

                            // Event's table.
                            L.newTable();
                            // An absolute index stays valid while values are pushed and popped
                            // above it.
                            int eventIndex = L.getTop();

                            // map the name
                            if ( parameters.containsKey("name") )
                                L.pushString(parameters.get("name"));
                            else
                                L.pushString("adsEvent");
                            // A "name" parameter overrides the default. onStarted uses this to
                            // send its "sso" event as name "system".
                            L.setField(eventIndex, "name");

                            // map the event type
                            L.pushString(eventType);
                            L.setField(eventIndex, "type");

                            if ( parameters != null ) {
                                // map the parameters
                                Iterator<Map.Entry<String,String>> it = parameters.entrySet().iterator();
                                // Every parameter, "name" included, becomes a string field of the
                                // event table; a key repeats the value set above. For example,
                                // onClose with {mpt = X} gives {name = "adsEvent", type =
                                // "onClose", mpt = X}.
                                while (it.hasNext()) {
                                    Map.Entry<String,String> pairs = it.next();
                                    L.pushString(pairs.getValue());
                                    L.setField(eventIndex, pairs.getKey());
                                }

                            }

                            // Calls Runtime:dispatchEvent(event) with two arguments and asks for
                            // no results.
                            L.call(2, 0);
                        }
                        catch ( Exception ex ) {
                            // Lua errors raised during dispatch are printed here, and the event is
                            // lost.
                            ex.printStackTrace();
                        }
                    }
                };
                dispatcher.send(task);
                }
            });
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    
    /**
     * Queues the runnable on the activity's handler and returns whether it was queued. A null
     * runnable or a missing handler gives false.
     */
    private boolean postOnUiThread(Runnable runnable) {
    	boolean success = false;
    	
        if (runnable != null) {
            Handler uiHandler = CoronaEnvironment.getCoronaActivity().getHandler();
            if (uiHandler != null) {
                success = uiHandler.post(runnable);
            }
        }
        
        return success;
    }
    
	 /**
	  * checkString raises a Lua error if argument 1 is not a string. The token is captured then
	  * and used later on the UI thread.
	  */
	 public int launchConnect(final LuaState L) { 
		 //Qui posso gestire la gestione del pt
		 final String permanentToken = L.checkString(1);
		  
		 Runnable runnable = new Runnable() {
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					Intent intent;
										
					// Falls back to the store page when the app is not installed
					try {
						PackageManager manager = activity.getPackageManager();
						// If the companion app is not installed this returns null, and the
						// putExtras call below then throws. That lands in the catch and sends the
						// user to the store page instead.
						Intent launchIntent = manager.getLaunchIntentForPackage("it.mediaset.mediasetconnect.android");
						
						Bundle b = new Bundle();
						// Logs a timestamp with the token value masked.
						System.err.println("AUA\ttime:" + System.currentTimeMillis() + "\tpermanent_token\t" + "<hidden>");

						b.putString("permanent_token", permanentToken);
						launchIntent.putExtras(b);
	
						launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// These flags start the companion app in a new task and clear any task it
						// already has.
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent = launchIntent;
					}
					catch (Exception e){
						intent = new Intent(Intent.ACTION_VIEW); 
						intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=it.mediaset.mediasetconnect.android")); 
					}
					
					activity.startActivity(intent);
				}
			};
			
		this.postOnUiThread(runnable); 
		
		 return 0; 
	}
}
