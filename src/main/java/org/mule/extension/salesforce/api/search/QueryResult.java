/*
 * Holds one page of query results: records as maps from field name to value, a done flag, a query
 * locator string and a size. Nothing here relates size to the record count or checks the locator
 * against done.
 */
package org.mule.extension.salesforce.api.search;

import java.util.List;
import java.util.Map;

/**
 * One page of query results.
 */
public class QueryResult {

  private List<Map<String, Object>> records;
  /**
   * A primitive, so an unset page reads as not done.
   */
  private boolean done;
  private String queryLocator;
  /**
   * Stored as given; not computed from records.
   */
  private int size;

  public List<Map<String, Object>> getRecords() {
    return records;
  }

  public void setRecords(List<Map<String, Object>> records) {
    this.records = records;
  }

  public boolean isDone() {
    return done;
  }

  public void setDone(boolean done) {
    this.done = done;
  }

  public String getQueryLocator() {
    return queryLocator;
  }

  public void setQueryLocator(String queryLocator) {
    this.queryLocator = queryLocator;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }
}
