/*
 * Drives PortConnection's reader with no open port. A PacketBuilder is fed bytes one at a time and
 * hands finished frames to the reader. The reader passes each frame to handlers registered by
 * command, and to one waiting request registered by command and sequence. Recorder collects what
 * reaches each handler, and the tests call checkTimeouts themselves to expire requests.
 */
package ru.lanvilio.apps.tma.adapters;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import jssc.SerialPort;

import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;

class PortConnectionTest {

	/* Keeps what the reader hands over */
	//
	static class Recorder extends CommandResponse {
		/**
		 * Replies and timed-out commands are kept in arrival order, so tests can check both count
		 * and order.
		 */
		final List<Packet> replies = new ArrayList<Packet>();
		final List<Packet> timeouts = new ArrayList<Packet>();

		@Override
		public void responceReceived(Packet resp) { replies.add(resp); }

		@Override
		public void timeoutResponce(Packet cmd) { timeouts.add(cmd); }
	}

	// the timer is not started here, so only the test calls checkTimeouts
	private final PortConnection conn = new PortConnection("x");
	/**
	 * An inner-class instance bound to conn. JUnit makes both fields anew for each test method, so
	 * registrations never carry over between tests.
	 */
	private final PortConnection.SerialPortReader reader = conn.new SerialPortReader(new SerialPort("x"));

	private static Packet packet(int cmd, int seq) {
		Packet p = new Packet();
		p.cmd = (byte) cmd;
		p.seq = (byte) seq;
		return p;
	}

	/**
	 * Hands each value to the builder as a single byte, as a serial read would deliver a stream
	 * split at any point.
	 */
	private static void feed(PortConnection.PacketBuilder builder, int... bytes) {
		for (int b : bytes)
			builder.process((byte) b);
	}

	@Test
	void framesAreDecodedOverSeveralReads() {
		Recorder rec = new Recorder();
		reader.register('P', rec);
		PortConnection.PacketBuilder builder = conn.new PacketBuilder(reader);
		// noise before the frame, then a frame split over two reads with 0xA7 in its data
		feed(builder, 0x00, 0x55, 0xA7, 'P', 5, 3, 0x01);
		// The frame declares 3 data bytes but only one has arrived, so nothing is delivered yet.
		// The next read completes it, and its 0xA7 counts as data, not as a new frame start.
		assertTrue(rec.replies.isEmpty());
		feed(builder, 0xA7, 0x02);
		// a zero-length frame, then noise and one more frame
		feed(builder, 0x33, 0xA7, 'P', 6, 0, 0x44, 0xA7, 'P', 7, 1, 0x09);
		// The noise bytes 0x33 and 0x44 are skipped. Three frames remain: seq 5 with data 1, 0xA7,
		// 2; seq 6 with no data; seq 7 with 9.
		assertEquals(3, rec.replies.size());
		Packet first = rec.replies.get(0);
		assertEquals(5, first.seq);
		assertEquals(3, first.len);
		assertArrayEquals(new byte[] { 1, (byte) 0xA7, 2 }, Arrays.copyOf(first.data, 3));
		assertEquals(6, rec.replies.get(1).seq);
		assertEquals(0, rec.replies.get(1).len);
		assertEquals(7, rec.replies.get(2).seq);
		assertEquals(9, rec.replies.get(2).data[0]);
	}

	@Test
	void replyGoesToItsRequestOnceAndAlwaysToTheCommandHandler() {
		Recorder pending = new Recorder();
		Recorder otherCmd = new Recorder();
		Recorder handler = new Recorder();
		reader.register(packet('G', 5), pending);
		reader.register(packet('H', 5), otherCmd);
		reader.register('G', handler);
		// Same command but sequence 6, so only the command handler sees it.
		reader.packetReceived(packet('G', 6));
		assertTrue(pending.replies.isEmpty());
		Packet reply = packet('G', 5);
		reader.packetReceived(reply);
		// the request was answered and dropped
		reader.packetReceived(packet('G', 5));
		assertEquals(List.of(reply), pending.replies);
		// otherCmd waits on the same sequence 5 under command H, so a match needs both command and
		// sequence.
		assertTrue(otherCmd.replies.isEmpty());
		// The command handler got all three G replies: seq 6 and both seq 5.
		assertEquals(3, handler.replies.size());
	}

	@Test
	void requestsTimeOutAfterTwoSecondsAndAreDropped() throws InterruptedException {
		Recorder rec = new Recorder();
		Packet cmd = packet('B', 9);
		long start = System.currentTimeMillis();
		reader.register(cmd, rec);
		reader.checkTimeouts();
		assertTrue(rec.timeouts.isEmpty());
		// Polls every 50 ms for at most 5 seconds, so a timeout that never fires fails the test
		// instead of hanging it.
		while (rec.timeouts.isEmpty() && System.currentTimeMillis() < start + 5000) {
			Thread.sleep(50);
			reader.checkTimeouts();
		}
		assertTrue(System.currentTimeMillis() - start > 2000);
		assertEquals(List.of(cmd), rec.timeouts);
		// Neither a second check nor a late reply finds the expired request, so timeouts stays at
		// one and replies stays empty.
		reader.checkTimeouts();
		reader.packetReceived(packet('B', 9));
		assertEquals(1, rec.timeouts.size());
		assertTrue(rec.replies.isEmpty());
	}
}
