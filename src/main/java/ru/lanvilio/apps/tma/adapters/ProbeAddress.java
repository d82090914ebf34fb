/*
 * Holds an 8-byte temperature probe address, shown as uppercase hex and compared byte by byte;
 * hashCode uses the hex text, so equal addresses hash alike.
 */
package ru.lanvilio.apps.tma.adapters;

import javax.xml.bind.DatatypeConverter;

/* 8-byte temperature probe address */
//
public class ProbeAddress {
	
	private byte	address[] = new byte[8];
	
	public ProbeAddress() {
	}
	
	public ProbeAddress( byte[] addr ) {
		setAddress(addr);
	}
	
	public void setAddress( byte[] addr ) {
		// An array of any other length is ignored, which leaves the previous bytes in place, all
		// zero for a new address.
		if ( addr.length != address.length )
			return;
		
		for (int idx = 0; idx < addr.length; idx++ )
			address[idx] = addr[idx];
	}
	
	public byte[] getAddress() {
		// The internal array itself is returned, and it is what gets sent in probe commands.
		return address;
	}
	
	/* overidden Object functions */
	//
	@Override
	public String toString() {
		return DatatypeConverter.printHexBinary( address );
	}
	
	@Override
	public boolean equals( Object o ) {
		if ( o instanceof ProbeAddress ) {
			ProbeAddress other = (ProbeAddress) o;
			for (int idx = 0; idx < address.length; idx++ ) {
				if (address[idx] != other.address[idx] )
					return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
}
