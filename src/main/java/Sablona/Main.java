package Sablona;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.bluetooth.L2CAPConnection;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.BattleEngine;
import unnamed.BluetoothHub;
import unnamed.GameCanvas;
import unnamed.MusicPlayer;
import unnamed.RemoteFetcher;
import unnamed.SaveStore;
import unnamed.SettingsForm;
import unnamed.SoundPlayer;
import unnamed.SplashCanvas;
import unnamed.TextResources;
import unnamed.Turret;

public class Main extends MIDlet implements CommandListener {

    public static Main instance;
    public static Display display;
    public static Runtime runtime;
    public static Displayable mainMenu;
    public static GameCanvas canvas;
    public static BattleEngine battle;
    public static BluetoothHub hub;
    public static SoundPlayer sounds;
    public static MusicPlayer musicPlayer;
    public static Transition transition;

    // single player: no Bluetooth, the local engine decides
    public static boolean offline;
    public static boolean tutorial;
    // skips the local human's ammo bookkeeping (network command 23)
    public static boolean spectator;
    // developer switch: mutes sounds; keep false
    public static boolean debugMode;
    // true until the first level load of a session
    public static boolean needsSetup = true;
    public static boolean effectsEnabled;
    public static boolean friendlyFire;
    public static boolean damageDisabled;
    public static boolean noDrowning;
    public static boolean pickupsEnabled;
    public static boolean soundOn;

    public static int gameMode;
    // units, humans plus bots; indices >= playerCount - botCount are bots
    public static int playerCount;
    public static int botCount;
    // 1-based map number, also the tutorial mission
    public static int levelNumber = 1;
    public static String customLevelName;
    public static boolean hasName;
    public static int fragLimit;
    // the only weapon slot allowed, -1 = none
    public static int fixedWeapon = -1;
    public static String playerName = "Player";
    // sprite kind of the local unit, must be 1
    public static int playerUnitType = 1;

    public static boolean[] turnLeft;
    public static boolean[] turnRight;
    public static boolean[] autoFire;
    // local up/down held, camera scrolling of a dead player in mode 2
    public static boolean upHeld;
    public static boolean downHeld;

    public static int screenWidth;
    public static int screenHeight;
    // 2 = in a game
    public static int screen;
    public static boolean menuOpen;
    public static int selectedIndex;
    public static boolean connecting;
    public static boolean levelReady;
    public static boolean loading;
    public static int pendingAction;
    // type not evident yet, only ever set to null
    public static Object pendingLevel;
    public static boolean showScores;
    public static boolean showChat;
    public static boolean showMenu;
    public static int localPlayer;
    // set when the game canvas is shown again after another screen
    public static boolean switchPending;
    public static long lastRedrawTime;
    public static int levelCount = 10;

    // The saved game setup: savedLevel is the last map played, savedMission the last tutorial
    // mission, savedCustomLevel a downloaded level (never kept over a restart). The options are
    // the settings form's check boxes; useOptions puts them where the game reads them.
    public static boolean optionSound, optionMusic, optionEffects, optionNoDrowning, optionNoDamage;
    public static int savedLevel, savedMode, savedPlayers, savedBots, savedLimit, savedWeapon = -1, savedMission;
    public static boolean savedFriendlyFire, savedCustomLevel;

    private static Random rnd = new Random();

    // output of computeVector, also the AI's target offset (findTarget)
    public static short aimDx;
    public static short aimDy;

