package org.mule.modules.salesforce;

/**
 * 
 * Call oauth/authorize with the display=touch parameter to detect a touch-enabled device and then serve an HTML page that is 
 * styed for that specific mobile device. Note that you can call the authorize endpoint with the display=page and 
 * display=popup parameters on any device, and it will serve an HTML/CSS page that is specifically formated for that device.
 *
 */
public enum SalesforceOAuthDisplay {
	/**
	 * One constant for each display mode described above.
	 */
	PAGE,
	POPUP,
	TOUCH
}
