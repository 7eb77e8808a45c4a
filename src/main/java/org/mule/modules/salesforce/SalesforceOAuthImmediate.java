/*
 * Two-valued TRUE or FALSE choice for the OAuth immediate setting.
 */
package org.mule.modules.salesforce;

public enum SalesforceOAuthImmediate {
	TRUE,
	FALSE
}
