package ru.lanvilio.apps.tma.adapters.commandHandling;

import jssc.SerialPort;
import jssc.SerialPortException;

public class Packet {
	
	public static final byte PREAMBLE = (byte)0xA7;
	private static byte seq_no = 0;
	private static Object lock = new Object();
	
	private static final int DATA_LEN = 96;
	public byte cmd;
	public byte seq;
	public byte len;
	/**
	 * len must not exceed DATA_LEN (96), because construct copies data[0..len).
	 */
	public byte[] data = new byte[DATA_LEN];

	private long timestamp = 0; // time in msec
	
	// next sequence number, skipping the preamble value
	static byte next_seq()
	{
		byte this_seq = seq_no;
		synchronized(lock) {
			// seq never equals PREAMBLE and wraps as a byte. E.g. after 0xA6 the next seq is 0xA8.
			if(++seq_no == PREAMBLE) seq_no++;
			this_seq = seq_no;
		}
		return this_seq;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public Integer cmdSeqHash() {
		// E.g. cmd 'G' (71) with seq 5 gives 71*256+5 = 18181.
		int hash = (cmd << 8) + seq;
		return hash;
	}
	
	public boolean send(SerialPort port) {
		boolean result = true;
		// get real data for sending
		byte[] toSend = construct();
		// send and register time
		try {
			port.writeBytes(toSend);
			// The timestamp is set only after a successful write; on failure it keeps its previous
			// value, 0 if the packet was never sent.
			timestamp = System.currentTimeMillis();

		} catch (SerialPortException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	private byte[] construct() {
		// The frame is 4 header bytes plus len data bytes. E.g. a set-resolution packet is 4+9 =
		// 13 bytes.
		byte[] result = new byte[4 + len];
		int idx=0;
		result[idx++] = PREAMBLE; 		// FIRST BYTE
		result[idx++] = cmd; 			// SECOND BYTE 
		result[idx++] = seq; 			// THIRD_SEQ BYTE
		result[idx++] = len; 			// FOURTH LENGTH
		for(int data_idx=0; data_idx< len; data_idx++) { 
			// len bytes of data from FIFTH - FIFTH + Len (not including FifthIdx + len)
			result[idx++] = data[data_idx];
		}
		return result;
	}

	/**
	 * Called to check if given Packet is a response on current one
	 *  
	 */
	public boolean equals(Packet p) {
		// Only cmd and seq are compared; len and data are ignored.
		if(p != null && cmd == p.cmd && seq == p.seq) 
			return true;
		else
			return false;
	}
	
	
	/**
	 * Dumps packet data to stdout
	 */
	public void print(boolean dataAsChar) {
		System.out.println("CMD: " + cmd);
		System.out.println("SEQ: " + seq);
		System.out.println("LEN: " + len);
		if(len > 0) {
			for(int idx=0; idx < len; idx++) {
				if(dataAsChar)
					System.out.print((char)data[idx]);
				else
					System.out.print(data[idx]);
				if(idx < len-1 && !dataAsChar)
					System.out.print(",");
			}
			System.out.println();
		}
		
	}

}
