/*
 * Lazily starts one CrmServer that the whole test JVM shares, and builds connection providers that
 * point at it. Each provider is assembled the way the host does it, by reflectively injecting
 * parameter groups into private fields. A common step sets the connection and proxy groups, the
 * API step sets the version, the bearer step adds key-store OAuth parameters, and each public
 * builder adds its own credentials. Tests can then inject replacement groups before calling
 * connect(). metadataContext wraps a connection and an optional config for resolver tests.
 */
package org.mule.extension.salesforce;

import java.lang.reflect.Field;
import java.util.Optional;

import org.mule.extension.salesforce.api.param.ApiParams;
import org.mule.extension.salesforce.api.param.BasicParams;
import org.mule.extension.salesforce.api.param.ConnectionParams;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.SessionParams;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.connection.provider.AbstractConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;

import standin.crm.CrmServer;
import standin.crm.Settings;

/**
 * Test support: the CRM stand-in, started once per test JVM on a free port, and providers set up
 * as the host sets them (groups injected, @Optional defaults applied) against it.
 */
public final class StandIn {

  public static final String USER = "admin@example.com";
  /**
   * Created on the first call to server() and never stopped or reset here, so records that one
   * test inserts stay visible to later tests.
   */
  private static CrmServer server;

  private StandIn() {}

  /**
   * synchronized, so concurrent first calls start only one server; port 0 lets the system pick a
   * free port, which is read back through port().
   */
  public static synchronized CrmServer server() {
    if (server == null) {
      try {
        server = CrmServer.start(0, Settings.defaults());
      } catch (Exception e) {
        // Startup failures become unchecked, so callers need no throws clause.
        throw new IllegalStateException(e);
      }
    }
    return server;
  }

  /** http://localhost:port + path on the stand-in. */
  public static String url(String path) {
    // Goes through server(), so building a URL also starts the server if it is not yet running.
    return "http://localhost:" + server().port() + path;
  }

  /**
   * Each call builds a fresh provider and connects it, which opens a new session.
   */
  public static SOAPConnection basic() throws ConnectionException {
    return basicProvider().connect();
  }

  public static SOAPConnection jwt() throws ConnectionException {
    return jwtProvider().connect();
  }

  public static SOAPConnection saml() throws ConnectionException {
    return bearer(new SAMLConnectionProvider()).connect();
  }

  public static SOAPConnection oauthUserPass() throws ConnectionException {
    return oauthUserPassProvider().connect();
  }

  /**
   * The SessionParams group is empty, so connect() signs in with the username and password instead
   * of reusing a session; tests replace either group afterwards with inject.
   */
  public static BasicConnectionProvider basicProvider() {
    BasicParams basic = new BasicParams();
    basic.setUsername(USER);
    basic.setPassword("secret");
    BasicConnectionProvider provider = common(new BasicConnectionProvider());
    inject(provider, "basicParams", basic);
    inject(provider, "sessionParams", new SessionParams());
    return provider;
  }

  public static JWTConnectionProvider jwtProvider() {
    return bearer(new JWTConnectionProvider());
  }

  public static OAuthUserPassConnectionProvider oauthUserPassProvider() {
    OAuthUserPassParams params = new OAuthUserPassParams();
    params.setConsumerKey("standin-app");
    params.setConsumerSecret("standin-secret");
    params.setUsername(USER);
    params.setPassword("secret");
    // The groups go into distinct fields, so the order they are set in does not matter, but all of
    // them must be set before connect().
    OAuthUserPassConnectionProvider provider = withApi(common(new OAuthUserPassConnectionProvider()));
    inject(provider, "oAuthUserPassParams", params);
    return provider;
  }

  /** Sets a private field, declared in the target's class or a superclass, as the host does. */
  public static void inject(Object target, String field, Object value) {
    // Walks from the runtime class up through its superclasses, so fields declared on the abstract
    // provider base are found; the first class that declares the name wins.
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
        return;
      } catch (NoSuchFieldException e) {
        // declared further up
      } catch (IllegalAccessException e) {
        // Wrapped as unchecked so that callers need no throws clause.
        throw new IllegalStateException(e);
      }
    }
    // Reached only when no class in the chain declares the name, for example a misspelt group
    // field.
    throw new IllegalArgumentException("No field " + field + " in " + target.getClass());
  }

  /**
   * Used by both the JWT and the SAML provider: each gets the same OAuthParams (key store file,
   * its password, consumer key, and USER as the principal) plus the common and API groups.
   */
  private static <P extends AbstractConnectionProvider> P bearer(P provider) {
    OAuthParams params = new OAuthParams();
    params.setKeyStore("standin.p12");
    params.setStorePassword("changeit");
    params.setConsumerKey("standin-app");
    params.setPrincipal(USER);
    inject(provider, "oauthParams", params);
    return withApi(common(provider));
  }

  private static <P extends AbstractConnectionProvider> P withApi(P provider) {
    ApiParams api = new ApiParams();
    // Matches the version in the SOAP path set by common(); ConnectionProvidersTest shows that
    // 36.0 and 40.0 are refused.
    api.setApiVersion(39.0);
    inject(provider, "apiParams", api);
    return provider;
  }

  private static <P extends AbstractConnectionProvider> P common(P provider) {
    ConnectionParams connection = new ConnectionParams();
    connection.setReadTimeout(0);
    connection.setConnectionTimeout(0);
    // The SOAP login URL and the token endpoint both point at the same local server.
    connection.setUrl(url("/services/Soap/u/39.0"));
    connection.setTokenEndpoint(url("/services/oauth2/token"));
    inject(provider, "connectionParams", connection);
    // An empty proxy group means no proxy host, so the proxy check passes; a host without a port
    // is refused at connect().
    inject(provider, "proxySettingsParams", new ProxySettingsParams());
    return provider;
  }

  /** Adds an Apex class (its Name and Body) to the stand-in's records. */
  public static void apexClass(String name, String body) throws Exception {
    java.util.Map<String, Object> fields = new java.util.HashMap<>();
    fields.put("Name", name);
    fields.put("Body", body);
    // Resolver and operation tests later find the class by Name and derive keys from its Body.
    server().store().insert("ApexClass", fields);
  }

  /** The metadata context the host hands a resolver: the connection and, where given, the config. */
  public static MetadataContext metadataContext(Object connection, Object config) {
    return new MetadataContext() {

      @Override
      @SuppressWarnings("unchecked")
      public <C> Optional<C> getConnection() {
        // Optional.of rejects a null connection, so one is required, while a null config gives an
        // empty Optional; the unchecked casts fail only when the caller uses the value as the
        // wrong type.
        return Optional.of((C) connection);
      }

      @Override
      @SuppressWarnings("unchecked")
      public <C> Optional<C> getConfig() {
        return Optional.ofNullable((C) config);
      }
    };
  }
}