    // angleTable[|dy|][|dx|] = atan2(|dy|, |dx|) in degrees
    public static int[][] angleTable = {
        { 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {90,45,27,18,14,11, 9, 8, 7},
        {90,63,45,34,27,22,18,16,14},
        {90,72,56,45,37,31,27,23,21},
        {90,76,63,53,45,39,34,30,27},
        {90,79,68,59,51,45,40,36,32},
        {90,81,72,63,56,50,45,41,37},
        {90,82,74,67,60,54,49,45,41},
        {90,83,76,69,63,58,53,49,45}
    };

    // Never negative, so it can index arrays through %.
    public static int nextRandom() {
        // The unsigned shift clears the sign bit, so the result lies in 0..Integer.MAX_VALUE;
        // Math.abs would leave Integer.MIN_VALUE negative.
        return rnd.nextInt() >>> 1;
    }

    public static int divide(int a, int b) {
        // Truncates toward zero, so -7 / 2 gives -3; b == 0 throws ArithmeticException.
        return a / b;
    }

    // Heading 0 = up, clockwise in degrees; leaves the displacement in aimDx/aimDy.
    public static void computeVector(int angle, int len) {
        // Folds any int into 0..359 before the conversion, so -90 becomes 270 and 450 becomes 90.
        double a = Math.toRadians(((angle % 360) + 360) % 360);
        // CLDC 1.1 has no Math.round
        aimDx = (short) Math.floor(len * Math.sin(a) + 0.5);
        aimDy = (short) Math.floor(-len * Math.cos(a) + 0.5);
    }

    // Screens built by loadGame besides the main menu.
    private List help, missions, menu, gameMenu, games, limits;
    private Form errorLog, setup, searching;
    // the game setup starts a Bluetooth game as its host
    private boolean hosting;
    // shown when the game has ended and the menu is back
    private Alert dialog;
    // the level to download, and the level and score servers' client
    private TextBox levelName;
    private RemoteFetcher fetcher;
    private Command back, clear, start;
    private ChoiceGroup levelChoice, modeChoice, playersChoice, limitChoice, weaponChoice;
    private static final String[] LIMITS = {"1", "3", "5", "10", "15", "20", "30", "50"};

    public void startApp() {
        // a resume after pauseApp keeps the current screen
        if (instance == this) return;
        instance = this;
        display = Display.getDisplay(this);
        runtime = Runtime.getRuntime();
        // Settings are loaded before useOptions, so the game starts with the saved options.
        SaveStore.loadSettings();
        TextResources.loadText(getClass(), "/text.txt");
        useOptions();

        hub = new BluetoothHub();
        sounds = new SoundPlayer();
        musicPlayer = new MusicPlayer();
        transition = new Transition();
        canvas = new GameCanvas();
        battle = new BattleEngine(this, false);

        SplashCanvas splash = new SplashCanvas(this);
        splash.loadImages();
        display.setCurrent(splash);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The menu's exit calls this by hand, because notifyDestroyed does not call destroyApp.
        SaveStore.saveSettings();
        musicPlayer.stop(0);
        hub.disconnectAll();
        hub.stopServer();
    }

    // The check boxes of the settings form, put where the game reads them.
    public static void useOptions() {
        soundOn = optionSound;
        effectsEnabled = optionEffects;
        noDrowning = optionNoDrowning;
        damageDisabled = optionNoDamage;
    }

    // Runs on the splash screen's key thread.
    public void loadGame() {
        SplashCanvas splash = (SplashCanvas) display.getCurrent();
        // Four steps each add 1 after the reset to 0: the two text files, the images and the
        // screens below. Keep the total in step if a stage is added.
        SplashCanvas.loadTotal = 4;
        splash.updateProgress(0);
        TextResources.loadText(getClass(), "/text_levely.txt");
        splash.updateProgress(1);
        TextResources.loadText(getClass(), "/text_zbrane.txt");
        splash.updateProgress(1);
        GameCanvas.loadImages();
        splash.updateProgress(1);

        // The commands must exist before the lists and forms below add them.
        back = new Command(TextResources.textBack, Command.BACK, 0);
        clear = new Command(TextResources.textClear, Command.SCREEN, 1);
        // commandAction switches on these positions, 0 = play through 9 = exit; a reorder here
        // must be matched there.
        menu = new List("", List.IMPLICIT, new String[] {TextResources.textPlay,
                TextResources.textTutorial, TextResources.textHostGame, TextResources.textJoinGame,
                TextResources.textDownloadLevel, TextResources.textSubmitScore, TextResources.textSettings,
                TextResources.textHelp, TextResources.textErrorLog, TextResources.textExit}, null);
        menu.setCommandListener(this);
        mainMenu = menu;
        // the menu during a game
        gameMenu = new List("", List.IMPLICIT, new String[] {TextResources.textResume, TextResources.textScore,
                TextResources.textPlayers, TextResources.textChangeTeam, TextResources.textSettings,
                TextResources.textNewRound, TextResources.textLimit, TextResources.textExit}, null);
        gameMenu.setCommandListener(this);
        limits = new List(TextResources.textLimit, List.IMPLICIT, LIMITS, null);
        limits.setCommandListener(this);
        searching = new Form(TextResources.textJoinGame);
        searching.append(TextResources.textSearching);
        games = new List(TextResources.textGamesFound, List.IMPLICIT);
        games.addCommand(back);
        games.setCommandListener(this);
        // showHelp reads the position: 0 controls, 1-5 the modes, 6 weapons, 7 levels.
        help = new List(TextResources.textHelp, List.IMPLICIT, new String[] {TextResources.textControls,
                TextResources.textDeathmatch, TextResources.textTeamDeathmatch, TextResources.textClanWar,
                TextResources.textCaptureFlag, TextResources.textTag, TextResources.textWeapons,
                TextResources.textLevels}, null);
        help.addCommand(back);
        help.setCommandListener(this);
        errorLog = new Form(TextResources.textErrorLog);
        errorLog.addCommand(back);
        errorLog.addCommand(clear);
        errorLog.setCommandListener(this);

        start = new Command(TextResources.textStart, Command.OK, 0);
        setup = new Form(TextResources.textPlay);
        // Positions 0-9 are maps 1-10. levelLoaded appends the downloaded level at position 10,
        // and showSetup and the start command test for that position.
        levelChoice = new ChoiceGroup(TextResources.textLevel, ChoiceGroup.POPUP, TextResources.levelNames, null);
        modeChoice = new ChoiceGroup(TextResources.textMode, ChoiceGroup.POPUP, new String[] {TextResources.textDeathmatch,
                TextResources.textTeamDeathmatch, TextResources.textClanWar, TextResources.textCaptureFlag, TextResources.textTag}, null);
        // The position is the player count minus 2.
        playersChoice = new ChoiceGroup(TextResources.textPlayers, ChoiceGroup.POPUP, new String[] {"2", "3", "4", "5", "6", "7", "8"}, null);
        limitChoice = new ChoiceGroup(TextResources.textLimit, ChoiceGroup.POPUP, LIMITS, null);
        // Position 0 is "all" (savedWeapon -1); position i + 1 is weapon slot i.
        weaponChoice = new ChoiceGroup(TextResources.textWeapon, ChoiceGroup.POPUP, new String[] {TextResources.textAll}, null);
        for (int i = 0; i < 7; i++) {
            // Slots without a name in weaponNames get a numbered generic label, so there are
            // always seven.
            weaponChoice.append(i < TextResources.weaponNames.length ? TextResources.weaponNames[i] : TextResources.textWeapon + " " + (i + 1), null);
        }
        setup.append(levelChoice);
        setup.append(modeChoice);
        setup.append(playersChoice);
        setup.append(limitChoice);
        // The form holds four items; the weapon choice is added as a fifth only when hosting.
        setup.addCommand(start);
        setup.addCommand(back);
        setup.setCommandListener(this);
        missions = new List(TextResources.textTutorial, List.IMPLICIT);
        // Missions 1-6; the list position is the mission number minus 1.
        for (int i = 1; i <= 6; i++) {
            missions.append(TextResources.textMission + " " + i, null);
        }
        missions.addCommand(back);
        missions.setCommandListener(this);
        levelName = new TextBox(TextResources.textDownloadLevel, "", 20, TextField.ANY);
        levelName.addCommand(start);
        levelName.addCommand(back);
        levelName.setCommandListener(this);
        fetcher = new RemoteFetcher(this);
        splash.updateProgress(1);
    }

    // The game setup, showing the saved settings.
    private void showSetup() {
        // A saved map outside 1-10 falls back to the first map.
        levelChoice.setSelectedIndex(savedCustomLevel ? 10 : savedLevel >= 1 && savedLevel <= 10 ? savedLevel - 1 : 0, true);
        modeChoice.setSelectedIndex(savedMode >= 0 && savedMode <= 4 ? savedMode : 0, true);
        // The fallback position 2 means 4 players, the same default startBattle uses.
        playersChoice.setSelectedIndex(savedPlayers >= 2 && savedPlayers <= 8 ? savedPlayers - 2 : 2, true);
        // Position 3 is "10", startBattle's default limit. The loop below overrides it only when
        // savedLimit is one of LIMITS.
        limitChoice.setSelectedIndex(3, true);
        for (int i = 0; i < LIMITS.length; i++) {
            if (LIMITS[i].equals("" + savedLimit)) limitChoice.setSelectedIndex(i, true);
        }
        // Maps savedWeapon -1..6 to positions 0..7.
        weaponChoice.setSelectedIndex(savedWeapon >= -1 && savedWeapon <= 6 ? savedWeapon + 1 : 0, true);
        // the weapon restriction only applies online
        if (setup.size() > 4) setup.delete(4);
        if (hosting) setup.append(weaponChoice);
        display.setCurrent(setup);
    }

    // Starts a battle against bots on the engine's own thread, with the saved settings: offline,
    // or hosting a Bluetooth game whose players take the bots' places.
    private void startBattle(boolean mission, boolean host) {
        tutorial = mission;
        levelNumber = mission ? savedMission : savedLevel;
        gameMode = mission ? 0 : savedMode;
        // A savedPlayers below 2, as before any game was set up, gives 4 units.
        playerCount = savedPlayers >= 2 ? savedPlayers : 4;
        // Only unit 0 is local; every other unit starts as a bot.
        botCount = playerCount - 1;
        fragLimit = savedLimit > 0 ? savedLimit : 10;
        // Only a hosted game restricts weapons.
        fixedWeapon = host ? savedWeapon : -1;
        friendlyFire = savedFriendlyFire;
        BattleEngine.nameDefined = hasName = savedCustomLevel && !mission;
        offline = !host;
        battle.localPlayerIndex = 0;
        launch();
    }

    // Shows the battle screen and runs the engine on its own thread.
    private void launch() {
        // The options may have changed in the settings form since startup.
        useOptions();
        screen = 2;
        mainMenu = gameMenu;
        // The canvas shows the loading text until the engine marks the level ready.
        GameCanvas.levelReady = false;
        GameCanvas.gameState = 0;
        display.setCurrent(canvas);
        // The frame driver starts before the engine thread, so the loading text is drawn at once.
        canvas.startDisplay(canvas);
        new Thread(battle).start();
    }

    // After the splash: the main menu; after a join (screen == 2): the game as a client.
    public void startGame() {
        if (screen == 2) {
            offline = false;
            tutorial = false;
            launch();
            return;
        }
        // When this path is taken again, the isStarted check keeps the loop from restarting.
        if (optionMusic && !musicPlayer.isStarted(0)) {
            musicPlayer.playLooped(0, -1);
        }
        display.setCurrent(mainMenu);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == menu) {
            switch (menu.getSelectedIndex()) {
                case 0:
                case 2:
                    // Play and host share the setup form; hosting decides what start does and
                    // whether weapons appear.
                    hosting = menu.getSelectedIndex() == 2;
                    showSetup();
                    break;
                case 3:
                    display.setCurrent(searching);
                    hub.startClient();
                    break;
                case 4:
                    display.setCurrent(levelName);
                    break;
                case 5:
                    submitScore();
                    break;
                case 1:
                    // A saved mission outside 1-6 selects the first.
                    missions.setSelectedIndex(savedMission >= 1 && savedMission <= 6 ? savedMission - 1 : 0, true);
                    display.setCurrent(missions);
                    break;
                case 6:
                    new SettingsForm(this).showScreen(display);
                    break;
                case 7:
                    display.setCurrent(help);
                    break;
                case 8:
                    showErrorLog();
                    break;
                case 9:
                    destroyApp(true);
                    notifyDestroyed();
                    break;
            }
        } else if (d == levelName && c == start) {
            // The same name later names the record store in levelLoaded.
            customLevelName = levelName.getString();
            fetcher.configure(encode(customLevelName), -1);
            display.setCurrent(searching);
            new Thread(fetcher).start();
        } else if (c == start) {
            savedCustomLevel = levelChoice.getSelectedIndex() == 10;
            if (!savedCustomLevel) savedLevel = levelChoice.getSelectedIndex() + 1;
            savedMode = modeChoice.getSelectedIndex();
            savedPlayers = playersChoice.getSelectedIndex() + 2;
            savedBots = savedPlayers - 1;
            savedLimit = Integer.parseInt(LIMITS[limitChoice.getSelectedIndex()]);
            // The weapon choice is on the form only while hosting; position 0 ("all") becomes -1.
            if (hosting) savedWeapon = weaponChoice.getSelectedIndex() - 1;
            SaveStore.saveSettings();
            if (hosting) {
                // The battle starts later from serverStarted, once hosting is ready.
                hub.startServer();
            } else {
                startBattle(false, false);
            }
        } else if (d == missions && c == List.SELECT_COMMAND) {
            savedMission = missions.getSelectedIndex() + 1;
            SaveStore.saveSettings();
            startBattle(true, false);
        } else if (d == games && c == List.SELECT_COMMAND) {
            // The position is copied for the thread, since joinGame blocks while it waits for the
            // host.
            final int i = games.getSelectedIndex();
            display.setCurrent(searching);
            new Thread() {
                public void run() {
                    joinGame(i);
                }
            }.start();
        } else if (d == gameMenu) {
            gameMenu(gameMenu.getSelectedIndex());
        } else if (d == limits) {
            fragLimit = Integer.parseInt(LIMITS[limits.getSelectedIndex()]);
            // The new limit goes to the connected players as command 18.
            hub.sendIntArray(18, new int[] {fragLimit});
            display.setCurrent(gameMenu);
        } else if (c == back) {
            // Help topic forms are not in this list, so their back leads to the help list.
            display.setCurrent(d == help || d == errorLog || d == setup || d == missions || d == games || d == levelName ? mainMenu : help);
        } else if (c == clear) {
            SaveStore.clearErrorStore();
            showErrorLog();
        } else if (d == help) {
            showHelp(help.getSelectedIndex());
        }
    }

