package fr.elnero.kiosk.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in (pas de matériel) : base des périphériques USB simulés. Chaque appareil est un
 * vrai {@link UsbDevice} d'Android à une interface ; {@link ShadowStandInUsbConnection} lui remet
 * les transferts bulk de la connexion ouverte sur lui.
 */
public abstract class UsbStandIn {
    private static final Map<String, UsbStandIn> ATTACHED = new ConcurrentHashMap<>();

    public final UsbDevice device;

    protected UsbStandIn(String name, int vendorId, String product, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder(name, vendorId, 0x0001, 0, 0, 0, "Stand-in", product, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Branche l'appareil sur le UsbManager, permission accordée. */
    public void attach(UsbManager usbManager) {
        ATTACHED.put(device.getDeviceName(), this);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    static UsbStandIn attached(UsbDevice device) {
        return ATTACHED.get(device.getDeviceName());
    }

    /** Octets reçus de l'hôte ; retourne le nombre accepté. */
    protected abstract int bulkOut(byte[] data, int offset, int length);

    /** Octets envoyés à l'hôte ; -1 quand rien n'attend, comme un délai dépassé. */
    protected abstract int bulkIn(byte[] buffer, int offset, int length);
}
