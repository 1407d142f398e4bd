/*
 * Forwards profiler samples to an external metrics library found at runtime through reflection, so
 * the library isn't needed to compile. The constructor looks up a static key method plus instance
 * value, timestamp and log methods. Each store call chains key(k), value(v), optionally timestamp,
 * then log. If the class cannot be loaded, keyMethod stays null and every store call does nothing.
 */
package com.soltevo.oci.profiler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CassandraStore implements ProfilerStore {

	private final Logger logger = Logger.getLogger(getClass().getName());

	private Method keyMethod;
	private Method valueMethod;
	private Method timestampMethod;
	private Method logMethod;

	public CassandraStore() {

		try {
			Class connector = Class.forName("com.scriptedstuff.metrica.Metrica");
			keyMethod = connector.getMethod("key", String.class);
			valueMethod = connector.getMethod("value", Object.class);
			timestampMethod = connector.getMethod("timestamp", String.class);
			logMethod = connector.getMethod("log");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "metrica driver not loaded: " + e.getMessage());
		}

	}

	public void setProperty(String key, String value) {
	}

	/**
	 * This overload sets no timestamp and leaves it to the library. Errors are logged and not
	 * rethrown, despite the throws clause.
	 */
	public void store(String key, Object value) throws Exception {
		if (keyMethod != null) {
			try {
				Object obj = keyMethod.invoke(null, key);
				valueMethod.invoke(obj, value);
				logMethod.invoke(obj);
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Failed to profile to metrica: " + e.getMessage());
				}
			}
		}
	}

	public void store(long timestamp, String key, Object value) throws Exception {
		if (keyMethod != null) {
			try {
				Object obj = keyMethod.invoke(null, key);
				valueMethod.invoke(obj, value);
				// The timestamp is passed as its decimal string, so 42 becomes "42".
				timestampMethod.invoke(obj, String.valueOf(timestamp));
				logMethod.invoke(obj);
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Failed to profile to metrica: " + e.getMessage());
				}
			}
		}
	}

	public void store(long timestamp, Map<String, Object> keyToValue) throws Exception {
		if (keyMethod != null) {
			for (Map.Entry<String, Object> pair : keyToValue.entrySet()) {
				try {
					Object obj = keyMethod.invoke(null, pair.getKey());
					// Values are sent via toString. A null value throws inside the try, so that
					// entry is logged and the remaining entries are still sent.
					valueMethod.invoke(obj, pair.getValue().toString());
					timestampMethod.invoke(obj, String.valueOf(timestamp));
					logMethod.invoke(obj);
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Failed to profile to metrica: " + e.getMessage());
					}
				}
			}
		}
	}

	public void shutdown() throws IOException {
	}

}
