/*
 * Proxy selector that uses a fixed proxy for each listed URI and a direct connection for any
 * other.
 */
package org.mule.modules.salesforce;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceProxySelector extends ProxySelector {
	private static final Logger logger = LoggerFactory.getLogger(SalesforceProxySelector.class);
	
	Map<URI, Proxy> proxyByURI;

	public SalesforceProxySelector(Map<URI, Proxy> proxyByURI) {
		this.proxyByURI = proxyByURI;
	}

	@Override
	public List<Proxy> select(URI uri) {
		List<Proxy> proxies = new ArrayList<Proxy>();
		// The lookup is exact, so a URI matches only when it equals a map key; for example, a
		// different path on the same host does not match.
		Proxy proxy = proxyByURI.get(uri);
		if (proxy != null) {
			proxies.add(proxy);
		} else {
			proxies.add(Proxy.NO_PROXY);
		}
		return proxies;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// Failures are only logged; the selection for that URI stays unchanged.
		logger.error(ioe.getMessage(), ioe);
	}
}
