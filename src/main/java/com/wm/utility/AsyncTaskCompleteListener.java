package com.wm.utility;

/**
 * 
 * Interface used for calling class as per Request TypeView
 * 
 * 
 */
public interface AsyncTaskCompleteListener<T> {
	
	/**
	 * Receives the raw response text and the fromCalling code the task was built with, so one
	 * listener can tell its requests apart.
	 */
	public void onTaskComplete(String result, int fromCalling);

}
