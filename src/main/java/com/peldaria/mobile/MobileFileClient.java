/*
 * Forwards script files and event listeners to the MobileXMLClient it holds; processJSFile and
 * processXMLFile differ only in passing the type "js" or "xml" to processScript.
 */
package com.peldaria.mobile;

import com.peldaria.mobile.xml.MobileXMLClient;

public class MobileFileClient {

	public MobileXMLClient xmlClient;
	
	public MobileFileClient(MobileXMLClient _xmlClient) throws Exception {
		xmlClient = _xmlClient;
	}

	public void processJSFile(String file) throws Exception {
		processScript(file,"js");
	}
	
	public void processXMLFile(String file) throws Exception {
		processScript(file,"xml");
	}

	public void processScript(String file,String type) throws Exception {
		xmlClient.processScript(file, type);
	}
	
	public void addMobileEventListener(MobileEventListener mobileEventListener){
		xmlClient.addMobileEventListener(mobileEventListener);
	}
	
}