    // Help topic n: the controls, the five modes, the weapons, the level names.
    private void showHelp(int n) {
        // Help entries 1-5 map to modeFiles[n - 1]; each mode's text is loaded only when its topic
        // opens.
        String[] modeFiles = {"dm", "tdm", "cw", "ctf", "baba"};
        Form f = new Form(help.getString(n));
        if (n == 0) {
            TextResources.loadText(getClass(), "/text_controls.txt");
            f.append(TextResources.textControlsHelp);
        } else if (n <= 5) {
            TextResources.loadText(getClass(), "/text_popis_" + modeFiles[n - 1] + ".txt");
            f.append(TextResources.textModeHelp);
        } else if (n == 6) {
            f.append(TextResources.textWeaponsTitle + "\n");
            for (int i = 0; i < TextResources.weaponNames.length; i++) {
                f.append(TextResources.weaponNames[i] + "\n");
            }
        } else {
            for (int i = 0; i < TextResources.levelNames.length; i++) {
                f.append(TextResources.levelNames[i] + "\n");
            }
        }
        f.addCommand(back);
        f.setCommandListener(this);
        display.setCurrent(f);
    }

    private void showErrorLog() {
        errorLog.deleteAll();
        String log = SaveStore.readErrorLog();
        // Log entries are separated by '~', one line each. Text after the last '~' is added once
        // more below, and an empty log gives an empty form.
        while (log.indexOf('~') >= 0) {
            errorLog.append(log.substring(0, log.indexOf('~')) + "\n");
            log = log.substring(log.indexOf('~') + 1);
        }
        if (log.length() > 0) {
            errorLog.append(log);
        }
        display.setCurrent(errorLog);
    }

