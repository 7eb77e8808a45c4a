package org.mule.extension.salesforce.internal.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.error.SearchOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.search.QueryResult;
import org.mule.extension.salesforce.internal.SFPagingDelegate;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.query.SalesforceQueryTranslator;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.modules.salesforce.exception.pagination.UnableToGetNextPage;
import org.mule.modules.salesforce.exception.pagination.UnableToProcessNextPage;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.Query;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.metadata.NullQueryMetadataResolver;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * This class represent an extension operation
 */
public class SearchOperations {

  /**
   * Both factories are shared by every operation in this class. Each call supplies its own
   * connection when asking for a service.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();
  private MapperFactory mapperFactory = new MapperFactory();

  /**
   * This operation will retrieve all objects that match the given <b>query</b>. Take in account that in case the result of the
   * query is extent too much, you may encounter memory issues trying to bring all the data to memory. Check the <b>query</> and
   * <b>querySingle</b> operations for cases where data is expected to be to much.
   * <p>
   * This operation is equivalent to Salesforce's <b>Query()</b> API call, but unlike it, it will automatically process the
   * queryLocator objects returned in order to get the next page of results until all pages have been retrieved if there is more
   * than one page.
   *
   * @param configuration the config
   * @param connection the connection
   * @param salesforceQuery a string containing the SOQL query
   * @return all the records matching that query
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, translator = SalesforceQueryTranslator.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public List<Map<String, Object>> nonPaginatedQuery(@Config CoreConfiguration configuration,
                                                     @Connection SOAPConnection connection, @MetadataKeyId String salesforceQuery,
                                                     @ParameterGroup(
                                                         name = "RequestHeaders") RequestHeaders requestHeaders) {


    // Headers are built once and reused for the first query and every queryMore call.
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    SearchService searchService = serviceFactory.searchService(connection);

    // This method catches nothing. Exceptions from query and queryMore reach the caller as thrown,
    // not wrapped in a ModuleException with an error type.
    QueryResultDTO queryResult = searchService.query(salesforceQuery, headers);

    List<Map<String, Object>> result = new ArrayList<>();

    // A null page ends the loop. A null first result yields an empty list.
    while (queryResult != null) {
      // Records are added before the done check, so the last page is included. For example, pages
      // of 2, 2 and 1 records take one query and two queryMore calls and return 5 records.
      result.addAll(queryResult.getRecords());
      if (queryResult.isDone()) {
        break;
      } else {
        // The current page's locator is what requests the next page. Every page's records stay in
        // the result list until the method returns.
        queryResult = searchService.queryMore(queryResult.getQueryLocator(), headers);
      }
    }

    return result;
  }

  /**
   * Retrieves one or more records based on the given <b>query</b>, deferring the retrieval of subsequent pages of data if any.
   * Use this method to deal with large amounts of records.
   *
   * This method is equivalent to Salesforce's <b>Query()</b> API call,
   *
   * In order to avoid holding a reference to the results in memory all the time,
   * the result of the query is actually a {@link PagingProvider} which allows to retrieve <i>pages</i> of records at a time.
   * Said pages are a standard {@link List} way similar to the result of {@link #nonPaginatedQuery}, with the difference being that
   * in this case it will not always contain all available records, but only the records from the current page.
   *
   * Under the hood, this operation will reach out to Salesforce's <b>queryMore</b> API call, as many times as needed
   * until all pages have been retrieved. A <i>page</i> size is not configurable.
   *
   * @param configuration the config
   * @param connection the connection
   * @param salesforceQuery a string containing a SOQL query
   * @return a {@link PagingProvider}
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, translator = SalesforceQueryTranslator.class)
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> query(@Config CoreConfiguration configuration,
                                                                   @Connection SOAPConnection connection,
                                                                   @MetadataKeyId String salesforceQuery,
                                                                   @ParameterGroup(
                                                                       name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Headers are built once here and captured by doQuery, so every doQuery call sends the same
    // headers. The raw requestHeaders also go to the delegate.
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    SearchService searchService = serviceFactory.searchService(connection);
    return new SFPagingDelegate(salesforceQuery, requestHeaders, searchService) {

      @Override
      protected QueryResult doQuery(String query) {
        try {
          // Sends the operation's salesforceQuery with the headers prepared above.
          QueryResultDTO queryResultDTO = searchService.query(salesforceQuery, headers);
          // Query results go through the custom query mapper, not the Dozer-based one used by the
          // other operations, before reaching the delegate.
          BeanMapper beanMapper = mapperFactory.customQueryBased();
          return beanMapper.map(queryResultDTO, QueryResult.class);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
          // Transport failures are reported as CONNECTIVITY.
          throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
        } catch (UnableToGetNextPage | UnableToProcessNextPage e) {
          // Failures getting or processing a next page are reported as INVALID_REQUEST_DATA, not
          // CONNECTIVITY.
          throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
        }
      }
    };
  }


  /**
   * Retrieves one or more records based on the given <b>query</b>, even if it has been deleted, deferring the retrieval of
   * subsequent pages of data if any. Use this method to deal with large amounts of records. The inclusion of deleted records in
   * the result may cause the amount of pages to increase.
   *
   * This method is equivalent to Salesforce's <b>queryAll()</b> API call,
   *
   * When executed against an object that is enabled for the recycle bin, this method will also return records that have been
   * deleted into the Recycle Bin.
   *
   * In order to avoid holding a reference to the results in memory all the time,
   * the result of the query is actually a {@link PagingProvider} which allows to retrieve <i>pages</i> of records at a time.
   * Said pages are a standard {@link List} way similar to the result of {@link #nonPaginatedQuery}, with the difference being that
   * in this case it will not always contain all available records, but only the records from the current page.
   *
   * Under the hood, this operation will reach out to Salesforce's <b>queryMore</b> API call, as many times as needed
   * until all pages have been retrieved. A <i>page</i> size is not configurable.
   *
   * @param configuration the config
   * @param connection the connection
   * @param salesforceQuery a string containing a SOQL query
   * @return a {@link PagingProvider}
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, translator = SalesforceQueryTranslator.class)
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public PagingProvider<SOAPConnection, Map<String, Object>> queryAll(@Config CoreConfiguration configuration,
                                                                      @Connection SOAPConnection connection,
                                                                      @MetadataKeyId String salesforceQuery,
                                                                      @ParameterGroup(
                                                                          name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    // Built once and captured by doQuery below, as in query.
    SearchService searchService = serviceFactory.searchService(connection);

    return new SFPagingDelegate(salesforceQuery, requestHeaders, searchService) {

      @Override
      protected QueryResult doQuery(String query) {
        try {
          // The only difference from query is this queryAll call. Mapping and error translation
          // are the same.
          QueryResultDTO queryResultDTO = searchService.queryAll(salesforceQuery, headers);
          BeanMapper beanMapper = mapperFactory.customQueryBased();
          return beanMapper.map(queryResultDTO, QueryResult.class);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
          throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
        } catch (UnableToGetNextPage | UnableToProcessNextPage e) {
          throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
        }
      }
    };
  }


  /**
   * This operation return a single object or an empty map based on the results of the query. This operation does
   * not paginate and returns only the first result of the query.
   *
   * @param configuration the config
   * @param connection the connection
   * @param salesforceQuery a query statement
   * @return a single object
   */
  @org.mule.runtime.extension.api.annotation.param.Query(entityResolver = NullQueryMetadataResolver.class,
      translator = SalesforceQueryTranslator.class)
  @Throws(SearchOperationErrorTypeProvider.class)
  public Map<String, Object> querySingle(@Config CoreConfiguration configuration,
                                         @Connection SOAPConnection connection,
                                         @MetadataKeyId String salesforceQuery,
                                         @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    SearchService searchService = serviceFactory.searchService(connection);
    try {
      // Only the first page is requested. No queryMore call is made, so records past the first
      // page are never fetched.
      final List<Map<String, Object>> results = searchService.query(salesforceQuery, headers).getRecords();
      // Null or empty records give an empty map from Collections.emptyMap, which is immutable.
      // Callers must not try to add to it.
      return CollectionUtils.isNotEmpty(results) ? results.get(0) : Collections.emptyMap();
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      // Same error translation as query: transport failures are CONNECTIVITY.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (UnableToGetNextPage | UnableToProcessNextPage e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }
}
