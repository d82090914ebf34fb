/*
 * Wraps a jssc SerialPort and carries the request/response protocol with the board. Outgoing
 * packets are registered with the SerialPortReader under their command-and-sequence hash and then
 * written. Incoming bytes are fed one at a time from serial events into PacketBuilder, whose
 * finished packets go back to the reader, which calls the matching one-shot request handler and
 * any persistent handler for the command code. Unanswered requests are expired by checkTimeouts,
 * driven by a CmdTimeoutChecker scheduled when the reader is created; open must succeed before
 * register, isRegistered or send is used, because open creates the reader.
 */
package ru.lanvilio.apps.tma.adapters;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import ru.lanvilio.apps.tma.adapters.commandHandling.CmdCreator;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DefaultCmdHandler;
import ru.lanvilio.apps.tma.tasks.CmdTimeoutChecker;
import ru.lanvilio.apps.tma.tasks.TaskTimer;

/* Wrap for serial port (input/output) to read responses and to execute requests to Arduino */
//
public class PortConnection {
	
	/**
	 * Decoder states in frame order: after the preamble come one command byte, one sequence byte,
	 * one length byte and then that many data bytes.
	 */
	public enum STATE {IDLE, CMD, SEQ, LEN, DATA};
	
	/* Private part */
	//
	private SerialPort 		serialPort = null;
	private SerialPortReader	reader;
	
	/* Constructors */
	//
	public PortConnection( String portName ) {
		serialPort = new SerialPort( portName );
	}
	
	/* Open port / listen event */
	//
	public boolean open() {
		boolean opened = false;
		try {
			if ( serialPort.openPort() ) {
				// A new reader, with its own handler maps and timeout task, is created each time
				// the port opens, and it listens only for received-character events.
				reader = new SerialPortReader( serialPort );
				serialPort.addEventListener( reader, SerialPort.MASK_RXCHAR );
				opened = true;
			}
		} catch ( SerialPortException e ) {
			opened = false;
		}
		return opened;
	}
	
	/* close */
	//
	public boolean close() {
		boolean closed = false;
		try {
			serialPort.removeEventListener();
			closed = serialPort.closePort();
		} catch ( SerialPortException e ) {
			e.printStackTrace();
		}
		return closed;
	}
	
	/* configure parameters */
	//
	public boolean configure( int baudRate, int dataBits, int stopBits, int parity ) {
		boolean result = false;
		try {
			result = serialPort.setParams( baudRate, dataBits, stopBits, parity );
			// result is assigned before the sleep, so an interruption during the wait still
			// reports a successful setParams.
			Thread.sleep(2500); /* Wait for the device after setting port parameters */
		} catch ( SerialPortException | InterruptedException e ) {}
		return result;
	}
	
	/* Getter */
	//
	public String getName() { return serialPort.getPortName(); }
	
	/* Register callback for asynchronous response */
	//
	public boolean register( int respCode, CommandResponse cb ) {
		return reader.register( respCode, cb );
	}
	
	public boolean isRegistered( int respCode ) {
		return reader.isRegistered( respCode );
	}
	
	/* Send command method */
	//
	public boolean send( Packet cmd, CommandResponse cb ) {
		if ( serialPort.isOpened() ) {
			// The handler is registered before writing, so a reply that arrives at once already
			// finds it; the entry stays until it is answered or times out, even if the write
			// fails.
			reader.register( cmd, cb );
			return cmd.send( serialPort );
		} else
			System.out.println("PortConnection::serialPort closed!");
		return false;
	}
	
	public boolean send( Packet cmd ) {
		if ( serialPort.isOpened() ) {
			// Blocks for up to CMD_TIMEOUT_MS and returns the handler's wait result.
			DefaultCmdHandler cb = new DefaultCmdHandler( cmd.cmd );
			reader.register( cmd, cb );
			cmd.send( serialPort );
			return cb.waitForResponse( CmdCreator.CMD_TIMEOUT_MS );
		} else
			System.out.println("PortConnection::serialPort closed!");
		return false;
	}
	
	/* Status getters */
	//
	public boolean isOpen() {
		return serialPort.isOpened();
	}
	
	/* Internal class for reading data from device */
	//
	public class SerialPortReader implements SerialPortEventListener {
		
		private static final long TIMEOUT = 2000; /* 2 sec */
		private final WeakReference<SerialPort> serialPort;
		
		/**
		 * One-shot handlers keyed by command-and-sequence hash, removed when answered or timed
		 * out; a new command with the same hash replaces the pending entry.
		 */
		private final Map<Integer, CommandSet> responces = Collections.synchronizedMap(new HashMap<Integer, CommandSet>());
		/**
		 * Persistent handlers keyed by command code, called for every matching packet.
		 */
		private final Map<Integer, CommandResponse> callBacks = Collections.synchronizedMap(new HashMap<Integer, CommandResponse>());
		
		private final PacketBuilder	builder;
		
		/* Constructors */
		//
		public SerialPortReader( SerialPort port ) {
			serialPort = new WeakReference<SerialPort>(port);
			builder = new PacketBuilder(this);
			TaskTimer.instance().scheduleTask( new CmdTimeoutChecker( this ) );
		}
		
