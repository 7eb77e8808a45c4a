// Stand-in of the CRM web service, for tests and the example: one process, in-memory records.
package standin.crm;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Serves plain HTTP on the given port and HTTPS on the settings' httpsPort (443 by default, 0 for
 * none), because the OAuth flows address the instance on https without a port.
 * Start: {@code CrmServer <port> [settings.properties]}.
 */
public class CrmServer {

    private final Server server = new Server();
    private final Settings settings;
    private final Store store;
    private final ServerConnector http;

    private CrmServer(int port, Settings settings) throws Exception {
        this.settings = settings;
        this.store = new Store(settings);
        http = new ServerConnector(server);
        http.setPort(port);
        server.addConnector(http);
        if (settings.httpsPort() > 0) {
            SslContextFactory ssl = new SslContextFactory();
            ssl.setKeyStorePath(CrmServer.class.getResource("/standin.p12").toExternalForm());
            ssl.setKeyStoreType("PKCS12");
            ssl.setKeyStorePassword("changeit");
            HttpConfiguration config = new HttpConfiguration();
            config.addCustomizer(new SecureRequestCustomizer());
            ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                    new HttpConnectionFactory(config));
            https.setPort(settings.httpsPort());
            server.addConnector(https);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new PartnerSoapServlet(store)), "/services/Soap/u/*");
        context.addServlet(new ServletHolder(new MetadataSoapServlet(store)), "/services/Soap/m/*");
        context.addServlet(new ServletHolder(new OAuthServlet(store, settings)), "/services/oauth2/token");
        context.addServlet(new ServletHolder(new BulkServlet(store)), "/services/async/*");
        Streaming streaming = new Streaming(store);
        ServletHolder cometd = new ServletHolder(streaming);
        cometd.setInitParameter("timeout", "2000");
        cometd.setInitOrder(1);
        context.addServlet(cometd, "/cometd/*");
        context.addServlet(new ServletHolder(new PushServlet(store, streaming)), "/services/data/*");
        context.addServlet(new ServletHolder(new ApexServlet(store)), "/services/*");
        server.setHandler(context);
    }

    public static CrmServer start(int port, Settings settings) throws Exception {
        CrmServer crm = new CrmServer(port, settings);
        crm.server.start();
        return crm;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The port plain HTTP is served on (the one given, or the one chosen for 0). */
    public int port() {
        return http.getLocalPort();
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        Settings settings;
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                settings = Settings.load(in);
            }
        } else {
            settings = Settings.defaults();
        }
        CrmServer crm = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, settings);
        System.out.println("CRM stand-in listening on http://localhost:" + crm.port()
                + (settings.httpsPort() > 0 ? " and https://localhost:" + settings.httpsPort() : ""));
        crm.server.join();
    }
}
