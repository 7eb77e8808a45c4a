/*
 * Adapts an ApexClient to ApexAPIService. Client failures on SOAP and REST calls are rewrapped as
 * UnableToSendRequestException. REST calls take a generic request map, which is validated and then
 * split into a body, headers with cookies, and query parameters. WSDL downloads go into a shared
 * temp directory that is wiped at the start of each run, and only the files that downloaded
 * successfully come back as URLs.
 */
package org.mule.extension.salesforce.internal.service.apex;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FileUtils;
import org.mule.extension.salesforce.api.core.ApexRequestHeaders;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.apex.util.ApexWSDLDownloaderService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.wsdl.runtime.SoapCallException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultApexAPIService implements ApexAPIService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultApexAPIService.class);
    /**
     * Relative name handed to SalesforceUtils.createTempDir; everything inside it is deleted on
     * each downloadWSDLFiles call.
     */
    private static final String WSDL_TEMP_DIR = "salesforce/apex/wsdl";

    /**
     * Supplies both the remote calls and the session id, base path, proxy and timeout settings
     * used for WSDL downloads.
     */
    private ApexClient apexClient;

    public DefaultApexAPIService(ApexClient apexClient) {
        this.apexClient = apexClient;
    }

    @Override
    public XMLStreamReader invokeSoapMethod(String soapMethodName, XMLStreamReader input) {
        // Only SoapCallException and SalesforceException are wrapped, with the cause kept; any
        // other runtime exception passes through unchanged.
        try {
            return apexClient.invokeSoapMethod(soapMethodName, input);
        } catch (SoapCallException | SalesforceException e) {
            throw new UnableToSendRequestException("Something went wrong while retrieving results from salesforce.", e);
        }
    }

    @Override
    public Map<String, Object> invokeRestMethod(ApexClassType apexClass, Map<String, Object> request) {
        // Validation runs first so that the unchecked casts in the extract helpers only ever see
        // Map values or null.
        checkRequestPreconditions(request);

        Map<String, Object> body = extractRestRequestBody(request);
        ApexRequestHeaders requestHeaders = extractRestRequestHeaders(request);
        Map<String, String> queryParameters = extractRestQueryParams(request);


        try {
            // Only the first method name is used; an empty list throws IndexOutOfBoundsException,
            // which the catch below does not wrap.
            String methodName = apexClass.getMethodNames().get(0);
            return apexClient.invokeRestMethod(methodName, apexClass, body, requestHeaders, queryParameters);
        } catch (SalesforceException e) {
            throw new UnableToSendRequestException("Unable to send request to salesforce.", e);
        }

    }

    /**
     * Returns null when the "queryParams" key is absent; entry types are not checked, so a
     * non-String value fails only when it is read.
     */
    private Map<String, String> extractRestQueryParams(Map<String, Object> request) {
        return (Map<String, String>) request.get("queryParams");
    }

    /**
     * Either map may be null, and both are set on the holder exactly as found, without copying.
     */
    private ApexRequestHeaders extractRestRequestHeaders(Map<String, Object> request) {
        Map<String, String> headers = (Map<String, String>) request.get("headers");
        Map<String, String> cookies = (Map<String, String>) request.get("cookies");
        ApexRequestHeaders apexRequestHeaders = new ApexRequestHeaders();
        apexRequestHeaders.setCookies(cookies);
        apexRequestHeaders.setHeaders(headers);
        return apexRequestHeaders;
    }

    private Map<String, Object> extractRestRequestBody(Map<String, Object> request) {
        return (Map<String, Object>) request.get("body");
    }

    /**
     * Only "body" is required; the other three keys may be missing or null. Checks stop at "is a
     * Map", so key and value types are not verified. For example, {"body": {}} passes, {"body":
     * "x"} throws IllegalArgumentException, and a null request throws NullPointerException with
     * the message shown.
     */
    private void checkRequestPreconditions(Map<String, Object> request) {
        Objects.requireNonNull(request, "Request cannot be null.");


        Object body = request.get("body");
        Objects.requireNonNull(body, "Request's body cannot be null.");
        if (!(body instanceof Map)) {
            throw new IllegalArgumentException("\"body\" has to be a Map<String, Object>.");
        }

        Object cookies = request.get("cookies");
        if (cookies != null && !(cookies instanceof Map)) {
            throw new IllegalArgumentException("\"cookies\" if provided has to be a Map<String, String>.");
        }

        Object headers = request.get("headers");
        if (headers != null && !(headers instanceof Map)) {
            throw new IllegalArgumentException("\"headers\" if provided has to be a Map<String, String>.");
        }

        Object queryParams = request.get("queryParams");
        if (queryParams != null && !(queryParams instanceof Map)) {
            throw new IllegalArgumentException("\"queryParams\" if provided has to be a Map<String, String>.");
        }

    }

    @Override
    public List<URL> downloadWSDLFiles(List<String> apexClassNames) {
        // A null list returns an empty list without creating or cleaning the temp directory.
        if (apexClassNames == null) return new ArrayList<>();
        URI tempDirURI = null;
        try {
            tempDirURI = SalesforceUtils.createTempDir(WSDL_TEMP_DIR);
        } catch (IOException e) {
            logger.error("Unable to create temp dir", e);
            // A failure to create the directory is logged and rethrown unchecked, so no download
            // is attempted.
            throw new UncheckedIOException(e);
        }
        String absolutePath = new File(tempDirURI).getAbsolutePath();
        // Clearing before downloading keeps files from earlier calls out of the directory; a
        // failure to clean is only logged and the downloads still run.
        cleanTempDir(absolutePath);
        return downloadWsdlFiles(apexClassNames, tempDirURI);
    }

    private void cleanTempDir(String tempDir) {
        if (tempDir != null) {
            try {
                FileUtils.cleanDirectory(new File(tempDir));
            } catch (IOException e) {
                logger.error("Unable to clean temporary directory", e);
            }
        }
    }

    /**
     * The session id and endpoint are read once before the loop, so every class is fetched with
     * the same values.
     */
    private List<URL> downloadWsdlFiles(List<String> wsdlClassNames, URI tempDirURI) {

        List<URL> urls = new ArrayList<>();
        File tempDirFile = new File(tempDirURI);
        String tempDirAbsolutePath = tempDirFile.getAbsolutePath();

        String sessionId = apexClient.getSessionId();
        String serviceEndpoint = apexClient.getBasePath();

        ApexWSDLDownloaderService apexWSDLDownloaderService = new ApexWSDLDownloaderService();
        for (String apexClassName : wsdlClassNames) {
            try {
                // Each class is fetched on its own, and the downloader's returned location is
                // converted to a URL.
                urls.add(apexWSDLDownloaderService.downloadWSDLForApexClass(
                        serviceEndpoint,
                        apexClassName,
                        sessionId,
                        tempDirAbsolutePath,
                        apexClient.getProxyHost(),
                        apexClient.getProxyPort(),
                        apexClient.getProxyUsername(),
                        apexClient.getProxyPassword(),
                        apexClient.getConnectionTimeout(),
                        apexClient.getReadTimeout()
                ).toURL());
            } catch (Exception e) {
                // A failed class is logged and skipped, so the result can be shorter than the
                // input. For example, three names with one failure give two URLs, and the list no
                // longer lines up with the names by index.
                logger.error("Unable to download and save: {}", apexClassName, e);
            }
        }
        return urls;
    }

}
