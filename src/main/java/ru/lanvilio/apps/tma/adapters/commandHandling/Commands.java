/*
 * Holds the one-byte command codes that CmdCreator puts right after the preamble, each an ASCII
 * capital letter. The last two codes come back from the device in its reports and are not sent.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling;

/**
 * Simple list of command bytes 
 *
 */
public class Commands {

	/**
	 * What matters to the device is each byte's value, not the order of the constants, which is
	 * not alphabetical.
	 */
	public static final byte INIT_CMD 					= 'A'; // 65
	public static final byte STATUS_CMD 				= 'B'; // 66
	public static final byte GETADDR_CMD 				= 'C'; // 67
	public static final byte RPREC_CMD 					= 'G'; // 71
	public static final byte SPREC_CMD 					= 'H'; // 72
	public static final byte READPS_CMD		 			= 'I'; // 73
	public static final byte STARTP_CMD 				= 'J'; // 74
	public static final byte CHANGEP_CMD 				= 'K'; // 75
	public static final byte STOPP_CMD 					= 'L'; // 76
	public static final byte PRESS_CMD					= 'M'; // 77
	public static final byte PINON_CMD					= 'N'; // 78
	public static final byte PINOFF_CMD					= 'O'; // 79
	public static final byte PINIMP_CMD					= 'F'; // 70
	public static final byte DOWN_CMD					= 'Z'; // 90
	
	// Responses. Not to be sent
	public static final byte TEMPP_RESP 				= 'P'; // 80
	public static final byte PRESS_RESP 				= 'Q'; // 81
}
