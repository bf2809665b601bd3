/*
 * Drives a CcidReader against a simulated CCID device attached to Robolectric's UsbManager, and
 * inserts and removes simulated cards in between. The reader's callbacks turn each event into a
 * short string on a blocking queue. await picks the first string with a given prefix, so a test
 * can wait for events that the reader's polling reports later. JUnit builds fresh fields for every
 * test, so each test starts with an unattached device and a new reader. The @After step
 * disconnects whatever the test left connected.
 */
package fr.elnero.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import fr.elnero.kiosk.stubs.CcidReaderStandIn;
import fr.elnero.kiosk.stubs.PrinterStandIn;
import fr.elnero.kiosk.stubs.VitaleCardStandIn;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CcidReaderTest {
    private static final byte[] FRAME = VitaleCardStandIn.frame("DUPONT", "jean", "19850712", "1850775123456");

    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The event strings are "carte <nom>", "retrait", "lecteur <connected> <message>" and "erreur
     * <error>"; a null message prints as "null".
     */
    private final CcidReader reader = new CcidReader(usbManager, new CcidReader.CardCallback() {
        @Override public void onCardDetected(JSONObject patientData) { events.add("carte " + patientData.optString("nom")); }
        @Override public void onCardRemoved() { events.add("retrait"); }
        @Override public void onReaderStatus(boolean connected, String message) { events.add("lecteur " + connected + " " + message); }
        @Override public void onError(String error) { events.add("erreur " + error); }
    });
    private final CcidReaderStandIn device = new CcidReaderStandIn("/dev/bus/usb/001/002", "Lecteur de test");

    @After
    public void disconnect() {
        reader.disconnect();
    }

    /** Attend le prochain événement qui commence par {@code prefix}. */
    private String await(String prefix) throws InterruptedException {
        // Each poll waits up to 10 seconds, and events that don't match the prefix are dropped.
        // null comes back only after 10 seconds with no event at all.
        for (String event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (event.startsWith(prefix)) return event;
        }
        return null;
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        device.attach(usbManager);
        assertTrue(reader.connect(device.device));
        assertEquals("lecteur true Lecteur de test", await("lecteur true"));
        assertTrue(reader.isConnected());

        reader.disconnect();
        assertEquals("lecteur false null", await("lecteur"));
        assertFalse(reader.isConnected());
    }

    @Test
    public void refusesDeviceWithoutPermissionOrBulkPair() {
        // The device is not attached yet, so UsbManager neither lists it nor grants permission for
        // it.
        assertFalse(reader.connect(device.device));

        // This device is attached with permission but has only a bulk OUT endpoint, so connect
        // still refuses it.
        PrinterStandIn printer = new PrinterStandIn("/dev/bus/usb/001/003", 0x1209, UsbConstants.USB_CLASS_PRINTER);
        printer.attach(usbManager);
        assertFalse(reader.connect(printer.device));
        assertFalse(reader.isConnected());
    }

    @Test
    public void pollingReportsInsertionAndRemoval() throws Exception {
        device.attach(usbManager);
        assertTrue(reader.connect(device.device));

        device.insert(new VitaleCardStandIn().withFile(0x00, new byte[]{0x20, 0x01}, FRAME));
        // readCardNow is not called here, so this event comes from the reader's own polling after
        // connect.
        assertEquals("carte DUPONT", await("carte"));
        device.remove();
        assertEquals("retrait", await("retrait"));
    }

    @Test
    public void readsEachCardLayout() throws Exception {
        device.attach(usbManager);
        assertTrue(reader.connect(device.device));
        byte[] aid = {(byte) 0xF0, 0x56, 0x49, 0x54, 0x41, 0x4C, 0x45};
        // The three layouts are file 20 01 under class 0x00; a seven-byte AID selected first, then
        // file 60 01 under 0x00; and file 20 01 under class 0xBC.
        VitaleCardStandIn[] cards = {
                new VitaleCardStandIn().withFile(0x00, new byte[]{0x20, 0x01}, FRAME),
                new VitaleCardStandIn().withFile(0x00, aid, new byte[0]).withFile(0x00, new byte[]{0x60, 0x01}, FRAME),
                new VitaleCardStandIn().withFile(0xBC, new byte[]{0x20, 0x01}, FRAME),
        };
        for (VitaleCardStandIn card : cards) {
            device.insert(card);
            JSONObject patient = reader.readCardNow();
            assertNotNull(patient);
            assertEquals("DUPONT", patient.getString("nom"));
            assertEquals("1850775123456", patient.getString("nir"));
        }

        // The name is TEST with an empty first name: the card still answers, but readCardNow
        // yields null.
        byte[] noPatient = VitaleCardStandIn.frame("TEST", "", "19850712", "1850775123456");
        device.insert(new VitaleCardStandIn().withFile(0x00, new byte[]{0x20, 0x01}, noPatient));
        assertNull(reader.readCardNow());
    }

    @Test
    public void powersOnAndReportsSlotStatus() throws Exception {
        assertFalse(reader.isCardInserted());
        device.attach(usbManager);
        assertTrue(reader.connect(device.device));
        assertEquals(2, reader.getSlotStatus());
        assertFalse(reader.isCardInserted());
        // powerOn returns the whole RDR_to_PC message. With no card, byte 7 holds 0x42, and
        // masking its top two bits leaves 0x40, command failed.
        byte[] failed = reader.powerOn();
        assertEquals(0x40, failed[7] & 0xC0);

        device.insert(new VitaleCardStandIn().withFile(0x00, new byte[]{0x20, 0x01}, FRAME));
        assertEquals(1, reader.getSlotStatus());
        assertTrue(reader.isCardInserted());
        byte[] atr = reader.powerOn();
        // 0x80 is the DataBlock reply type and status byte 7 is zero. The ATR starts at byte 10,
        // after the 10-byte header.
        assertEquals(0x80, atr[0] & 0xFF);
        assertEquals(0, atr[7]);
        assertArrayEquals(new byte[]{0x3B, 0x00}, Arrays.copyOfRange(atr, 10, atr.length));
        // The successful powerOn above moves the slot to active.
        assertEquals(0, reader.getSlotStatus());
    }
}
