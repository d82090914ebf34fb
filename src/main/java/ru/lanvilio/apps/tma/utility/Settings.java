/*
 * Application settings backed by a properties file in a .TempMeter folder under the user's home
 * directory. Reads check JVM system properties first, then a file that is loaded lazily on first
 * use. Writes change only the in-memory copy until saveProperties stores it to disk. The typed
 * getters and setters convert through strings.
 */
package ru.lanvilio.apps.tma.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public abstract class Settings {
	private static Properties settings;
	private static final String pathToSettingsFile = System.getProperty("user.home") + File.separator + ".TempMeter";
	private static final String filename = "tma.properties";
	
	public static String getProperty(String key) {
		// A JVM system property with the same key overrides the file value.
		try {
			String ret_str = System.getProperty(key, null);
			if (ret_str != null) return ret_str;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The lock on the path constant guards the lazy load. If the file cannot be read, settings
		// stays null, so each later read retries the load and returns null.
		synchronized (pathToSettingsFile) {
			if (settings == null) {
				loadProperties();
			}
		}
			
		Object ret = null;
	    
		if (settings != null) {
			ret = settings.get(key);
		}
		
		return (String) ret;
	}
	
	public static String getProperty(String key, String defValue) {
		String ret = getProperty(key);

        return ret == null ? defValue : ret;
    }
	
	public static int getPropertyInt(String key, int defValue) {
		String strValue = getProperty(key);
		
		if (strValue != null) {
			// A non-numeric stored value throws NumberFormatException rather than returning
			// defValue.
			return Integer.parseInt(strValue);
		}
		else {
			return defValue;
		}
	}
	
	public static double getPropertyDouble(String key, double defValue) {
		String strValue = getProperty(key);
		
		if (strValue != null) {
			return Double.parseDouble(strValue);
		}
		else {
			return defValue;
		}
	}
	
	public static boolean getPropertyBoolean(String key, boolean defValue) {
		String strValue = getProperty(key);
		
		if (strValue != null) {
			// Any text other than "true", ignoring case, yields false.
			return Boolean.parseBoolean(strValue);
		}
		else {
			return defValue;
		}
	}

	public static void setProperty(String key, String value) {
        synchronized (pathToSettingsFile) {
            if (settings == null) {
                // If the file cannot be read, an empty set is started so the write is kept and can
                // be saved later.
                if (!loadProperties()) {
                    settings = new Properties();
                }
            }
        }
	    settings.put(key, value);
	}
	
	public static void setPropertyInt(String key, int value) {
		String strVal = Integer.toString(value);
	    setProperty(key, strVal);
	}

    public static void setPropertyDouble(String key, double value) {
        String strVal = Double.toString(value);
        setProperty(key, strVal);
    }

	public static void setPropertyBoolean(String key, boolean value) {
		String strVal = Boolean.toString(value);
		setProperty(key, strVal);
	}
	
	private static boolean loadProperties() {
		try (FileInputStream propFile = new FileInputStream(getPropertiesFilename())) {
			settings = new Properties();
			settings.load(propFile);
			
			return true;
		}
		catch (Exception ex) {
			// Any read or parse failure leaves settings null, which tells callers that nothing was
			// loaded.
			settings = null;
			
			return false;
		}
	}
	
	public static boolean saveProperties() {
        // When nothing is loaded or set, no file is written and the call still reports success.
        if (settings == null || settings.isEmpty())
            return true;

		try {
			// Creates the folder and any missing parents on the first save.
			if (!new File(pathToSettingsFile).exists())
				new File(pathToSettingsFile).mkdirs();

			FileOutputStream fos = new FileOutputStream(getPropertiesFilename());
			settings.store(fos, "TempMeter Arduino Properties");
			fos.close();
			
			return true;
		}
		catch (Exception ex) {
			System.err.println("Couldn't save properties file! " + ex);
			ex.printStackTrace();
			return false;
		}
	}

	public static String getPropertyFileLocation() {
		return pathToSettingsFile;
	}
	
	public static String getPropertiesFilename() {
		return pathToSettingsFile + File.separator + filename;
	}
	
	private Settings() {
	}
}
