/*
 * Writes each listener event as a line to standard output, except warnings, which go to standard
 * error.
 */
package com.peldaria.mobile;

import com.peldaria.ds.config.HttpRequestResponse;

public class ConsoleMobileEventListener implements MobileEventListener {

	/**
	 * Set by stepStarted and read by stepCompleted; while it is still zero, the reported duration
	 * is milliseconds since the epoch.
	 */
	private long initTime;

	@Override
	public void log(String message) {
		System.out.println(message);		
	}

	@Override
	public void warning(String message) {
		System.err.println(message);		
	}

	@Override
	public void stepStarted(StepData data) {
		initTime = System.currentTimeMillis();
		System.out.println("Step starting: "+data+"");		
	}

	@Override
	public void stepCompleted() {
		System.out.println("Done in "+(System.currentTimeMillis() - initTime)+" ms");				
	}

	
	@Override
	public void snapshotTaken(byte[] data) {
		System.out.println("Snapshot taken");		
	}

	@Override
	public void requestProcessed(HttpRequestResponse reqRes) {
		System.out.println("Request processed "+reqRes.request.url());		
	}
	
	@Override
	public void videoTaken(byte[] data,String format) {
		// The video is reported by its format and its size in bytes.
		System.out.println("Vide taken "+format+": "+data.length);
	}

}
