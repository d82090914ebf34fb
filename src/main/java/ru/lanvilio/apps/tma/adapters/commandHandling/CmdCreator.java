/*
 * Builds the outgoing request packets, one static factory per device command. Each factory sets a
 * command byte from Commands and takes a fresh sequence number from Packet.next_seq. It then fills
 * len bytes of data, and Packet sends them after the preamble, cmd, seq and len bytes. Numeric
 * arguments are packed into two bytes, low byte first. Only the lower 16 bits of each number reach
 * the device.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling;

/**
 * All Packets used for input-output and data exchange with external devices.
 */
public class CmdCreator {
	
	public static final int CMD_TIMEOUT_MS = 2000;
	
	public static Packet createCheckStatusCommand() {
		Packet pack = new Packet();
		pack.cmd = Commands.STATUS_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 0;
		return pack;
	}
	
	public static Packet createInitCommand(byte pin) {	
		// pin number
		Packet pack = new Packet();
		pack.cmd = Commands.INIT_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 1;
		pack.data[0] = pin;
		return pack;
	}

	
	public static Packet createGetAddressCommand() {	
		Packet pack = new Packet();
		pack.cmd = Commands.GETADDR_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 0;
		return pack;
	}
	
	
	/**
	 * Creates a packet requesting the resolution of the probe with the given 8-byte address
	 */
	public static Packet createGetResolutionCommand(byte addr[]) {	
		Packet pack = new Packet();
		pack.cmd = Commands.RPREC_CMD;
		pack.seq = Packet.next_seq();
		// The payload is the probe's 8-byte address, so addr must hold at least 8 bytes or the
		// copy throws ArrayIndexOutOfBoundsException.
		pack.len = 8;
	    // copy probe address
		for(int idx=0; idx < pack.len; idx++)
			pack.data[idx] = addr[idx];
		return pack;
	}	
	
	public static Packet createSetResolutionCommand(byte addr[], byte res) {	
		Packet pack = new Packet();
		pack.cmd = Commands.SPREC_CMD;
		pack.seq = Packet.next_seq();
		// The payload is 8 address bytes followed by one resolution byte; after the loop idx is 8,
		// so res lands in data[8].
		pack.len = 9;
		// copy probe address
		int idx;
		for(idx=0; idx < 8; idx++)
			pack.data[idx] = addr[idx];
		// get resolution
		pack.data[idx] = res;
		return pack;
	}	
	
	public static Packet createStartPollCommand(int pollingInterval, int conversionTime) {
		// WARNING no checks performed if at least one address specified
		// Use createGetAddressCommand() to determine addresses and create this packet accordingly
		Packet pack = new Packet();
		pack.cmd = Commands.STARTP_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 4; // 2 int
		// Little-endian split: an interval of 1000 (0x03E8) gives data[0] = (byte)0xE8 and data[1]
		// = 0x03, and the conversion time follows the same way in data[2..3].
		pack.data[0] = (byte)pollingInterval;
		pack.data[1] = (byte)(pollingInterval >> 8);
		pack.data[2] = (byte)conversionTime;
		pack.data[3] = (byte)(conversionTime >> 8);
		return pack;
	}
	
	public static Packet createStopPollCommand() {	
		Packet pack = new Packet();
		pack.cmd = Commands.STOPP_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 0;
		return pack;
	}	
	
	public static Packet createChangePollCommand(int pollingInterval, int conversionTime) {	
		Packet pack = new Packet();
		pack.cmd = Commands.CHANGEP_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 4; // 2 int
		// Same 4-byte layout as the start-poll packet, only the command byte differs.
		pack.data[0] = (byte)pollingInterval;
		pack.data[1] = (byte)(pollingInterval >> 8);
		pack.data[2] = (byte)conversionTime;
		pack.data[3] = (byte)(conversionTime >> 8);
		return pack;
	}
	
	public static Packet createSetPressureParamsCommand(int altitude) {	
		Packet pack = new Packet();
		pack.cmd = Commands.PRESS_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 2; // 1 int
		// Altitude uses the same two-byte low-first encoding, so -1 goes out as 0xFF, 0xFF and a
		// value above 65535 loses its upper bits.
		pack.data[0] = (byte)altitude;
		pack.data[1] = (byte)(altitude >> 8);
		return pack;
	}

	public static Packet createPinCommand(int pin, boolean applyPower) {	
		// applyPower - means ON/HIGH
		Packet pack = new Packet();
		// One factory covers two commands: true selects the power-on byte and false the power-off
		// byte, with the pin as the single data byte.
		pack.cmd = (applyPower) ? Commands.PINON_CMD : Commands.PINOFF_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 1; 
		pack.data[0] = (byte)pin;
		return pack;
	}
	
	public static Packet createPinImpulseCommand(int pin) {
		// impulse pin number
		Packet pack = new Packet();
		pack.cmd = Commands.PINIMP_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 1;
		pack.data[0] = (byte)pin;
		return pack;
	}

	public static Packet createDownCommand() {	
		Packet pack = new Packet();
		pack.cmd = Commands.DOWN_CMD;
		pack.seq = Packet.next_seq();
		pack.len = 0;
		return pack;
	}
}
