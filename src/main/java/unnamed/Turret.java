package unnamed;

import Sablona.Main;

/**
 * A firing unit owned by player level. state selects the weapon, 0-6, and unitStats[level][state]
 * holds the shots left for that weapon.
 */
public class Turret extends Sprite {

	public boolean enabled;
	public boolean loaded;
	public boolean reversed;
	public boolean paused;

	public byte mode;
	public byte state;
	public long elapsed;
	public byte level;
	public long startTime;
	public long lastFire;
	public long cooldownEnd;
	public long lastTick;
	public boolean timerStarted;

	public short reloadTime;

	public short[] angleHistory;
	public short baseAngle;

	public byte slot;
	public byte parity;

	public boolean hasBonus;
	public byte bonus;
	public short bonusPower;
	public byte typeIndex;
	public byte phase;
	public byte count;

	public short range;
	public byte sector;
	public byte sideIndex;
	public boolean upright;
	public byte rank = 1;
	
	public short lastOffsetX, lastOffsetY;
	public short lastShot, lastTarget;
	public short offset;

	public boolean locked;
	public byte target;

	public boolean active;
	public boolean ready;

	private Main game;

	public Turret(int positionX, int positionY, int type, boolean reverse, int slot, Main gamePtr) {
		super(positionX, positionY, type);

		// The slot argument becomes the owner index. The slot field itself always starts at 0.
		this.level = (byte) slot;
		this.game = gamePtr;
		this.reversed = reverse;

		this.active = false;

		switch (super.kind) {
		case 1:
			// Only kind 1 gets a reload time of 100. Every other kind keeps 0.
			reloadTime = 500 / 5;
			break;
		}

		this.angleHistory = new short[10];

		// Sixteen directions about 22.5 degrees apart, one per angleToIndex sector.
		short[] angles = new short[] { 0, 337, 315, 293, 270, 247, 225, 203, 180, 157, 135, 113, 90, 69, 45, 23 };
		baseAngle = angles[Main.nextRandom() % angles.length];

		for (int index = 0; index < angleHistory.length; index++) {

			angleHistory[index] = baseAngle;

			if (angleHistory[index] >= 360) {
				angleHistory[index] = 0;
			}
		}

		typeIndex = Turret.angleToIndex(baseAngle);
		sector = 1;
		bonusPower = 0;
		lastFire = 0;
		lastTick = 0;
		lastShot = -1;
		lastTarget = -1;
		ready = false;
		timerStarted = false;

		enabled = false;
		loaded = false;
		phase = 0;
		mode = 0;
		count = 0;

		locked = false;
		offset = 0;
		target = -1;

		this.slot = 0;

		// In modes 1-3, even slots take side 0 and odd slots take side 1. In other modes each slot
		// is its own side.
		if (Main.gameMode == 3 || Main.gameMode == 1 || Main.gameMode == 2) {
			if (slot % 2 == 0) {
				parity = 0;
			} else {
				parity = 1;
			}
		} else {
			parity = (byte) slot;
		}

		if (Main.gameMode == 3) {
			if (parity == 0) {
				sideIndex = 0;
				upright = true;
			} else {
				// Side 1 starts at the last waypoint and faces the other way.
				sideIndex = (byte) (Main.battle.waypoints.length - 1);
				upright = false;
			}
		}

		if (slot == Main.battle.localPlayerIndex) {
			Main.canvas.drawPercentBar(reloadTime);
		}

	}

	/**
	 * Newest angle goes at index 0, and the oldest of the 10 is dropped.
	 */
	public void pushAngle(int value) {
		for (int i = angleHistory.length - 1; i > 0; i--) {
			angleHistory[i] = angleHistory[i - 1];
		}

		angleHistory[0] = (short) value;
	}

	/**
	 * Ticks of 80 times a per-weapon factor, so state 3 gives 4000. A state outside 0-6 gives 0.
	 */
	public int getCooldown()
	{
		int timeout = 0;

		switch (state) {
		case 0:
			timeout = 80 * 5;
			break;
		case 1:
			timeout = 80 * 10;
			break;
		case 2:
			timeout = 80 * 20;
			break;
		case 3:
			timeout = 80 * 50;
			break;
		case 4:
			timeout = 80 * 10;
			break;
		case 5:
			timeout = 80 * 3;
			break;
		case 6:
			timeout = 80 * 20;
			break;
		}

		return timeout;
	}

	public int getRadius() {
		int value = 0;

		if (sector == -2) {
			value = 80;
		} else {
			value = 80 * 2;
		}

		return value;
	}

	/**
	 * Returns the angle from 5 pushes ago, or from 9 pushes ago when sector is -2.
	 */
	public short getTargetAngle() {
		short value;

		if (sector != -2) {
			value = angleHistory[5];
		} else {
			value = angleHistory[9];
		}

		return value;
	}

