/*
 * Declares Apex access: calling a SOAP method on streamed XML, downloading WSDL files for named
 * Apex classes as URLs, and calling a REST method described by an ApexClassType with a request map
 * that yields a response map.
 */
package org.mule.extension.salesforce.internal.service;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface ApexAPIService
{

    XMLStreamReader invokeSoapMethod( String soapMethodName, XMLStreamReader input ) throws UnableToSendRequestException;

    List<URL> downloadWSDLFiles( List<String> apexClassNames );

    Map<String, Object> invokeRestMethod( ApexClassType apexClass, Map<String, Object> request ) throws UnableToSendRequestException;
}
