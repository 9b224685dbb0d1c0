/*
 * Builds a shot centred on the given point, keeps its angle in 0-359 and sets its speed and
 * per-frame step. Unless in debug mode, it also sends the spawn through the hub when the hub is
 * serving.
 */
package unnamed;

import Sablona.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Projectile extends Sprite {
	public byte frame;

	public short slot;
	public short angle;
	public byte owner;
	public short speed;
	public short offsetX, offsetY;
	public long spawnTime;

	public Projectile(int x, int y, int type, int angle, int slot, int owner, int power) {
		super(x, y, type);

		// Turns (x, y) from a centre into a top-left corner by taking off half of frameA and
		// frameB.
		posX -= this.frameA / 2;
		posY -= this.frameB / 2;

		this.owner = (byte) owner;
		this.angle = (short) angle;
		this.slot = (short) slot;

		// One wrap each way, so inputs from -360 to 719 land in 0-359; 400 becomes 40.
		if (this.angle >= 360)
			this.angle -= 360;
		if (this.angle < 0)
			this.angle += 360;

		if (super.kind == 53) {
			speed = 20;
		} else {
			// Kind 53 always gets speed 20. Every other kind gets power + 10.
			speed = (short) (power + 10);
		}

		updateOffset();

		frame = Turret.angleToIndex(this.angle);

		if (!Main.debugMode && Main.hub.isServing()) {
			try {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				DataOutputStream dataOutput = new DataOutputStream(output);
				// The message carries the raw constructor arguments, not the centred position or
				// the wrapped angle.
				dataOutput.writeByte(6);
				dataOutput.writeShort(x);
				dataOutput.writeShort(y);
				dataOutput.writeShort(type);
				dataOutput.writeShort(angle);
				dataOutput.writeByte(owner);
				dataOutput.writeShort(power);
				dataOutput.flush();

				Main.hub.sendBuffer(output);

				dataOutput.close();
				output.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets offsetX and offsetY, the step the shot moves each frame, from its angle and speed.
	 */
	public void updateOffset() {
		Main.computeVector(angle, speed);
		offsetX = Main.aimDx;
		offsetY = Main.aimDy;
	}

}
