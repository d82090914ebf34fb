package ru.lanvilio.apps.tma.utility;

import java.util.Locale;
import java.util.ResourceBundle;

import ru.lanvilio.apps.tma.TempMeterArduino;

/**
 * This utility class is used to get the resource bundle for current locale.
 * Resource name and locale are specified by properties.
 *
 * @see ru.lanvilio.apps.tma.utility.Constants#RESOURCES_BUNDLE_NAME
 * @see ru.lanvilio.apps.tma.utility.Constants#RESOURCES_LOCALE
 */
public class ResourceUtil {
	private static ResourceBundle resources = null;

	/**
	 *
	 * @return the resource bundle for current locale
	 */
	public static ResourceBundle getResources() {
		// The bundle is loaded once and cached. Later changes to the bundle name or locale
		// settings have no effect here until restart.
		if (resources == null) {
			String bundleName = Settings.getProperty(Constants.RESOURCES_BUNDLE_NAME, TempMeterArduino.getBundleName());
			String loc = Settings.getProperty(Constants.RESOURCES_LOCALE, "ru");

			Locale locale;
			// Any locale value other than "ru" selects en_EN.
			if (loc.equals("ru"))
				locale = new Locale("ru", "RU");
			else
				locale = new Locale("en", "EN");
			
			resources = ResourceBundle.getBundle(bundleName,locale);
		}
		
		return resources;
	}

	private ResourceUtil() {
	}
}
