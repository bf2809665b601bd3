package fr.elnero.kiosk.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in (pas de matériel) : ombre Robolectric de {@link UsbDeviceConnection}, déclarée dans
 * robolectric.properties. Chaque transfert bulk va à l'appareil simulé sur lequel la connexion
 * a été ouverte.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn device = UsbStandIn.attached(ReflectionHelpers.getField(realConnection, "mDevice"));
        if (device == null) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? device.bulkIn(buffer, offset, length)
                : device.bulkOut(buffer, offset, length);
    }
}
