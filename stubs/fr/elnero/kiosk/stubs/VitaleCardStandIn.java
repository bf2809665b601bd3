package fr.elnero.kiosk.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (pas de matériel) : carte à puce ISO 7816-4 à la manière de T=0. Ses fichiers sont
 * nommés par identifiant ou AID sous une classe (0x00 ou 0xBC) et portent les octets donnés par
 * l'appelant. SELECT répond 61 XX, GET RESPONSE rend le FCI ; READ BINARY répond 6C XX quand Le
 * dépasse le fichier.
 */
public class VitaleCardStandIn {
    private static final Charset ISO_8859_15 = Charset.forName("ISO-8859-15");
    private static final byte[] ATR = {0x3B, 0x00};

    private final Map<String, byte[]> files = new HashMap<>();
    private byte[] selected;
    private byte[] pendingResponse;

    /** Ajoute un fichier sous la classe {@code cla}, nommé par identifiant ou AID. */
    public VitaleCardStandIn withFile(int cla, byte[] idOrAid, byte[] content) {
        files.put(key(cla, idOrAid), content);
        return this;
    }

    /** Trame TLV : en-tête 0x65, 0x80 nom, 0x81 prénom, 0x82 date AAAAMMJJ, 0x83 NIR. */
    public static byte[] frame(String nom, String prenom, String date, String nir) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] values = {nom, prenom, date, nir};
        for (int i = 0; i < values.length; i++) {
            byte[] value = values[i].getBytes(ISO_8859_15);
            body.write(0x80 + i);
            body.write(value.length);
            body.write(value, 0, value.length);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x65);
        frame.write(body.size());
        frame.write(body.toByteArray(), 0, body.size());
        return frame.toByteArray();
    }

    byte[] atr() {
        return ATR.clone();
    }

    synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) return status(0x67, 0x00);
        int cla = apdu[0] & 0xFF;
        switch (apdu[1] & 0xFF) {
            case 0xA4: { // SELECT
                if (apdu.length < 5) return status(0x67, 0x00);
                byte[] id = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)));
                byte[] file = files.get(key(cla, id));
                if (file == null) return status(0x6A, 0x82);
                selected = file;
                // FCI : 0x83 identifiant (0x84 nom de DF pour un AID), 0x80 taille
                ByteArrayOutputStream fci = new ByteArrayOutputStream();
                fci.write(0x6F);
                fci.write(id.length + 6);
                fci.write(id.length > 2 ? 0x84 : 0x83);
                fci.write(id.length);
                fci.write(id, 0, id.length);
                fci.write(0x80);
                fci.write(0x02);
                fci.write(file.length >> 8);
                fci.write(file.length);
                pendingResponse = fci.toByteArray();
                return status(0x61, pendingResponse.length);
            }
            case 0xC0: { // GET RESPONSE
                if (pendingResponse == null) return status(0x69, 0x85);
                byte[] response = pendingResponse;
                pendingResponse = null;
                return withStatus(response);
            }
            case 0xB0: { // READ BINARY
                if (selected == null) return status(0x69, 0x86);
                int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
                int available = Math.max(0, selected.length - offset);
                int le = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
                if (le > available) return status(0x6C, available);
                return withStatus(Arrays.copyOfRange(selected, offset, offset + le));
            }
            default:
                return status(0x6D, 0x00);
        }
    }

    private static byte[] withStatus(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[response.length - 2] = (byte) 0x90;
        return response;
    }

    private static byte[] status(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    private static String key(int cla, byte[] idOrAid) {
        return cla + ":" + Arrays.toString(idOrAid);
    }
}
