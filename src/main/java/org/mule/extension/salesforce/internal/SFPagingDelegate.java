/*
 * Keeps one pass over a query's results for the streaming runtime, which calls getPage until it
 * receives an empty list. Between calls the only state is lastPage, so one instance serves one
 * pass and cannot be rewound. Later pages come back from the search service as DTOs and are turned
 * into the API QueryResult by the custom query mapper, the same type doQuery returns.
 */
package org.mule.extension.salesforce.internal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.search.QueryResult;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.modules.salesforce.exception.pagination.UnableToGetNextPage;
import org.mule.modules.salesforce.exception.pagination.UnableToProcessNextPage;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Pages through a query: the first page comes from {@link #doQuery}, each later one from queryMore
 * with the previous page's locator. An empty page means there are no more.
 */
public abstract class SFPagingDelegate implements PagingProvider<SOAPConnection, Map<String, Object>> {

  private final String query;
  private final RequestHeaders requestHeaders;
  private final SearchService searchService;
  /**
   * Null until the first getPage call; afterwards the most recent page, whose done flag and
   * locator decide what the next call does.
   */
  private QueryResult lastPage;

  public SFPagingDelegate(String query, RequestHeaders requestHeaders, SearchService searchService) {
    this.query = query;
    this.requestHeaders = requestHeaders;
    this.searchService = searchService;
  }

  /**
   * Runs the first query; its result must not be null, since getPage reads its records and later
   * its done flag.
   */
  protected abstract QueryResult doQuery(String query);

  @Override
  public List<Map<String, Object>> getPage(SOAPConnection connection) {
    if (lastPage == null) {
      lastPage = doQuery(query);
    } else if (lastPage.isDone()) {
      return Collections.emptyList();
    } else {
      // Fetching and mapping sit in separate try blocks so a failed call and a failed conversion
      // surface as different exceptions.
      QueryResultDTO next;
      try {
        next = searchService.queryMore(lastPage.getQueryLocator(), OperationUtil.prepareHeaders(requestHeaders));
      } catch (RuntimeException e) {
        throw new UnableToGetNextPage("Unable to get the next page of the query.", e);
      }
      try {
        lastPage = new MapperFactory().customQueryBased().map(next, QueryResult.class);
      } catch (RuntimeException e) {
        throw new UnableToProcessNextPage("Unable to process the next page of the query.", e);
      }
    }
    // For a mapped page this is never null, because the mapper turns missing records into an empty
    // list.
    return lastPage.getRecords();
  }

  /**
   * Nothing is released here.
   */
  @Override
  public void close(SOAPConnection connection) {
  }
}
