/*
 * Declares SOQL querying with per-call headers: query, queryAll and queryMore each take a query
 * string and return a QueryResultDTO.
 */
package org.mule.extension.salesforce.internal.service;

import java.util.Map;

import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;

public interface SearchService {
    QueryResultDTO query( String soql, Map<String, Object> requestHeaders );

    QueryResultDTO queryAll( String soql, Map<String, Object> requestHeaders );

    QueryResultDTO queryMore( String soql, Map<String, Object> requestHeaders );
}
