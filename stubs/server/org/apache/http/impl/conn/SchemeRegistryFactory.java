package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Stand-in for httpclient 4.5's SchemeRegistryFactory (what DefaultHttpClient registers its schemes with), for the
 * Robolectric host. There android-all supplies its own org.apache.http.conn.ssl.SSLSocketFactory (Android's legacy
 * one), which lacks httpclient 4.5's SchemeSocketFactory interface, so the original fails on any https request with
 * IncompatibleClassChangeError. Registered through the older Scheme constructor, it is wrapped in httpclient's
 * adaptor and works. Only the member DefaultHttpClient calls.
 */
@Deprecated
public final class SchemeRegistryFactory {

	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}
}
