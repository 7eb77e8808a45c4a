/*
 * Converts query pages in two steps: the partner result's SObjects become maps in a
 * QueryResultDTO, and that DTO becomes the API QueryResult that paging returns. Done flag, locator
 * and size are copied unchanged at each step.
 */
package org.mule.extension.salesforce.internal.mapping.custom;

import java.util.ArrayList;

import org.mule.extension.salesforce.api.search.QueryResult;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.soap.SalesforceConnectorOperationsUtil;

/**
 * Maps query results, whose records are maps: a partner QueryResult to a QueryResultDTO, and a
 * QueryResultDTO to the API QueryResult. Any other pair is refused.
 */
public class CustomQueryMapper implements BeanMapper {

  @Override
  public <T> T map(Object source, Class<T> destinationClass) {
    // The destination must be exactly the named class; a subclass or supertype is refused.
    if (source instanceof com.sforce.soap.partner.QueryResult && destinationClass == QueryResultDTO.class) {
      com.sforce.soap.partner.QueryResult result = (com.sforce.soap.partner.QueryResult) source;
      QueryResultDTO dto = new QueryResultDTO();
      // Null records leave the DTO's records unset; the second branch then gives an empty list.
      if (result.getRecords() != null) {
        dto.setRecords(SalesforceConnectorOperationsUtil.convertSObjectsToListOfMap(result.getRecords()));
      }
      dto.setDone(result.isDone());
      dto.setQueryLocator(result.getQueryLocator());
      dto.setSize(result.getSize());
      return destinationClass.cast(dto);
    }
    if (source instanceof QueryResultDTO && destinationClass == QueryResult.class) {
      QueryResultDTO dto = (QueryResultDTO) source;
      QueryResult result = new QueryResult();
      // When present the DTO's list itself is set on the result.
      result.setRecords(dto.getRecords() == null ? new ArrayList<>() : dto.getRecords());
      result.setDone(dto.isDone());
      result.setQueryLocator(dto.getQueryLocator());
      result.setSize(dto.getSize());
      return destinationClass.cast(result);
    }
    // Any other pair ends here; during paging this surfaces as UnableToProcessNextPage.
    throw new IllegalArgumentException("Unable to map " + source + " to " + destinationClass.getName());
  }
}