    // The in-game menu's entries: resume, scores, players, team change, settings, the next round
    // and the limit (host), quit.
    private void gameMenu(int entry) {
        boolean host = hub.isServing();
        switch (entry) {
            case 1:
            case 2:
                // Offline or hosting, the scores are local, so the overlay opens at once.
                if (offline | host) {
                    GameCanvas.scoreTable = entry == 1;
                    GameCanvas.playerList = entry == 2;
                } else {
                    // the host's answer opens the table
                    hub.sendByte(entry == 1 ? 15 : 16);
                }
                break;
            case 3:
                // A team change applies only in team modes; a client asks the host with command
                // 24.
                if (battle.isTeamMode(gameMode) && (offline | host)) {
                    battle.changeTeam(battle.localPlayerIndex, -1);
                } else if (battle.isTeamMode(gameMode)) {
                    hub.sendByte(24);
                }
                break;
            case 4:
                new SettingsForm(this).showScreen(display);
                return;
            case 5:
                if (host && GameCanvas.gameState == 2) {
                    nextRound();
                    return;
                }
                break;
            case 6:
                if (host) {
                    display.setCurrent(limits);
                    return;
                }
                break;
            case 7:
                // Once the engine has stopped, the game can only be left. Otherwise the exit code
                // below asks it to stop: 0 offline, 5 online.
                if (GameCanvas.gameState == 2 || BattleEngine.exitCode != -1) {
                    // the engine has stopped already
                    if (!offline) {
                        // Command 19 is flushed before the links close, so it is sent first.
                        hub.sendByte(19);
                        hub.flushAll();
                        hub.disconnectAll();
                    }
                    returnToMenu();
                    return;
                }
                BattleEngine.exitCode = offline ? 0 : 5;
                break;
        }
        // Every entry that shows no other screen ends here and resumes the game, including exit,
        // so the engine sees its new exit code.
        menuOpen = false;
        battle.inMenu = false;
        BattleEngine.halted = false;
        // Clears the away mark that openGameMenu set with (14, 1).
        if (!offline && !host) hub.sendToAll(14, 0);
        switchPending = true;
        display.setCurrent(canvas);
    }

