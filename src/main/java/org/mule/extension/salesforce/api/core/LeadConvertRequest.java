package org.mule.extension.salesforce.api.core;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Pojo class to hold the data that is used as input to convert a Lead. As per
 * specification this is what is needed to create the lead convert that will be
 * executed against the Salesforce Lead Convert service
 */
public class LeadConvertRequest {

  /**
   * ID of an existing lead to update and convert. Required.
   */
  @Parameter
  private String leadId;
  /**
   * ID of an existing contact into which this lead is merged. If null, a new
   * contact is created.
   */
  @Optional
  @Parameter
  private String contactId;
  /**
   * ID of the account into which this lead is merged. If null, a new account is
   * created.
   */
  @Optional
  @Parameter
  private String accountId;
  /**
   * If set to true then sends email notification to user. Optional.
   */
  @Optional(defaultValue = "false")
  @Parameter
  private boolean sendEmailToOwner;
  /**
   * Opportunity name to be updated and converted. Optional.
   */
  @Optional
  @Parameter
  private String opportunityName;
  /**
   * If set to true does not create opportunity.
   */
  @Optional
  @Parameter
  private boolean doNotCreateOpportunity;
  /**
   * Required. System generated value. Cannot be specified.
   */
  private String convertedStatus;

  @Parameter
  @Optional(defaultValue = "false")
  private Boolean overWriteLeadSource;

  public String getLeadId() {
    return leadId;
  }

  public void setLeadId(String leadId) {
    this.leadId = leadId;
  }

  public String getContactId() {
    return contactId;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public boolean isSendEmailToOwner() {
    return sendEmailToOwner;
  }

  public void setSendEmailToOwner(boolean sendEmailToOwner) {
    this.sendEmailToOwner = sendEmailToOwner;
  }

  public String getOpportunityName() {
    return opportunityName;
  }

  public void setOpportunityName(String opportunityName) {
    this.opportunityName = opportunityName;
  }

  public boolean isDoNotCreateOpportunity() {
    return doNotCreateOpportunity;
  }

  public void setDoNotCreateOpportunity(boolean doNotCreateOpportunity) {
    this.doNotCreateOpportunity = doNotCreateOpportunity;
  }

  public String getConvertedStatus() {
    return convertedStatus;
  }

  public void setConvertedStatus(String convertedStatus) {
    this.convertedStatus = convertedStatus;
  }

  public Boolean getOverWriteLeadSource() {
    return overWriteLeadSource;
  }

  public void setOverWriteLeadSource(Boolean overWriteLeadSource) {
    this.overWriteLeadSource = overWriteLeadSource;
  }
}
