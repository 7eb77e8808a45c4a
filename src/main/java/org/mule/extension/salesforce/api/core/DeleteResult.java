/*
 * Gives SaveResult a separate type that inherits every member unchanged and adds nothing.
 */
package org.mule.extension.salesforce.api.core;

import org.mule.extension.salesforce.api.SaveResult;

public class DeleteResult extends SaveResult {
}
