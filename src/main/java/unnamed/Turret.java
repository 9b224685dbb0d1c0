/*
 * Models one player or bot unit: its heading history, movement step, weapon choice with ammo, and
 * the shots it creates. pushAngle records headings, getMoveAngle reads an older one so the
 * direction of travel lags each turn, and updateStep turns that into lastOffsetX and lastOffsetY.
 * fire puts a Projectile in the next entry of Main.battle.projectiles, then spends ammo and may
 * change weapon. Main.computeVector leaves its result in Main.aimDx and Main.aimDy, which each
 * caller reads right after the call.
 */
package unnamed;

import Sablona.Main;

/**
 * A firing unit of player index. weapon selects the weapon, 0-6, and ammo[index][weapon] holds
 * the shots left for that weapon.
 */
public class Turret extends Sprite {

	public boolean stunned;
	public boolean hasItem;
	public boolean isBot;
	public boolean rising;

	public byte mode;
	public byte weapon;
	public long stunTime;
	public byte index;
	public long startTime;
	public long lastFire;
	public long shieldTime;
	public long lastTick;
	public boolean timerStarted;

	public short health;

	/**
	 * Newest heading at index 0; pushAngle moves every entry one place up and drops the one at
	 * index 9.
	 */
	public short[] angleHistory;
	public short baseAngle;

	public byte slot;
	public byte team;

	public boolean dying;
	public byte animFrame;
	public short speed;
	public byte direction;
	public byte phase;
	public byte count;

	public short driftAngle;
	public byte throttle;
	public byte waypoint;
	public boolean forward;
	public byte rank = 1;
	
	public short lastOffsetX, lastOffsetY;
	public short lastX, lastY;
	public short jumpHeight;

	public boolean marking;
	/**
	 * -1 means not drifting; any other value, like a nonzero jumpHeight, makes updateStep use
	 * driftAngle.
	 */
	public byte driftTicks;

	public boolean dead;
	public boolean shielded;

	private Main game;

	public Turret(int positionX, int positionY, int type, boolean isBot, int slot, Main gamePtr) {
		super(positionX, positionY, type);

		// The slot argument becomes the unit's index. The slot field itself always starts at 0.
		this.index = (byte) slot;
		this.game = gamePtr;
		this.isBot = isBot;

		this.dead = false;

		switch (super.kind) {
		case 1:
			// Only kind 1 gets 100 health. Every other kind keeps 0.
			health = 500 / 5;
			break;
		}

		this.angleHistory = new short[10];

		// Sixteen headings 22 to 23 degrees apart; angleToIndex maps 337 to 15 and 23 to 1.
		short[] angles = new short[] { 0, 337, 315, 293, 270, 247, 225, 203, 180, 157, 135, 113, 90, 69, 45, 23 };
		baseAngle = angles[Main.nextRandom() % angles.length];

		for (int i = 0; i < angleHistory.length; i++) {

			angleHistory[i] = baseAngle;

			if (angleHistory[i] >= 360) {
				angleHistory[i] = 0;
			}
		}

		direction = Turret.angleToIndex(baseAngle);
		throttle = 1;
		speed = 0;
		lastFire = 0;
		lastTick = 0;
		lastX = -1;
		lastY = -1;
		shielded = false;
		timerStarted = false;

		stunned = false;
		hasItem = false;
		phase = 0;
		mode = 0;
		count = 0;

		marking = false;
		jumpHeight = 0;
		driftTicks = -1;

		this.slot = 0;

		// In modes 1, 2 and 3, even slots form team 0 and odd slots team 1; in other modes each
		// slot is its own team.
		if (Main.gameMode == 3 || Main.gameMode == 1 || Main.gameMode == 2) {
			if (slot % 2 == 0) {
				team = 0;
			} else {
				team = 1;
			}
		} else {
			team = (byte) slot;
		}

		// Team 0 starts at the first waypoint going forward, team 1 at the last going back.
		if (Main.gameMode == 3) {
			if (team == 0) {
				waypoint = 0;
				forward = true;
			} else {
				waypoint = (byte) (Main.battle.waypoints.length - 1);
				forward = false;
			}
		}

		// health is already set here, so the local unit shows 100 for kind 1 and 0 otherwise.
		if (slot == Main.battle.localPlayerIndex) {
			Main.canvas.setHealth(health);
		}

	}

	public void pushAngle(int value) {
		for (int i = angleHistory.length - 1; i > 0; i--) {
			angleHistory[i] = angleHistory[i - 1];
		}

		angleHistory[0] = (short) value;
	}

