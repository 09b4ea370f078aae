/*
 * A platform that, unless fixed, moves sideways by a random speed each render and bounces between
 * x 0 and 176. touches reports a landing point, and trigger then freezes it and steps frames up to
 * 5, after which render marks it done; breakable ones start on frame 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Platform {
	private byte frame;

	protected int posX;
	protected int posY;
	protected int speed;

	protected boolean done;
	protected boolean fixed;
	private boolean animating;
	protected boolean breakable;

	private byte tick;

	protected Platform(int x, int y, boolean isBreakable, boolean isfixed) {
		posX = x;
		posY = y;

		breakable = isBreakable;
		if(breakable) frame = 1;

		fixed = isfixed;
		if(!fixed) {

			speed = Assets.randomRange(1, 3);
			if(Assets.randomBool()) speed = -speed;
		}
	}

	protected final void render(Graphics g) {
		if(posY >= 320) {
			done = true;
			return;
		}

		if(!fixed) {
			posX = posX + speed;
			if(posX < 0) {
				speed = -speed;
				posX = 0;
			}

			if(posX > 176) {
				speed = -speed;
				posX = 176;
			}
		}

		if(posY + 22 > 0) {
			if(animating) {
				tick++;
				if(tick % 6 == 0) frame++;
				if(frame == 5) {
					done = true;
					return;
				}
			}

			g.drawRegion(Assets.platform, 0, frame * 16, 64, 16, 
					Sprite.TRANS_NONE, posX, posY, 20);
		}
	}

	protected final boolean touches(int x, int y) {
		if(animating || posY + 16 < 0) return false;

		// The point must sit 30 to 33 pixels above the platform top: y 100 matches posY 130
		// through 133.
		if((posX - 24 <= x) && (posX + 56 >= x) &&
				(posY == y + 30 || posY == y + 31 ||
				 posY == y + 32 || posY == y + 33)) {
			return true;
		}

		return false;
	}

	protected final void trigger() {
		animating = true;
		tick = 0;
		fixed = true;
	}
}
