/*
 * Connects each kind of provider from StandIn to the local server and checks the session and
 * endpoints of the resulting connection. It then checks that bad credentials, a proxy host without
 * a port, and API versions other than 39.0 make connect() throw a ConnectionException whose
 * message identifies the cause.
 */
package org.mule.extension.salesforce.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.param.ApiParams;
import org.mule.extension.salesforce.api.param.BasicParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.SessionParams;
import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;

import standin.crm.Store;

class ConnectionProvidersTest {

  /**
   * A connection counts as live when its partner session id maps back to USER in the server's
   * store, the SOAP endpoint starts with the expected base plus the versioned path, the bulk REST
   * endpoint comes from the same base, and the API version is 39.0 as StandIn sets it.
   */
  private static void assertLive(SOAPConnection connection, String endpoint) {
    String session = connection.getPartnerConnection().getConfig().getSessionId();
    assertEquals(StandIn.USER, StandIn.server().store().user(session));
    assertTrue(connection.getPartnerConnection().getConfig().getServiceEndpoint().startsWith(endpoint + "/services/Soap/u/39.0"));
    assertEquals(endpoint + "/services/async/39.0", connection.getBulkConnection().getConfig().getRestEndpoint());
    assertEquals(39.0, connection.getApiVersion());
  }

  @Test
  void basicSignsIn() throws Exception {
    // Basic login keeps the address the server was reached at as its base, so the expected base is
    // the local URL with an empty path.
    assertLive(StandIn.basic(), StandIn.url(""));
  }

  @Test
  void basicUsesAGivenSession() throws Exception {
    // The session is opened directly on the store and the endpoint includes the org id; the empty
    // BasicParams injected next mean the connection can only come from this session.
    SessionParams session = new SessionParams();
    session.setSessionId(StandIn.server().store().openSession(StandIn.USER));
    session.setServiceEndpoint(StandIn.url("/services/Soap/u/39.0/" + Store.ORG_ID));
    BasicConnectionProvider provider = StandIn.basicProvider();
    StandIn.inject(provider, "basicParams", new BasicParams());
    StandIn.inject(provider, "sessionParams", session);
    assertLive(provider.connect(), StandIn.url(""));
  }

  @Test
  void jwtBearerSignsIn() throws Exception {
    // For token flows the server reports an instance base that differs from the address it was
    // reached at, as the expected value shows.
    assertLive(StandIn.jwt(), "https://localhost");
  }

  @Test
  void samlBearerSignsIn() throws Exception {
    assertLive(StandIn.saml(), "https://localhost");
  }

  @Test
  void oauthUserPasswordSignsIn() throws Exception {
    assertLive(StandIn.oauthUserPass(), "https://localhost");
  }

  @Test
  void wrongPasswordIsRefused() {
    BasicConnectionProvider basic = StandIn.basicProvider();
    BasicParams credentials = new BasicParams();
    credentials.setUsername(StandIn.USER);
    credentials.setPassword("wrong");
    StandIn.inject(basic, "basicParams", credentials);
    // The basic provider passes on the server's fault text as its own message, while the OAuth
    // provider wraps the token endpoint's error, so that text is read from the cause.
    assertTrue(assertThrows(ConnectionException.class, basic::connect).getMessage().startsWith("Invalid username"));

    OAuthUserPassConnectionProvider oauth = StandIn.oauthUserPassProvider();
    OAuthUserPassParams params = new OAuthUserPassParams();
    params.setConsumerKey("standin-app");
    params.setConsumerSecret("standin-secret");
    params.setUsername(StandIn.USER);
    params.setPassword("wrong");
    StandIn.inject(oauth, "oAuthUserPassParams", params);
    assertTrue(assertThrows(ConnectionException.class, oauth::connect).getCause().getMessage().startsWith("invalid_grant"));
  }

  @Test
  void proxyHostWithoutPortIsRefused() {
    BasicConnectionProvider provider = StandIn.basicProvider();
    ProxySettingsParams proxy = new ProxySettingsParams();
    // The host is set and the port is left null.
    proxy.setProxyHost("proxy.example.com");
    StandIn.inject(provider, "proxySettingsParams", proxy);
    // The validator's message reaches the caller unchanged as the ConnectionException message.
    assertEquals("Proxy port cannot be null", assertThrows(ConnectionException.class, provider::connect).getMessage());
  }

  @Test
  void apiVersionOutsideTheSupportedRangeIsRefused() {
    // One version below 39.0 and one above it; each gets a fresh provider, so one run cannot
    // affect the next.
    for (double version : new double[] {36.0, 40.0}) {
      JWTConnectionProvider provider = StandIn.jwtProvider();
      ApiParams api = new ApiParams();
      api.setApiVersion(version);
      StandIn.inject(provider, "apiParams", api);
      assertTrue(assertThrows(ConnectionException.class, provider::connect).getMessage()
          .startsWith("Unsupported API version " + version));
    }
  }
}