		/* Events handler */
		//
		@Override
		public void serialEvent(SerialPortEvent event) {
			if ( event.isRXCHAR() ) {
				try {
					// The reader holds the port only weakly, so events are ignored once the port
					// object is gone.
					if ( serialPort.get() != null ) {
						byte[] buff = serialPort.get().readBytes();
						if ( buff != null ) {
							for ( byte b : buff )
								builder.process(b);
						}
					}
				} catch ( SerialPortException e ) {
					e.printStackTrace();
				}
			}
		}
		
		/* Register callback for request / asynchronous response */
		//
		boolean register( Packet cmd, CommandResponse cb ) {
			synchronized ( responces ) {
				responces.put( cmd.cmdSeqHash(), new CommandSet( cmd, cb ) );
			}
			return true;
		}
		
		boolean register( int respCode, CommandResponse cb ) {
			callBacks.put( respCode, cb );
			return true;
		}
		
		boolean isRegistered( int respCode ) {
			return callBacks.containsKey( respCode );
		}
		
		/* Process decoded packets */
		//
		void packetReceived( Packet p ) {
			Integer p_hash = p.cmdSeqHash();
			Integer p_cmd = new Integer( p.cmd );
			// The request handler runs first and is removed, and then any persistent handler for
			// the command code receives the same packet.
			synchronized ( responces ) {
				if ( responces.containsKey( p_hash ) ) {
					CommandSet set = responces.get( p_hash );
					set.getCallback().responceReceived( p );
					responces.remove( p_hash );
				}
			}
			
			if ( callBacks.containsKey( p_cmd ) ) {
				callBacks.get( p_cmd ).responceReceived( p );
			}
		}
		
		/* check timeouts */
		//
		public void checkTimeouts() {
			// Iterating a synchronizedMap needs a lock on the map itself, and expired hashes are
			// collected first and removed after the loop so the key set is not changed while it is
			// being iterated. For example, a request registered 2.5 s ago has a delta of 2500,
			// which exceeds 2000, so it gets a timeout callback.
			synchronized ( responces ) {
				List<Integer> toRemove = new LinkedList<Integer>();
				for ( Integer hash : responces.keySet() ) {
					CommandSet set = responces.get( hash );
					if ( set.getTimeDelta() > TIMEOUT ) {
						set.sendTimeoutResponce();
						toRemove.add(hash); 
					}
				}
				for ( Integer hash : toRemove )
					responces.remove( hash );
			}
		}
		
		/* Internal class for mapping command hash to its parameters and callback */
		//
		class CommandSet {
			
			private final Packet cmd;
			private final CommandResponse	cb;
			private final long		registerTime;
			
			/* Constructors */
			//
			public CommandSet( Packet cmd, CommandResponse cb ) {
				this.cmd = cmd;
				this.cb = cb;
				registerTime = System.currentTimeMillis();
			}
			
			/* Getters */
			//
			public Packet getCommand() { return cmd; }
			public CommandResponse getCallback() { return cb; }
			
			/* Timeout responce */
			//
			public void sendTimeoutResponce() {
				cb.timeoutResponce( cmd );
			}
			
			/* Time delta between packet has been registered and current time */
			//
			public long getTimeDelta() {
				return System.currentTimeMillis() - registerTime;
			} 
		}
	}
	
	/* Packet decoder */
	//
	class PacketBuilder {
		
		private final SerialPortReader	reader;
		
		private Packet packet = null;
		private STATE  state = STATE.IDLE;
		private int data_idx = 0;
		
		/* Constructor */
		//
		public PacketBuilder( SerialPortReader reader ) {
			this.reader = reader;
		}
		
		/* State machine */
		// 
		public void process( byte b ) {	
			// PREAMBLE starts a frame only when idle; inside a frame it is ordinary data. Any other
			// byte received while idle is discarded by the default branch.
			if ( (b == Packet.PREAMBLE) && (state == STATE.IDLE) ) {
				packet = new Packet();
				state = STATE.CMD;
				return;
			}
			
			switch ( state ) {
				case CMD:	/* command */
					packet.cmd = b;
					state = STATE.SEQ;
					break;
				case SEQ:	/* sequencer */
					packet.seq = b;
					state = STATE.LEN;
					break;
				case LEN:	/* length */
					packet.len = b;
					// The length byte is signed, so zero or any value from 0x80 up completes the
					// packet at once with no data; a length of 3 reads three more bytes before
					// completion.
					if ( packet.len > 0 ) {
						state = STATE.DATA;
						data_idx = 0;
					} else {
						packetComplete();
						state = STATE.IDLE;
					}
					break;
				case DATA:	/* handle data */
					packet.data[data_idx++] = b;
					if ( data_idx == packet.len ) {
						packetComplete();
						state = STATE.IDLE;
					}
					break;
				default:
					break;
			}
		}
		
		public void packetComplete() {
			reader.packetReceived( packet );
			
			// Clearing packet hands the finished packet over to the reader, and the next preamble
			// allocates a fresh one.
			packet = null;
			data_idx = 0;
		}
	}
}
