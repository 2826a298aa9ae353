/*
 * Common contract for the accessory and device transports.
 */
package com.eldevan.usbmirror.usb;

public interface UsbCommunicationInterface {
    
	public boolean close();
    
	public boolean send(byte[] data) throws Throwable;
	
	public boolean receive(byte[] data) throws Throwable;
	
}
