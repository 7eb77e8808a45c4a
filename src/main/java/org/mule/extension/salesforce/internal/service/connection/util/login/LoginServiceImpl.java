/*
 * Builds the five-field password-grant form and posts it to the request's URL. It then turns the
 * JSON answer into a map and reads the token and instance URL from it.
 */
package org.mule.extension.salesforce.internal.service.connection.util.login;

import java.io.IOException;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.salesforce.transport.transformer.JsonInputStreamToMap;

/**
 * The OAuth 2.0 password grant: posts the connected app and the user's credentials to the token
 * endpoint and reads the access token and instance URL from its JSON answer.
 */
public class LoginServiceImpl implements LoginService {

  private final HttpClientService httpClientService;
  private final JsonInputStreamToMap jsonToMap;

  public LoginServiceImpl(HttpClientService httpClientService, JsonInputStreamToMap jsonToMap) {
    this.httpClientService = httpClientService;
    this.jsonToMap = jsonToMap;
  }

  @Override
  public AuthenticationContext login(BasicAuthRequest request) throws IOException, SalesforceException {
    // grant_type is always "password"; the other four values come from the request unchanged.
    NameValuePair[] form = {
        new BasicNameValuePair("grant_type", "password"),
        new BasicNameValuePair("client_id", request.getClientId()),
        new BasicNameValuePair("client_secret", request.getClientSecret()),
        new BasicNameValuePair("username", request.getUsername()),
        new BasicNameValuePair("password", request.getPassword())};
    Map<String, Object> reply = jsonToMap.transform(httpClientService.sendPost(request.getUrl(), form, null, null));
    // An error is recognized by the "error" key, whatever the HTTP status;
    // {"error":"invalid_grant","error_description":"authentication failure"} fails as
    // "invalid_grant: authentication failure".
    if (reply.containsKey("error")) {
      throw new SalesforceException(reply.get("error") + ": " + reply.get("error_description"));
    }
    // A reply that lacks either key yields a context holding null there rather than an exception.
    return new AuthenticationContext((String) reply.get("access_token"), (String) reply.get("instance_url"));
  }
}
