package unnamed;

import Sablona.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class BattleEngine implements Runnable {
	public int frameCount2;
	public boolean levelLoaded;
	public boolean active;
	public static int frameCount;
	public static short gridWidth, defaultSpeed;
	public static short tileSize;
	public static short[][] waypoints, spawnPoints;
	public static Sprite[] enemies, hazards, bonuses, allies;
	public static short[][][] tileLayers;
	public static short[][] blockedAreas;
	public static Projectile[] projectiles;
	public static Turret[] players;
	public static Sprite player;
	public static int[] flagCarriers, flagX, flagY;
	public static short[] ammoCounts;
	public static short[] energy;
	public static int[] levelFlags;
	public static boolean[] playerFlags;
	public static boolean[] alive;
	public static Vector incomingQueue, activeEffects, events;
	public static boolean dirty, nameDefined, assetsReady, debugMode;
	public String[] chatLines;
	public static byte[][] unitStats;
	public static int exitCode, frameCount3, bonusCount,
			activeEnemyCount;
	public static long lastPhaseTime, lastBonusSpawnTime;
	public static long[] lastTurnTimes;
	public static String[] playerNames, optionNames;
	private static Main game;
	public int localPlayerIndex;
	public static int cameraX;
	public static int activeIndex;

	/**
	 * Reads the level file, rebuilds all per-match state and places every unit. The calling thread
	 * blocks until assets are ready, and in the tutorial until debugMode is cleared.
	 */
	public void loadLevel() {
		System.gc();
		// First start of a session: reset the connection and log the device limit
		if (game.needsSetup) {
			game.canvas.detach(game.canvas);
			game.selectedIndex = -1;
			game.menuOpen = false;
			game.connecting = false;
			game.resetConnection();
			DebugLog.clear();
			try {
				DebugLog.log("MAX_DEVICES="
						+ game.bluetooth.localDevice
								.getProperty("bluetooth.connected.devices.max"));
			} catch (Exception e) {
				DebugLog.log("error in getProperty");
			}
		}
		GameCanvas.paused = false;
		GameCanvas.active = false;
		levelLoaded = false;

		byte[] oldStates = null;
		String[] oldNames = null;
		// On a rematch, keep the previous names and parities so they can be restored after the new
		// units are built.
		if (active) {
			oldStates = new byte[players.length];
			oldNames = new String[players.length];
			for (int i = 0; i < players.length; i++) {
				oldStates[i] = players[i].parity;
				oldNames[i] = playerNames[i];
			}
			if (game.bluetooth.isServer()) {
				game.botCount = game.playerCount - 1;
			} else {
				game.botCount = 0;
			}
		}
		if (!game.offline) {
			game.canvas.menuState = -1;
			GameCanvas.consoleInput = new String();
			// One menu line per small-font line height within half the screen.
			GameCanvas.menuLines = new String[game
					.divide(game.screenHeight / 2,
							Font.getFont(0, 0, 8).getHeight())];
			for (int i = 0; i < GameCanvas.menuLines.length; i++) {
				GameCanvas.menuLines[i] = new String();
			}

			String levelName;
			if (nameDefined) {
				levelName = game.customLevelName;
			} else {
				// levelNumber is 1-based, so level 1 uses levelNames[0].
				levelName = "'"
						+ TextResources.levelNames[game.levelNumber - 1]
						+ "'";
			}
			game.canvas.printLine("Graphics loaded; Sounds loaded; Map "
					+ levelName + " loaded;");

			String[] modes = new String[] { TextResources.textString10,
					TextResources.textString53, TextResources.textString08,
					TextResources.textString09, TextResources.textString02 };
			game.canvas.printLine("" + modes[game.gameMode] + " mode set; "
					+ game.playerCount + " player count set; " + game.fragLimit
					+ " frag limit set; Game cycle initiated;");

			// These overrides come after the printout, so the printed player count and mode are
			// the earlier values.
			if (GameCanvas.mode > -1) {
				game.playerCount = GameCanvas.mode;
				game.botCount = game.playerCount - 1;
			}
			if (GameCanvas.screenWidth > -1) {
				game.gameMode = GameCanvas.screenWidth;
			}
		}

		// Busy-waits with 1 ms sleeps until assetsReady is set by another thread.
		while (!assetsReady) {
			try {
				Thread.sleep(1);
			} catch (Exception ignored) {
			}
		}
		try {
			Thread.sleep(80 * 2);
		} catch (Exception ignored) {
		}

		GameCanvas.barLength = 0;
		if (!game.offline) {
			game.menuOpen = false;
			game.localPlayer = localPlayerIndex;
		}
		game.showScores = false;
		game.showChat = false;
		game.showMenu = false;

		RecordStore rs = null;
		try {
			DataInputStream dis = null;

			// Custom maps come from a record store, built-in ones from a resource
			if (nameDefined) {
				try {
					rs = RecordStore.openRecordStore(game.customLevelName, false);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							rs.getRecord(1));
					dis = new DataInputStream(bais);
				} catch (RecordStoreNotFoundException ignored) {
				} catch (RecordStoreException ignored) {
				}
			} else {
				dis = new DataInputStream(
						getClass().getResourceAsStream(
								"/level" + game.levelNumber + ".lvl"));
			}

			// File layout: a byte count, then that many (x, y) short pairs. Each count is a signed
			// byte, so a value above 127 reads as negative and aborts the load.
			bonuses = new Sprite[dis.readByte()];
			spawnPoints = new short[bonuses.length][2];
			for (int i = 0; i < bonuses.length; i++) {
				spawnPoints[i][0] = dis.readShort();
				spawnPoints[i][1] = dis.readShort();
			}

			// All three counts come before any records. Each record is x, y and a kind byte stored
			// 100 lower than Sprite's kind.
			byte allyCount = dis.readByte();
			byte enemyCount = dis.readByte();
			byte hazardCount = dis.readByte();
			allies = new Sprite[allyCount];
			enemies = new Sprite[enemyCount];
			hazards = new Sprite[hazardCount];
			for (int i = 0; i < allyCount; i++) {
				allies[i] = new Sprite(dis.readShort(), dis.readShort(),
						dis.readByte() + 100);
			}
			for (int i = 0; i < enemyCount; i++) {
				enemies[i] = new Sprite(dis.readShort(), dis.readShort(),
						dis.readByte() + 100);
				// Kind 100 is a stored kind byte of 0.
				if (enemies[i].kind == 100) {
					enemies[i].frameB = 0;
				}
			}
			for (int i = 0; i < hazardCount; i++) {
				hazards[i] = new Sprite(dis.readShort(), dis.readShort(),
						dis.readByte() + 100);
			}

			// Four shorts per area. Mode 4 treats [0],[1] as the low corner and [2],[3] as the
			// high corner.
			blockedAreas = new short[dis.readByte()][4];
			for (int i = 0; i < blockedAreas.length; i++) {
				for (int j = 0; j < 4; j++) {
					blockedAreas[i][j] = dis.readShort();
				}
			}

			tileLayers = new short[dis.readByte()][][];
			for (int i = 0; i < tileLayers.length; i++) {
				tileLayers[i] = new short[dis.readByte()][2];
				for (int j = 0; j < tileLayers[i].length; j++) {
					for (int k = 0; k < 2; k++) {
						tileLayers[i][j][k] = dis.readShort();
					}
				}
			}

			// Waypoints are always read, to keep the stream in step, but only mode 3 keeps them.
			waypoints = new short[dis.readByte()][2];
			for (int i = 0; i < waypoints.length; i++) {
				waypoints[i][0] = dis.readShort();
				waypoints[i][1] = dis.readShort();
			}
			// Mode 3 places its two bases at the first and last waypoint
			if (game.gameMode == 3) {
				flagCarriers = new int[] { -1, -1 };
				flagX = new int[2];
				flagY = new int[2];
				// Only the host or an offline game places the bases. Clients start them at 0, 0.
				if (game.offline | game.bluetooth.isServer()) {
					flagX[0] = waypoints[0][0];
					flagY[0] = waypoints[0][1];
					flagX[1] = waypoints[waypoints.length - 1][0];
					flagY[1] = waypoints[waypoints.length - 1][1];
				} else {
					flagX[0] = 0;
					flagY[0] = 0;
					flagX[1] = 0;
					flagY[1] = 0;
				}
			} else {
				waypoints = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			game.display.setCurrent(game.mainMenu);
			return;
		} finally {
			// The NullPointerException catch covers rs still being null after a failed open.
			if (nameDefined) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException ignored) {
				} catch (RecordStoreException ignored) {
				} catch (NullPointerException ignored) {
				}
			}
		}

		System.gc();
		game.readyStates = new boolean[game.playerCount];
		game.leftStates = new boolean[game.playerCount];
		game.syncStates = new boolean[game.playerCount];
		playerFlags = new boolean[game.playerCount];
		alive = new boolean[game.playerCount];
		for (int i = 0; i < game.playerCount; i++) {
			game.readyStates[i] = false;
			game.leftStates[i] = false;
			game.syncStates[i] = false;
			playerFlags[i] = false;
			alive[i] = false;
		}
		System.gc();

		if (game.gameMode == 2) {
			game.pickupsEnabled = false;
		}

		activeEffects = new Vector();
		incomingQueue = new Vector();
		events = new Vector();

		bonusCount = 0;
		frameCount3 = 0;
		activeEnemyCount = 0;
		// 15 projectile slots per player, e.g. 4 players give 60.
		frameCount = game.playerCount * 15;
		projectiles = new Projectile[frameCount];
		players = new Turret[game.playerCount];
		// Modes 1, 2 and 3 keep two team scores. Other modes keep one per player.
		if (game.gameMode == 3 | game.gameMode == 1 | game.gameMode == 2) {
			levelFlags = new int[] { 0, 0 };
		} else {
			levelFlags = new int[game.playerCount];
		}
		game.canvas.reset(0);
		playerNames = new String[game.playerCount];
		unitStats = new byte[game.playerCount][];
		ammoCounts = new short[game.playerCount];
		energy = new short[game.playerCount];
		for (int i = 0; i < unitStats.length; i++) {
			ammoCounts[i] = 166;
			energy[i] = 100;
			unitStats[i] = new byte[7];
			if (game.gameMode != 2) {
				unitStats[i][0] = 10;
				unitStats[i][1] = 3;
				unitStats[i][2] = 10;
				unitStats[i][3] = 10;
				unitStats[i][4] = 1;
				unitStats[i][5] = 50;
				unitStats[i][6] = 2;
			} else {
				unitStats[i][0] = 99;
				unitStats[i][1] = 3;
				unitStats[i][2] = 99;
				unitStats[i][3] = 99;
				unitStats[i][4] = 1;
				unitStats[i][5] = 99;
				unitStats[i][6] = 1;
			}
			// Only the fixed weapon keeps its stock
			if (!game.offline) {
				if (game.fixedWeapon != -1) {
					for (int j = 0; j < 7; j++) {
						if (j != game.fixedWeapon) {
							unitStats[i][j] = 0;
						}
					}
				}
			}
			// Tutorial level n keeps only slots 0 to n-1, e.g. level 3 keeps slots 0, 1 and 2.
			if (game.tutorial) {
				for (int j = game.levelNumber; j < 7; j++) {
					unitStats[i][j] = 0;
				}
				if (game.levelNumber <= 2) {
					unitStats[i][0] = 60;
				}
			}
		}
		for (int i = 0; i < game.playerCount; i++) {
			players[i] = new Turret(0, 0, 0, false, i, game);
			players[i].active = true;
		}
		// Clients spawn every unit locally, then move all but their own unit to 0, 0.
		if (!game.bluetooth.isServer()) {
			for (int i = 0; i < game.playerCount; i++) {
				respawnUnit(i, false);
				if (i != localPlayerIndex) {
					players[i].posX = 0;
					((Sprite) players[i]).posY = 0;
				}
			}
		}
		for (int i = 0; i < game.playerCount; i++) {
			if (game.offline | game.bluetooth.isServer()) {
				System.gc();
				// The last botCount indexes are bots, e.g. 4 players with 3 bots makes indexes 1
				// to 3 bots.
				respawnUnit(i, i >= (game.playerCount - game.botCount));
				players[i].state = 0;

				if (game.gameMode != 3 && game.gameMode != 1
						&& game.gameMode != 2) {
					levelFlags[i] = 0;
				}

				// Bots get a random name not taken by an earlier player
				if (i >= (game.playerCount - game.botCount)) {
					// botNames must hold more entries than the bots drawn before this one, or this
					// loop never exits.
					do {
						playerNames[i] = TextResources.botNames[game.nextRandom()
								% TextResources.botNames.length];
						boolean match = false;
						for (int k = 0; k < i; k++) {
							// Reference comparison is enough here, since bot names are taken
							// straight from the same array.
							if (playerNames[i] == playerNames[k]) {
								match = true;
							}
						}
						if (!match) {
							break;
						}
					} while (true);
				} else {
					playerNames[i] = game.playerName;
				}

				if (!game.offline) {
					if (game.fixedWeapon != -1) {
						players[i].state = (byte) game.fixedWeapon;
					}
				}
			} else {
				if (i == localPlayerIndex) {
					if (game.fixedWeapon != -1) {
						players[i].state = (byte) game.fixedWeapon;
					}
				}
			}
		}

		// Chat labels start as a copy of the player names.
		this.chatLines = new String[game.playerCount];
		System.arraycopy(playerNames, 0, this.chatLines, 0, game.playerCount);

		System.gc();
		game.canvas.layout();
		game.canvas.prepare();
		centerView(players[localPlayerIndex].posX,
				((Sprite) players[localPlayerIndex]).posY,
				((Sprite) players[localPlayerIndex]).frameA,
				((Sprite) players[localPlayerIndex]).frameB);

		// Mode 4: place the item at a random free spot inside a random area
		if (game.gameMode == 4) {
			// The item's box, sized like the cursor, is kept inside the chosen area. Each area
			// must be larger than the cursor on both axes, or the modulo fails. The draw repeats
			// until the box hits no obstacle.
			do {
				int block = game.nextRandom() % blockedAreas.length;
				player = new Sprite(
						blockedAreas[block][0]
								+ (game.nextRandom() % (blockedAreas[block][2] - blockedAreas[block][0] - GameCanvas.cursorWidth)),
						blockedAreas[block][1]
								+ (game.nextRandom() % (blockedAreas[block][3] - blockedAreas[block][1] - GameCanvas.cursorHeight)),
						0);
				if (!game.offline) {
					if (!game.bluetooth.isServer()) {
						player.posX = 0;
						player.posY = 0;
					}
				}
				player.frameA = (short) GameCanvas.cursorWidth;
				player.frameB = (short) GameCanvas.cursorHeight;
			} while (hitsObstacle(player));
		}

		exitCode = -1;
		dirty = false;
		GameCanvas.hintVisible = false;
		GameCanvas.altKeyHeld = false;
		lastTurnTimes = new long[game.playerCount];
		lastPhaseTime = System.currentTimeMillis();
		lastBonusSpawnTime = System.currentTimeMillis();
		if (game.tutorial) {
			optionNames = getStatus();
		}
		GameCanvas.gameState = 1;
		GameCanvas.font = null;

		GameCanvas.paused = true;
		if (game.needsSetup) {
			game.canvas.attach(game.canvas);
			game.needsSetup = false;
		}

		if (!game.offline) {
			if (!game.bluetooth.isServer()) {
				// A client announces its own unit once setup is done.
				sendUnitState(players[localPlayerIndex], 1, 0, false);
			}
		}

		String[] names;
		byte[] states;
		if (active) {
			active = false;
			names = oldNames;
			states = oldStates;

			// Only players present in both the old and the new match get their names back.
			int count = Math.min(states.length, game.playerCount);
			for (int i = 0; i < count; i++) {
				playerNames[i] = names[i];
			}
			boolean flagA = !game.bluetooth.isServer();
			boolean flagB;
			if (isBasicMode(frameCount2)) {
				if (isBasicMode(game.gameMode)) {
					flagB = true;
				} else {
					flagB = false;
				}
			} else {
				flagB = false;
			}
			// Clients always restore parity. The host restores it only when isBasicMode holds for
			// both frameCount2 and the current mode.
			if (flagA | flagB) {
				for (int i = 0; i < count; i++) {
					players[i].parity = states[i];
				}
			}
		}

		// Draws the first frame before this thread blocks below.
		if (game.tutorial) {
			((Canvas) game.canvas).repaint();
			((Canvas) game.canvas).serviceRepaints();
		}

		if (game.tutorial) {
			debugMode = true;
			// Blocks until debugMode is cleared elsewhere. The tutorial status text is then
			// dropped.
			while (debugMode) {
				try {
					Thread.sleep(1);
				} catch (Exception ignored) {
				}
			}
			optionNames = null;
		}

		System.gc();
	}

}
