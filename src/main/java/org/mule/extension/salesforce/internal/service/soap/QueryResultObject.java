/*
 * Holds one page of query results with the search service that produced it, exposing the page's
 * records, whether more pages remain and the locator for fetching the next page.
 */
package org.mule.extension.salesforce.internal.service.soap;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;

/**
 * Wraps a page of query results together with the search service it came from.
 */
public class QueryResultObject {

  private final SearchService searchService;
  private QueryResultDTO queryResult;

  public QueryResultObject(QueryResultDTO queryResult, SearchService searchService) {
    // Both arguments are checked up front, so the getters below can use queryResult without null
    // checks.
    Validate.notNull(queryResult, "Query result cannot be null.");
    Validate.notNull(searchService, "searchService cannot be null.");
    this.queryResult = queryResult;
    this.searchService = searchService;
  }

  public List<Map<String, Object>> getData() {
    return queryResult.getRecords();
  }

  public boolean hasMore() {
    // More pages remain exactly when the result is not marked done.
    return !queryResult.isDone();
  }

  public String getQueryLocator() {
    return queryResult.getQueryLocator();
  }
}
