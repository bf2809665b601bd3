/*
 * Checks which USB devices EscPosPrinter takes for printers, and that printRawBytes sends a ticket
 * byte for byte only while connected.
 */
package fr.elnero.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import fr.elnero.kiosk.stubs.CcidReaderStandIn;
import fr.elnero.kiosk.stubs.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EscPosPrinterTest {
    private static final int OTHER_VID = 0x1209;

    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    @Test
    public void detectsPrinters() {
        // Vendor 0x0416 passes even with a hub interface class; other vendors pass only with the
        // printer or vendor-specific class.
        assertTrue(EscPosPrinter.isPrinterDevice(new PrinterStandIn("p1", 0x0416, UsbConstants.USB_CLASS_HUB).device));
        assertTrue(EscPosPrinter.isPrinterDevice(new PrinterStandIn("p2", OTHER_VID, UsbConstants.USB_CLASS_PRINTER).device));
        assertTrue(EscPosPrinter.isPrinterDevice(new PrinterStandIn("p3", OTHER_VID, UsbConstants.USB_CLASS_VENDOR_SPEC).device));

        // The CCID reader class, a hub from another vendor and null are all refused.
        assertFalse(EscPosPrinter.isPrinterDevice(new CcidReaderStandIn("r1", "Lecteur").device));
        assertFalse(EscPosPrinter.isPrinterDevice(new PrinterStandIn("h1", OTHER_VID, UsbConstants.USB_CLASS_HUB).device));
        assertFalse(EscPosPrinter.isPrinterDevice(null));
    }

    @Test
    public void printsExactBytes() {
        PrinterStandIn device = new PrinterStandIn("/dev/bus/usb/001/004", OTHER_VID, UsbConstants.USB_CLASS_PRINTER);
        device.attach(usbManager);
        EscPosPrinter printer = new EscPosPrinter(usbManager);
        // ESC @ initialises, then "OK" and a line feed, then GS V 0 cuts.
        byte[] ticket = {0x1B, 0x40, 'O', 'K', 0x0A, 0x1D, 0x56, 0x00};

        // Printing is refused before connect.
        assertFalse(printer.printRawBytes(ticket));
        assertTrue(printer.connect(device.device));
        assertTrue(printer.printRawBytes(ticket));
        // Empty and null tickets are refused, and none of their bytes reach the device, since
        // received holds only the first ticket.
        assertFalse(printer.printRawBytes(new byte[0]));
        assertFalse(printer.printRawBytes(null));
        assertArrayEquals(ticket, device.received());
    }
}
