/*
 * Checks the wire form of packets: the sequence counter, the uniqueness of cmdSeqHash, and the
 * exact bytes each CmdCreator command sends. The bytes are captured by overriding
 * SerialPort.writeBytes. Every layout is 0xA7, the command letter, the sequence, the payload
 * length, then the payload.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import jssc.SerialPort;

class PacketTest {

	/**
	 * Narrows each int to a byte, so values such as 0xFF can be written as unsigned literals.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/* The bytes the board receives for a packet */
	//
	private static byte[] wire(Packet p) {
		// A one-slot array lets the anonymous port store the buffer, since it can capture only
		// effectively final locals. The assert requires send to report success.
		byte[][] sent = new byte[1][];
		assertTrue(p.send(new SerialPort("x") {
			@Override
			public boolean writeBytes(byte[] buffer) {
				sent[0] = buffer;
				return true;
			}
		}));
		return sent[0];
	}

	@Test
	void sequenceSkipsPreambleAndWraps() {
		// 600 steps pass 255 more than once, so the wrap is covered.
		byte prev = Packet.next_seq();
		for (int i = 0; i < 600; i++) {
			byte seq = Packet.next_seq();
			assertNotEquals(Packet.PREAMBLE, seq);
			// The & 0xFF difference counts 0xFF to 0x00 as a step of 1. After 0xA6 the step is 2,
			// so 0xA7 is never issued.
			assertEquals(prev == (byte) 0xA6 ? 2 : 1, (seq - prev) & 0xFF);
			prev = seq;
		}
	}

	@Test
	void cmdSeqHashIsUniquePerCommandAndSequence() {
		Set<Integer> hashes = new HashSet<Integer>();
		Packet p = new Packet();
		// 26 letters times 256 sequences makes 6656 pairs, and each must give a hash not seen
		// before.
		for (int cmd = 'A'; cmd <= 'Z'; cmd++) {
			for (int seq = 0; seq < 256; seq++) {
				p.cmd = (byte) cmd;
				p.seq = (byte) seq;
				assertTrue(hashes.add(p.cmdSeqHash()));
			}
		}
	}

	@Test
	void commandLayouts() {
		byte[] addr = bytes(0x28, 0xFF, 2, 3, 4, 5, 6, 0x7A);
		Packet p = CmdCreator.createCheckStatusCommand();
		Packet q = CmdCreator.createCheckStatusCommand();
		// Each new command takes a new sequence.
		assertNotEquals(p.seq, q.seq);
		assertArrayEquals(bytes(0xA7, 'B', p.seq, 0), wire(p));
		p = CmdCreator.createInitCommand((byte) 13);
		assertArrayEquals(bytes(0xA7, 'A', p.seq, 1, 13), wire(p));
		p = CmdCreator.createGetAddressCommand();
		assertArrayEquals(bytes(0xA7, 'C', p.seq, 0), wire(p));
		p = CmdCreator.createGetResolutionCommand(addr);
		assertArrayEquals(bytes(0xA7, 'G', p.seq, 8, 0x28, 0xFF, 2, 3, 4, 5, 6, 0x7A), wire(p));
		p = CmdCreator.createSetResolutionCommand(addr, (byte) 11);
		assertArrayEquals(bytes(0xA7, 'H', p.seq, 9, 0x28, 0xFF, 2, 3, 4, 5, 6, 0x7A, 11), wire(p));
		// 16-bit values go low byte first
		p = CmdCreator.createStartPollCommand(1000, 750);
		// 1000 = 0x03E8 goes out as E8 03, and 750 = 0x02EE as EE 02.
		assertArrayEquals(bytes(0xA7, 'J', p.seq, 4, 0xE8, 0x03, 0xEE, 0x02), wire(p));
		p = CmdCreator.createChangePollCommand(2000, 94);
		// 2000 = 0x07D0 goes out as D0 07, and 94 as 94 0.
		assertArrayEquals(bytes(0xA7, 'K', p.seq, 4, 0xD0, 0x07, 94, 0), wire(p));
		p = CmdCreator.createStopPollCommand();
		assertArrayEquals(bytes(0xA7, 'L', p.seq, 0), wire(p));
		p = CmdCreator.createSetPressureParamsCommand(-5);
		// -5 as 16-bit two's complement is 0xFFFB, sent as FB FF.
		assertArrayEquals(bytes(0xA7, 'M', p.seq, 2, 0xFB, 0xFF), wire(p));
		// The letter depends on the flag: N for true, O for false. The payload is the pin number
		// alone.
		p = CmdCreator.createPinCommand(7, true);
		assertArrayEquals(bytes(0xA7, 'N', p.seq, 1, 7), wire(p));
		p = CmdCreator.createPinCommand(8, false);
		assertArrayEquals(bytes(0xA7, 'O', p.seq, 1, 8), wire(p));
		p = CmdCreator.createPinImpulseCommand(9);
		assertArrayEquals(bytes(0xA7, 'F', p.seq, 1, 9), wire(p));
		p = CmdCreator.createDownCommand();
		assertArrayEquals(bytes(0xA7, 'Z', p.seq, 0), wire(p));
	}
}
