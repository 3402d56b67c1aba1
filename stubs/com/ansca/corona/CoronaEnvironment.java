// Stands in for the Corona engine's CoronaEnvironment: the running activity and the runtime's listeners.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
	private static CoronaActivity coronaActivity;
	static final List<CoronaRuntimeListener> runtimeListeners = new ArrayList<CoronaRuntimeListener>();

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		runtimeListeners.add(listener);
	}
}
