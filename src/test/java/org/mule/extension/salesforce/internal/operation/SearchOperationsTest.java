/*
 * Checks SearchOperations' query calls against Contacts seeded once in seed(): seven with LastName
 * Paged, plus one with LastName Binned that is deleted right after it is inserted. query and
 * queryAll return PagingProvider objects, which pageSizes() drains page by page, while
 * nonPaginatedQuery and querySingle return their rows directly. Every test shares the same seeded
 * records and the one connection.
 */
package org.mule.extension.salesforce.internal.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

import standin.crm.Store;

class SearchOperationsTest {

  /** More contacts than a page of the stand-in holds (queryPageSize, 5). */
  private static final int PAGED = 7;
  private static final String PAGED_QUERY = "SELECT Id, FirstName FROM Contact WHERE LastName = 'Paged' ORDER BY FirstName";
  private static final String BINNED_QUERY = "SELECT Id FROM Contact WHERE LastName = 'Binned'";
  private static final SearchOperations OPS = new SearchOperations();
  private static final CoreConfiguration CONFIG = new CoreConfiguration();
  private static final RequestHeaders NONE = new RequestHeaders();
  private static SOAPConnection connection;

  @BeforeAll
  static void seed() throws Exception {
    connection = StandIn.basic();
    Store store = StandIn.server().store();
    for (int i = 0; i < PAGED; i++) {
      store.insert("Contact", contact("Paged", "n" + i));
    }
    // The Binned contact is inserted and deleted at once, so only queryAll can still find it.
    store.delete(store.insert("Contact", contact("Binned", "gone")), false);
  }

  private static Map<String, Object> contact(String lastName, String firstName) {
    Map<String, Object> contact = new HashMap<>();
    contact.put("LastName", lastName);
    contact.put("FirstName", firstName);
    return contact;
  }

  /** The sizes of the pages, until the empty one. */
  private static List<Integer> pageSizes(PagingProvider<SOAPConnection, Map<String, Object>> provider) {
    List<Integer> sizes = new ArrayList<>();
    // Each getPage call on the same provider returns the next page, and the loop stops at the
    // first empty page, which is not recorded; a provider that never returned an empty page would
    // keep this loop running.
    for (List<Map<String, Object>> page = provider.getPage(connection); !page.isEmpty(); page = provider.getPage(connection)) {
      sizes.add(page.size());
    }
    return sizes;
  }

  @Test
  void nonPaginatedQuery() {
    // All seven Paged contacts arrive in one list, with no paging.
    assertEquals(PAGED, OPS.nonPaginatedQuery(CONFIG, connection, PAGED_QUERY, NONE).size());
  }

  @Test
  void queryPagesThroughQueryMore() {
    // Seven matches split into a first page of 5 and a second page of 2, followed by the empty
    // page that ends the loop.
    assertEquals(Arrays.asList(5, 2), pageSizes(OPS.query(CONFIG, connection, PAGED_QUERY, NONE)));
  }

  @Test
  void queryAllSeesDeletedRecords() {
    assertTrue(OPS.nonPaginatedQuery(CONFIG, connection, BINNED_QUERY, NONE).isEmpty());
    // The plain query finds nothing, while queryAll returns one page holding the one deleted
    // contact.
    assertEquals(Collections.singletonList(1), pageSizes(OPS.queryAll(CONFIG, connection, BINNED_QUERY, NONE)));
  }

  @Test
  void querySingle() {
    // ORDER BY FirstName puts n0 first, and querySingle returns that first row; when nothing
    // matches it returns an empty map.
    assertEquals("n0", OPS.querySingle(CONFIG, connection, PAGED_QUERY, NONE).get("FirstName"));
    assertTrue(OPS.querySingle(CONFIG, connection, BINNED_QUERY, NONE).isEmpty());
  }
}
