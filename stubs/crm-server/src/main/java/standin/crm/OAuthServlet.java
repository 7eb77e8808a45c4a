// Stand-in of the CRM web service: its OAuth 2.0 token endpoint, /services/oauth2/token.
package standin.crm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Grants a session for the password grant (a known connected app and user), and for the JWT and
 * SAML 2.0 bearer grants, whose assertion must name a known connected app as issuer and a known
 * user as subject. The signature of an assertion is not checked.
 */
public class OAuthServlet extends HttpServlet {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store store;
    private final Settings settings;

    public OAuthServlet(Store store, Settings settings) {
        this.store = store;
        this.settings = settings;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String grant = String.valueOf(request.getParameter("grant_type"));
        String user = null;
        try {
            if (grant.equals("password")) {
                String secret = settings.consumerSecret(String.valueOf(request.getParameter("client_id")));
                if (secret != null && secret.equals(request.getParameter("client_secret"))
                        && store.login(request.getParameter("username"), request.getParameter("password")) != null) {
                    user = request.getParameter("username");
                }
            } else if (grant.endsWith(":jwt-bearer")) {
                String[] parts = request.getParameter("assertion").split("\\.");
                Map<?, ?> claims = JSON.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
                user = known((String) claims.get("iss"), (String) claims.get("sub"));
            } else if (grant.endsWith(":saml2-bearer")) {
                byte[] xml = Base64.getUrlDecoder().decode(request.getParameter("assertion"));
                Element assertion = Xml.parse(new ByteArrayInputStream(xml)).getDocumentElement();
                user = known(Xml.text(assertion, "Issuer"), Xml.text(Xml.children(assertion, "Subject").get(0), "NameID"));
            }
        } catch (Exception e) {
            user = null;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        if (user == null) {
            response.setStatus(400);
            reply.put("error", "invalid_grant");
            reply.put("error_description", "authentication failure");
        } else {
            reply.put("access_token", store.openSession(user));
            reply.put("instance_url", settings.instanceUrl());
            reply.put("token_type", "Bearer");
        }
        response.setContentType("application/json");
        JSON.writeValue(response.getOutputStream(), reply);
    }

    /** The subject, when both it and the issuing connected app are known. */
    private String known(String issuer, String subject) {
        return settings.consumerSecret(issuer) != null && settings.password(subject) != null ? subject : null;
    }
}
