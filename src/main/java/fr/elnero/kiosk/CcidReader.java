/*
 * Drives a USB smart-card reader with CCID bulk messages and reports card insertion and removal to
 * a callback. connect picks the first interface with both a bulk IN and a bulk OUT endpoint,
 * claims it and starts a daemon thread that checks the slot status about every 600 ms. When a card
 * appears, readVitaleCardBytes powers it on and tries three APDU select-and-read sequences, and
 * the payload goes to VitaleParser before onCardDetected fires. Every command goes through
 * transfer, which drains stale input, writes one request and reads one reply. The connection
 * fields, sequence counter and the isCardPresent and isReading flags are shared by caller threads
 * and the polling thread.
 */
package fr.elnero.kiosk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Gère un lecteur de carte à puce USB
 * via le protocole CCID (Chip Card Interface Device) en Java pur.
 */
public class CcidReader {
    private static final String TAG = "CcidReader";

    /**
     * onReaderStatus is called from connect and disconnect on the caller's thread. onCardDetected
     * and onCardRemoved may also arrive on the background polling thread, so implementations
     * cannot assume a particular thread.
     */
    public interface CardCallback {
        void onCardDetected(JSONObject patientData);
        void onCardRemoved();
        void onReaderStatus(boolean connected, String message);
        void onError(String error);
    }

    private final UsbManager usbManager;
    private final CardCallback callback;

    private UsbDeviceConnection connection;
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;
    private UsbDevice usbDevice;

    /**
     * Last CCID bSeq value sent. It is only advanced through nextSeq.
     */
    private int seq = 0;
    private boolean isPolling = false;
    /**
     * Set once a card has been read and reported. While it is true the poller skips re-reading,
     * until it sees the slot empty.
     */
    private boolean isCardPresent = false;
    /**
     * Guards readVitaleCardBytes against re-entry. The polling loop also reads it without the
     * lock, to skip slot polls while a read is running.
     */
    private boolean isReading = false;
    private Thread pollThread;

    public CcidReader(UsbManager usbManager, CardCallback callback) {
        this.usbManager = usbManager;
        this.callback = callback;
    }

    /**
     * Increments, then masks to one byte, so the first value is 1 and 255 wraps to 0. For example,
     * 128 becomes byte -128, which goes on the wire as 0x80.
     */
    private synchronized byte nextSeq() {
        seq = (seq + 1) & 0xFF;
        return (byte) seq;
    }

