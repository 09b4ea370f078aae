/*
 * Runs the front end of the game on a fixed 240x320 full-screen canvas: an intro animation, an
 * animated main menu, and options, help, about and exit-confirmation screens. A background thread
 * in run() steps the shared tick and pulse counters and requests a repaint about every 20 ms.
 * paint() both draws the current state and advances that state's animation, so animation speed
 * follows the repaint rate. keyPressed() moves between states and cursors and hands off to the
 * MIDlet to start the game or to exit. Many helpers share the scratch fields loopIndex and tmpY,
 * so a helper that writes them must not be called inside a loop that counts with them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The canvas is both the screen and the Runnable body of its own frame thread, which is started in
 * showNotify and stopped through the running and thread fields.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Owning MIDlet, used to switch to the game screen and to exit.
     */
    private Jumpy midlet;

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Measured once from the bold medium system font; item heights, option boxes and dialog rows
     * all derive from it.
     */
    private int fontHeight = font.getHeight();

    private Thread thread;
    /**
     * run() keeps looping only while this is true and the stored thread is the one running, so
     * clearing either field ends the loop.
     */
    private boolean running;

    // Labels drawn with the system font: option values, menu choices, dialog text
    private static final String[] dayNightLabels = {"DAY", "NIGHT"};
    private static final String[] onOffLabels    = {"OFF", "ON"};
    private static final String[] menuLabels     = {"PLAY", "OPTIONS", "HELP", "ABOUT", "EXIT"};
    private static final String[] optionLabels   = {"SOUND FX : ", "VIBRATION : ", "LEVEL : "};
    /**
     * Read by index: 0 and 1 are the exit dialog's choices, 2 and 3 its question and heading, 4
     * the options screen title.
     */
    private static final String[] dialogLabels   = {"YES", "NO", "ARE YOU SURE?", "QUIT GAME.", "OPTIONS"};

    // Bitmap-font texts: splash title and the level-change notice of the options screen
    private static final byte[][] introTexts = {
        { 80, 82, 69, 83, 69, 78, 84, 83 },
        { 67, 72, 65, 78, 71, 69, 32, 87, 73, 76, 76, 32, 84, 65, 75, 69, 32, 69, 70, 70, 69, 67, 84 },
        { 78, 69, 88, 84, 32, 71, 65, 77, 69, 32, 83, 69, 83, 83, 73, 79, 78, 46 }
    };

    // Main menu items drawn with the bitmap font
    private static final byte[][] menuTexts = {
        { 80, 76, 65, 89 },
        { 79, 80, 84, 73, 79, 78, 83 },
        { 72, 69, 76, 80 },
        { 65, 66, 79, 85, 84 },
        { 69, 88, 73, 84 }
    };

    // Help page lines
    private static final byte[][] helpTexts = {
        { 72, 32, 69, 32, 76, 32, 80 },
        { 32 },
        { 85, 83, 69, 32, 76, 69, 70, 84, 44, 32, 82, 73, 71, 72, 84, 32, 38, 32, 70, 73, 82, 69, 46 },
        { 32, 32, 32, 32, 32, 32, 32, 74, 85, 77, 80, 32, 79, 78, 32, 84, 72, 73, 83, 46 },
        { 32, 32, 32, 32, 32, 32, 32, 61, 32, 83, 85, 80, 69, 82, 32, 74, 85, 77, 80, 46 },
        { 32, 32, 32, 32, 61, 32, 70, 76, 89, 73, 78, 71, 45, 67, 79, 80, 84, 69, 82, 46 },
        { 32, 32, 32, 61, 32, 50, 53, 48, 32, 80, 79, 73, 78, 84, 83, 46 },
        { 32, 32, 32, 61, 32, 51, 32, 83, 72, 79, 84, 83, 46 },
        { 32, 32, 32, 65, 86, 79, 73, 68, 32, 84, 72, 69, 32, 66, 73, 82, 68, 83, 46 },
        { 32 },
        { 82, 69, 65, 67, 72, 32, 84, 72, 69, 32, 67, 65, 83, 84, 76, 69, 33 },
        { 32 },
        { 83, 79, 70, 84, 75, 69, 89, 83, 58 },
        { 82, 73, 71, 72, 84, 58, 32, 80, 65, 85, 83, 69, 47, 82, 69, 83, 85, 77, 69, 46 },
        { 76, 69, 70, 84, 58, 32, 77, 65, 73, 78, 32, 77, 69, 78, 85, 46 }
    };

    // About page lines
    private static final byte[][] aboutTexts = {
        { 74, 85, 77, 80, 89, 32, 32, 86, 32, 48, 46, 55, 50, 32, 76, 73, 84, 69 },
        { 32 },
        { 92, 50, 48, 49, 50, 32, 65, 67, 77, 69, 32, 71, 65, 77, 69, 83, 32, 73, 78, 67, 46 },
        { 65, 76, 76, 32, 82, 73, 71, 72, 84, 83, 32, 82, 69, 83, 69, 82, 86, 69, 68, 46 },
        { 32 },
        { 80, 82, 79, 74, 69, 67, 84, 32, 76, 69, 65, 68, 32, 68, 69, 86, 69, 76, 79, 80, 69, 82 },
        { 74, 65, 78, 69, 32, 68, 79, 69 },
        { 67, 79, 68, 73, 78, 71, 44, 68, 69, 83, 73, 71, 78, 44, 71, 82, 65, 70, 73, 88, 32, 38 },
        { 83, 79, 85, 78, 68, 32, 83, 89, 83, 84, 69, 77, 46 },
        { 32 },
        { 84, 72, 73, 83, 32, 71, 65, 77, 69, 32, 73, 83, 32, 80, 82, 79, 86, 73, 68, 69, 68 },
        { 34, 65, 83, 32, 73, 83, 34, 44, 87, 73, 84, 72, 79, 85, 84, 32, 87, 65, 82, 82, 65, 78, 84, 89 },
        { 79, 70, 32, 65, 78, 89, 32, 75, 73, 78, 68, 46 },
        { 65, 67, 77, 69, 32, 71, 65, 77, 69, 83, 32, 73, 78, 67, 46, 32, 87, 73, 76, 76, 32, 78, 79, 84 },
        { 66, 69, 32, 76, 73, 65, 66, 76, 69, 32, 70, 79, 82, 32, 65, 78, 89, 32, 84, 89, 80, 69 },
        { 79, 70, 32, 68, 65, 77, 65, 71, 69, 32, 82, 69, 76, 65, 84, 73, 78, 71, 32, 84, 79 },
        { 89, 79, 85, 82, 32, 85, 83, 69, 32, 79, 70, 32, 84, 72, 73, 83, 32, 71, 65, 77, 69, 46 },
        { 32 },
        { 84, 72, 65, 78, 75, 83, 32, 70, 79, 82, 32, 80, 76, 65, 89, 73, 78, 71, 33 },
        { 32 },
        { 67, 72, 69, 67, 75, 32, 77, 79, 82, 69, 32, 67, 79, 79, 76, 32, 71, 65, 77, 69, 83 },
        { 70, 82, 79, 77, 32, 65, 67, 77, 69, 32, 71, 65, 77, 69, 83, 32, 65, 84 },
        { 78, 79, 75, 73, 65, 32, 83, 84, 79, 82, 69, 33, 33, 33 }
    };

    // State machine states:
    //   -1 splash intro
    //    0 main menu reveal animation
    //    1 main menu (idle)
    //    2 menu selection transition
    //    3 options screen
    //    4 help screen
    //    5 about screen
    //    6 exit dialog
    private byte state;
    /**
     * True until the intro bird falls off the bottom; while true, run() leaves tick and pulse
     * alone, so pulseDelta can serve as the bird's speed, and resetGame() does nothing.
     */
    private boolean introActive;

    /**
     * Per-state progress counter: the intro phase, or how many steps of the menu reveal or
     * selection transition have run, each step widening a fill by pixelScale pixels per side.
     */
    private int animStep;
    /**
     * Equal to itemWidth/8; reveal steps below it use the stepped palette, later ones the pulsing
     * colour.
     */
    private byte animLimit;
    /**
     * Holds the last key's game action, but during the intro paint() also counts frames in it, and
     * every key press overwrites that count.
     */
    private int gameAction;
    private int loopIndex;
    private int tmpY;

    /**
     * Top y of the intro bird; after the intro it stays at 168 (320 - 152) as the base height of
     * the two menu sprites.
     */
    private int birdY;
    /**
     * Help screen sprite frames: frame4 cycles 0 to 3, frame2 cycles 0 to 1.
     */
    private byte frame4, frame2;
    /**
     * Frame counter after the intro, wrapping from 59 back to 0.
     */
    private byte tick;
    /**
     * Swings between 1 and 60, one step per frame; colour formulas use pulse*3 (at most 180) and
     * pulse<<2 (at most 240), keeping every component within 0 to 255.
     */
    private byte pulse;
    /**
     * Added to pulse each frame and negated at each end; it is 4 during the intro, where it is the
     * bird's vertical speed, and 1 afterwards.
     */
    private byte pulseDelta;

    private int screenWidth, screenHeight;
    private int itemWidth, itemHeight;
    private byte menuCount = (byte) menuLabels.length;
    /**
     * Item height plus a 6 px gap between rows.
     */
    private int rowSpacing;
    private int menuX, menuY;
    /**
     * Pixels each reveal step adds on each side of a fill.
     */
    private int pixelScale = 4;

    /**
     * Holds the frame start time, then is overwritten with the milliseconds left to sleep.
     */
    private long frameStartTime;

    /**
     * Parallel arrays for the menu star field; a slot with particleSize 0 is idle, and any other
     * value marks it active and is also its square size and its radius growth per frame.
     */
    private short[] particleX = new short[127];
    private short[] particleY = new short[127];
    private short[] particleRadius = new short[127];
    private short[] particleAngle = new short[127];
    private byte[] particleSize = new byte[127];
    /**
     * Cell size and gap of the options background grid, recomputed from pulse each frame.
     */
    private int stripeSize, stripeGap;

    private int menuCursor;
    /**
     * Row whose bar closes during a selection transition.
     */
    private int previousCursor;
    /**
     * Options row: 0 sound, 1 vibration, 2 level.
     */
    private int optionCursor;

    /**
     * Set when PLAY starts the game, cleared by resetGame().
     */
    protected boolean gameStarted;
    /**
     * Index 0 is sound, 1 is vibration; the level choice is kept in dayNightIndex instead.
     */
    protected boolean[] optionStates = new boolean[2];
    /**
     * Index into dayNightLabels, cycling 0, 1, 0.
     */
    protected byte dayNightIndex;

    /**
     * Lays out for a fixed 240x320 screen instead of reading the canvas size; screenWidth must be
     * set before computeMenuSize() because that call caps the item width to it.
     */
    protected MainCanvas(Jumpy midlet) {
        // false keeps key events flowing to keyPressed, which handles all input.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        introActive = true;

        int[] sizes = computeMenuSize();
        itemWidth = sizes[0];
        itemHeight = sizes[1];
        // For example, if the widest label measured 60 px, itemWidth would be 140 and animLimit
        // 140/4/2 = 17.
        animLimit = (byte) (itemWidth / pixelScale / 2);
        rowSpacing = 6 + itemHeight;
        // The menu block ends one font height above the bottom edge: with item height h, five rows
        // span h + 4*(h + 6).
        int totalHeight = itemHeight + rowSpacing * (menuCount - 1);
        menuX = screenWidth / 2 - itemWidth / 2;
        menuY = screenHeight - totalHeight - fontHeight;

        // Starts 32 px above the top so the bird falls in from off screen.
        birdY = -32;
        pulseDelta = 4;
        // Intro background starts 15 px above centre; loopIndex keeps this start so the later
        // slide can be measured from it.
        tmpY = screenHeight / 2 - 15;
        loopIndex = tmpY;

        state = -1;
    }

    /**
     * Draws one frame of the current state and, for animated states, advances its counters, so
     * each repaint is one animation step.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);

        switch (state) {
            case -1: {
                clearScreen(graphics);
                Graphics gfx = graphics;
                MainCanvas canvas = this;

                BitmapFont.drawText(gfx, introTexts[0], canvas.screenWidth / 2 - introTexts[0].length * BitmapFont.charWidth / 2, canvas.screenHeight / 2 - BitmapFont.charHeight / 2);

                // Platform under the bird, choosing a 64x16 row of its sheet by animStep; from
                // step 5 on it is no longer drawn.
                if (canvas.animStep < 5)
                    gfx.drawRegion(Assets.platform, 0, 16 * canvas.animStep, 64, 16, 0, canvas.screenWidth / 2 - 32, canvas.screenHeight / 2 + 15, 20);

                gfx.drawImage(Assets.background, canvas.screenWidth / 2 - 80, canvas.tmpY, 20);
                // The frame follows the direction of travel, right half of the sheet while falling
                // (pulseDelta > 0) and left half while rising; transform 2 mirrors it.
                if (canvas.pulseDelta > 0)
                    gfx.drawRegion(Assets.actor, 32, 0, 32, 32, 2, canvas.screenWidth / 2 - 16, canvas.birdY, 20);
                else
                    gfx.drawRegion(Assets.actor, 0, 0, 32, 32, 2, canvas.screenWidth / 2 - 16, canvas.birdY, 20);

                canvas.birdY += canvas.pulseDelta;
                // Bounce when the bird's bottom reaches the platform top at screenHeight/2 + 15;
                // only the first two landings bounce. From -32 at 4 px per frame the bird passes
                // 143 after 44 frames and turns up with animStep 1.
                if (canvas.birdY > canvas.screenHeight / 2 + 15 - 32 && canvas.animStep < 2) {
                    canvas.pulseDelta = (byte) (-canvas.pulseDelta);
                    canvas.animStep++;
                }
                // After the first landing the bird also turns back down at the top edge, and from
                // animStep 2 the step rises every 6 frames, so within 18 frames the platform is
                // gone and the next fall goes straight through.
                if (canvas.animStep > 0) {
                    if (canvas.birdY < 0) canvas.pulseDelta = (byte) (-canvas.pulseDelta);
                    canvas.gameAction++;
                    if (canvas.animStep > 1 && canvas.gameAction % 6 == 0) canvas.animStep++;
                }
                // Once animStep passes 4 the background slides down, 1 px per frame for its first
                // 32 px (screenHeight/10), 2 px until 53, 3 px until 106, then 4 px.
                if (canvas.animStep > 4) {
                    if (canvas.tmpY < canvas.loopIndex + canvas.screenHeight / 10) canvas.tmpY++;
                    else if (canvas.tmpY < canvas.loopIndex + canvas.screenHeight / 6) canvas.tmpY += 2;
                    else if (canvas.tmpY < canvas.loopIndex + canvas.screenHeight / 3) canvas.tmpY += 3;
                    else canvas.tmpY += 4;
                }
                // Falling past the bottom ends the intro: birdY becomes the menu sprites' base
                // height, pulseDelta 1 becomes the pulse step, and run() starts ticking.
                if (canvas.birdY > canvas.screenHeight) {
                    canvas.state = 0;
                    canvas.birdY = canvas.screenHeight - 120 - 32;
                    canvas.animStep = 0;
                    canvas.pulseDelta = 1;
                    canvas.introActive = false;
                }
                break;
            }
            // Reveal animation: each unselected row gets a bar that closes from both ends to
            // uncover its label, while the selected row's fill grows out from its label.
            case 0: {
                clearScreen(graphics);
                drawStars(graphics);

                drawMenu(graphics);
                drawRevealedItem(graphics, menuCursor, animStep);
                drawMenuItem(graphics, menuCursor);
                // drawMenuItem above writes loopIndex, hence the reset; drawRevealedBar does not
                // touch it, so it can run inside this loop.
                loopIndex = 0;
                while (loopIndex < menuCount) {
                    if (loopIndex != menuCursor)
                        drawRevealedBar(graphics, loopIndex, animStep, menuX);
                    loopIndex++;
                }
                // Ends once both sides have moved a full item width: with itemWidth 140 that is at
                // animStep 18, since 2*17*4 = 136 < 140 and 2*18*4 = 144.
                if (2 * animStep * pixelScale >= itemWidth) state = 1;
                else animStep++;

                drawBottomBanner(graphics);
                break;
            }
            // Idle menu; animStep keeps its final value, which is at least animLimit, so the
            // selected fill uses the pulsing colour.
            case 1:
                clearScreen(graphics);
                drawStars(graphics);
                drawMenu(graphics);
                drawRevealedItem(graphics, menuCursor, animStep);
                drawMenuItem(graphics, menuCursor);
                drawBottomBanner(graphics);
                break;
            // Selection change: the new row's fill regrows from its label while the previous row
            // gets a bar that starts full width and closes toward the centre.
            case 2:
                clearScreen(graphics);
                drawStars(graphics);
                drawMenu(graphics);
                drawRevealedItem(graphics, menuCursor, animStep);
                drawMenuItem(graphics, menuCursor);
                // Passing x = menuX + step*4 makes this bar close 8 px per side per step: for
                // itemWidth 140 and step 5 it spans menuX+40 to menuX+100, and it vanishes once
                // 16*step reaches itemWidth.
                drawRevealedBar(graphics, previousCursor, animStep, menuX + animStep * pixelScale);
                if (2 * animStep * pixelScale >= itemWidth) state = 1;
                else animStep++;
                drawBottomBanner(graphics);
                break;
            case 3: {
                clearScreen(graphics);
                Graphics gfx = graphics;
                MainCanvas canvas = this;

                // Grid cells breathe with pulse: at pulse 12 the cell is 24 px, the gap 8 and the
                // pitch 32, giving (320+32)/32+1 = 12 rows and (240+32)/32+1 = 9 columns, so the
                // grid overruns every edge.
                stripeSize = canvas.pulse + 12;
                canvas.stripeGap = (canvas.pulse + 12) / 3;
                canvas.tmpY = 0;
                while (canvas.tmpY < (canvas.screenHeight + canvas.stripeSize + canvas.stripeGap) / (canvas.stripeSize + canvas.stripeGap) + 1) {
                    canvas.loopIndex = 0;
                    while (canvas.loopIndex < (canvas.screenWidth + canvas.stripeSize + canvas.stripeGap) / (canvas.stripeSize + canvas.stripeGap) + 1) {
                        gfx.setColor(0, 68, 8);
                        gfx.drawRect(canvas.loopIndex * (canvas.stripeSize + canvas.stripeGap), canvas.tmpY * (canvas.stripeSize + canvas.stripeGap), canvas.stripeSize, canvas.stripeSize);
                        // On every other cell (column minus row even, which also holds for
                        // negative differences) a second square sits half a pitch up and left, 2
                        // px higher while pulse rises and 2 px lower while it falls, with short
                        // diagonals rising from its top corners.
                        if ((canvas.loopIndex - canvas.tmpY) % 2 == 0) {
                            gfx.setColor(0, 47, 97);
                            gfx.drawRect(canvas.loopIndex * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2, canvas.tmpY * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 - (canvas.pulseDelta << 1), canvas.stripeSize, canvas.stripeSize);
                            gfx.setColor(91, 55, 20);
                            gfx.drawLine(canvas.loopIndex * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2, canvas.tmpY * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 - (canvas.pulseDelta << 1), canvas.loopIndex * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 - canvas.stripeGap, canvas.tmpY * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 - (canvas.pulseDelta << 1) - canvas.stripeGap);
                            gfx.drawLine(canvas.loopIndex * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 + canvas.stripeSize, canvas.tmpY * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 - (canvas.pulseDelta << 1), canvas.loopIndex * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 + canvas.stripeGap + canvas.stripeSize, canvas.tmpY * (canvas.stripeSize + canvas.stripeGap) - (canvas.stripeSize + canvas.stripeGap) / 2 - canvas.stripeGap - (canvas.pulseDelta << 1));
                        }
                        canvas.loopIndex++;
                    }
                    canvas.tmpY++;
                }

                Graphics gfx2 = graphics;
                MainCanvas canvas1 = this;
                // maxLabelWidth writes loopIndex, so both widths are taken before the row loop
                // resets it; the box fits the widest label plus the widest ON/OFF value with 15 px
                // padding each side.
                int labelWidth = canvas1.maxLabelWidth(optionLabels);
                int boxWidth = canvas1.maxLabelWidth(onOffLabels) + labelWidth + 30;
                int boxHeight = canvas1.fontHeight + 8;
                int rowY = 60;
                int boxX = canvas1.screenWidth / 2 - boxWidth / 2;

                gfx2.setColor(canvas1.pulse * 3, 255, canvas1.pulse * 3);
                gfx2.drawString(dialogLabels[4], canvas1.screenWidth / 2 - canvas1.font.stringWidth(dialogLabels[4]) / 2, 4, Graphics.TOP | Graphics.LEFT);
                // Bars above and below the title widen with pulse, from 42 px at pulse 1 to 160 px
                // at pulse 60.
                gfx2.fillRect(canvas1.screenWidth / 2 - canvas1.pulse - 20, 1, (canvas1.pulse << 1) + 40, 2);
                gfx2.fillRect(canvas1.screenWidth / 2 - canvas1.pulse - 20, 4 + canvas1.fontHeight + 2, (canvas1.pulse << 1) + 40, 2);

                canvas1.loopIndex = 0;
                while (canvas1.loopIndex < optionLabels.length) {
                    // The highlighted row's corner rounding follows pulse.
                    if (canvas1.loopIndex == canvas1.optionCursor) {
                        gfx2.setColor(160 - (canvas1.pulse << 1), (canvas1.pulse << 1) + 20, (canvas1.pulse << 1) + 20);
                        gfx2.fillRoundRect(boxX, rowY, boxWidth, boxHeight, canvas1.pulse, canvas1.pulse);
                        gfx2.setColor(15 + (canvas1.pulse << 2), 255 - (canvas1.pulse << 2), 0);
                        gfx2.drawRoundRect(boxX - 1, rowY, boxWidth + 1, boxHeight, canvas1.pulse, canvas1.pulse);
                    }
                    if (canvas1.loopIndex == canvas1.optionCursor) gfx2.setColor(255, 255, canvas1.pulse * 3);
                    else gfx2.setColor(canvas1.pulse * 3, 0, 255);

                    gfx2.drawString(optionLabels[canvas1.loopIndex], boxX + 15, rowY + 4, Graphics.TOP | Graphics.LEFT);
                    // Rows 0 and 1 show ON or OFF from optionStates; row 2 shows the level name.
                    if (canvas1.loopIndex < 2) {
                        if (!canvas1.optionStates[canvas1.loopIndex])
                            gfx2.drawString(onOffLabels[0], boxX + 15 + labelWidth, rowY + 4, Graphics.TOP | Graphics.LEFT);
                        else
                            gfx2.drawString(onOffLabels[1], boxX + 15 + labelWidth, rowY + 4, Graphics.TOP | Graphics.LEFT);
                    }
                    if (canvas1.loopIndex == 2) {
                        // The level value is placed after the LEVEL label's own width rather than
                        // after labelWidth.
                        gfx2.drawString(dayNightLabels[canvas1.dayNightIndex], boxX + 15 + canvas1.font.stringWidth(optionLabels[2]), rowY + 4, Graphics.TOP | Graphics.LEFT);
                        // The notice under the level row blinks, showing on ticks 11 to 59 of each
                        // 60-tick cycle; rowY still holds the level row's top here.
                        if (canvas1.optionCursor == 2 && canvas1.tick > 10) {
                            BitmapFont.drawText(gfx2, introTexts[1], canvas1.screenWidth / 2 - introTexts[1].length * BitmapFont.charWidth / 2, rowY + boxHeight + (BitmapFont.charHeight << 1));
                            BitmapFont.drawText(gfx2, introTexts[2], canvas1.screenWidth / 2 - introTexts[2].length * BitmapFont.charWidth / 2, rowY + boxHeight + BitmapFont.charHeight * 3);
                        }
                    }
                    // Leaves 8 px between one box and the next.
                    rowY += boxHeight + 8;
                    canvas1.loopIndex++;
                }

                // Small ring with a dot in the bottom-left corner, in a pulsing colour.
                gfx2.setColor(255, canvas1.pulse * 3, 0);
                gfx2.drawArc(5, canvas1.screenHeight - 13, 7, 7, 0, 360);
                gfx2.fillRect(8, canvas1.screenHeight - 10, 2, 2);
                canvas1.drawPowerIcon(gfx2);
                break;
            }
            // frame4 steps every 6 ticks and frame2 every 30 ticks; they pick the sprite frames
            // drawn below.
            case 4: {
                if (tick % 6 == 0) frame4++;
                if (tick % 30 == 0) frame2++;
                if (frame4 == 4) frame4 = 0;
                if (frame2 == 2) frame2 = 0;

                // No clearScreen here: 80 bands of 4 px cover all 320 rows, green rising 2 per
                // band from 0 to 158 and blue following pulse.
                loopIndex = 0;
                while (loopIndex < screenHeight / 4) {
                    graphics.setColor(79, loopIndex << 1, pulse + 29);
                    graphics.fillRect(0, loopIndex << 2, screenWidth, 4);
                    loopIndex++;
                }

                loopIndex = 0;
                tmpY = 2;
                // Help lines are centred, starting at y 2 and spaced charHeight + 12 apart.
                while (loopIndex < helpTexts.length) {
                    BitmapFont.drawText(graphics, helpTexts[loopIndex], screenWidth / 2 - helpTexts[loopIndex].length * BitmapFont.charWidth / 2, tmpY);
                    loopIndex++;
                    tmpY += BitmapFont.charHeight + 12;
                }

                // Sprite samples next to the help lines
                graphics.drawRegion(Assets.platform, 0, 16 * frame2, 64, 16, 0, 22, 64, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(Assets.spring, 0, 0, 20, 26, 0, 60, 73, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(Assets.elastic, 0, 0, 30, 16, 0, 23, 83, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(Assets.helix, 0, 16 * frame4, 24, 16, 0, 26, 105, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(Assets.coin, 16 * frame4, 0, 16, 16, 0, 44, 128, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(Assets.powerup, 14 * frame4, 0, 14, 14, 0, 61, 153, Graphics.TOP | Graphics.LEFT);
                // The enemy sample is mirrored (transform 2); the other samples are drawn
                // unchanged.
                graphics.drawRegion(Assets.enemy, 30 * frame4, 0, 30, 30, 2, 16, 166, Graphics.TOP | Graphics.LEFT);
                drawPowerIcon(graphics);
                break;
            }
            case 5: {
                // About screen
                clearScreen(graphics);

                graphics.setColor(131 - (pulse << 1), (pulse << 1) + 31, 91);
                // Concentric rectangles around the screen centre
                loopIndex = screenWidth / 2 - 1;
                // Rectangles grow from the centre by pulse/2 + 3 per side each pass until the top
                // passes y 0; shift binds looser than minus, so each width is (screenWidth/2 - 1 -
                // loopIndex) doubled. At pulse 10 the step is 8 and 20 rectangles are drawn, the
                // first of zero size.
                tmpY = screenHeight / 2 - 1;
                while (tmpY >= 0) {
                    graphics.drawRect(loopIndex, tmpY, screenWidth / 2 - 1 - loopIndex << 1, screenHeight / 2 - 1 - tmpY << 1);
                    loopIndex -= pulse / 2 + 3;
                    tmpY -= pulse / 2 + 3;
                }

                loopIndex = 0;
                while (loopIndex < aboutTexts.length) {
                    // Line i is drawn at (i + 1)*(charHeight + 2), leaving the top row free.
                    BitmapFont.drawText(graphics, aboutTexts[loopIndex], screenWidth / 2 - aboutTexts[loopIndex].length * BitmapFont.charWidth / 2, (loopIndex + 1) * (BitmapFont.charHeight + 2));
                    loopIndex++;
                }

                graphics.setColor(255, pulse << 2, 0);
                // These two bars frame the first about line, ending just above its top at
                // charHeight+2 and starting at its bottom, widening with pulse.
                graphics.fillRect(screenWidth / 2 - pulse - 60, BitmapFont.charHeight - 2, (pulse << 1) + 120, 2);
                graphics.fillRect(screenWidth / 2 - pulse - 60, (BitmapFont.charHeight << 1) + 2, (pulse << 1) + 120, 2);
                drawPowerIcon(graphics);
                break;
            }
            case 6: {
                // Exit confirmation dialog
                clearScreen(graphics);

                graphics.setColor(pulse << 1, pulse, 91 - pulse);
                loopIndex = 0;
                // Each line joins points whose x + y equals loopIndex, plus a mirrored set on the
                // right; the largest such sum on screen is 239 + 319 = 558, so running to width
                // plus height covers the whole screen.
                while (loopIndex <= screenHeight + screenWidth) {
                    graphics.drawLine(loopIndex, 0, 0, loopIndex);
                    graphics.drawLine(screenWidth - loopIndex, 0, screenWidth, loopIndex);
                    loopIndex += pulse / 4 + 8;
                }

                graphics.setColor(9, 109, 7 + (pulse << 2));
                // Bottom strip 1.5 font heights tall; the two choices start a quarter font height
                // below its top.
                graphics.fillRect(0, screenHeight - (fontHeight + fontHeight / 2), screenWidth, fontHeight + fontHeight / 2);

                // The heading gets a new random colour every frame.
                graphics.setColor(Assets.randomInt(256), Assets.randomInt(256), Assets.randomInt(256));
                graphics.drawString(dialogLabels[3], screenWidth / 2 - font.stringWidth(dialogLabels[3]) / 2, screenHeight / 2 - fontHeight / 2 - (fontHeight << 1), Graphics.TOP | Graphics.LEFT);

                graphics.setColor(255, pulse << 2, 255);
                graphics.drawString(dialogLabels[2], screenWidth / 2 - font.stringWidth(dialogLabels[2]) / 2, screenHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(255, 255, 0);
                graphics.drawString(dialogLabels[0], 2, screenHeight - (fontHeight + fontHeight / 2 / 2), Graphics.TOP | Graphics.LEFT);
                graphics.drawString(dialogLabels[1], screenWidth - font.stringWidth(dialogLabels[1]) - 2, screenHeight - (fontHeight + fontHeight / 2 / 2), Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only states that wait for input react; during the intro and the reveal (states -1 and 0) a
     * key changes nothing but gameAction.
     */
    public final void keyPressed(int keyCode) {
        gameAction = getGameAction(keyCode);
        switch (state) {
            case 1:
                switch (gameAction) {
                    // UP and DOWN wrap around the five items and restart the transition at step 0,
                    // remembering the old row for its closing bar.
                    case Canvas.UP:
                        previousCursor = menuCursor;
                        menuCursor = previousCursor == 0 ? menuCount - 1 : previousCursor - 1;
                        state = 2;
                        animStep = 0;
                        break;
                    case Canvas.DOWN:
                        previousCursor = menuCursor;
                        menuCursor = previousCursor == menuCount - 1 ? 0 : previousCursor + 1;
                        state = 2;
                        animStep = 0;
                        break;
                    case Canvas.FIRE:
                        // PLAY stops the frame thread and returns all star slots to idle before
                        // the game screen is shown, so the star field starts empty when the menu
                        // comes back.
                        if (menuCursor == 0) {
                            gameStarted = true;
                            stopLoop();
                            loopIndex = 0;
                            while (loopIndex < 127) {
                                particleSize[loopIndex] = 0;
                                particleRadius[loopIndex] = 0;
                                loopIndex++;
                            }
                            midlet.showGame();
                        } else if (menuCursor == 1) state = 3;
                        else if (menuCursor == 2) state = 4;
                        else if (menuCursor == 3) state = 5;
                        else if (menuCursor == 4) state = 6;
                        break;
                    default:
                        break;
                }
                break;
            // During a transition, UP or DOWN restarts it from the current row; FIRE is ignored
            // until the transition ends.
            case 2:
                if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                    previousCursor = menuCursor;
                    animStep = 0;
                    if (gameAction == Canvas.UP) menuCursor = previousCursor == 0 ? menuCount - 1 : previousCursor - 1;
                    else if (gameAction == Canvas.DOWN) menuCursor = previousCursor == menuCount - 1 ? 0 : previousCursor + 1;
                }
                break;
            case 3:
                switch (gameAction) {
                    case Canvas.UP:
                        optionCursor = optionCursor == 0 ? optionLabels.length - 1 : optionCursor - 1;
                        break;
                    case Canvas.DOWN:
                        optionCursor = optionCursor == optionLabels.length - 1 ? 0 : optionCursor + 1;
                        break;
                    case Canvas.FIRE:
                        toggleOption();
                        break;
                    default:
                        break;
                }
                // Raw key codes are checked besides the game action: -6 also toggles the current
                // option, and -7 goes straight back to the idle menu with the cursor on the first
                // row.
                if (keyCode == -6) toggleOption();
                if (keyCode == -7) {
                    optionCursor = 0;
                    state = 1;
                }
                break;
            case 4:
                // Help and about both leave on either raw code -6 or -7.
                if (keyCode == -7 || keyCode == -6) state = 1;
                break;
            case 5:
                if (keyCode == -7 || keyCode == -6) state = 1;
                break;
            case 6:
                // -7 returns to the menu; -6 asks the MIDlet to destroy itself, and a
                // MIDletStateChangeException is caught and ignored, leaving the dialog shown.
                if (keyCode == -7) state = 1;
                else if (keyCode == -6) {
                    try {
                        midlet.destroyApp(true);
                    } catch (MIDletStateChangeException ex) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Row 0 flips sound, passes the new setting to SoundManager and plays sound 0; row 1 flips
     * vibration and vibrates only when switched on; row 2 steps dayNightIndex, wrapping past the
     * last label to 0.
     */
    private void toggleOption() {
        if (optionCursor == 0) {
            optionStates[optionCursor] = !optionStates[optionCursor];
            SoundManager.setEnabled(optionStates[optionCursor]);
            SoundManager.play(0);
        } else if (optionCursor == 1) {
            optionStates[optionCursor] = !optionStates[optionCursor];
            if (optionStates[optionCursor]) Jumpy.vibrate(120);
        } else if (optionCursor == 2) {
            if (++dayNightIndex >= dayNightLabels.length) dayNightIndex = 0;
        }
    }

    /**
     * Resets the clip to the full screen before filling, so a clip narrowed by a helper cannot
     * limit the clear.
     */
    private void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Idle slots wake with a 1-in-24 chance per frame at a random angle; active ones spiral out
     * from the screen centre, the angle growing 2 degrees and the radius by the current size each
     * frame, drawn as randomly coloured squares.
     */
    private void drawStars(Graphics graphics) {
        loopIndex = 0;
        while (loopIndex < 126) {
            if (particleSize[loopIndex] == 0) {
                if (Assets.randomInt(24) == 0) {
                    particleSize[loopIndex] = 1;
                    particleAngle[loopIndex] = (short) Assets.randomInt(360);
                }
            } else {
                // Size, and with it speed, grows with distance: radius 0 to 24 takes 24 frames at
                // 1 px, 24 to 48 takes 12 frames at 2 px. The last band stops at 200, the distance
                // from the centre to a corner of the 240x320 screen.
                if (particleRadius[loopIndex] < 24) particleSize[loopIndex] = 1;
                else if (particleRadius[loopIndex] < 48) particleSize[loopIndex] = 2;
                else if (particleRadius[loopIndex] < 80) particleSize[loopIndex] = 3;
                else if (particleRadius[loopIndex] < 120) particleSize[loopIndex] = 4;
                else if (particleRadius[loopIndex] < 144) particleSize[loopIndex] = 5;
                else if (particleRadius[loopIndex] < 168) particleSize[loopIndex] = 6;
                else if (particleRadius[loopIndex] < 200) particleSize[loopIndex] = 7;
                particleX[loopIndex] = (short) (particleRadius[loopIndex] * Math.cos(Math.toRadians(particleAngle[loopIndex])) + screenWidth / 2);
                particleY[loopIndex] = (short) (particleRadius[loopIndex] * Math.sin(Math.toRadians(particleAngle[loopIndex])) + screenHeight / 2);
                graphics.setColor(Assets.randomInt(256), Assets.randomInt(256), Assets.randomInt(256));
                graphics.fillRect(particleX[loopIndex], particleY[loopIndex], particleSize[loopIndex], particleSize[loopIndex]);
                particleAngle[loopIndex] += 2;
                particleRadius[loopIndex] += particleSize[loopIndex];
                // 358 + 2 = 360 exceeds 359 and wraps to 0.
                if (particleAngle[loopIndex] > 359) particleAngle[loopIndex] = 0;
                // Once the square is fully off screen the slot restarts at the centre with size 1;
                // a woken slot never goes idle again here.
                if (particleY[loopIndex] > screenHeight + particleSize[loopIndex] || particleY[loopIndex] + particleSize[loopIndex] < 0 || particleX[loopIndex] > screenWidth + particleSize[loopIndex] || particleX[loopIndex] + particleSize[loopIndex] < 0) {
                    particleSize[loopIndex] = 1;
                    particleAngle[loopIndex] = (short) Assets.randomInt(360);
                    particleRadius[loopIndex] = 0;
                }
            }
            loopIndex++;
        }
    }

    /**
     * Outlines each row, cyan for the selected one and blue for the rest, with its bitmap label
     * centred; each row's clip keeps the label inside its box, and the full-screen clip is
     * restored at the end.
     */
    private void drawMenu(Graphics graphics) {
        loopIndex = 0;
        while (loopIndex < menuCount) {
            if (loopIndex != menuCursor) graphics.setColor(0, 0, 255);
            else graphics.setColor(0, 255, 255);
            graphics.setClip(menuX, menuY + rowSpacing * loopIndex, itemWidth + 1, itemHeight + 1);
            graphics.drawRect(menuX, menuY + rowSpacing * loopIndex, itemWidth, itemHeight);
            BitmapFont.drawText(graphics, menuTexts[loopIndex], screenWidth / 2 - BitmapFont.charWidth * menuTexts[loopIndex].length / 2, menuY + rowSpacing * loopIndex + itemHeight / 2 - BitmapFont.charHeight / 2);
            loopIndex++;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Writes the selected label in the system font over the row's fill, in a random light colour
     * (each channel 128 to 255) every frame, with bitmap glyphs 62 and 60 at its sides swinging
     * outward by pulse/6 (0 to 10 px); it writes loopIndex and tmpY.
     */
    private void drawMenuItem(Graphics graphics, int index) {
        loopIndex = screenWidth / 2 - font.stringWidth(menuLabels[index]) / 2;
        // Text top that centres the system font vertically in the row.
        tmpY = menuY + rowSpacing * index + itemHeight / 2 - fontHeight / 2;
        graphics.setColor(Assets.randomRange(128, 255), Assets.randomRange(128, 255), Assets.randomRange(128, 255));
        BitmapFont.drawChar(graphics, 62, loopIndex - pulse / 6 - 10, tmpY + itemHeight / 2 - BitmapFont.charHeight / 2);
        BitmapFont.drawChar(graphics, 60, loopIndex + pulse / 6 + font.stringWidth(menuLabels[index]), tmpY + itemHeight / 2 - BitmapFont.charHeight / 2);
        graphics.drawString(menuLabels[index], loopIndex, tmpY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the selected row with a band as wide as the label, centred in the box, plus
     * step*pixelScale on each side; the clip keeps it inside the outline's left and right edges
     * and below its top, so the outline still shows once the band spans the row.
     */
    private void drawRevealedItem(Graphics graphics, int index, int step) {
        loopIndex = font.stringWidth(menuLabels[index]);
        tmpY = menuX + itemWidth / 2 - loopIndex / 2;
        int rowY = menuY + rowSpacing * index;
        if (step < animLimit) setPaletteColor(graphics, step);
        else graphics.setColor(pulse * 3, 79, 7);
        graphics.setClip(menuX + 1, rowY + 1, itemWidth - 1, itemHeight);
        graphics.fillRect(tmpY, rowY, loopIndex, itemHeight);
        graphics.fillRect(tmpY - step * pixelScale, rowY, step * pixelScale, itemHeight);
        graphics.fillRect(tmpY + loopIndex, rowY, step * pixelScale, itemHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills from x + step*pixelScale to the mirrored point on the right, keeping the bar centred;
     * with x = menuX and itemWidth 140, step 10 leaves 140 - 80 = 60 px. A width of zero or less
     * draws nothing, which ends the bar.
     */
    private void drawRevealedBar(Graphics graphics, int index, int step, int x) {
        setPaletteColor(graphics, step);
        graphics.fillRect(x + step * pixelScale, menuY + rowSpacing * index, itemWidth - 2 * (x - menuX) - (step * pixelScale << 1), itemHeight);
    }

    /**
     * Width is the widest menu label plus 80 px, capped at screenWidth, and height the font height
     * plus 2, returned as {width, height}; writes loopIndex.
     */
    private int[] computeMenuSize() {
        int[] result = new int[2];
        int[] widths = new int[menuLabels.length];
        loopIndex = 0;
        while (loopIndex < widths.length) {
            widths[loopIndex] = font.stringWidth(menuLabels[loopIndex]);
            loopIndex++;
        }
        int maxWidth = widths[0];
        loopIndex = 1;
        while (loopIndex < widths.length) {
            if (widths[loopIndex] > maxWidth) maxWidth = widths[loopIndex];
            loopIndex++;
        }
        int menuWidth = 80 + maxWidth;
        int menuHeight = 2 + fontHeight;
        if (menuWidth > screenWidth) menuWidth = screenWidth;
        result[0] = menuWidth;
        result[1] = menuHeight;
        return result;
    }

    /**
     * Returns the widest label in the system font; it starts from labels[0], so the array must not
     * be empty. Writes loopIndex.
     */
    private int maxLabelWidth(String[] labels) {
        int stringWidth = font.stringWidth(labels[0]);
        loopIndex = 1;
        while (loopIndex < labels.length) {
            if (font.stringWidth(labels[loopIndex]) > stringWidth) stringWidth = font.stringWidth(labels[loopIndex]);
            loopIndex++;
        }
        return stringWidth;
    }

    /**
     * Draws an open ring (286 of 360 degrees) with a small triangle at its gap in the bottom-right
     * corner; it grows by tick/20 (0 to 2 px) and its red channel by tick<<2 (0 to 236), so it
     * pulses once per 60-tick cycle. Writes tmpY.
     */
    private void drawPowerIcon(Graphics graphics) {
        graphics.setColor(tick << 2, 255, 0);
        tmpY = tick / 20;
        graphics.drawArc(screenWidth - 15 - tmpY, screenHeight - 15 - tmpY, 10 + tmpY, 10 + tmpY, 0, 286);
        graphics.drawLine(screenWidth - 9, screenHeight - 10 - tmpY, screenWidth - 1, screenHeight - 10 - tmpY);
        graphics.drawLine(screenWidth - 9, screenHeight - 10 - tmpY, screenWidth - 5, screenHeight - 6 - tmpY);
        graphics.drawLine(screenWidth - 1, screenHeight - 10 - tmpY, screenWidth - 5, screenHeight - 6 - tmpY);
    }

    private void drawBottomBanner(Graphics graphics) {
        // Title near the top, bobbing down with pulse; the two bird sprites at the edges move in
        // opposite directions, with birdY 168 the left one from 170 to 288 and the mirrored right
        // one from 286 to 168.
        graphics.drawImage(Assets.title, screenWidth / 2 - Assets.title.getWidth() / 2, 16 + pulse / 2, 20);
        graphics.drawRegion(Assets.actor, 0, 0, 32, 32, 0, 0, birdY + (pulse << 1), 20);
        graphics.drawRegion(Assets.actor, 0, 0, 32, 32, 2, screenWidth - 32, birdY + 120 + (-pulse << 1), 20);
    }

    /**
     * Eighteen-colour palette for reveal steps 0 to 17; any other index leaves the current colour
     * as it is, so a later step draws in whatever colour was set last.
     */
    private static void setPaletteColor(Graphics graphics, int index) {
        switch (index) {
            case 0:  graphics.setColor(115, 115, 115); break;
            case 1:  graphics.setColor(255, 255, 255); break;
            case 2:  graphics.setColor(249, 244, 0); break;
            case 3:  graphics.setColor(125, 198, 34); break;
            case 4:  graphics.setColor(0, 176, 59); break;
            case 5:  graphics.setColor(0, 159, 98); break;
            case 6:  graphics.setColor(0, 164, 158); break;
            case 7:  graphics.setColor(0, 178, 235); break;
            case 8:  graphics.setColor(0, 105, 179); break;
            case 9:  graphics.setColor(50, 67, 149); break;
            case 10: graphics.setColor(61, 17, 123); break;
            case 11: graphics.setColor(102, 9, 123); break;
            case 12: graphics.setColor(146, 0, 123); break;
            case 13: graphics.setColor(226, 0, 127); break;
            case 14: graphics.setColor(225, 0, 87); break;
            case 15: graphics.setColor(223, 0, 41); break;
            case 16: graphics.setColor(231, 101, 26); break;
            case 17: graphics.setColor(238, 156, 0); break;
            default: break;
        }
    }

    /**
     * Replays the menu reveal after a game; does nothing while the intro still runs, so the intro
     * is never cut short.
     */
    protected final void resetGame() {
        if (!introActive) {
            gameStarted = false;
            animStep = 0;
            state = 0;
        }
    }

    /**
     * Clearing both fields ends run() at its next loop check; used by hideNotify and by the PLAY
     * action.
     */
    private void stopLoop() {
        running = false;
        thread = null;
    }

    /**
     * Starts a fresh frame thread each time the canvas is shown; an older thread still sleeping
     * exits at its next check because it is no longer the stored thread.
     */
    public final void showNotify() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void hideNotify() {
        stopLoop();
    }

    /**
     * Frame loop aiming at 20 ms per frame: steps tick and pulse once the intro is over, requests
     * a repaint, then sleeps for whatever is left of the 20 ms, or not at all if the frame
     * overran.
     */
    public final void run() {
        while (running && thread == Thread.currentThread()) {
            frameStartTime = System.currentTimeMillis();
            if (!introActive) {
                tick++;
                if (tick == 60) tick = 0;
                pulse += pulseDelta;
                // Reversing at each end keeps pulse within 1 to 60; it reaches at most 61 before
                // the clamp, well within byte range.
                if (pulse <= 0) {
                    pulseDelta = (byte) (-pulseDelta);
                    pulse = 1;
                }
                if (pulse > 60) {
                    pulseDelta = (byte) (-pulseDelta);
                    pulse = 60;
                }
            }
            repaint();
            // A frame whose work took 7 ms sleeps for 13 ms.
            frameStartTime = 20L - (System.currentTimeMillis() - frameStartTime);
            try {
                Thread.sleep(frameStartTime < 0L ? 0L : frameStartTime);
            } catch (InterruptedException ex) {
            }
        }
    }
}