	public void fire() {
		if (state == 6) {
			if (!timerStarted) {
				timerStarted = true;
				startTime = System.currentTimeMillis();
			}
		} else {
			
			// A reversed owner may have only one kind 51 shot (state 1) in flight at a time,
			// except when fixedWeapon is 1.
			if (state == 1 && reversed && Main.fixedWeapon != 1) {
				for (int i = 0; i < Main.battle.activeEnemyCount; i++) {
					if (Main.battle.projectiles[i].kind == 51 && Main.battle.projectiles[i].kind2 == level) {
						return;
					}
				}
			}

			if (state == 1 | state == 4) {
				// strielat sa da len z vnutra niektorej z oblasti
				boolean toggled = false;

				// Areas are inclusive rectangles laid out as {left, top, right, bottom}.
				for (int index = 0; index < Main.battle.blockedAreas.length; index++) {
					if (posX >= Main.battle.blockedAreas[index][0] && posX <= Main.battle.blockedAreas[index][2] && posY >= Main.battle.blockedAreas[index][1]
							&& posY <= Main.battle.blockedAreas[index][3]) {
						toggled = true;
					}
				}

				if (!toggled) {
					return;
				}
			}

			Main.computeVector(baseAngle, 20 * 2);

			short localX = Main.aimDx;
			short localY = Main.aimDy;
			// The count is raised first, so the new shot goes into slot count - 1.
			Main.battle.activeEnemyCount++;

			if (state == 5) {
				Main.battle.projectiles[Main.battle.activeEnemyCount - 1] = new Projectile(posX - offset + frameA / 2 + localX, (posY - offset + frameB / 2 + localY),
						50 + this.state, baseAngle, Main.battle.activeEnemyCount - 1, level, bonusPower);

				Main.battle.projectiles[Main.battle.activeEnemyCount - 1].spawnTime = (long) 0;
				Main.battle.projectiles[Main.battle.activeEnemyCount - 1].frame = 0;

				if (level == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(2, 1);

			} else if (state == 2 || state == 3) {
				Main.battle.projectiles[Main.battle.activeEnemyCount - 1] = new Projectile(posX - offset + frameA / 2 + localX, (posY - offset + frameB / 2 + localY),
						50 + this.state, baseAngle, Main.battle.activeEnemyCount - 1, level, bonusPower);

				Main.battle.projectiles[Main.battle.activeEnemyCount - 1].spawnTime = System.currentTimeMillis();

				if (level == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(1, 1);

			} else if (state == 1 | state == 4) {

				Main.battle.projectiles[Main.battle.activeEnemyCount - 1] = new Projectile(posX + frameA / 2 - localX, posY + frameB / 2 - localY,
						50 + this.state, baseAngle, Main.battle.activeEnemyCount - 1, level, bonusPower);

				Main.battle.projectiles[Main.battle.activeEnemyCount - 1].spawnTime = System.currentTimeMillis();

				if (level == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(1, 1);

			} else {

				Main.battle.projectiles[Main.battle.activeEnemyCount - 1] = new Projectile(posX - offset + frameA / 2 + localX, (posY - offset + frameB / 2 + localY),
						50 + this.state, baseAngle, Main.battle.activeEnemyCount - 1, level, bonusPower);

				if (level == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(1, 1);
			}
		}

		// After a shot, one round is used. The weapon stays the same while it has rounds left.
		// State 1 is always passed over, wrapping at 7, and if every weapon is empty the state
		// falls back to 0.
		if (!reversed | state == 1 | state == 4 | state == 6) {
			if (reversed | !Main.spectator) {
				Main.battle.unitStats[level][state]--;

				byte oldState = this.state;

				do {
					if (Main.battle.unitStats[level][state] == 0 | state == 1) {
						state++;
						if (state >= 7)
							state = 0;
					} else {
						return;
					}

				} while (state != oldState);

				state = 0;
			}
		}
	}

	public void aim() {
		if (offset == 0 & target == -1) {
			Main.computeVector(getTargetAngle(), this.bonusPower);
		} else {
			short localOffset = bonusPower;

			if (localOffset > 20)
				localOffset = 20;

			// Power is capped at 20, so at most 20 * 2 / 3 = 13 is passed.
			Main.computeVector(this.range, localOffset * 2 / 3);
		}
		
		lastOffsetX = Main.aimDx;
		lastOffsetY = Main.aimDy;
	}

	/**
	 * Maps degrees to 16 sectors of about 22.5 degrees centred on each direction, for example 100
	 * gives 4. Angles from 349 up, and any negative angle, fall in sector 0.
	 */
	public static byte angleToIndex(short angle) {
		byte result = 0;
		
		if (angle < 11) {
			result = 0;
		} else if (angle >= 11 && angle < 34) {
			result = 1;
		} else if (angle >= 34 && angle < 56) {
			result = 2;
		} else if (angle >= 56 && angle < 79) {
			result = 3;
		} else if (angle >= 79 && angle < 101) {
			result = 4;
		} else if (angle >= 101 && angle < 124) {
			result = 5;
		} else if (angle >= 124 && angle < 146) {
			result = 6;
		} else if (angle >= 146 && angle < 169) {
			result = 7;
		} else if (angle >= 169 && angle < 191) {
			result = 8;
		} else if (angle >= 191 && angle < 214) {
			result = 9;
		} else if (angle >= 214 && angle < 236) {
			result = 10;
		} else if (angle >= 236 && angle < 259) {
			result = 11;
		} else if (angle >= 259 && angle < 281) {
			result = 12;
		} else if (angle >= 281 && angle < 304) {
			result = 13;
		} else if (angle >= 304 && angle < 326) {
			result = 14;
		} else if (angle >= 326 && angle < 349) {
			result = 15;
		}

		return result;
	}
}
