/*
 * Decodes a TEMPP_RESP packet made of 10-byte probe records and sets each reading on the proxy
 * registered for its address. The updated proxies go to a single TemperatureUpdateTask on the
 * shared TaskTimer. The address-to-proxy map is built once in the constructor.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lanvilio.apps.tma.adapters.ProbeAddress;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.tasks.TemperatureUpdateTask;

public class TemperatureReportHandler extends CommandResponse {

	private final Map<ProbeAddress, TemperatureProbeProxy> proxyMap;

	public TemperatureReportHandler(List<TemperatureProbeProxy> proxyList) {
		this.proxyMap = getAsMap(proxyList);
	}

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.TEMPP_RESP)
			return;

		// each device record: 8 address bytes followed by 2 temperature bytes
		int devices = resp.len / 10;
		// Sized for the record count. For example, a 25-byte packet gives 2 records, and its last
		// 5 bytes are ignored.
		List<TemperatureProbeProxy> toUpdate = new ArrayList<TemperatureProbeProxy>(devices);
		for (int idx = 0; idx < devices; idx++){			
			ProbeAddress addr = new ProbeAddress(getAddr(resp.data, idx));
			// The high byte is shifted by 11 and the low byte by 3, then scaled by 1/128. For
			// example 0x01, 0x90 gives 2048 + 1152 = 3200, which is 25.0. The high byte keeps its
			// sign, so 0xFF, 0xF8 gives -0.5.
			double temp = ((resp.data[idx*10+8] << 11) | ((resp.data[idx*10+9] & 0xFF) << 3)) * 0.0078125;
			// Readings for addresses with no registered proxy are dropped. The lookup uses a newly
			// built ProbeAddress, so it matches only if ProbeAddress equality compares content.
			TemperatureProbeProxy proxy = proxyMap.get(addr);
			if (proxy != null) {
				proxy.setTemperature(temp);
				toUpdate.add(proxy);
			}
		}
		// No task is scheduled when no reading matched a proxy.
		if (toUpdate.size() > 0){
			Task task = new TemperatureUpdateTask(toUpdate);
			TaskTimer.instance().scheduleTask(task);
		}
		setResponceReceived();
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}

	/**
	 * Record num starts at byte num * 10, so record 2 copies bytes 20 through 27.
	 */
	private byte[] getAddr(byte[] data, int num) {
		byte[] addr = new byte[8];
		int cnt = 0;
		for (int idx = num * 10; idx < num * 10 + 8; idx++){
			addr[cnt++] = data[idx];
		}
		return addr;
	}

	/**
	 * A duplicate address keeps the last proxy in the list.
	 */
	private Map<ProbeAddress, TemperatureProbeProxy> getAsMap(
			List<TemperatureProbeProxy> proxyList) {
		Map<ProbeAddress, TemperatureProbeProxy> map = new HashMap<ProbeAddress, TemperatureProbeProxy>(proxyList.size());
		for (TemperatureProbeProxy proxy: proxyList) {
			map.put(proxy.getProbeAddress(), proxy);
		}
		return map;
	}

}
