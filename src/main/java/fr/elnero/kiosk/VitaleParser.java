/*
 * Decodes the raw byte response of a Vitale card read into a patient JSON object, and validates
 * and formats name fields along the way. parseVitaleBuffer first walks the bytes as
 * tag-length-value fields. Where the name, NIR or birth date is still missing, it falls back to a
 * byte-by-byte scan and regex searches over the whole frame. It calls isValidPatientName to filter
 * every name candidate and formatPrenom to format the final first name. The class holds no state,
 * so every method can be called independently.
 */
package fr.elnero.kiosk;

import android.util.Log;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class VitaleParser {
    
    private static final String TAG = "VitaleParser";
    /**
     * This is a single-byte charset, so each byte becomes exactly one char and offsets in rawData
     * match byte offsets.
     */
    private static final Charset ISO_8859_15 = Charset.forName("ISO-8859-15");

    /**
     * Valide un nom ou prénom (longueur, nombre de lettres, valeurs génériques exclues)
     */
    public static boolean isValidPatientName(String value) {
        if (value == null) return false;
        // Trimming happens before the length check, so "  A  " is rejected for being one character
        // long.
        value = value.trim();
        if (value.length() < 2 || value.length() > 50) return false;
        
        // Digits and punctuation count toward the length but not toward the letter count; for
        // example, "J." has one letter and is rejected.
        int letters = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isLetter(value.charAt(i))) {
                letters++;
            }
        }
        // Doit contenir au moins 2 lettres
        if (letters < 2) return false;
        
        // Exclure les valeurs génériques
        String upper = value.toUpperCase();
        // The comparison is done on the uppercased value, so "Patient" or "test" are rejected as
        // well.
        if (upper.equals("PATIENT") || upper.equals("ASSURE") || upper.equals("INCONNU") || 
            upper.equals("TEST") || upper.equals("NULL") || upper.equals("VIDE")) {
            return false;
        }
        return true;
    }

    /**
     * Capitalise les prénoms composés (ex: jean-pierre -> Jean-Pierre)
     */
    public static String formatPrenom(String prenom) {
        if (prenom == null || prenom.isEmpty()) return "";
        // The split is on a single space or hyphen, and the separators themselves are dropped; a
        // doubled separator yields an empty part.
        String[] parts = prenom.trim().toLowerCase().split("([\\s\\-])");
        StringBuilder sb = new StringBuilder();
        // This tracks the offset in the untrimmed input so that each original separator can be
        // copied back. For "jean-pierre", after "jean" the offset is 4, so '-' is appended; after
        // "pierre" it reaches 11, the length, and nothing more is added.
        int currentPos = 0;
        for (String part : parts) {
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            currentPos += part.length();
            if (currentPos < prenom.length()) {
                sb.append(prenom.charAt(currentPos));
                currentPos++;
            }
        }
        return sb.toString();
    }

    /**
     * Décode la trame brute de la carte en données patient JSON
     */
    public static JSONObject parseVitaleBuffer(byte[] responseBytes) {
        // A frame shorter than four bytes cannot hold one tag, one length and a value plus a
        // status word, so it yields null.
        if (responseBytes == null || responseBytes.length < 4) {
            return null;
        }

        String rawData = new String(responseBytes, ISO_8859_15);
        Log.d(TAG, "Trame brute reçue (" + responseBytes.length + " octets)");

        String nom = "";
        String prenom = "";
        // This default doubles as a sentinel: while dob still equals it, the date fallbacks
        // further down run.
        String dob = "1980-01-01";
        String nir = "";

        int endIdx = responseBytes.length;
        // Retirer le mot d'état final ISO 7816-4 (9000)
        if (endIdx >= 2 && (responseBytes[endIdx - 2] & 0xFF) == 0x90 && (responseBytes[endIdx - 1] & 0xFF) == 0x00) {
            // Dropping the status word keeps 0x90 from being read as a tag.
            endIdx -= 2;
        }

        int i = 0;
        // 1. Détecter et ignorer l'en-tête 0x65
        if (endIdx > 2 && (responseBytes[0] & 0xFF) == 0x65) {
            // This skips only the header tag and its length byte, so parsing enters the enclosed
            // fields instead of jumping over them.
            i = 2;
        }

        // 2. Parcourir les balises TLV (Tag, Length, Value)
        while (i < endIdx - 1) {
            // The loop condition guarantees that a tag byte and a length byte both remain.
            int tag = responseBytes[i++] & 0xFF;
            // Ignorer les octets de bourrage
            if (tag == 0x00 || tag == 0xFF) continue;
            if (i >= endIdx) break;

            int len = responseBytes[i++] & 0xFF;
            // Gérer les longueurs étendues (ex: si len est égal à 0x81, la longueur réelle est dans l'octet suivant)
            if (len == 0x81 && i < endIdx) {
                // Only the one-byte extended form is handled; for example, 80 81 C8 gives a length
                // of 200.
                len = responseBytes[i++] & 0xFF;
            }

            // A field that runs past the end stops the walk, but values already captured are kept.
            if (i + len > endIdx) break;

            String valueStr = new String(responseBytes, i, len, ISO_8859_15).trim();
            i += len;

            // Tags other than 0x80 to 0x84 are read and skipped. A later valid occurrence of a tag
            // overwrites an earlier one.
            switch (tag) {
                case 0x80:
                    if (isValidPatientName(valueStr)) {
                        nom = valueStr;
                    }
                    break;
                case 0x81:
                    if (isValidPatientName(valueStr)) {
                        prenom = valueStr;
                    }
                    break;
                case 0x82:
                    if (valueStr.matches("^\\d{8}$")) {
                        // Format YYYYMMDD
                        dob = valueStr.substring(0, 4) + "-" + valueStr.substring(4, 6) + "-" + valueStr.substring(6, 8);
                    } else if (nom.isEmpty() && isValidPatientName(valueStr)) {
                        // Non-date text under 0x82 serves only as a surname, and only if none has
                        // been found yet.
                        nom = valueStr;
                    }
                    break;
                case 0x83:
                case 0x84:
                    // Separators are stripped and only the first 13 digits are kept; for example,
                    // "1 85 06 75 123 456 78" becomes "1850675123456".
                    String digits = valueStr.replaceAll("\\D", "");
                    if (digits.length() >= 13) {
                        nir = digits.substring(0, 13);
                    } else if (prenom.isEmpty() && isValidPatientName(valueStr)) {
                        prenom = valueStr;
                    }
                    break;
            }
        }

        // 3. Balayage de secours octet par octet si le nom est vide
        if (nom.isEmpty()) {
            // The bound keeps j + 1 in range. Every offset is tried, so the scan can also match
            // bytes lying inside other fields.
            for (int j = 0; j < endIdx - 3; j++) {
                int tag = responseBytes[j] & 0xFF;
                int len = responseBytes[j + 1] & 0xFF;
                if ((tag == 0x80 || tag == 0x81 || tag == 0x82) && len >= 2 && len <= 40) {
                    if (j + 2 + len <= endIdx) {
                        String txt = new String(responseBytes, j + 2, len, ISO_8859_15).trim();
                        if (isValidPatientName(txt)) {
                            // The first valid text found becomes the surname. A later, different
                            // one fills the first name only if it is still empty.
                            if (nom.isEmpty()) {
                                nom = txt;
                            } else if (prenom.isEmpty() && !txt.equalsIgnoreCase(nom)) {
                                prenom = txt;
                            }
                        }
                    }
                }
            }
        }

        // Recherche de secours du NIR dans le texte brut si non trouvé
        if (nir.isEmpty()) {
            // This takes the first run of 13 digits starting with 1 or 2 anywhere in the frame.
            java.util.regex.Matcher nirMatcher = java.util.regex.Pattern.compile("([12]\\d{12})").matcher(rawData);
            if (nirMatcher.find()) nir = nirMatcher.group(1);
        }

        // Recherche d'une date YYYYMMDD dans le texte brut, sinon année et mois déduits du NIR
        if (dob.equals("1980-01-01")) {
            // Year, month and day are range-checked separately, so impossible dates such as
            // 20230231 still match.
            java.util.regex.Matcher dateMatcher = java.util.regex.Pattern.compile("(19\\d{2}|20\\d{2})(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])").matcher(rawData);
            if (dateMatcher.find()) {
                dob = dateMatcher.group(1) + "-" + dateMatcher.group(2) + "-" + dateMatcher.group(3);
            } else if (nir.length() >= 5) {
                // Characters 2 to 5 of the NIR give the year and month; for "1850675…", yy = 85
                // and mm = 06, so the result is 1985-06-01.
                String yy = nir.substring(1, 3);
                String mm = nir.substring(3, 5);
                int yearInt = Integer.parseInt(yy);
                // A two-digit year above 30 is placed in the 1900s; 30 and below are placed in the
                // 2000s.
                String century = (yearInt > 30) ? "19" : "20";
                dob = century + yy + "-" + mm + "-01";
            }
        }

        // Without a surname no record is produced at all, even when a NIR or date was found.
        if (!isValidPatientName(nom)) {
            Log.w(TAG, "Aucun nom de patient valide extrait de la trame.");
            return null;
        }

        try {
            nom = nom.toUpperCase().trim();
            // An invalid first name is blanked rather than failing the whole parse.
            prenom = isValidPatientName(prenom) ? formatPrenom(prenom) : "";
            // When the first name is empty, the trim removes the trailing space.
            String fullName = (nom + " " + prenom).trim();

            JSONObject patientData = new JSONObject();
            patientData.put("nom", nom);
            patientData.put("prenom", prenom);
            patientData.put("dateNaissance", dob);
            patientData.put("nir", nir);
            patientData.put("source", "android_kiosk_apk");

            JSONObject titulaire = new JSONObject();
            titulaire.put("nom", nom);
            titulaire.put("prenom", prenom);
            titulaire.put("fullName", fullName);
            titulaire.put("dateNaissance", dob);
            titulaire.put("qualite", "Assuré principal");
            titulaire.put("isChild", false);
            titulaire.put("nir", nir);
            patientData.put("titulaire", titulaire);

            // The beneficiary list always holds a single entry, and it repeats the holder's data.
            JSONArray beneficiairesArray = new JSONArray();
            JSONObject beneficiaire = new JSONObject();
            beneficiaire.put("id", "ben_1");
            beneficiaire.put("nom", nom);
            beneficiaire.put("prenom", prenom);
            beneficiaire.put("fullName", fullName);
            beneficiaire.put("dateNaissance", dob);
            beneficiaire.put("qualite", "Assuré principal");
            beneficiaire.put("isChild", false);
            beneficiaire.put("nir", nir);
            beneficiairesArray.put(beneficiaire);
            patientData.put("beneficiaires", beneficiairesArray);

            Log.i(TAG, "✅ Patient décodé avec succès");
            return patientData;
        } catch (Exception e) {
            // A JSON error is reported as null, the same as a failed parse.
            return null;
        }
    }
}
