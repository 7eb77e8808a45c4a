// Stand-in of the CRM web service: the users, connected apps and ports it is started with.
package standin.crm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Read from a properties file: {@code user.<name>=<password>} for each user,
 * {@code app.<consumer key>=<consumer secret>} for each connected app, {@code httpsPort} and
 * {@code instanceUrl} (what the OAuth token endpoint answers as instance_url) and {@code queryPageSize}
 * (the records a page of query results holds).
 */
public class Settings {

    private final Properties properties;

    public Settings(Properties properties) {
        this.properties = properties;
    }

    public static Settings load(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        return new Settings(properties);
    }

    /** The settings file shipped with the stand-in. */
    public static Settings defaults() {
        try (InputStream in = Settings.class.getResourceAsStream("/crm-server.properties")) {
            return load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Settings with(String key, String value) {
        Properties copy = new Properties();
        copy.putAll(properties);
        copy.setProperty(key, value);
        return new Settings(copy);
    }

    public String password(String user) {
        return properties.getProperty("user." + user);
    }

    public String consumerSecret(String consumerKey) {
        return properties.getProperty("app." + consumerKey);
    }

    public int httpsPort() {
        return Integer.parseInt(properties.getProperty("httpsPort", "443"));
    }

    public String instanceUrl() {
        return properties.getProperty("instanceUrl", "https://localhost");
    }

    public int queryPageSize() {
        return Integer.parseInt(properties.getProperty("queryPageSize", "5"));
    }
}
