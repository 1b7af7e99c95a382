package com.torbenex.attendance;

import com.torbenex.stub.BackendServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts, once per JVM, the backend stand-in (com.torbenex.stub.BackendServer, 127.0.0.1:18080 from
 * attendance.api.url) and the Moquette broker (127.0.0.1:18883 from attendance.mqtt.url).
 * Robolectric loads this class and com.torbenex.stub.* outside its sandboxes (SandboxConfigurer, registered in
 * META-INF/services), so test classes with different sandboxes share one backend, one broker and their state,
 * and netty stays out of the sandbox.
 */
public final class TestServers {

    private static Server broker;

    public static synchronized void start() {
        try {
            BackendServer.start();
            if (broker != null) return;
            URI mqtt = URI.create(System.getProperty("attendance.mqtt.url", "tcp://127.0.0.1:18883"));
            Properties p = new Properties();
            p.setProperty("host", mqtt.getHost());
            p.setProperty("port", String.valueOf(mqtt.getPort()));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("data_path", Files.createTempDirectory("moquette").toString());
            p.setProperty("netty.epoll", "false");
            Server server = new Server();
            server.startServer(new MemoryConfig(p));
            broker = server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class SandboxConfigurer extends AndroidConfigurer {
        public SandboxConfigurer(ShadowProviders shadowProviders) {
            super(shadowProviders);
        }

        @Override
        public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
            super.configure(builder, interceptors);
            builder.doNotAcquireClass(TestServers.class.getName()).doNotAcquirePackage("com.torbenex.stub.");
        }
    }
}
