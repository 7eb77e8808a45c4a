package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns SObjects read from a reply into maps of field name to value.
 */
public class SalesforceConnectorOperationsUtil {

  /**
   * One map per record, keyed by field name. A related record becomes a nested map, a subquery a
   * list of maps; any other value is kept as read (a String, or null). An entry that is not there
   * (a record not found) gives no map.
   */
  public static List<Map<String, Object>> convertSObjectsToListOfMap(SObject[] sObjects) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (SObject sObject : sObjects) {
      if (sObject != null) {
        result.add(toMap(sObject));
      }
    }
    return result;
  }

  private static Map<String, Object> toMap(XmlObject xmlObject) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Iterator<XmlObject> children = xmlObject.getChildren(); children.hasNext(); ) {
      XmlObject child = children.next();
      String xmlType = child.getXmlType() == null ? "" : child.getXmlType().getLocalPart();
      Object value = child.getValue();
      if (xmlType.equals("sObject")) {
        value = toMap(child);
      } else if (xmlType.equals("QueryResult")) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Iterator<XmlObject> it = child.getChildren("records"); it.hasNext(); ) {
          records.add(toMap(it.next()));
        }
        value = records;
      }
      map.put(child.getName().getLocalPart(), value);
    }
    return map;
  }
}
