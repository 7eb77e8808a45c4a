/*
 * Holds the outcome of converting one lead: the lead id, the ids of the account, contact and
 * opportunity it became, a success flag and errors. The error type is the one nested in
 * SaveResult, so conversion errors have the same status code, message and fields shape as save
 * errors.
 */
package org.mule.extension.salesforce.api.core;

import java.util.List;

import org.mule.extension.salesforce.api.SaveResult.Error;

/**
 * The outcome of converting a lead: the ids of the lead and of the account, contact and opportunity it became.
 */
public class LeadConvertResult {

  /**
   * The id fields are plain strings and stay null until set.
   */
  private String accountId;
  private String contactId;
  private String leadId;
  private String opportunityId;
  /**
   * A primitive, so an unset result reads as not successful.
   */
  private boolean success;
  /**
   * The errors list is null until set.
   */
  private List<Error> errors;

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getContactId() {
    return contactId;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }

  public String getLeadId() {
    return leadId;
  }

  public void setLeadId(String leadId) {
    this.leadId = leadId;
  }

  public String getOpportunityId() {
    return opportunityId;
  }

  public void setOpportunityId(String opportunityId) {
    this.opportunityId = opportunityId;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public List<Error> getErrors() {
    return errors;
  }

  public void setErrors(List<Error> errors) {
    this.errors = errors;
  }
}
