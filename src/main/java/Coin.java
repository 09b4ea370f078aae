/*
 * Draws a coin that loops through sprite frames 0 to 3 while on screen; checkHit switches it to
 * frames 4 to 7, and render marks it done when that run ends or once the coin is at or below y
 * 320.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Coin {
	private byte frame;

	protected boolean done;
	private boolean collected;
	protected boolean visible;

	private byte tick;

	private int posX;
	protected int posY;

	protected Coin(int x, int y) {
		posX = x;
		posY = y;

		frame = (byte) Assets.randomInt(4);
	}

	protected final void render(Graphics g) {
		if(posY + 22 > 0 && posY < 320) {
			tick++;
			if(tick % 6 == 0) {
				frame++;

				// Idle frames wrap from 3 back to 0, but collected frames start at 4, so they
				// climb past that check to 8, which ends the coin.
				if(frame == 4) frame = 0;
				if(frame == 8) {
					done = true;
					return;
				}
			}

			visible = true;

			g.drawRegion(Assets.coin, frame * 16, 0, 16, 16,
					Sprite.TRANS_NONE, posX, posY, 20);
		} else visible = false;

		if(posY >= 320) done = true;
	}

	protected final boolean checkHit(int x, int y) {
		if(collected) return false;

		if((posX + 9 > x) && (posX - 25 < x)
				&& (posY + 12 > y) && (posY - 28 < y)) {
			collected = true;

			frame = 4;
			tick = 0;

			return true;
		}

		return false;
	}
}
