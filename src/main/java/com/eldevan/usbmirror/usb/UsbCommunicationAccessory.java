/*
 * Accessory-mode transport: it opens the accessory through UsbManager and exchanges data through
 * one input and one output stream over the single descriptor returned. init must succeed before
 * send and receive act, and close shuts both streams and then the descriptor.
 */
package com.eldevan.usbmirror.usb;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UsbCommunicationAccessory implements UsbCommunicationInterface {

	private UsbAccessory usbAccessory = null;
	private ParcelFileDescriptor fileDescriptor = null;
	private FileInputStream inputStream = null;
	private FileOutputStream outputStream = null;
	
	public boolean init(Context context, UsbAccessory usbAccessory) {
		this.usbAccessory = usbAccessory;
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		fileDescriptor = usbManager.openAccessory(usbAccessory);
		// A null descriptor leaves both streams null, so send and receive return false until a
		// later successful init.
		if (fileDescriptor != null) {
			FileDescriptor fd = fileDescriptor.getFileDescriptor();
			inputStream = new FileInputStream(fd);
			outputStream = new FileOutputStream(fd);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean close() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (fileDescriptor != null) {
				fileDescriptor.close();
				fileDescriptor = null;
			}
			if (usbAccessory != null) {
				usbAccessory = null;
			}
			
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean send(byte[] data) throws Throwable {
		if (outputStream != null) {
			outputStream.write(data);
			outputStream.flush();
			return true;
		}
		return false;
	}

	@Override
	public boolean receive(byte[] data) throws Throwable {
		if (inputStream != null) {
			// The count returned by read is ignored; true only means the call returned without
			// throwing.
			inputStream.read(data);
			return true;
		}
		return false;
	}

}
