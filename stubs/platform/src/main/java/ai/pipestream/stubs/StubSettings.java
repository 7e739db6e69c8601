// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings of the platform stand-in program: {@code stubs.properties} on the classpath, each
 * key overridable by a system property of the same name.
 */
public final class StubSettings {

    private final Properties props = new Properties();

    public StubSettings() {
        try (InputStream in = StubSettings.class.getResourceAsStream("/stubs.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("stubs."))
                .forEach(k -> props.setProperty(k, System.getProperty(k)));
    }

    public String get(String key) {
        String value = props.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Missing stand-in setting " + key);
        }
        return value;
    }

    public int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    /** The host:port of a module's ProcessData service, or null when none is configured. */
    public String moduleAddress(String moduleId) {
        return props.getProperty("stubs.module." + moduleId);
    }
}
