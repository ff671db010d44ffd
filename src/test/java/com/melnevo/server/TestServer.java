package com.melnevo.server;

import java.net.ServerSocket;
import java.util.Properties;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.framework.IServiceServer;

/**
 * A server started for tests of other packages as {@link ServerMain} does, on a free port of 127.0.0.1.
 *
 * @param server the running server, to be stopped by the test
 * @param baseUrl the URL to prefix routes with, e.g. {@code http://127.0.0.1:1234}
 */
public record TestServer(IServiceServer server, String baseUrl) {

	/** Starts the server over the index layer; the user {@code admin} logs in with the access key. */
	public static TestServer start(IndexLayer indexLayer, String adminAccessKey) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties settings = ServerMain.readSettings(null);
		settings.setProperty("server.port", String.valueOf(port));
		settings.setProperty("server.bind-hostname", "127.0.0.1");
		settings.setProperty("admin.access-key", adminAccessKey);
		return new TestServer(ServerMain.start(settings, indexLayer), "http://127.0.0.1:" + port);
	}
}
