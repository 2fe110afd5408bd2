package com.obvobex.sdk;

/**
 * Callback that receives a single value
 */
public abstract class MIBRunnableWithParam<T> {
	/**
	 * Called at most once per ping, with true on any response and false on error.
	 */
	public abstract void run(T value);
}