    /**
     * Always calls disconnect first, which fires onReaderStatus(false, null) even when nothing was
     * connected. The device is recorded before the permission check, so a refused device is still
     * stored.
     */
    public synchronized boolean connect(UsbDevice device) {
        disconnect();
        this.usbDevice = device;

        if (!usbManager.hasPermission(device)) {
            Log.w(TAG, "Pas encore de permission pour " + device.getDeviceName());
            return false;
        }

        UsbInterface targetInterface = null;
        UsbEndpoint targetIn = null;
        UsbEndpoint targetOut = null;

        // Chercher l'interface contenant des points de connexion Bulk (In et Out)
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;

            // Within one interface, a later bulk endpoint of the same direction replaces an
            // earlier one. Interrupt and control endpoints are ignored.
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    }
                }
            }

            // The first interface holding both directions wins. Later interfaces are not examined.
            if (in != null && out != null) {
                targetInterface = usbInterface;
                targetIn = in;
                targetOut = out;
                break;
            }
        }

        if (targetInterface == null || targetIn == null || targetOut == null) {
            Log.e(TAG, "Endpoints CCID introuvables sur ce périphérique.");
            return false;
        }

        // Ouvrir la connexion
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            Log.e(TAG, "Impossible d'ouvrir la connexion USB.");
            return false;
        }

        // A failing setConfiguration is swallowed, and the device keeps whatever configuration it
        // already had.
        try {
            if (device.getConfigurationCount() > 0) {
                conn.setConfiguration(device.getConfiguration(0));
            }
        } catch (Exception ignored) {}

        // Claim exclusif de l'interface
        boolean claimed = conn.claimInterface(targetInterface, true);

        // On a failed claim the connection is closed here, because no field holds it yet.
        if (!claimed) {
            Log.e(TAG, "Impossible de claim l'interface USB.");
            conn.close();
            return false;
        }

        // Fields are assigned only after a successful claim, so isConnected stays false during
        // setup.
        this.connection = conn;
        this.epIn = targetIn;
        this.epOut = targetOut;

        String deviceName = device.getProductName() != null ? device.getProductName() : "Lecteur Carte Vitale USB";
        Log.i(TAG, "Connecté avec succès à : " + deviceName);

        if (callback != null) {
            callback.onReaderStatus(true, deviceName);
        }

        // Started after the fields are set, so the first poll already sees a connected reader.
        startPolling();
        return true;
    }

    /**
     * Stops polling before closing the connection. It resets isCardPresent so that a later connect
     * reports the card again.
     */
    public synchronized void disconnect() {
        stopPolling();
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {}
            connection = null;
        }
        epIn = null;
        epOut = null;
        usbDevice = null;
        isCardPresent = false;

        if (callback != null) {
            callback.onReaderStatus(false, null);
        }
    }

    // --- Communication bas niveau USB Bulk ---

    private byte[] transfer(byte[] commandBody, int expectedRespSize, int timeoutMs) throws Exception {
        // All three fields are set together by connect and cleared together by disconnect.
        if (connection == null || epOut == null || epIn == null) {
            throw new Exception("USB non connecté");
        }

        // Drainer la file d'attente d'entrée (Drain Bulk In)
        byte[] drain = new byte[64];
        // Reads 64-byte chunks with a 20 ms timeout until a read returns nothing. This discards
        // leftover replies from earlier timed-out commands so the next read belongs to this
        // request.
        while (connection.bulkTransfer(epIn, drain, drain.length, 20) > 0) {}

        // Envoi de la commande
        int sent = connection.bulkTransfer(epOut, commandBody, commandBody.length, timeoutMs);
        // bulkTransfer reports failure with a negative value, which becomes an exception here.
        if (sent < 0) {
            throw new Exception("Erreur écriture USB (" + sent + ")");
        }

        // Lecture de la réponse
        byte[] respBuffer = new byte[expectedRespSize];
        int received = connection.bulkTransfer(epIn, respBuffer, expectedRespSize, timeoutMs);
        if (received < 0) {
            throw new Exception("Erreur lecture USB (" + received + ")");
        }

        // Copies to the exact received length, so callers can rely on result.length.
        byte[] result = new byte[received];
        System.arraycopy(respBuffer, 0, result, 0, received);

        // Gérer le time extension de 0x80
        int timeExtLoops = 0;
        // Byte 7 is the CCID bStatus. When its top two bits are 10, the reader is asking for more
        // time; for example, 0x80 & 0xC0 = 0x80 waits again, while 0x40 stops. At most five extra
        // reads happen, each with the full timeout, and an empty read keeps the last reply.
        while (result.length >= 10 && (result[7] & 0xC0) == 0x80 && timeExtLoops < 5) {
            timeExtLoops++;
            // Attendre l'extension
            received = connection.bulkTransfer(epIn, respBuffer, expectedRespSize, timeoutMs);
            if (received > 0) {
                result = new byte[received];
                System.arraycopy(respBuffer, 0, result, 0, received);
            } else {
                break;
            }
        }

        return result;
    }

    // --- Protocole CCID ---

    public byte[] powerOn() throws Exception {
        // Builds a 10-byte header with a zero data length: byte 5 is the slot, byte 6 the sequence
        // and byte 7 the voltage selector. The reply, which carries the ATR, is returned
        // unchecked.
        byte[] req = new byte[10];
        req[0] = 0x62; // PC_TO_RDR_ICC_POWER_ON
        req[5] = 0x00; // slot
        req[6] = nextSeq();
        req[7] = 0x00; // voltage automatique
        return transfer(req, 256, 3000);
    }

    /**
     * Returns the low two bits of bStatus. A reply shorter than a CCID header counts as 2, meaning
     * absent, and any other value besides 0 or 1 is treated as not inserted by callers.
     */
    public synchronized int getSlotStatus() throws Exception {
        byte[] req = new byte[10];
        req[0] = 0x65; // PC_TO_RDR_GET_SLOT_STATUS
        req[5] = 0x00;
        req[6] = nextSeq();
        byte[] resp = transfer(req, 64, 2000);
        if (resp.length < 10) return 2;
        return resp[7] & 0x03; // 0 = présent/activé, 1 = présent/inactif, 2 = absent
    }

    /**
     * Any transfer error is reported as no card.
     */
    public boolean isCardInserted() {
        if (!isConnected()) return false;
        try {
            int status = getSlotStatus();
            return (status == 0 || status == 1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The APDU length goes little-endian into bytes 1 and 2, while bytes 3 and 4 stay zero. For
     * example, a 7-byte APDU gives req[1]=0x07, req[2]=0x00 and a 17-byte message.
     */
    public byte[] transmitApdu(byte[] apdu) throws Exception {
        int apduLen = apdu.length;
        byte[] req = new byte[10 + apduLen];
        req[0] = 0x6F; // PC_TO_RDR_XFR_BLOCK
        req[1] = (byte) (apduLen & 0xFF);
        req[2] = (byte) ((apduLen >> 8) & 0xFF);
        req[5] = 0x00; // slot
        req[6] = nextSeq();
        System.arraycopy(apdu, 0, req, 10, apduLen);

        byte[] resp = transfer(req, 256, 3500);

        // An empty array fails every length check in the callers.
        if (resp.length < 10) {
            return new byte[0];
        }

        // The declared length is clamped to what actually arrived. For example, a header claiming
        // 300 bytes with 256 bytes received yields 246 data bytes.
        int dataLen = (resp[1] & 0xFF) | ((resp[2] & 0xFF) << 8);
        dataLen = Math.min(dataLen, resp.length - 10);
        byte[] data = new byte[dataLen];
        System.arraycopy(resp, 10, data, 0, dataLen);

        // For 61 XX, the result of a GET RESPONSE with Le=XX replaces this data. For 6C XX, the
        // command is resent with its first four bytes and Le=XX. Both go through transmitApdu
        // again, so chained statuses are followed too.
        if (dataLen >= 2) {
            int sw1 = data[dataLen - 2] & 0xFF;
            int sw2 = data[dataLen - 1] & 0xFF;
            if (sw1 == 0x61) {
                // Données supplémentaires disponibles (61 XX)
                return transmitApdu(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) sw2});
            } else if (sw1 == 0x6C && apdu.length >= 4) {
                // Wrong Length (6C SS)
                byte[] correctedApdu = new byte[]{apdu[0], apdu[1], apdu[2], apdu[3], (byte) sw2};
                return transmitApdu(correctedApdu);
            }
        }
        return data;
    }

    // --- Carte Vitale ---

    public synchronized byte[] readVitaleCardBytes() {
        if (isReading) return null;
        isReading = true;

        try {
            // Each attempt tries three strategies in order. An exception anywhere abandons the
            // rest of that attempt.
            int maxRetries = 3;
            for (int attempt = 0; attempt < maxRetries; attempt++) {
                try {
                    // 1. Reset de la carte (Power On)
                    powerOn();

                    // 2. EF Porteur
                    transmitApdu(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00});
                    // The first select's reply is ignored, and only the status word of this second
                    // select decides whether to read.
                    byte[] resp = transmitApdu(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x20, 0x01});

                    if (resp.length >= 2) {
                        int sw1Status = resp[resp.length - 2] & 0xFF;
                        if (sw1Status == 0x90 || sw1Status == 0x61) {
                            // READ BINARY with Le=00. The last two bytes are stripped as the
                            // status word, and the payload must exceed 4 bytes: for example, 5
                            // bytes in total leaves 3 and falls through to the next strategy.
                            byte[] data = transmitApdu(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x00});
                            if (data != null && data.length > 2) {
                                byte[] payload = Arrays.copyOfRange(data, 0, data.length - 2);
                                if (payload.length > 4) {
                                    Log.i(TAG, "Données EF Porteur lues : " + payload.length + " octets.");
                                    return payload;
                                }
                            }
                        }
                    }

                    // 3. AID Vitale EF 6001
                    byte[] respAid = transmitApdu(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
                            (byte) 0xF0, 0x56, 0x49, 0x54, 0x41, 0x4C, 0x45});
                    // Only the status of the select by AID (P1=04) is checked. The following file
                    // select's reply is ignored.
                    if (respAid.length >= 2) {
                        int aidSw1 = respAid[respAid.length - 2] & 0xFF;
                        if (aidSw1 == 0x90 || aidSw1 == 0x61) {
                            transmitApdu(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x01});
                            byte[] resAlt = transmitApdu(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x00});
                            if (resAlt != null && resAlt.length > 2) {
                                byte[] payload = Arrays.copyOfRange(resAlt, 0, resAlt.length - 2);
                                if (payload.length > 4) {
                                    Log.i(TAG, "Données AID Vitale EF 6001 lues : " + payload.length + " octets.");
                                    return payload;
                                }
                            }
                        }
                    }

                    // 4. Vitale 1
                    transmitApdu(new byte[]{(byte) 0xBC, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00});
                    // Same file path as the first strategy, but with class byte BC.
                    byte[] resVitale = transmitApdu(new byte[]{(byte) 0xBC, (byte) 0xA4, 0x00, 0x00, 0x02, 0x20, 0x01});
                    if (resVitale.length >= 2) {
                        int vSw1 = resVitale[resVitale.length - 2] & 0xFF;
                        if (vSw1 == 0x90 || vSw1 == 0x61) {
                            byte[] dataVitale = transmitApdu(new byte[]{(byte) 0xBC, (byte) 0xB0, 0x00, 0x00, 0x00});
                            if (dataVitale != null && dataVitale.length > 2) {
                                byte[] payload = Arrays.copyOfRange(dataVitale, 0, dataVitale.length - 2);
                                if (payload.length > 4) {
                                    Log.i(TAG, "Données Vitale 1 lues : " + payload.length + " octets.");
                                    return payload;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures are logged at debug level only. After the last attempt the caller
                    // just gets null.
                    Log.d(TAG, "Tentative " + (attempt + 1) + " : " + e.getMessage());
                }
                // Runs after every unsuccessful attempt, including the last, so a complete failure
                // sleeps at least 600 ms.
                try { Thread.sleep(200); } catch (Exception ignored) {}
            }

            return null;
        } finally {
            // Clears the flag on both return and exception, so later reads are not blocked.
            isReading = false;
        }
    }

    /**
     * Runs a read on the caller's thread. On success it marks the card present, so the poller does
     * not report it again. When the read or parse fails, no state changes.
     */
    public synchronized JSONObject readCardNow() {
        byte[] bytes = readVitaleCardBytes();
        if (bytes != null && bytes.length > 0) {
            JSONObject parsed = VitaleParser.parseVitaleBuffer(bytes);
            if (parsed != null) {
                isCardPresent = true;
                if (callback != null) {
                    callback.onCardDetected(parsed);
                }
                return parsed;
            }
        }
        return null;
    }

    // --- Polling ---

    private void startPolling() {
        // The loop also checks that pollThread is still itself, so an old thread exits even if
        // isPolling is set true again by a newer start.
        stopPolling();
        isPolling = true;
        pollThread = new Thread(() -> {
            while (isPolling && pollThread == Thread.currentThread()) {
                try {
                    // Sleeps first. An interrupt from stopPolling lands in the catch, which ends
                    // the loop once isPolling is false.
                    Thread.sleep(600);
                    if (!isConnected() || isReading) continue;

                    int status = getSlotStatus();
                    boolean insertedNow = (status == 0 || status == 1);
                    // Acts only on the absent-to-present edge. If the read or parse fails,
                    // isCardPresent stays false and the next tick retries while the card remains.
                    if (insertedNow && !isCardPresent) {
                        Log.i(TAG, "");
                        byte[] dataBytes = readVitaleCardBytes();
                        if (dataBytes != null && dataBytes.length > 0) {
                            JSONObject parsed = VitaleParser.parseVitaleBuffer(dataBytes);
                            if (parsed != null) {
                                isCardPresent = true;
                                if (callback != null) {
                                    callback.onCardDetected(parsed);
                                }
                            }
                        }
                    } else if (!insertedNow && isCardPresent) {
                        // Removal is reported only for a card that was reported present.
                        Log.i(TAG, "⏏️ Carte retirée.");
                        isCardPresent = false;
                        if (callback != null) {
                            callback.onCardRemoved();
                        }
                    }
                } catch (Exception e) {
                    // Transfer errors are swallowed, and polling continues while isPolling holds.
                    if (!isPolling) break;
                }
            }
        });
        // As a daemon, the thread does not keep the process alive.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    /**
     * Does not wait for the thread. It may finish its current iteration after this returns.
     */
    private void stopPolling() {
        isPolling = false;
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    /**
     * Reads the fields without the lock. The polling loop uses it as a quick check before each
     * status poll.
     */
    public boolean isConnected() {
        return connection != null && epIn != null && epOut != null;
    }
}
