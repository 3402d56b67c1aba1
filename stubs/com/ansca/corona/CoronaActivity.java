// Stands in for the Corona engine's CoronaActivity: it starts a runtime on the app's main script (the
// file that the system property corona.main names, main.lua by default) and tells the runtime's
// listeners of its life. It renders nothing; plugins put their views on its overlay.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CoronaActivity extends Activity {
	private FrameLayout overlayView;
	private Handler handler;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayView = new FrameLayout(this);
		addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		handler = new Handler(Looper.getMainLooper());
		CoronaEnvironment.setCoronaActivity(this);
		runtime = new CoronaRuntime();
		String main = System.getProperty("corona.main", "main.lua");
		try (InputStream script = new FileInputStream(main)) {
			runtime.run(script, main);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Only onStarted follows the main script here; onLoaded, which Corona calls on runtime
		// listeners before the main script runs, is never called by this stub.
		for (CoronaRuntimeListener listener : listeners()) {
			listener.onStarted(runtime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CoronaRuntimeListener listener : listeners()) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CoronaRuntimeListener listener : listeners()) {
			listener.onResumed(runtime);
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : listeners()) {
			listener.onExiting(runtime);
		}
		// The runtime is gone, and so are the listeners that its plugins added.
		CoronaEnvironment.runtimeListeners.clear();
		runtime = null;
		super.onDestroy();
	}

	private List<CoronaRuntimeListener> listeners() {
		return new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.runtimeListeners);
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	public Handler getHandler() {
		return handler;
	}

	/** The running runtime; null once the activity is destroyed. */
	public CoronaRuntime getRuntime() {
		return runtime;
	}
}
