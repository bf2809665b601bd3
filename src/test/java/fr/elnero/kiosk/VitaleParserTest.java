/*
 * Feeds VitaleParser hand-built frames to cover the TLV walk after a 0x65 header, long-form
 * lengths, the 90 00 trailer and the byte-scan fallback. It then checks the parser's name
 * validation and first-name capitalisation. Frames are assembled by bytes, so each tag, length and
 * value shows in the call.
 */
package fr.elnero.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VitaleParserTest {

    /** Concatène des octets (Integer) et du texte (String) en une trame. */
    private static byte[] bytes(Object... parts) {
        // Integer parts are written as one byte (the low eight bits) and String parts in
        // ISO-8859-1; any other type throws ClassCastException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.write((Integer) part);
            } else {
                out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return out.toByteArray();
    }

    @Test
    public void decodesFrameIntoPatientTitulaireAndBeneficiaires() throws Exception {
        // Le prénom précède le nom : seul le parcours TLV après l'en-tête 0x65 les range bien.
        byte[] frame = bytes(0x65, 0x2E, 0x81, 0x0B, "jean-pierre", 0x80, 0x06, "DUPONT",
                0x82, 0x08, "19850712", 0x83, 0x0D, "1850775123456", 0x90, 0x00);

        // In the frame above, 0x2E is 46, the body length: 2+11 for the first name, 2+6 for the
        // name, 2+8 for the date and 2+13 for the NIR. The 90 00 trailer follows outside that
        // body.
        JSONObject patient = VitaleParser.parseVitaleBuffer(frame);

        assertEquals("DUPONT", patient.getString("nom"));
        assertEquals("Jean-Pierre", patient.getString("prenom"));
        assertEquals("1985-07-12", patient.getString("dateNaissance"));
        assertEquals("1850775123456", patient.getString("nir"));
        JSONObject titulaire = patient.getJSONObject("titulaire");
        // fullName joins nom and the formatted prenom with a space.
        assertEquals("DUPONT Jean-Pierre", titulaire.getString("fullName"));
        assertEquals("1850775123456", titulaire.getString("nir"));
        // The single beneficiary repeats the holder, with id ben_1.
        assertEquals(1, patient.getJSONArray("beneficiaires").length());
        JSONObject beneficiaire = patient.getJSONArray("beneficiaires").getJSONObject(0);
        assertEquals("ben_1", beneficiaire.getString("id"));
        assertEquals("DUPONT Jean-Pierre", beneficiaire.getString("fullName"));
    }

    @Test
    public void readsLongLengthAndStopsAtTrailer() throws Exception {
        // 45 caractères : trop long pour le balayage de secours, seule la longueur 0x81 le lit.
        String longName = "DE LA ROCHEFOUCAULD-MONTMORENCY-LAVAL-BOURBON";
        // 0x81 says one length byte follows, here 45. In the next frame, DUPONT has 6 bytes, so
        // its declared length of 8 would swallow 90 00.
        assertEquals(longName, VitaleParser.parseVitaleBuffer(
                bytes(0x80, 0x81, longName.length(), longName)).getString("nom"));

        // Une valeur qui déborde sur le mot d'état 90 00 n'est pas lue.
        assertNull(VitaleParser.parseVitaleBuffer(bytes(0x80, 0x08, "DUPONT", 0x90, 0x00)));
    }

    @Test
    public void fallsBackToByteScanRawNirAndDate() throws Exception {
        // Une première balise qui déborde arrête le parcours TLV.
        JSONObject fromNir = VitaleParser.parseVitaleBuffer(bytes(0x99, 0x50, 0x80, 0x06, "MARTIN",
                0x81, 0x05, "lucie", " 2920375123456"));
        // 0x99 declares 0x50 (80) bytes, far past the end. The name and first name are then found
        // by scanning, and the NIR from the trailing 13 digits.
        assertEquals("MARTIN", fromNir.getString("nom"));
        assertEquals("Lucie", fromNir.getString("prenom"));
        assertEquals("2920375123456", fromNir.getString("nir"));
        // With no date tag, the date comes from the NIR: 2 92 03 gives year 1992, month 03 and day
        // 01.
        assertEquals("1992-03-01", fromNir.getString("dateNaissance"));

        // A date text found in the scan wins over the NIR, which would give 2012-06-01.
        JSONObject fromText = VitaleParser.parseVitaleBuffer(bytes(0x80, 0x06, "MARTIN",
                0x11, 0x08, "20010915", " 1120675123456"));
        assertEquals("2001-09-15", fromText.getString("dateNaissance"));

        JSONObject recentNir = VitaleParser.parseVitaleBuffer(bytes(0x80, 0x06, "MARTIN", " 1120675123456"));
        // The two-digit year 12 lands in 2012, while 92 above lands in 1992.
        assertEquals("2012-06-01", recentNir.getString("dateNaissance"));
    }

    @Test
    public void rejectsShortFrameAndFrameWithoutValidName() {
        // Null, a one-letter name, and the name TEST even with a valid NIR all yield null.
        assertNull(VitaleParser.parseVitaleBuffer(null));
        assertNull(VitaleParser.parseVitaleBuffer(bytes(0x80, 0x01, "A")));
        assertNull(VitaleParser.parseVitaleBuffer(bytes(0x80, 0x04, "TEST", 0x83, 0x0D, "1850775123456")));
    }

    @Test
    public void validatesPatientNames() {
        // Surrounding spaces are trimmed, and accented letters count.
        assertTrue(VitaleParser.isValidPatientName(" Lé "));
        assertFalse(VitaleParser.isValidPatientName(null));
        // Rejected here: one letter after trimming, digits, a dot, 51 characters, and the
        // placeholder names test and Inconnu.
        assertFalse(VitaleParser.isValidPatientName(" A "));
        assertFalse(VitaleParser.isValidPatientName("12"));
        assertFalse(VitaleParser.isValidPatientName("A."));
        assertFalse(VitaleParser.isValidPatientName("A".repeat(51)));
        assertFalse(VitaleParser.isValidPatientName("test "));
        assertFalse(VitaleParser.isValidPatientName("Inconnu"));
    }

    @Test
    public void capitalisesCompoundFirstNames() {
        // Each part split on a hyphen or space gets one capital and the rest in lower case; null
        // gives an empty string.
        assertEquals("Jean-Pierre", VitaleParser.formatPrenom("jean-pierre"));
        assertEquals("Marie Anne", VitaleParser.formatPrenom("MARIE ANNE"));
        assertEquals("", VitaleParser.formatPrenom(null));
    }
}
