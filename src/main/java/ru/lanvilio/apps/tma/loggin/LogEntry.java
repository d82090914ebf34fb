/*
 * Holds one log row: a timestamp, a temperature per probe address and an optional pressure. It
 * renders the row as a semicolon-separated header line and data line. Equality and the hash ignore
 * the timestamp, so AppLogger can skip rows whose readings repeat.
 */
package ru.lanvilio.apps.tma.loggin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.lanvilio.apps.tma.TempMeterArduino;

public class LogEntry {
	private final long 			timestamp;
	private final Map<String, Double>	tempData;
	private Double						pressure;
	private static final DateFormat dateFormatter 	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public LogEntry(final long timestamp) {
		this.timestamp 	= timestamp;
		tempData		= new HashMap<String, Double>();
		// Pressure starts at 0.0, which getData treats as absent and leaves out of the row.
		pressure		= 0.0;
		
	}
	
	public int size() {
		return tempData.size();
	}
	
	public void insert(final String probeAddress, final double temp) {
		tempData.put(probeAddress, temp);
	}
	
	public void insert(final Double pressure) {
		this.pressure = pressure;
	}
	
	public String getHeader() {
		final StringBuffer sb = new StringBuffer();
		
		sb.append("Timestamp");
		for (Map.Entry<String,Double> entry : tempData.entrySet()) {
			sb.append(";");
			sb.append(entry.getKey());
		}
		
		// The Pressure column depends on the application's pressure support flag, while getData
		// adds a value only when pressure is non-zero.
		if (TempMeterArduino.getApplicationController().isPressureSupported()) {
			sb.append(";");
			sb.append("Pressure");
		}
		
		return sb.toString();
	}
	
	public String getData() {
		final StringBuffer sb = new StringBuffer();
		
		sb.append(dateFormatter.format(new Date(timestamp)));
		for (Map.Entry<String,Double> entry : tempData.entrySet()) {
			sb.append(";");
			// Each temperature is written with four decimals, so 21.5 becomes 21.5000, and the
			// decimal separator follows the default locale.
			sb.append(String.format("%.4f", entry.getValue()));
		}
		
		if (pressure != 0) {			
			sb.append(";");
			sb.append(pressure);
		}
		
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LogEntry) {
			final LogEntry le = (LogEntry)obj;
			// Two entries are equal when every probe's temperature and the pressure match.
			if (tempData.equals(le.tempData) && pressure.equals(le.pressure))
				return true;
			else
				return false;
		} else
			return false;
	}

	//method to generate hashcode without consideration of timestamp
	@Override
	public int hashCode() {
		int result = 0;
		
		for (String key: tempData.keySet()) {
			// Each temperature is scaled to thousandths and summed, so 21.5 and 22.25 give 21500 +
			// 22250 = 43750. Pressure is added in tenths.
			result += Math.round(tempData.get(key)*1000);
		}
		
		result += Math.round(pressure*10);
		
		return result;
	}
}