    // Opens the in-game menu: offline the game waits, the host's own unit only turns, a client
    // is marked away on the host.
    public void openGameMenu() {
        menuOpen = true;
        battle.inMenu = true;
        // Only offline does the engine stop; an online game runs on under the menu.
        if (offline) BattleEngine.halted = true;
        if (!offline && !hub.isServing()) hub.sendToAll(14, 1);
        display.setCurrent(gameMenu);
    }

    // The host's next round after the results: command 17 with the setup, then its engine again.
    private void nextRound() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Layout: 17, weapon, flag, [level], mode, players, limit. With weapon -1, no custom
            // level, map 3, mode 1, 4 players and limit 10, the bytes are 17, FF, 0, 3, 1, 4, 10.
            // The level byte is absent when the flag is 1.
            dos.writeByte(17);
            dos.writeByte(fixedWeapon);
            dos.writeByte(BattleEngine.nameDefined ? 1 : 0);
            if (!BattleEngine.nameDefined) dos.writeByte(levelNumber);
            dos.writeByte(gameMode);
            dos.writeByte(playerCount);
            dos.writeByte(fragLimit);
            hub.sendBuffer(baos);
            hub.flushAll();
        } catch (Exception ex) {
            battle.reportError(ex, " cought in NextRound", -1);
        }
        // The new round starts even if the message failed; the error is only logged.
        battle.rematch = true;
        battle.lastGameMode = gameMode;
        menuOpen = false;
        battle.inMenu = false;
        launch();
    }

    // Joins the game found at index i: the join request, then the host's answer read here, as the
    // engine does not run yet.
    private void joinGame(int i) {
        try {
            if (hub.connectTo(i) != 0) {
                showDialog(TextResources.textInfo, TextResources.textFailed, 1, 1);
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Join request: command 0, then the name as writeUTF, with a two-byte length first.
            dos.writeByte(0);
            dos.writeUTF(playerName);
            hub.sendBuffer(baos);
            hub.flushAll();
            L2CAPConnection c = (L2CAPConnection) hub.connections.elementAt(0);
            // Polls every 10 ms until the host's answer arrives on the first connection.
            while (!c.ready()) {
                Thread.sleep(10);
            }
            hub.readMessage(c, 0);
        } catch (Exception ex) {
            battle.reportError(ex, " cought in Join", -1);
        }
    }

    public void returnToMenu() {
        screen = 0;
        tutorial = false;
        menuOpen = false;
        GameCanvas.gameState = 0;
        canvas.stopDisplay(canvas);
        mainMenu = menu;
        if (dialog != null) {
            // The pending alert stays until dismissed, then the menu follows; clearing it below
            // shows it only once.
            dialog.setTimeout(Alert.FOREVER);
            display.setCurrent(dialog, mainMenu);
        } else {
            display.setCurrent(mainMenu);
        }
        dialog = null;
    }

    // An alert; in a game that cannot go on, the engine ends it first and the menu comes with the
    // first alert.
    public void showDialog(String title, String text, int type, int next) {
        // During a running game, only the first alert is kept, and the exit code is set only if
        // none is pending.
        if (screen == 2 && GameCanvas.gameState != 2) {
            if (dialog == null) dialog = new Alert(title, text, null, AlertType.INFO);
            if (BattleEngine.exitCode == -1) BattleEngine.exitCode = 0;
        } else {
            dialog = new Alert(title, text, null, AlertType.INFO);
            returnToMenu();
        }
    }

    public void resetConnection() {
    }

    // A level download has ended (on the fetcher's thread): the level is kept as record 1 of the
    // record store named after it and the next game plays it; null data means it failed.
    public void levelLoaded(byte[] data) {
        if (data != null) {
            try {
                try {
                    // Deleting first makes the new record the first of a fresh store; the delete
                    // fails harmlessly when no store exists yet.
                    RecordStore.deleteRecordStore(customLevelName);
                } catch (Exception noneYet) {
                }
                RecordStore rs = RecordStore.openRecordStore(customLevelName, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
                // A failed save counts as a failed download.
                data = null;
            }
        }
        BattleEngine.nameDefined = hasName = savedCustomLevel = data != null;
        // Position 10 holds at most one downloaded level, the latest.
        if (levelChoice.size() > 10) levelChoice.delete(10);
        if (data != null) levelChoice.append(customLevelName, null);
        showDialog(TextResources.textInfo, data != null ? TextResources.textDone : TextResources.textFailed, 1, 1);
    }

    // Sends the last game's score to the score server; the menu then says whether it went through.
    private void submitScore() {
        int score = 0;
        if (BattleEngine.scores != null) {
            Turret me = BattleEngine.players[battle.localPlayerIndex];
            // Team modes count the team's score; with no game played yet, 0 is sent.
            score = BattleEngine.scores[battle.isTeamMode(gameMode) ? me.team : me.index];
        }
        fetcher.configure("name=" + encode(playerName) + "&score=" + score, 0);
        display.setCurrent(searching);
        new Thread(fetcher).start();
        // Polls the fetcher every 50 ms so the result alert follows the request.
        new Thread() {
            public void run() {
                while (!fetcher.done) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                    }
                }
                showDialog(TextResources.textInfo, fetcher.failed ? TextResources.textFailed : TextResources.textDone, 1, 1);
            }
        }.start();
    }

    // Percent-encodes s as UTF-8 for a URL, as CLDC has no URLEncoder: letters, digits and -_.~
    // stay as they are.
    public static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] b = s.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++) {
                // Bytes from 0x80 up are negative in Java; the mask gives 0-255. A space becomes
                // %20, and "é" becomes %C3%A9.
                int c = b[i] & 0xFF;
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
                    sb.append((char) c);
                } else {
                    sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (java.io.UnsupportedEncodingException ex) {
        }
        return sb.toString();
    }

    // The client's search for games has ended: the games found, to pick one.
    public void searchFinished(boolean error) {
        String[] names = hub.getServiceNames();
        // A null list counts as a failed search; otherwise the list is rebuilt on each search.
        if (error || names == null) {
            showDialog(TextResources.textInfo, TextResources.textFailed, 1, 1);
            return;
        }
        games.deleteAll();
        for (int i = 0; i < names.length; i++) {
            games.append(names[i], null);
        }
        display.setCurrent(games);
    }

    // Hosting is ready: the game starts with bots, and joining players take their places.
    public void serverStarted(boolean error) {
        if (error) {
            showDialog(TextResources.textInfo, TextResources.textFailed, 1, 1);
        } else {
            startBattle(false, true);
        }
    }

    // Black frame growing from the screen edges (drawn by SplashCanvas while step > -1).
    public static class Transition {
        public int step = -1;

        // Grows the frame step by step until it covers the screen.
        public void run(Canvas c) {
            // On a 176x208 screen, width = 208 / 20 + 1 = 11 and cover = 176. The loop stops at
            // step 8, as 2 * 11 * 8 = 176, about 320 ms in all.
            int width = Main.screenHeight / 20 + 1;
            int cover = Math.min(Main.screenWidth, Main.screenHeight);
            for (step = 0; ; step++) {
                // serviceRepaints waits for each frame, so this blocks the caller until the frame
                // covers the screen.
                c.repaint();
                c.serviceRepaints();
                if (2 * width * step >= cover) break;
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ex) {
                }
            }
        }

        // Removes the frame.
        public void prepare(Canvas c) {
            // SplashCanvas stops drawing the frame at -1.
            step = -1;
            c.repaint();
            c.serviceRepaints();
        }
    }
}
