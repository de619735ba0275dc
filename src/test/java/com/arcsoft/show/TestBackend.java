package com.arcsoft.show;

import java.io.IOException;

import stub.backend.BackendServer;

/**
 * Starts the backend stand-in once per JVM on a free loopback port and points the app at it
 * (the setting show.server). Every test that reaches the backend calls start() first; each makes
 * its own accounts, as the server's state lives as long as the JVM.
 */
public class TestBackend {

	public static synchronized String start() {
		// Kept in a JVM-wide property, as each Robolectric sandbox loads its own copy of this class.
		String url = System.getProperty("show.backend");
		if (url == null) {
			try {
				url = BackendServer.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("show.backend", url);
		}
		System.setProperty("show.server", url);
		return url;
	}
}
