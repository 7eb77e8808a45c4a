/*
 * A delete result carries exactly what SaveResult carries and adds no members.
 */
package org.mule.extension.salesforce.api.metadata;

public class DeleteResult extends SaveResult  {

}
