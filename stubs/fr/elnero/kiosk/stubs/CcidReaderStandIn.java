/*
 * Parses each bulk OUT command at once and queues its reply for the next bulk IN.
 */
package fr.elnero.kiosk.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Stand-in (pas de matériel) : lecteur de carte à puce USB CCID (classe 11, bulk IN et OUT) à un
 * emplacement. Répond à PowerOn (0x62), GetSlotStatus (0x65) et XfrBlock (0x6F) en renvoyant le
 * bSeq de la commande.
 */
public class CcidReaderStandIn extends UsbStandIn {
    private static final int ICC_ACTIVE = 0, ICC_PRESENT = 1, ICC_ABSENT = 2;
    private static final int COMMAND_FAILED = 0x40;
    private static final int ICC_MUTE = 0xFE;

    private final Deque<byte[]> responses = new ArrayDeque<>();
    private VitaleCardStandIn card;
    private boolean powered;

    public CcidReaderStandIn(String name, String product) {
        super(name, 0x1209, product, UsbConstants.USB_CLASS_CSCID,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    public synchronized void insert(VitaleCardStandIn card) {
        this.card = card;
        powered = false;
    }

    public synchronized void remove() {
        card = null;
        powered = false;
    }

    @Override
    protected synchronized int bulkOut(byte[] data, int offset, int length) {
        if (length < 10) return -1;
        byte[] command = Arrays.copyOfRange(data, offset, offset + length);
        byte seq = command[6];
        switch (command[0]) {
            case 0x62: // PowerOn
                if (card == null) {
                    responses.add(message(0x80, seq, COMMAND_FAILED | ICC_ABSENT, ICC_MUTE, new byte[0]));
                } else {
                    powered = true;
                    responses.add(message(0x80, seq, ICC_ACTIVE, 0, card.atr()));
                }
                break;
            case 0x65: // GetSlotStatus
                int icc = card == null ? ICC_ABSENT : powered ? ICC_ACTIVE : ICC_PRESENT;
                responses.add(message(0x81, seq, icc, 0, new byte[0]));
                break;
            case 0x6F: // XfrBlock
                if (card == null) {
                    responses.add(message(0x80, seq, COMMAND_FAILED | ICC_ABSENT, ICC_MUTE, new byte[0]));
                } else {
                    int apduLength = (command[1] & 0xFF) | ((command[2] & 0xFF) << 8);
                    byte[] apdu = Arrays.copyOfRange(command, 10, 10 + apduLength);
                    responses.add(message(0x80, seq, ICC_ACTIVE, 0, card.transmit(apdu)));
                }
                break;
            default:
                // A real CCID reader answers an unsupported command with a reply message carrying
                // a failed status and error 0; this stub rejects the transfer with -1 and queues
                // nothing.
                return -1;
        }
        return length;
    }

    @Override
    protected synchronized int bulkIn(byte[] buffer, int offset, int length) {
        byte[] response = responses.poll();
        if (response == null) return -1;
        int count = Math.min(length, response.length);
        System.arraycopy(response, 0, buffer, offset, count);
        return count;
    }

    /** Message RDR_to_PC : en-tête de 10 octets puis les données. */
    private static byte[] message(int type, byte seq, int status, int error, byte[] data) {
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[6] = seq;
        message[7] = (byte) status;
        message[8] = (byte) error;
        System.arraycopy(data, 0, message, 10, data.length);
        return message;
    }
}
