package unnamed;

import java.io.InputStream;

public class TextResources {
    public static String textString01, textString02, textString03, textString04;
    public static String textString05, textString06, textString07, textString08;
    public static String textString09, textString10, textString11, textString12;
    public static String textString13, textString14, textString15, textString16;
    public static String[] botNames;

    public static String textString17, textString18, textString19, textString20;
    public static String textString21, textString22;

    public static String[] levelNames;

    public static String textString23, textString24, textString25, textString26;
    public static String textString27, textString28, textString29, textString30;
    public static String textString31, textString32, textString33, textString34;
    public static String textString35, textString36, textString37, textString38;
    public static String textString39, textString40, textString41, textString42;
    public static String textString43, textString44, textString45, textString46;
    public static String textString47, textString48, textString49, textString50;
    public static String textString51, textString52, textString53, textString54;
    public static String textString55, textString56, textString57, textString58;
    public static String textString59, textString60, textString61;
    public static String[] weaponNames;

    public static String textString62, textString63, textString64, textString65;
    public static String textString66, textString67;

    public static short[] textBytes;
    public static int textLength;
    public static int textPosition;

    // Maps the Windows-1250 codes of Czech letters to their Unicode characters
    public static char decodeChar(int code) {
        switch (code) {
            case 232: return 'č';
            case 236: return 'ě';
            case 248: return 'ř';
            case 249: return 'ů';
            case 154: return 'š';
            case 158: return 'ž';
            case 242: return 'ň';
            case 157: return 'ť';
            case 239: return 'ď';
            case 200: return 'Č';
            case 204: return 'Ě';
            case 216: return 'Ř';
            case 217: return 'Ů';
            case 138: return 'Š';
            case 142: return 'Ž';
            case 210: return 'Ň';
            case 141: return 'Ť';
            case 207: return 'Ď';
            default:  return (char) code;
        }
    }

    // Reads a CRLF-separated text resource and fills the fields belonging to that file
    public static void loadText(Class cls, String path) {
        try {
            // The buffer holds at most 1000 bytes; a longer resource overflows it and the
            // exception is swallowed by the empty catch, leaving the bytes read so far.
            textBytes = new short[1000];
            InputStream is = cls.getResourceAsStream(path);
            textLength = 0;
            textPosition = 0;
            int b;
            // Bytes are kept one per slot as unsigned values 0 to 255, so decodeChar sees the
            // single-byte code directly.
            while ((b = is.read()) != -1) {
                textBytes[textLength] = (short) b;
                textLength++;
            }
            is.close();
            is = null;
        } catch (Exception ex) { }

        // Each resource fills its own set of fields; any path not listed here is read as the main
        // text file, in the order below.
        if (path.compareTo("/text_controls.txt") == 0) {
            textString28 = readLine();
        } else if (path.compareTo("/text_popis_dm.txt") == 0 |
                   path.compareTo("/text_popis_tdm.txt") == 0 |
                   path.compareTo("/text_popis_cw.txt") == 0 |
                   path.compareTo("/text_popis_ctf.txt") == 0 |
                   path.compareTo("/text_popis_baba.txt") == 0) {
            textString34 = readLine();
        } else if (path.compareTo("/text_zbrane.txt") == 0) {
            textString61 = readLine();
            weaponNames = new String[6];
            for (int i = 0; i < weaponNames.length; i++) {
                weaponNames[i] = readLine();
            }
        } else if (path.compareTo("/text_levely.txt") == 0) {
            levelNames = new String[10];
            for (int i = 0; i < levelNames.length; i++) {
                // Each level name gets a one-based prefix, so the first line of the file becomes
                // "[1]" followed by its text.
                levelNames[i] = "[" + (i + 1) + "]" + readLine();
            }
        } else {
            // The field order here must match the line order of the resource; inserting or
            // removing a line shifts every later field by one.
            textString58 = readLine();
            textString66 = readLine();
            textString15 = readLine();
            textString46 = readLine();
            textString63 = readLine();
            textString49 = readLine();
            textString21 = readLine();
            textString22 = readLine();
            textString55 = readLine();
            textString54 = readLine();
            textString62 = readLine();
            textString06 = readLine();
            textString12 = readLine();
            textString60 = readLine();
            textString19 = readLine();
            textString47 = readLine();
            textString50 = readLine();
            textString48 = readLine();
            textString56 = readLine();
            textString45 = readLine();
            textString14 = readLine();
            textString29 = readLine();
            textString59 = readLine();
            textString36 = readLine();
            textString39 = readLine();
            textString03 = readLine();
            textString52 = readLine();
            textString43 = readLine();
            textString16 = readLine();
            textString42 = readLine();
            textString01 = readLine();
            textString37 = readLine();
            textString18 = readLine();
            textString51 = readLine();
            textString11 = readLine();
            textString26 = readLine();
            textString27 = readLine();
            textString30 = readLine();
            textString20 = readLine();
            textString33 = readLine();
            textString65 = readLine();
            textString67 = readLine();
            textString07 = readLine();
            textString44 = readLine();
            textString17 = readLine();
            textString32 = readLine();
            textString31 = readLine();
            textString25 = readLine();
            textString10 = readLine();
            textString53 = readLine();
            textString08 = readLine();
            textString09 = readLine();
            textString02 = readLine();
            textString13 = readLine();
            textString38 = readLine();
            textString40 = readLine();
            textString04 = readLine();
            textString41 = readLine();
            textString05 = readLine();
            textString57 = readLine();
            textString23 = readLine();
            textString24 = readLine();
            textString64 = readLine();
            textString35 = readLine();
            botNames = new String[10];
            for (int i = 0; i < botNames.length; i++) {
                // Bot names are the last ten lines of the file and each gets the "[bot]" prefix.
                botNames[i] = "[bot]" + readLine();
            }
        }

        // The buffer is dropped after parsing, so readLine may only be called inside loadText.
        textBytes = null;
        System.gc();
    }

    // Returns the next line of the loaded text, ending at CR LF
    public static String readLine() {
        StringBuffer sb = new StringBuffer("");
        int start = textPosition;
        // The loop stops two bytes short of the end, so the last line's final two bytes are never
        // read. A file must end with CR LF for its last line to be read whole.
        while (textPosition < textLength - 2 &&
               (textBytes[textPosition] != 13 | textBytes[textPosition + 1] != 10)) {
            sb.append(decodeChar(textBytes[textPosition]));
            textPosition++;
        }
        // Skips the CR LF pair. Past the end, the position keeps growing and later calls return
        // empty strings.
        textPosition += 2;
        return sb.toString();
    }
}
