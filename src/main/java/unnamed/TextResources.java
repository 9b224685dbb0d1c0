/*
 * Holds every user-visible string as a static field, filled by loadText from text resources
 * bundled with the application. loadText reads a whole resource into the shared textBytes buffer,
 * resets textPosition, then assigns lines in a fixed order chosen by the resource path. Each
 * readLine call consumes one line, and decodeChar turns each byte into a character. The buffer is
 * released at the end, so readLine works only inside loadText. Fields that belong to other files
 * keep their values, and a field that is never loaded stays null.
 */
package unnamed;

import java.io.InputStream;

public class TextResources {
    public static String textEffects, textTag, textNewRound, textFailed;
    public static String textMap, textNoDamage, textAll, textClanWar;
    public static String textCaptureFlag, textDeathmatch, textStart, textFragLimit;
    public static String textScore, textExit, textMusic, textInfo;
    public static String[] botNames;

    public static String textName, textDone, textNameUsed, textPlayers;
    public static String textRedTeam, textBlueTeam;

    public static String[] levelNames;

    public static String textPlayerCount, textLimit, textWaiting, textSettings;
    public static String textLevel, textControlsHelp, textControls, textMode;
    public static String textSearching, textMission, textWeapon, textModeHelp;
    public static String textLoading, textBlueFlag, textLevels, textNoDrowning;
    public static String textRedFlag, textResume, textRedScores, textBlueScores;
    public static String textReturned, textChangeTeam, textErrorLog, textGameFull;
    public static String textHostEnded, textLeft, textMovedTo, textJoined;
    public static String textClear, textTaken, textTeamDeathmatch, textNoTeamChange;
    public static String textJoinGame, textHelp, textGameMode, textPlay;
    public static String textWeapons, textSubmitScore, textWeaponsTitle;
    public static String[] weaponNames;

    public static String textDownloadLevel, textHostGame, textGamesFound, textBack;
    public static String textTutorial, textSounds;

    /**
     * Holds one entry per byte read, each from 0 to 255. textLength counts the bytes and
     * textPosition is the read cursor used by readLine.
     */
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
            // Any other code becomes the char with the same number, so ASCII passes through
            // unchanged.
            default:  return (char) code;
        }
    }

    // Reads a CRLF-separated text resource and fills the fields belonging to that file
    public static void loadText(Class cls, String path) {
        try {
            // Only 1000 bytes fit. A longer resource throws an index exception that the empty
            // catch absorbs, so the text keeps its first 1000 bytes. If the resource is missing,
            // textLength stays 0 and every readLine returns the empty string.
            textBytes = new short[1000];
            InputStream is = cls.getResourceAsStream(path);
            textLength = 0;
            textPosition = 0;
            int b;
            while ((b = is.read()) != -1) {
                textBytes[textLength] = (short) b;
                textLength++;
            }
            is.close();
            is = null;
        } catch (Exception ex) { }

        // Each path has its own line layout. Any path not listed below is read as the main text
        // file, whose lines must appear in exactly the order assigned.
        if (path.compareTo("/text_controls.txt") == 0) {
            textControlsHelp = readLine();
        } else if (path.compareTo("/text_popis_dm.txt") == 0 |
                   path.compareTo("/text_popis_tdm.txt") == 0 |
                   path.compareTo("/text_popis_cw.txt") == 0 |
                   path.compareTo("/text_popis_ctf.txt") == 0 |
                   path.compareTo("/text_popis_baba.txt") == 0) {
            // All five mode descriptions share textModeHelp, so loading one replaces the one
            // loaded before.
            textModeHelp = readLine();
        } else if (path.compareTo("/text_zbrane.txt") == 0) {
            textWeaponsTitle = readLine();
            // Six weapon names follow the title line.
            weaponNames = new String[6];
            for (int i = 0; i < weaponNames.length; i++) {
                weaponNames[i] = readLine();
            }
        } else if (path.compareTo("/text_levely.txt") == 0) {
            levelNames = new String[10];
            for (int i = 0; i < levelNames.length; i++) {
                // Numbering starts at 1, so the first line becomes "[1]" followed by its text.
                levelNames[i] = "[" + (i + 1) + "]" + readLine();
            }
        } else {
            textPlay = readLine();
            textTutorial = readLine();
            textMusic = readLine();
            textGameFull = readLine();
            textHostGame = readLine();
            textMovedTo = readLine();
            textRedTeam = readLine();
            textBlueTeam = readLine();
            textJoinGame = readLine();
            textNoTeamChange = readLine();
            textDownloadLevel = readLine();
            textNoDamage = readLine();
            textFragLimit = readLine();
            textSubmitScore = readLine();
            textNameUsed = readLine();
            textHostEnded = readLine();
            textJoined = readLine();
            textLeft = readLine();
            textHelp = readLine();
            textErrorLog = readLine();
            textExit = readLine();
            textControls = readLine();
            textWeapons = readLine();
            textBlueFlag = readLine();
            textRedFlag = readLine();
            textNewRound = readLine();
            textTaken = readLine();
            textReturned = readLine();
            textInfo = readLine();
            textBlueScores = readLine();
            textEffects = readLine();
            textLevels = readLine();
            textDone = readLine();
            textClear = readLine();
            textStart = readLine();
            textSettings = readLine();
            textLevel = readLine();
            textMode = readLine();
            textPlayers = readLine();
            textWeapon = readLine();
            textBack = readLine();
            textSounds = readLine();
            textAll = readLine();
            textChangeTeam = readLine();
            textName = readLine();
            textMission = readLine();
            textSearching = readLine();
            textWaiting = readLine();
            textDeathmatch = readLine();
            textTeamDeathmatch = readLine();
            textClanWar = readLine();
            textCaptureFlag = readLine();
            textTag = readLine();
            textScore = readLine();
            textNoDrowning = readLine();
            textResume = readLine();
            textFailed = readLine();
            textRedScores = readLine();
            textMap = readLine();
            textGameMode = readLine();
            textPlayerCount = readLine();
            textLimit = readLine();
            textGamesFound = readLine();
            textLoading = readLine();
            botNames = new String[10];
            for (int i = 0; i < botNames.length; i++) {
                // Each of the ten bot names gets the "[bot]" prefix.
                botNames[i] = "[bot]" + readLine();
            }
        }

        // Dropping the buffer lets it be garbage collected, while textLength and textPosition keep
        // their values.
        textBytes = null;
        System.gc();
    }

    // Returns the next line of the loaded text, ending at CR LF
    public static String readLine() {
        // Scans from textPosition until a CR byte (13) directly followed by LF (10), decoding each
        // byte before it. The loop also stops two bytes before the end, so the last two bytes
        // never belong to a line, which fits a file that ends in CR LF. For "Ab\r\nC\r\n" (7
        // bytes), the first call stops at the CR at position 2 and returns "Ab", and the second
        // stops at position 5 and returns "C".
        StringBuffer sb = new StringBuffer("");
        int start = textPosition;
        while (textPosition < textLength - 2 &&
               (textBytes[textPosition] != 13 | textBytes[textPosition + 1] != 10)) {
            sb.append(decodeChar(textBytes[textPosition]));
            textPosition++;
        }
        // Skips the CR LF. Once past the end, each later call returns the empty string.
        textPosition += 2;
        return sb.toString();
    }
}
