/*
 * Collects listener events as text in one StringBuilder, which toString returns whole so a caller
 * can read the log after a run; stepCompleted reports the time since the latest stepStarted.
 */
package com.peldaria.mobile;

import com.peldaria.ds.config.HttpRequestResponse;

public class AppenderMobileEventListener implements MobileEventListener {

	/**
	 * Zero until stepStarted runs, so a stepCompleted before any stepStarted reports milliseconds
	 * since the epoch.
	 */
	private long initTime;
	final private StringBuilder sb = new StringBuilder();
	@Override
	public void log(String message) {
		// Plain messages are appended with no separator; only warnings end with a line break.
		sb.append(message);
	}

	@Override
	public void warning(String message) {
		sb.append("Warning: ").append(message).append("\n");
	}

	@Override
	public void stepStarted(StepData data) {
		initTime = System.currentTimeMillis();
		sb.append("Step starting: ").append(data).append("");
	}

	@Override
	public void stepCompleted() {
		sb.append("Done in ").append(System.currentTimeMillis() - initTime).append(" ms");		
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	@Override
	public void snapshotTaken(byte[] data) {
		sb.append("Snapshot taken");
	}

	@Override
	public void requestProcessed(HttpRequestResponse reqRes) {
		sb.append("Request processed ").append(reqRes.request.url());		
	}
	
	@Override
	public void videoTaken(byte[] data,String format) {
		sb.append("Vide taken ").append(format).append(": ").append(data.length);
	}


}
