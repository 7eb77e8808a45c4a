package org.mule.extension.salesforce.internal.service.apex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.mule.modules.salesforce.HttpClientService;

/**
 * Saves the WSDL of an Apex class exposed as a SOAP web service to a local file.
 */
public class ApexWSDLDownloaderService {

    /**
     * GETs {serviceEndpoint}/services/wsdl/class/{apexClassName} with the session as the "sid"
     * cookie and saves it as {tempDirAbsolutePath}/{apexClassName}.wsdl. A reply other than 200
     * fails with IOException.
     */
    public URI downloadWSDLForApexClass(String serviceEndpoint, String apexClassName, String sessionId,
                                        String tempDirAbsolutePath, String proxyHost, Integer proxyPort,
                                        String proxyUsername, String proxyPassword, Integer connectionTimeout,
                                        Integer readTimeout) throws IOException {
        HttpGet request = new HttpGet(serviceEndpoint + "/services/wsdl/class/" + apexClassName);
        request.setHeader("Cookie", "sid=" + sessionId);
        try (CloseableHttpClient client =
                 new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout).client();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new IOException("The WSDL of " + apexClassName + " was answered with HTTP status " + status);
            }
            File file = new File(tempDirAbsolutePath, apexClassName + ".wsdl");
            try (OutputStream out = new FileOutputStream(file)) {
                response.getEntity().writeTo(out);
            }
            return file.toURI();
        }
    }
}
