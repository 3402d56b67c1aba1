// Stands in for the Corona engine's CoronaRuntimeTask: work to run with a runtime on its thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
