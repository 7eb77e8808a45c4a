/*
 * Declares the synchronous record operations on Salesforce objects: create, update, upsert, merge,
 * delete, retrieve and lead conversion. Each method takes a per-call header map alongside its
 * data. The list forms take field maps and return lists of result DTOs, while the single-record
 * forms take one map and return one SaveResultDTO. The declared exceptions separate a bad object
 * name, bad data, bad ids or fields and an invalid session from failures to send the request or to
 * read the response.
 */
package org.mule.extension.salesforce.internal.service;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.internal.service.dto.core.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.MergeResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface CoreAPIService
{
    /**
     * Each record is a map from field name to value for the object named by sObjectName.
     */
    List<SaveResultDTO> create( String sObjectName, List<Map<String, Object>> records, Map<String, Object> requestHeaders )
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * Single-record form of create; unlike the list form it does not declare
     * InvalidSObjectException.
     */
    SaveResultDTO createSingle(String sObjectName, Map<String, Object> record, Map<String, Object> requestHeaders)
            throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException;

    /**
     * Same shape as create, with SaveResultDTO results for the records sent.
     */
    List<SaveResultDTO> update( String sObjectName, List<Map<String, Object>> records, Map<String, Object> requestHeaders )
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * Single-record form of update; here the object name arrives as objectName but plays the same
     * role as sObjectName.
     */
    SaveResultDTO updateSingle(String objectName, Map<String, Object> record, Map<String, Object> requestHeaders)
            throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException;

    /**
     * externalIdField names the field that incoming records are matched on, and results come back
     * as UpsertResultDTO rather than SaveResultDTO.
     */
    List<UpsertResultDTO> upsert( String sObjectName, String externalIdField, List<Map<String, Object>> records, Map<String, Object> requestHeaders )
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * Takes the ids of the records to merge plus a master record field map, and returns one
     * MergeResultDTO; of all the methods here, only merge declares InvalidIdException.
     */
    MergeResultDTO merge( String sObjectName, List<String> recordIds, Map<String, Object> masterRecord, Map<String, Object> requestHeaders )
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException,
                   InvalidSessionException, InvalidIdException;

    /**
     * Works from record ids alone, with no object name, and returns DeleteResultDTO entries.
     */
    List<DeleteResultDTO> delete( List<String> recordIds, Map<String, Object> requestHeaders )
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * Returns each fetched record as a field map, with fieldNames choosing the fields; only
     * retrieve declares InvalidFieldException.
     */
    List<Map<String, Object>> retrieve( String sObjectName, List<String> recordIds, List<String> fieldNames, Map<String, Object> requestHeaders )
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException,
                   InvalidSessionException, InvalidFieldException;

    /**
     * Converts a LEAD into an ACCOUNT, CONTACT and/or Opportunity as defined in the request params
     *
     * @param leadConvertRequest The Lead Convert information (Lead Id, Convert To, Account Id, etc)
     * @param requestHeaders     The request headers
     *
     * @return The lead convert result data (Account ID, Contact ID, etc)
     */
    LeadConvertResult convertLead(LeadConvertRequest leadConvertRequest, Map<String, Object> requestHeaders) throws
            InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;
}
