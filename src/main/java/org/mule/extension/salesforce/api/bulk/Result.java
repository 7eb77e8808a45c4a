/*
 * Gives SaveResult a separate type, adding no members of its own.
 */
package org.mule.extension.salesforce.api.bulk;

import org.mule.extension.salesforce.api.SaveResult;

public class Result extends SaveResult {}
