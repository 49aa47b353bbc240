/*
 * Defines the callbacks a mobile run reports through: messages, warnings, step start and end,
 * snapshots, videos and processed HTTP requests.
 */
package com.peldaria.mobile;

import com.peldaria.ds.config.HttpRequestResponse;

public interface MobileEventListener {
	void log(String message);
	void warning(String message);
	void stepStarted(StepData data);
	void stepCompleted();
	void snapshotTaken(byte[] data);
	void requestProcessed(HttpRequestResponse reqRes);
	void videoTaken(byte[] data,String format);
	
	static class StepData {
		public String step;
		public String target;
		public String value;
		public String description;
		
		@Override
		public String toString() {
			// A description replaces everything else; otherwise the text is step, a space, then
			// target and value with no separator, so click, ok and 1 give "click ok1".
			if (description != null){
				return description;
			}else{
				String data = step+" ";
				if (target != null){
					data += target;
				}
				if (value != null){
					data += value;
				}
				return data;
			}
		}
		
	}
}
