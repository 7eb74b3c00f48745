/*
 * Holds process-wide settings in one static Properties object. It is filled when the class loads,
 * first from a shared classpath file and then from an environment file chosen by the DRABEVEL_ENV
 * system property. Typed getters read from that object. forceReload changes the property and loads
 * both files again into the same object, so keys from the previous environment stay unless they
 * are overwritten.
 */
package com.drabevel.search.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtils implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ConfigUtils.class);

	private static Properties props = new Properties();

	static {
		loadProperties();
	}

	public static void forceReload(String environment) {
		System.setProperty("DRABEVEL_ENV", environment.toUpperCase());
		loadProperties();
	}

	public static String get(String propertyName) {
		return props.getProperty(propertyName);
	}

	public static String getEnv() {
		String env = System.getProperty("DRABEVEL_ENV");
		if (null == env) {
			return "load"; // default when no environment is set
		}
		// Only the part before the first underscore counts, so DEV_EU gives DEV.
		String[] parts = env.split("_");
		return parts[0].toUpperCase();
	}

	public static void dumpConfig() {
		logger.debug("Loaded the following properties");
		Iterator<String> names = props.stringPropertyNames().iterator();
		String name;
		while (names.hasNext()) {
			name = names.next();
			if (name.contains("password") || name.contains("secret")) {
				logger.info(name + " = " + "***********");
			} else {
				logger.info(name + " = " + props.getProperty(name));
			}

		}
	}

	private static void loadProperties() {
		String properties = "/ingestion-all.properties";
		// The shared file loads first so the environment file can override its keys.
		loadPropFile(properties);

		String env = getEnv();
		// The environment name is lowercased here, so DEV selects /ingestion-dev.properties.
		properties = "/ingestion-" + ((null != env) ? env.toLowerCase() : "null") + ".properties";
		loadPropFile(properties);
	}

	private static void loadPropFile(String properties) {
		InputStream input = null;

		try {
			logger.info("Attempting to load properties from '" + properties + "'");
			input = ConfigUtils.class.getResourceAsStream(properties);
			// A missing file is only logged, and earlier values stay in place.
			if (null == input) {
				logger.error("Unable to find '" + properties + "' in the classpath to load");
				return;
			}

			// load a properties file
			props.load(input);

		} catch (IOException ex) {
			logger.error("Unable to read in '" + properties + "' in the classpath to load");
			throw new RuntimeException(ex);
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static Integer getInteger(String propertyName) {
		String tmp = get(propertyName);
		if (null == tmp) {
			return null;
		}

		// Unlike getAsDouble, a non-numeric value throws NumberFormatException here.
		return Integer.parseInt(tmp);
	}

	public static Double getAsDouble(String propertyName) {
		String tmp = get(propertyName);

		if (null == tmp) {
			// Missing and unparsable values both give 0.0, never null.
			return 0.0;
		}

		try {
			return Double.parseDouble(tmp);
		} catch (NumberFormatException e) {
			logger.error(e.getMessage(), e);
			return 0.0;
		}
	}

	public static Boolean getAsBoolean(String propertyName) {
		String tmp = get(propertyName);

		if (null == tmp) {
			return null;
		}

		// Any text other than true, in any case, gives false.
		return Boolean.parseBoolean(tmp);
	}
}
