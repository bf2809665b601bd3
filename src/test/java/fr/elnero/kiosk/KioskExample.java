package fr.elnero.kiosk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import fr.elnero.kiosk.stubs.CcidReaderStandIn;
import fr.elnero.kiosk.stubs.PrinterStandIn;
import fr.elnero.kiosk.stubs.VitaleCardStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Exemple : la part d'une application de borne, sur un lecteur et une imprimante simulés.
 * Lancer avec {@code mvn -q test -Dtest=KioskExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console.
        ShadowLog.stream = System.out;
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        CcidReaderStandIn readerDevice = new CcidReaderStandIn("/dev/bus/usb/001/002", "Lecteur CCID (stand-in)");
        PrinterStandIn printerDevice = new PrinterStandIn("/dev/bus/usb/001/003", 0x1209, UsbConstants.USB_CLASS_PRINTER);
        readerDevice.attach(usbManager);
        printerDevice.attach(usbManager);

        EscPosPrinter printer = new EscPosPrinter(usbManager);
        // The callbacks count these latches down so the test thread can wait for them.
        CountDownLatch detected = new CountDownLatch(1);
        CountDownLatch removed = new CountDownLatch(1);
        CcidReader reader = new CcidReader(usbManager, new CcidReader.CardCallback() {
            @Override
            public void onCardDetected(JSONObject patientData) {
                System.out.println("Carte détectée : " + patientData);
                ByteArrayOutputStream ticket = new ByteArrayOutputStream();
                ticket.writeBytes(new byte[]{0x1B, 0x40}); // ESC @ : initialisation
                // ISO-8859-1 gives one byte per Latin-1 character, and any character outside it
                // becomes '?'.
                ticket.writeBytes(("Patient : " + patientData.optString("nom") + " " + patientData.optString("prenom")
                        + "\nNIR : " + patientData.optString("nir") + "\n").getBytes(StandardCharsets.ISO_8859_1));
                ticket.writeBytes(new byte[]{0x1D, 0x56, 0x00}); // GS V 0 : coupe
                // The result is ignored, so a failed print only shows in the final dump.
                printer.printRawBytes(ticket.toByteArray());
                detected.countDown();
            }

            @Override
            public void onCardRemoved() {
                System.out.println("Carte retirée");
                removed.countDown();
            }

            @Override
            public void onReaderStatus(boolean connected, String message) {
                System.out.println("Lecteur : " + (connected ? "connecté (" + message + ")" : "déconnecté"));
            }

            @Override
            public void onError(String error) {
                System.out.println("Erreur : " + error);
            }
        });

        // Any device not taken for a printer is offered to the reader, which refuses devices
        // lacking a bulk IN and OUT pair.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (EscPosPrinter.isPrinterDevice(device)) {
                printer.connect(device);
            } else {
                reader.connect(device);
            }
        }

        readerDevice.insert(new VitaleCardStandIn().withFile(0x00, new byte[]{0x20, 0x01},
                VitaleCardStandIn.frame("DUPONT", "jean-pierre", "19850712", "1850775123456")));
        // await gives up after 10 seconds without failing, so the example carries on even if no
        // card is seen.
        detected.await(10, TimeUnit.SECONDS);
        readerDevice.remove();
        removed.await(10, TimeUnit.SECONDS);
        reader.disconnect();
        printer.disconnect();

        StringBuilder received = new StringBuilder();
        for (byte b : printerDevice.received()) {
            // Bytes below 0x20 other than newline, and bytes of 0x80 and up (negative as Java
            // bytes), print as hex: ESC gives [1B], and é gives [E9].
            received.append(b >= 0x20 || b == '\n' ? String.valueOf((char) b) : String.format("[%02X]", b));
        }
        System.out.println("Reçu par l'imprimante :\n" + received);
    }
}
