/*
 * Runs SOQL queries over a PartnerConnection and returns each page as a QueryResultDTO. query
 * starts a result set, queryAll does the same but also returns deleted and archived records, and
 * queryMore fetches the next page by the locator of an earlier page. Every call first rejects a
 * null headers map, converts a null reply to UnableToRetrieveResponseException, and turns a
 * ConnectionException into one of the service's runtime exceptions through translate.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.ws.ConnectionException;

import java.util.Map;
import java.util.Objects;

import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

/**
 * Adapts SearchService onto a PartnerConnection. Each page is mapped to a QueryResultDTO by the
 * BeanMapper; faults are translated as in SOAPCoreAPIService.
 */
public class SOAPSearchService implements SearchService {

  /**
   * One session for every call; a page's queryLocator only works on the session that produced it.
   */
  private PartnerConnection partnerConnection;
  private BeanMapper beanMapper;

  public SOAPSearchService(PartnerConnection partnerConnection, BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.beanMapper = beanMapper;
  }

  @Override
  public QueryResultDTO query(String soql, Map<String, Object> requestHeaders) {
    // A null headers map fails here with NullPointerException, before anything is sent.
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
    try {
      return toDTO(partnerConnection.query(soql));
    } catch (ConnectionException e) {
      throw translate(e);
    }
  }

  @Override
  public QueryResultDTO queryAll(String soql, Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
    try {
      // queryAll also returns deleted and archived records, which query leaves out.
      return toDTO(partnerConnection.queryAll(soql));
    } catch (ConnectionException e) {
      throw translate(e);
    }
  }

  @Override
  public QueryResultDTO queryMore(String queryLocator, Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
    try {
      // The locator comes from the previous page's QueryResultDTO and is only meaningful while
      // that page was not done.
      return toDTO(partnerConnection.queryMore(queryLocator));
    } catch (ConnectionException e) {
      throw translate(e);
    }
  }

  private QueryResultDTO toDTO(QueryResult queryResult) {
    if (queryResult == null) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return beanMapper.map(queryResult, QueryResultDTO.class);
  }

  /**
   * An invalid session, a fault of the request (malformed query, invalid type, field or locator),
   * or a failure to send.
   */
  private RuntimeException translate(ConnectionException e) {
    // Only an ApiFault carries an exception code; any other ConnectionException is treated as a
    // failure to send.
    if (e instanceof ApiFault) {
      ApiFault fault = (ApiFault) e;
      if (fault.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
        return new InvalidSessionException("Current session has expired or got invalidated.", e);
      }
      // Any fault code other than an invalid session is kept as text in the error code, e.g.
      // "MALFORMED_QUERY".
      return new InvalidRequestDataException("Invalid input data has been sent to salesforce.",
                                             String.valueOf(fault.getExceptionCode()), e);
    }
    return new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
  }
}
