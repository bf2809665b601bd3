package fr.elnero.kiosk.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in (pas de matériel) : imprimante thermique USB, une interface à un endpoint bulk OUT,
 * qui garde chaque octet reçu pour l'appelant.
 */
public class PrinterStandIn extends UsbStandIn {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public PrinterStandIn(String name, int vendorId, int interfaceClass) {
        super(name, vendorId, "Imprimante (stand-in)", interfaceClass,
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    @Override
    protected synchronized int bulkOut(byte[] data, int offset, int length) {
        received.write(data, offset, length);
        return length;
    }

    @Override
    protected int bulkIn(byte[] buffer, int offset, int length) {
        return -1;
    }
}