	/**
	 * Ticks of 80 times a per-weapon factor, so weapon 3 gives 4000. A weapon outside 0-6 gives 0.
	 */
	public int getCooldown()
	{
		int timeout = 0;

		switch (weapon) {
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

	public int getTurnDelay() {
		int value = 0;

		if (throttle == -2) {
			value = 80;
		} else {
			value = 80 * 2;
		}

		return value;
	}

	/**
	 * Returns the angle from 5 pushes ago, or from 9 pushes ago when throttle is -2.
	 */
	public short getMoveAngle() {
		short value;

		if (throttle != -2) {
			value = angleHistory[5];
		} else {
			value = angleHistory[9];
		}

		return value;
	}

	public void fire() {
		if (weapon == 6) {
			// Weapon 6 fires no shot; only the first call records startTime.
			if (!timerStarted) {
				timerStarted = true;
				startTime = System.currentTimeMillis();
			}
		} else {
			
			// A bot may have only one kind 51 shot (weapon 1) in flight at a time,
			// except when fixedWeapon is 1.
			if (weapon == 1 && isBot && Main.fixedWeapon != 1) {
				for (int i = 0; i < Main.battle.projectileCount; i++) {
					if (Main.battle.projectiles[i].kind == 51 && Main.battle.projectiles[i].owner == index) {
						return;
					}
				}
			}

			if (weapon == 1 | weapon == 4) {
				// strielat sa da len z vnutra niektorej z oblasti
				boolean inArea = false;

				// Each landAreas row is read as left, top, right, bottom, bounds inclusive; being
				// inside any one area is enough.
				for (int area = 0; area < Main.battle.landAreas.length; area++) {
					if (posX >= Main.battle.landAreas[area][0] && posX <= Main.battle.landAreas[area][2] && posY >= Main.battle.landAreas[area][1]
							&& posY <= Main.battle.landAreas[area][3]) {
						inArea = true;
					}
				}

				if (!inArea) {
					return;
				}
			}

			// The muzzle point is 40 units along baseAngle from the unit's centre.
			Main.computeVector(baseAngle, 20 * 2);

			short localX = Main.aimDx;
			short localY = Main.aimDy;
			// The count is raised first, so the new shot fills the entry at the old count, and
			// that index is its slot.
			Main.battle.projectileCount++;

			if (weapon == 5) {
				// The shot kind is 50 plus the weapon, here 55, and the unit's speed goes in as
				// power, so shots move at that speed + 10 except kind 53.
				Main.battle.projectiles[Main.battle.projectileCount - 1] = new Projectile(posX - jumpHeight + frameA / 2 + localX, (posY - jumpHeight + frameB / 2 + localY),
						50 + this.weapon, baseAngle, Main.battle.projectileCount - 1, index, speed);

				Main.battle.projectiles[Main.battle.projectileCount - 1].spawnTime = 0;
				Main.battle.projectiles[Main.battle.projectileCount - 1].frame = 0;

				if (index == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(2, 1);

			} else if (weapon == 2 || weapon == 3) {
				Main.battle.projectiles[Main.battle.projectileCount - 1] = new Projectile(posX - jumpHeight + frameA / 2 + localX, (posY - jumpHeight + frameB / 2 + localY),
						50 + this.weapon, baseAngle, Main.battle.projectileCount - 1, index, speed);

				Main.battle.projectiles[Main.battle.projectileCount - 1].spawnTime = System.currentTimeMillis();

				if (index == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(1, 1);

			} else if (weapon == 1 | weapon == 4) {

				// Weapons 1 and 4 spawn on the opposite side of the centre, with the offset
				// subtracted, and ignore jumpHeight.
				Main.battle.projectiles[Main.battle.projectileCount - 1] = new Projectile(posX + frameA / 2 - localX, posY + frameB / 2 - localY,
						50 + this.weapon, baseAngle, Main.battle.projectileCount - 1, index, speed);

				Main.battle.projectiles[Main.battle.projectileCount - 1].spawnTime = System.currentTimeMillis();

				if (index == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(1, 1);

			} else {

				Main.battle.projectiles[Main.battle.projectileCount - 1] = new Projectile(posX - jumpHeight + frameA / 2 + localX, (posY - jumpHeight + frameB / 2 + localY),
						50 + this.weapon, baseAngle, Main.battle.projectileCount - 1, index, speed);

				if (index == Main.battle.localPlayerIndex && Main.soundOn)
					Main.sounds.play(1, 1);
			}
		}

		// After a shot, one round is used. The weapon stays the same while it has rounds left.
		// Weapon 1 is always passed over, wrapping at 7, and if every weapon is empty the choice
		// falls back to 0.
		if (!isBot | weapon == 1 | weapon == 4 | weapon == 6) {
			// Humans spend ammo on any weapon, bots only on 1, 4 and 6; a human spectator spends
			// none.
			if (isBot | !Main.spectator) {
				Main.battle.ammo[index][weapon]--;

				byte oldWeapon = this.weapon;

				do {
					// Example: weapon 2 just used its last round and weapon 3 has ammo, so the
					// loop moves to 3 and returns. Weapon 1 moves on even with rounds left.
					if (Main.battle.ammo[index][weapon] == 0 | weapon == 1) {
						weapon++;
						if (weapon >= 7)
							weapon = 0;
					} else {
						return;
					}

				} while (weapon != oldWeapon);

				weapon = 0;
			}
		}
	}

	public void updateStep() {
		// On the ground and not drifting, the unit moves along its lagged heading at full speed.
		if (jumpHeight == 0 & driftTicks == -1) {
			Main.computeVector(getMoveAngle(), this.speed);
		} else {
			// Otherwise it moves along driftAngle at two thirds of its speed; speed 9 gives 6.
			short localOffset = speed;

			if (localOffset > 20)
				localOffset = 20;

			// Speed is capped at 20, so at most 20 * 2 / 3 = 13 is passed.
			Main.computeVector(this.driftAngle, localOffset * 2 / 3);
		}
		
		lastOffsetX = Main.aimDx;
		lastOffsetY = Main.aimDy;
	}

	public static byte angleToIndex(short angle) {
		byte result = 0;
		
		// Sixteen sectors about 22.5 degrees wide, each centred on a multiple of that; 100 gives
		// 4. Angles of 349 and above fall through every test and also give 0.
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
