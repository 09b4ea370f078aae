import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main game screen for Jumpy.
 * Handles gameplay, rendering, and game logic.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	// Constants
	private static final byte FRAMES_PER_SECOND = 50;
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 320;

	// Rendering
	private final Graphics graphics;
	private Image background;

	// Threading
	private Thread thread;
	private Jumpy game;

	// Particle system
	private Fireworks[] particles;

	// Player
	private Player2 player;

	// Projectile
	private Shot projectiles;

	// Pickup that refills the ammo
	private Powerup powerup;
	private Castle goal;

	// Game objects
	private Vector platforms;
	private Vector coins;
	private Vector springs;
	private Vector elastics;
	private Vector helixes;
	private Vector enemies;


	// UI texts (stored as byte arrays)
	private static final byte[][] messages = {
			{70, 80, 83, 58},
			{80, 65, 85, 83, 69},
			{49, 85, 80},
			{72, 73, 45, 83, 67, 79, 82, 69},
			{77, 69, 78, 85},
			{82, 69, 83, 85, 77, 69},
			{71, 65, 77, 69, 32, 79, 86, 69, 82},
			{67, 65, 83, 84, 76, 69},
			{67, 79, 78, 71, 82, 65, 84, 85, 76, 65, 84, 73, 79, 78, 83, 33}
	};

	// Targeting
	private int targetX;
	private int targetY;

	// Game state flags
	private boolean paused;
	private boolean bouncing;
	private boolean onHelix;
	private byte helixIndex;

	// Visual effects
	private boolean showingEffect;    // True when showing visual feedback
	private byte effectFrame;          // Current frame in effect animation (0-3)

	private short bounceCount;
	private byte ammo;
	private int powerupLimit;
	private boolean levelComplete;
	private boolean gameOver;
	private short endTimer;

	// Object counts
	private int platformCount;
	private int coinCount;
	private int springCount;
	private int elasticCount;
	private int helixCount;
	private int enemyCount;

	// Score and input
	private int keys;
	private int energy;
	private boolean outOfEnergy;
	private int score;
	private byte frameTick;// Frame counter (0-59)

	// Main loop
	private int loopIndex;  // Reused throughout rendering and logic
	private boolean running;
	private long frameStart;  // Time when current frame started (for timing)

	// Accessible fields
	protected int highScore;
	protected boolean vibrateOn;
	protected byte levelIndex;

	/**
	 * Handles key press events.
	 * Processes soft key presses for pausing, resuming and leaving to the menu.
	 *
	 * @param keyCode the code of the key that was pressed
	 */
	public final void keyPressed(int keyCode) {
		// Soft keys are ignored once the level has ended, since the end screens run their own
		// timed return to the menu.
		if (!gameOver && !levelComplete) {
			// Right soft key pauses or resumes
			if (keyCode == -7) {
				// A pause builds the overlay and stops the loop; a resume only restarts the loop,
				// so the next frame redraws over the overlay.
				if (!paused) {
					showPauseMenu();  // Show pause menu
				} else {
					startLoop();
					paused = false;
				}
				return;
			}

			// Left soft key leaves to the menu while paused
			if (keyCode == -6 && paused) {
				game.showMenu();
			}
		}
	}

	/**
	 * Creates a new game screen.
	 *
	 * @param parent reference to the main game class
	 */
	protected GameScreen(Jumpy parent) {
		// Passing true suppresses key events for game keys, so movement and fire are only read
		// through getKeyStates in the loop.
		super(true);
		game = parent;
		setFullScreenMode(true);
		graphics = getGraphics();

		// Load high score
		highScore = 10000;
		// The high score starts at 10000 and is only replaced when SaveData.load reports success.
		if (SaveData.load()) {
			highScore = SaveData.score;
		}
	}

	/**
	 * Clears the screen with black color.
	 */
	private void clearScreen() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Initializes a new level.
	 * Creates all platforms, enemies, coins, and other level elements.
	 */
	protected final void initLevel() {
		// Release the previous level's objects to get more free memory
		particles = null;
		player = null;
		projectiles = null;
		powerup = null;
		goal = null;
		platforms = null;
		coins = null;
		springs = null;
		elastics = null;
		helixes = null;
		enemies = null;
		background = null;

		// Initialize game state
		ammo = 0;
		// Each time energy falls below powerupLimit a new pickup appears and the limit drops by 2500,
		// so with 40000 energy the first pickup after the first one comes at 37500, then 35000.
		powerupLimit = 37500;
		helixIndex = -1;
		score = 0;
		endTimer = 0;
		energy = 40000;
		levelComplete = false;
		paused = false;
		gameOver = false;
		bouncing = false;
		onHelix = false;
		outOfEnergy = false;

		// Load background based on level
		if (levelIndex == 0) {
			background = Assets.loadImage("/pano1.png");
		}
		if (levelIndex == 1) {
			background = Assets.loadImage("/pano2.png");
		}

		// Create particles for firework effects
		particles = new Fireworks[6];
		loopIndex = 0;
		while (loopIndex < particles.length) {
			particles[loopIndex] = new Fireworks();
			loopIndex++;
		}

		// Initialize game objects
		player = new Player2();
		projectiles = new Shot();
		powerup = new Powerup();
		// The castle sits at -39968, just above the last platform, because generation stops once
		// levelHeight reaches 39880.
		goal = new Castle(88, -39968);

		// Create level arrays
		platforms = new Vector();
		coins = new Vector();
		springs = new Vector();
		elastics = new Vector();
		helixes = new Vector();
		enemies = new Vector();

		// Level generation variables
		int enemyDistance = 0;    // Distance counter for enemies
		int coinDistance = 0;      // Distance counter for coins
		int springDistance = 0;    // Distance counter for springs
		int elasticDistance = 0;   // Distance counter for elastics
		int helixDistance = 0;     // Distance counter for helix springs
		int platformX = 88;        // Current X position for new platforms
		// levelHeight grows upward while screen y grows downward, so each platform is placed at
		// -levelHeight.
		int levelHeight = -304;    // Current Y position (grows upward)
		boolean fixedSurface = true;  // Platform flag, randomized higher up
		boolean breakableSurface = false;  // Platform flag, randomized higher up

		// Generate the level from bottom to top
		while (levelHeight < 39880) {
			// Set when an item was placed on this platform
			boolean itemPlaced = false;

			// Create a platform
			Platform platform = new Platform(platformX, -levelHeight, breakableSurface, fixedSurface);
			platforms.addElement(platform);

			// === COIN SPAWNING ===
			// Spawn coins after a minimum distance, by chance
			if (levelHeight > 160 && coinDistance > 160 && Assets.randomInt(100) > 60) {
				Coin coin = new Coin(platform.posX + Assets.randomInt(48), platform.posY - 16 - Assets.randomInt(7));
				coins.addElement(coin);
				coinDistance = 0;
				itemPlaced = true;
			}

			// === SPRING SPAWNING (on platform) ===
			if (!itemPlaced && levelHeight < 39360 && levelHeight > 3333 && springDistance > 160 && Assets.randomInt(100) > 33) {
				if (!platform.breakable) {
					int springOffsetX = Assets.randomInt(44);
					Spring spring = new Spring(platform.posX + springOffsetX,
							platform.posY - 24, platform.speed, springOffsetX, platform.fixed);
					springs.addElement(spring);
					springDistance = 0;
					itemPlaced = true;
				}
			}

			// === ELASTIC SPAWNING ===
			// Spawn elastics after a minimum distance, by chance
			if (!itemPlaced && levelHeight < 39360 && levelHeight > 4000 && elasticDistance > 320 && Assets.randomInt(100) > 60) {
				if (!platform.breakable) {
					loopIndex = Assets.randomInt(34);  // Random horizontal offset
					Elastic elastic = new Elastic(platform.posX + loopIndex, platform.posY - 14,
							platform.speed, loopIndex , platform.fixed);
					elastics.addElement(elastic);
					elasticDistance = 0;
					itemPlaced = true;
				}
			}

			// === HELIX SPRING SPAWNING ===
			// Helix springs appear on top of fixed platforms
			if (!itemPlaced && levelHeight < 39040 && levelHeight > 5000 && helixDistance > 320 && Assets.randomInt(100) > 33) {
				// Helix springs only go on fixed, unbreakable platforms and do not set itemPlaced,
				// so an enemy can still spawn at the same height.
				if (!platform.breakable && platform.fixed) {
					Helix helix = new Helix(platform.posX + Assets.randomInt(40), platform.posY - 16 + 3);
					helixes.addElement(helix);
					helixDistance = 0;
				}
			}
			// === ENEMY SPAWNING ===
			if (levelHeight > 5000 && enemyDistance > 160 && Assets.randomInt(100) > 75) {
				// Enemies take a random x across the screen instead of the platform x, and
				// only appear over platforms that are not fixed.
				if (!platform.fixed) {
					int randomX = Assets.randomInt(210);
					Enemy enemy = new Enemy(randomX, platform.posY - 30 - Assets.randomInt(8));
					enemies.addElement(enemy);
					enemyDistance = 0;
				}
			}

			// === SURFACE PROPERTIES UPDATE ===
			// Higher up, the platform flags are chosen at random
			if (levelHeight > 2222) {
				fixedSurface = Assets.randomBool();
			}

			if (levelHeight > 3333) {
				breakableSurface = Assets.randomBool();
			}

			// Random horizontal positioning for the next platform
			platformX = Assets.randomInt(176);

			// === VERTICAL SPACING CALCULATION ===
			// Spacing between platforms increases with height
			if (levelHeight < 2857) {
				loopIndex = Assets.randomRange(32, 64);
			} else if (levelHeight < 3333) {
				loopIndex = Assets.randomRange(32, 65);
			} else if (levelHeight < 4000) {
				loopIndex = Assets.randomRange(32, 66);
			} else if (levelHeight < 5000) {
				loopIndex = Assets.randomRange(32, 67);
			} else if (levelHeight < 6666) {
				loopIndex = Assets.randomRange(32, 68);
			} else if (levelHeight < 10000) {
				loopIndex = Assets.randomRange(32, 69);
			} else if (levelHeight < 20000) {
				loopIndex = Assets.randomRange(32, 70);
			} else {
				loopIndex = Assets.randomRange(32, 71);
			}

			// Increment vertical progress
			levelHeight += loopIndex;

			// Update distance counters for item spawning
			enemyDistance += loopIndex;
			coinDistance += loopIndex;
			springDistance += loopIndex;
			elasticDistance += loopIndex;
			helixDistance += loopIndex;
		}

		// Trim vectors to save memory
		platforms.trimToSize();
		coins.trimToSize();
		springs.trimToSize();
		elastics.trimToSize();
		helixes.trimToSize();
		enemies.trimToSize();

		// Cache object counts
		platformCount = platforms.size();
		coinCount = coins.size();
		springCount = springs.size();
		elasticCount = elastics.size();
		helixCount = helixes.size();
		enemyCount = enemies.size();
		// Initial key state check
		getKeyStates();
		clearScreen();
		// Runs after the old level objects have been released and the new ones built.
		System.gc();
	}

	/**
	 * Starts the game loop thread.
	 * Creates a new thread and begins game execution.
	 */
	protected final void startLoop() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops the game loop thread.
	 * Cleanly terminates the game loop.
	 */
	protected final void stopLoop() {
		// The loop thread only sees running go false at its next frame, so one more frame may
		// still be drawn after this call.
		running = false;
		thread = null;
	}

	/**
	 * Called when the application is hidden (e.g., phone call).
	 * Automatically pauses the game.
	 */
	public final void hideNotify() {
		// On an end screen the loop just stops; otherwise the pause overlay is shown so the game
		// does not keep running while hidden.
		if (gameOver || levelComplete) {
			stopLoop();
		} else if (!paused) {
			showPauseMenu();
		}
	}

	/**
	 * Called when the application is shown.
	 * Resumes the game loop if the game has ended.
	 */
	public final void showNotify() {
		// A paused game stays paused when shown again; only the end screens restart by themselves.
		if (gameOver || levelComplete) {
			startLoop();
		}
	}

	/**
	 * Displays the pause overlay.
	 * Slides in the soft key bar and draws the pause box.
	 */
	private void showPauseMenu() {
		paused = true;
		stopLoop();
        // Runs from 1 to 21, so the bar grows one pixel per step to 21 pixels high and the box
        // corner radius shrinks from 77 to 17. The index is a local one: the loop thread may still
        // be finishing its last frame with the field.
        for (int loopIndex = 1; loopIndex < 22; loopIndex++) {
            // Red falls by 12 and green by 7 per step, so at step 21 the colour is (3, 108, 0);
            // larger step counts would push red below zero.
            graphics.setColor(255 - loopIndex * 12,
                    255 - loopIndex * 7, 0);
            graphics.fillRect(0, SCREEN_HEIGHT - loopIndex,
                    SCREEN_WIDTH, loopIndex);

            graphics.setColor(0, 0, 0);
            graphics.drawLine(0, SCREEN_HEIGHT - 1 - loopIndex,
                    SCREEN_WIDTH - 1, SCREEN_HEIGHT - 1 - loopIndex);

            BitmapFont.drawChar(graphics, 93, 2, SCREEN_HEIGHT + 7 - loopIndex);
            BitmapFont.drawChar(graphics, 93, SCREEN_WIDTH - 12, SCREEN_HEIGHT + 7 - loopIndex);

            BitmapFont.drawText(graphics, messages[4], 16, SCREEN_HEIGHT + 7 - loopIndex);
            BitmapFont.drawText(graphics, messages[5], 166, SCREEN_HEIGHT + 7 - loopIndex);

            graphics.setColor(51, 0, loopIndex * 6);
            graphics.fillRoundRect(70, 142, 100, 36, 80 - loopIndex * 3,
                    80 - loopIndex * 3);

            graphics.setColor(255, 255, 0);
            graphics.drawRoundRect(70, 142, 100, 36, 80 - loopIndex * 3,
                    80 - loopIndex * 3);

            BitmapFont.drawText(graphics, messages[1], 120 - BitmapFont.charWidth *
                    messages[1].length / 2, SCREEN_HEIGHT / 2 - BitmapFont.charHeight / 2);

            // Integer division gives 1000 / 50 = 20, then 20 * 3 / 2 = 30 ms per slide step, so
            // the 21 steps of the overlay take roughly 630 ms.
            int delay = (1000 / FRAMES_PER_SECOND) * 3 / 2;

			frameStart = System.currentTimeMillis();
            // Busy-waits on the calling thread because the game loop has just been stopped; the
            // overlay animation runs here in place of the loop.
            while (System.currentTimeMillis() - frameStart < delay) {}

			flushGraphics(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
	}

	/**
	 * Main game loop.
	 * Handles input processing, game updates, and rendering.
	 */
	public final void run() {
		while (running && thread == Thread.currentThread()) {
			// Record frame start time for frame timing
			frameStart = System.currentTimeMillis();

			// Increment frame tick counter
			frameTick++;
			// frameTick cycles 0 to 59 and drives the blink, the effect animation and the pulsing
			// end boxes.
			if (frameTick == 60) {
				frameTick = 0;
			}



		if (!(gameOver || levelComplete)) {
			// Get current input state
			keys = getKeyStates();

			// Handle left movement (LEFT key)
			if ((keys & LEFT_PRESSED) != 0) {
				player.posX -= player.velocity;
				player.facing = 2;  // Facing left
				// The player wraps around: off the left at x below -28 it reappears at 236, and
				// past 236 on the right it reappears at -28.
				if (player.posX + 28 < 0) {
					player.posX = 236;
				}
			} else if ((keys & RIGHT_PRESSED) != 0) {
				player.posX += player.velocity;
				player.facing = 0;  // Facing right
				if (player.posX > 236) {
					player.posX = -28;
				}
			}
			// Handle shooting
			if ((keys & FIRE_PRESSED) != 0) {
				// Only shoot if projectile is not active
				if ((ammo > 0 && !gameOver) && !projectiles.active) {
					projectiles.launch(player.posX + 10, player.posY + 16,
							targetX, targetY);
					ammo--;
				}
			}
		}

		// Update high score if necessary
		if (score > highScore) {
			highScore = score;
		}

		graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Scroll castle based on player state
		if (!outOfEnergy && player.active) {
			goal.posY += player.velocity;

			if (player.scrolling) {
				goal.posY += player.velocity;
			}
		}

		// Render castle
		goal.render(graphics);

		loopIndex = 0;
		while(loopIndex < platformCount) {
			// Get platform from vector
			final Platform platform = (Platform)platforms.elementAt(loopIndex);

			// Skip if already processed
			if (!platform.done) {

				if (!outOfEnergy && player.active) {
					platform.posY += player.velocity;

					if (player.scrolling) {
						platform.posY += player.velocity;
					}
				}
				platform.render(graphics);
			}
			loopIndex++;
		}
		loopIndex = 0;
		while(loopIndex < coinCount) {
			// Get coin from vector
			final Coin coin = (Coin)coins.elementAt(loopIndex);

			// Skip if collected
			if (!coin.done) {

				// Scroll coin based on player state
				if (!outOfEnergy && player.active) {
					coin.posY += player.velocity;

					if (player.scrolling) {
						coin.posY += player.velocity;
					}
				}
				coin.render(graphics);
			}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < springCount) {
			// Get spring from vector
			final Spring spring = (Spring)springs.elementAt(loopIndex);

			// Skip if moved off screen
			if (!spring.offscreen) {
				if (!outOfEnergy && player.active) {
					spring.posY +=  player.velocity;

					if (player.scrolling) {
						spring.posY += player.velocity;
					}
				}

				// Render spring if not offscreen
				spring.render(graphics);
			}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < elasticCount) {
			// Get elastic from vector
			final Elastic elastic = (Elastic)elastics.elementAt(loopIndex);

			// Skip if moved off screen
			if (!elastic.offscreen) {
				if (!outOfEnergy && player.active) {
					elastic.posY += player.velocity;

					if (player.scrolling) {
						elastic.posY += player.velocity;
					}
				}

				elastic.render(graphics);
			}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < helixCount) {
			final Helix helix = (Helix)helixes.elementAt(loopIndex);

			// Skip if destroyed
			if (!helix.dead) {
				if (!outOfEnergy && player.active) {
					helix.posY += player.velocity;
					if (player.scrolling) {
						helix.posY += player.velocity;
					}
				}
				// The held spring is skipped here and drawn later in the onHelix block, after the
				// player, so it appears on top.
				if(loopIndex != helixIndex) {
					helix.render(graphics);
				}
			}
			loopIndex++;
		}
		// Calculate target position for lock-on (tracks enemies)
		targetX = Assets.randomRange(player.posX - 72, player.posX + 72 + 32 - 12);

		// Clamp to screen bounds
		if (targetX < 0) targetX = 0;
		if (targetX > 228) targetX = 228;

		targetY = 0;
		// Iterate enemies from last to first
		loopIndex = enemyCount - 1;
		while (loopIndex >= 0) {
			Enemy enemy = (Enemy)enemies.elementAt(loopIndex);


			if (!outOfEnergy && player.active) {
				enemy.posY += player.velocity;
				if (player.scrolling) {
					enemy.posY += player.velocity;
				}
			}
			enemy.render(graphics);

			if (enemy.visible) {
				// Lock on to enemies above the player
				if (player.posY > enemy.posY + 8) {
					targetX = enemy.posX + 9;
					targetY = enemy.posY + 9;
				}
				if (!enemy.dead) {
					// Check collision with projectile
					if (projectiles.collides(enemy.posX, enemy.posY)) {
						// Destroy enemy and earn points
						enemy.kill();
						score += 250;
					}
				}
			}
			loopIndex--;
		}
		// Render player
		player.render(graphics);

		if (bouncing && !player.active) {
			bouncing = false;
			showingEffect = false;
			player.stopBoost();
		}
		// Check if player fell off bottom of screen
		if ((player.posY >= SCREEN_HEIGHT) && !gameOver) {
			player.land();
			gameOver = true;
		}

		if (onHelix) {
			final Helix heldHelix = (Helix)helixes.elementAt(helixIndex);

			// Check if spring has stopped moving
			if (!heldHelix.moving) {
				// Carry the spring along with the player while active
				if (player.active) {
					heldHelix.posX = player.posX + 4;
					heldHelix.posY = player.posY - 8;
				} else {
					// Player is no longer active - release the spring
					heldHelix.activate();
					onHelix = false;
					helixIndex = -1;
				}
			}

			// Increase velocity over time
			if (player.active) {
				bounceCount++;

				// Increase velocity every 12 frames, up to a maximum of 6
				if (player.velocity < 6 && bounceCount % 12 == 0 && bounceCount > 0) {
					player.velocity++;
				}
			}

			heldHelix.render(graphics);

			// Check if spring has been destroyed
			if (heldHelix.dead) {
				onHelix = false;
			}
		}

		if (showingEffect) {
			// Advance the animation every other frame
			if (frameTick % 2 == 0) {
				effectFrame++;
				if (effectFrame > 3) {
					effectFrame = 0;
				}
			}

			// Draw shield effect
			graphics.drawRegion(Assets.shield, effectFrame << 5,
					0, 32, 32, Sprite.TRANS_NONE,
					player.posX, player.posY, Graphics.TOP | Graphics.LEFT);
		}

		projectiles.render(graphics);

		// Update and render powerup
		if (powerup.alive) {
			if (!outOfEnergy && player.active) {
				// Only scroll if not near bottom
				if (powerup.posY + 14 < SCREEN_HEIGHT) {
					if (player.scrolling) {
						powerup.posY += (player.velocity << 1);
					} else {
						powerup.posY += player.velocity;
					}
				}
			}

			// Render with scrolling offset for scrollable portion
			if (player.scrolling) {
				powerup.renderScrolling(graphics, player.velocity << 1);
			} else {
				powerup.renderScrolling(graphics, player.velocity);
			}

			// Check collision with player
			if (powerup.collides(player.posX, player.posY)) {
				powerup.alive = false;
				// The pickup always sets ammo to 3, it does not add to the current ammo.
				ammo = 3;
				score += 500;
				SoundManager.play(5);
			}
		} else if (energy < powerupLimit) {
			// Reset powerup for another appearance
			powerup.reset();
			powerupLimit -= 2500;
		}

		if (!gameOver) {


			if (!player.active) {
				// Landing on a platform only counts while the player is falling; the first touched
				// platform wins.
				loopIndex = 0;
				while (loopIndex < platformCount) {
					// Get platform from vector
					final Platform platform = (Platform)platforms.elementAt(loopIndex);

					if (!platform.done) {
						// Check if player bounced on this platform
						if (platform.touches(player.posX, player.posY)) {
							player.active = true;
							player.jumpTick = 0;

							// Handle breakable platform
							if (platform.breakable) {
								platform.trigger();
								SoundManager.play(1);  // Break sound

								// Vibrate briefly
								if (vibrateOn) {
									Jumpy.vibrate(30);
								}
							} else {
								SoundManager.play(0);  // Bounce sound

								// Vibrate briefly
								if (vibrateOn) {
									Jumpy.vibrate(20);
								}
							}
							break;
						}
					}
					loopIndex++;
				}
			}

			// Effects for bouncing

			if (!bouncing && !onHelix && !player.active) {
				loopIndex = 0;
				while (loopIndex < springCount) {
					// Get spring from vector
					final Spring spring = (Spring)springs.elementAt(loopIndex);

					if (spring.visible) {
						// Check collision with player
						if (spring.collides(player.posX, player.posY)) {
							score += 400;
							player.active = true;  // Reactivate player

							bouncing = true;  // Enable super bounce mode
							showingEffect = true;  // Show shield effect
							player.velocity = 6;
							// Negative jumpTick values give longer jumps: -100 here, -160 for
							// elastics and -260 for helix springs.
							player.jumpTick = -100;  // Special negative jump tick
							SoundManager.play(3);  // Spring bounce sound
							if (vibrateOn) {
								Jumpy.vibrate(40);
							}
							break;
						}
					}
					loopIndex++;
				}
			}
			if (!(bouncing || onHelix || player.active)) {
				loopIndex = 0;
				while (loopIndex < elasticCount) {
					// Get elastic from vector
					final Elastic elastic = (Elastic)elastics.elementAt(loopIndex);

					if (elastic.visible) {
						// Check collision with player
						if (elastic.collides(player.posX, player.posY) ) {
							score += 200;
							bouncing = true;  // Enable super bounce mode
							player.boost();
							player.active = true;  // Reactivate player
							player.velocity = 6;
							player.jumpTick = -160;  // Special negative jump tick
							SoundManager.play(4);  // Elastic bounce sound
							if (vibrateOn) {
								Jumpy.vibrate(50);
							}
							break;
						}
					}
					loopIndex++;
				}
			}

			loopIndex = 0;
			while (loopIndex < helixCount) {
				// Get helix spring from vector
				final Helix helix = (Helix)helixes.elementAt(loopIndex);

				if (helix.visible) {
					// Check collision with player
					if (helix.collides(player.posX, player.posY)) {
						score += 200;

						// Set bounce velocity based on player state
						if (!player.active) {
							// Player not active yet, start slowly
							bounceCount = (short) (-6 * player.velocity);
							player.velocity = 1;
						} else {
							// Player already active, bounce normally
							bounceCount = 0;
						}

						player.active = true;
						player.jumpTick = -260;  // Long bounce jump
						player.stopBoost();

						// Destroy previous spring if on one
						if (onHelix) {
							// Only one spring can be held; grabbing a new one marks the previous
							// one dead.
							final Helix previousHelix = (Helix)helixes.elementAt(helixIndex);
							previousHelix.dead = true;
						}

						onHelix = true;
						showingEffect = false;
						// The byte cast is safe only while there are at most 127 helix springs.
						helixIndex = (byte)loopIndex;
						break;
					}
				}
				loopIndex++;
			}

			// Check collision with enemies
			loopIndex = 0;
			while (loopIndex < enemyCount) {
				// Get enemy from vector
				final Enemy enemy = (Enemy)enemies.elementAt(loopIndex);

				if (!enemy.dead &&  enemy.visible) {
					// Check collision with player
					if (enemy.collides(player.posX, player.posY)) {
						if (!bouncing && !onHelix) {
							// Check if player hit it from below
							if ((player.posY + 32) > (enemy.posY + 15 + 5)) {
								player.land();
								gameOver = true;
							} else {

								score += 500;
								player.active = true;
								player.jumpTick = 20;
								enemy.kill();
								if (vibrateOn) {
									Jumpy.vibrate(35);
								}
							}
						} else {
							score += 250;
							enemy.kill();
						}
						break;
					}
				}
				loopIndex++;
			}

			if (!levelComplete) {
				if (goal.collides(player.posX, player.posY)) {
					levelComplete = true;
				}
			}
		}

		loopIndex = 0;
		while (loopIndex < coinCount) {
			// Get coin from vector
			final Coin coin = (Coin)coins.elementAt(loopIndex);

			if (coin.visible) {
				// Check if collected
				if (coin.checkHit(player.posX, player.posY)) {
					score += 250;
					SoundManager.play(2);
				}
			}
			loopIndex++;
		}

		// Render firework particles on castle if completed
		if (levelComplete) {
			player.posX = goal.posX + 16;
			player.posY = goal.posY + 16;

			// Draw all particles
			loopIndex = 0;
			while (loopIndex < particles.length) {
				particles[loopIndex].render(graphics);
				loopIndex++;
			}
		}

		// Draw blinking label
		if (frameTick < 46) {
			BitmapFont.drawText(graphics, messages[2], 10, 0);
		}
		// Draw score
		BitmapFont.drawNumber(graphics, score, 6, 0, 10);

		// Draw high score
		BitmapFont.drawText(graphics, messages[3], 80, 0);
		BitmapFont.drawNumber(graphics, highScore, 6, 90, 10);

		// Draw energy
		BitmapFont.drawText(graphics, messages[7], 180, 0);
		BitmapFont.drawNumber(graphics, energy, 5, 180, 10);

		BitmapFont.drawChar(graphics, 'M', 230, 10);
		// Draw game over box
		if (gameOver) {
			endTimer++;

			// Draw pulsing game over box
			graphics.setColor(0, frameTick << 1, 0);
			graphics.fillRoundRect(60, 142, 120, 36, Math.abs(30 - frameTick) * 3,
					Math.abs(30 - frameTick) * 3);
			graphics.setColor(255, 255, 0);
			graphics.drawRoundRect(60, 142, 120, 36, Math.abs(30 - frameTick) * 3,
					Math.abs(30 - frameTick) * 3);

			BitmapFont.drawText(graphics, messages[6], 120 - BitmapFont.charWidth *
					messages[6].length / 2, SCREEN_HEIGHT / 2 - BitmapFont.charHeight / 2);
			// Waits 200 frames, about 4 seconds, before accepting a key, and reads the keys once
			// at 200 to discard earlier presses; at 400 it returns by itself.
			if (endTimer >= 200) {
				if (endTimer == 200) {
					getKeyStates();
				}
				// Return on a key press, or automatically after 400 frames
				if (endTimer == 400 || getKeyStates() != 0) {
					stopLoop();
					clearScreen();
					game.needsSetup = true;
					game.showMenu();
				}
			}
		} else {
			BitmapFont.drawChar(graphics, 93, SCREEN_WIDTH - 12, SCREEN_HEIGHT - 12);
		}

		// Draw remaining ammo
		loopIndex = 0;
		while (loopIndex < ammo) {
				graphics.drawRegion(Assets.shot, 0, 0, 12, 12, Sprite.TRANS_NONE,
						(12 * loopIndex) + 1, SCREEN_HEIGHT - 13, Graphics.TOP | Graphics.LEFT);
			loopIndex++;
		}

		// Draw victory screen
		if (levelComplete) {
			endTimer++;
			loopIndex = 0;
			while (loopIndex < messages[8].length) {
				// Alternate direction for wave effect
				if (loopIndex % 2 == 0) {
					// keys is borrowed for the wave direction, which alternates between up and
					// down for neighbouring characters.
					keys = 1;
				} else {
					keys = -1;
				}
				BitmapFont.drawChar(graphics, messages[8][loopIndex],
						120 - messages[8].length * BitmapFont.charWidth / 2 +
						loopIndex * BitmapFont.charWidth,
						SCREEN_HEIGHT / 2 + Math.abs(frameTick - 30) / 6 * keys
								- (keys << 1));
				loopIndex++;
			}
			// The victory screen waits twice as long as game over: keys count after 400 frames and
			// it returns by itself at 800.
			if (endTimer >= 400) {
				if (endTimer == 400) {
					getKeyStates();
				}
				// Return on a key press, or automatically after 800 frames
				if (endTimer == 800 || getKeyStates() !=0) {
					stopLoop();
					clearScreen();
					game.needsSetup = true;
					game.showMenu();
				}
			}
		}

		flushGraphics(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		// Drain energy and add points
		if (!outOfEnergy && player.active) {
			// Different rates based on scrolling state
			if (!player.scrolling) {
				energy -= player.velocity;
				score += (player.velocity << 1);
			} else {
				energy -= (player.velocity << 1);
				score += (player.velocity << 2);
			}

			// Check if energy depleted
			if (energy <= 0) {
				energy = 0;
				outOfEnergy = true;
				player.falling = true;
			}
		}

		// frame timing
		frameStart = 1000 / FRAMES_PER_SECOND - (System.currentTimeMillis() - frameStart);
		try {
			Thread.sleep(frameStart < 0L ? 0L : frameStart);
		} catch (InterruptedException ex) {}
	}
	}
}
