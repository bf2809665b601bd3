package fr.elnero.kiosk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * EscPosPrinter — pilote bas niveau d'une imprimante thermique compatible
 * ESC/POS branchée en USB.
 *
 * On cherche une interface USB avec un endpoint BULK OUT, on claim ensuite
 * l'interface et on garde un {@link UsbDeviceConnection} ouvert jusqu'à la
 * déconnexion.
 *
 * Les données brutes ESC/POS sont envoyées telles quelles via {@code bulkTransfer}.
 * Aucun protocole de haut niveau n'est utilisé.
 */
public class EscPosPrinter {

    private static final String TAG = "EscPosPrinter";

    private final UsbManager usbManager;

    private UsbDeviceConnection connection;
    private UsbInterface claimedInterface;
    private UsbEndpoint epOut;
    private UsbDevice usbDevice;

    public EscPosPrinter(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * Détecte si un périphérique USB ressemble à une imprimante.
     * Critères (un seul suffit) :
     *  - VID connu ;
     *  - interface de classe 7 (Printer) ;
     *  - présence d'un endpoint BULK OUT sur une interface qui n'est ni
     *    un lecteur de carte (CCID) ni un hub.
     */
    public static boolean isPrinterDevice(UsbDevice device) {
        if (device == null) return false;

        // VID connus de fabricants d'imprimantes thermiques
        int vid = device.getVendorId();
        if (vid == 0x0416
         || vid == 0x0483
         || vid == 0x04B8
         || vid == 0x20D1
         || vid == 0x0519
         || vid == 0x1A86
         || vid == 0x1FC9) {
            return true;
        }

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            int cls = iface.getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_PRINTER) return true;
            if (cls == UsbConstants.USB_CLASS_CSCID) continue;
            if (cls == UsbConstants.USB_CLASS_HUB) continue;
            // Toute autre interface exposant un endpoint BULK OUT est retenue.
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                 && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized boolean isConnected() {
        return connection != null && epOut != null;
    }

    /**
     * Ouvre la connexion USB avec l'imprimante. Le UsbDevice doit déjà avoir
     * obtenu la permission via UsbManager.requestPermission.
     */
    public synchronized boolean connect(UsbDevice device) {
        disconnect();
        this.usbDevice = device;

        if (!usbManager.hasPermission(device)) {
            Log.w(TAG, "Pas encore de permission USB pour " + device.getDeviceName());
            return false;
        }

        UsbInterface targetIface = null;
        UsbEndpoint targetOut = null;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                 && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    targetIface = iface;
                    targetOut = ep;
                    break;
                }
            }
            if (targetOut != null) break;
        }

        if (targetIface == null || targetOut == null) {
            Log.e(TAG, "Endpoint USB OUT introuvable sur l'imprimante.");
            return false;
        }

        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            Log.e(TAG, "Impossible d'ouvrir la connexion USB avec l'imprimante.");
            return false;
        }

        // Claim l'interface retenue ; le résultat est ignoré.
        conn.claimInterface(targetIface, true);

        this.connection = conn;
        this.claimedInterface = targetIface;
        this.epOut = targetOut;

        Log.i(TAG, "Imprimante POS80 connectée avec succès sur endpoint " + targetOut.getEndpointNumber());
        return true;
    }

    public synchronized void disconnect() {
        try {
            if (connection != null && claimedInterface != null) {
                connection.releaseInterface(claimedInterface);
            }
            if (connection != null) connection.close();
        } catch (Exception ignored) {}
        connection = null;
        claimedInterface = null;
        epOut = null;
        usbDevice = null;
    }

    /**
     * Envoie un buffer brut ESC/POS au périphérique. Retourne true si les octets
     * ont été acceptés par l'OS (statut ≥ 0 sur bulkTransfer).
     */
    public synchronized boolean printRawBytes(byte[] data) {
        if (data == null || data.length == 0) return false;
        if (!isConnected()) {
            Log.w(TAG, "Tentative d'impression mais imprimante non connectée.");
            return false;
        }

        try {
            int sent = connection.bulkTransfer(epOut, data, data.length, 5000);
            Log.i(TAG, "Données ESC/POS envoyées à l'imprimante : " + sent + " octets.");
            return sent >= 0;
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de l'envoi ESC/POS: " + e.getMessage(), e);
            return false;
        }
    }
}
