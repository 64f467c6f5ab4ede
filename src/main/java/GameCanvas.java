import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
* The main canvas of the game.
* 
* The game has a simple state machine. The state is stored in the "state"
* variable. The state is only changed on the next frame after "screenState"
* is set to something other than -1; after the transition that variable is
* reset to -1.
* 
* States: 0 menu, 1 start of a challenge run, 2 throwing, 4 high scores,
* 5 options, 6 instructions, 7 about, 8 first logo, 9 result, 10 name entry,
* 11 second logo, -3 quit.
* 
* Each screen has its own update cycle (game logic), repaint cycle (drawing),
* and keypress cycle (handling buttons). Repaint calls can be forced by setting
* "needsRedraw" to true.
*/
public final class GameCanvas extends Canvas implements Runnable {

    /**
    * The state to change to on the next frame or -1 if no state change should
    * occur.
    */
    public int screenState = 8;

    /**
    * The current game state. This will not change until the next frame after
    * "screenState" is set to something other than -1.
    */
    public int state = -1;

    /**
    * The time at which the current state was entered.
    */
    public static long stateStartTime;

    /**
    * The raw key codes for each action, three per action (main key and two
    * alternates, 0 meaning none).
    */
    public static final int[] keyCodes = {
        2, 52, 0,
        5, 54, 0,
        1, 50, 0,
        6, 56, 0,
        20, 53, 0,
        21, 0, 0,
        22, 0, 0};

    /**
    * The string ids of the menu items.
    */
    public static short[] menuNames = TrackData.menuNames;

    /**
    * The screen state for each item in the menu.
    */
    public static short[] menuScreens = TrackData.menuScreens;

    /**
    * The screen bounds.
    */
    public static final int[] screenBounds = {0, 0, 176, 208};

    /**
    * Whether or not the game is paused.
    */
    public boolean paused = false;
    
    /**
    * Whether or not the attempt timer is stopped.
    */
    public boolean timerPaused = false;

    /**
    * The number of stages of an attempt.
    */
    public final int maxLaps = 5;

    /**
    * The index of the current attempt (0 to 2).
    */
    public int attempt = 0;

    /**
    * The scores of each attempt (-1 not yet thrown, -2 foul).
    */
    public final int[] attemptScores = new int[3];
    
    /**
    * The distances of each attempt.
    */
    public int[] attemptDistances = new int[3];
    
    /**
    * The distance, height and animation frame of the current frame.
    */
    public int[] attemptSnapshots = new int[3];

    /**
    * The time spent in each stage.
    */
    public long[] lapTimes = new long[maxLaps];
    
    /**
    * The time at which the timer of each stage was last started.
    */
    public long[] lapStartTimes = new long[maxLaps];

    /**
    * The current stage of the attempt.
    */
    public int lapCount = 0;

    /**
    * The distance at the end of each stage.
    */
    public int[] lapDistances = new int[maxLaps];
    
    /**
    * The speed at the end of each stage.
    */
    public int[] lapSpeeds = new int[maxLaps];

    public static final Font largeFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    public static final Font smallFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font scoreFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font titleFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static final Font listFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Size 0 is Font.SIZE_MEDIUM.
     */
    public static final Font boldSmallFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);
    
    public static final Font menuFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font plainFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public static final Font headingFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font labelFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font captionFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);

    public static final Font textFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public static final Font buttonFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font letterFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    public static final Font helpFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    /**
    * The height of the ground tile image.
    */
    public static final int textHeight = 
        Utils.getImage(3).getHeight();

    /**
    * The Y position of the track line.
    */
    public static final int groundY = 168 - textHeight / 2 - 1;

    /**
    * The width of the line image.
    */
    public static final int pictureWidth = 
        Utils.getImage(15).getWidth();

    /**
    * The height of the line image.
    */
    public static final int pictureHeight = 
        Utils.getImage(15).getHeight();

    /**
    * The offset used to place the line image.
    */
    public static final int pictureX = 
        pictureWidth - pictureHeight / 2;

    /**
    * The height of the ground image at the bottom.
    */
    public static final int bottomMargin = Utils.getImage(2).getHeight();

    /**
    * The height of the strip frame above the ground.
    */
    public static final int stripOffset = Utils.frameHeight(26);

    /**
    * The top of the content area below the title.
    */
    public static final int topMargin = 3 + titleFont.getHeight() + 3;

    /**
    * The bottom of the content area above the soft key labels.
    */
    public static final int bottomEdge = 208 - smallFont.getHeight() - 1;

    /**
    * The menu item selected before the last move.
    */
    public static int prevMenuItem = 1;

    /**
    * The selected menu item.
    */
    public static int menuItem = 1;

    /**
    * The option selected before the last move.
    */
    public static int prevMode = 0;

    /**
    * The selected option.
    */
    public static int mode = 0;

    /**
    * The name entry column before the last move.
    */
    public static int prevColumn = 0;

    /**
    * The name entry row before the last move.
    */
    public static int prevRow = 0;

    /**
    * The selected name entry column (0 to 6).
    */
    public static int column = 0;

    /**
    * The selected name entry row (0 to 4).
    */
    public static int row = 0;

    /**
    * The time the sound was last switched on/off.
    */
    public static long lastClickTime = Long.MIN_VALUE;

    /**
    * The state of the score submission shown on the result screen.
    */
    public static int resultState = 0;

    /**
    * The ranks of the high scores.
    */
    public final int[] highScoreRanks = new int[11];

    /**
    * The names of the high scores.
    */
    public final String[] highScoreNames = new String[11];

    private static final int maxCharacters = 6;
    
    /**
    * The values of the high scores.
    */
    public final int[] highScoreValues = new int[11];

    /**
    * Whether or not the user entered a name.
    */
    public boolean nameSaved = false;
    
    /**
    * The best score of the three attempts.
    */
    public int bestScore = 0;
    
    /**
    * Whether or not the end of the attempt sound was played.
    */
    public boolean bestChecked = false;
    
    /**
    * Whether or not the high scores were saved.
    */
    public boolean scoresSaved = true;

    /**
    * The single instance of the canvas.
    */
    public static final GameCanvas instance = new GameCanvas();

    /**
    * Whether or not initialization has been done in "paint".
    */
    public boolean initialized = false;

    /**
    * The unit appended to scores.
    */
    public static final String unitText = Utils.getString(24);

    /**
    * Whether or not to redraw the screen.
    */
    public boolean needsRedraw = true;

    /**
    * Whether or not up is held.
    */
    public boolean upHeld = false;
    
    /**
    * Whether or not down is held.
    */
    public boolean downHeld = false;
    
    /**
    * Whether or not left is held.
    */
    public boolean leftHeld = false;
    
    /**
    * Whether or not right is held.
    */
    public boolean rightHeld = false;

    /**
    * The time the name entry selection last moved.
    */
    public long lastKeyTime = Long.MIN_VALUE;

    /**
    * The text layout of the instructions screen.
    */
    public short[] instructionsLayout;
    
    /**
    * Whether or not the current run was started as a challenge.
    */
    public boolean challengeMode = false;

    /**
    * The kind of run whose score is being sent (1 challenge, 0 other).
    */
    public int savedState = 0;

    public int stepCount = 0;

    public static int highlightRow = 0;
    public static int animFrame = 1;
    public static boolean firstDraw = true;

    public Image logoImage;
    public Image logo2Image;

    /**
    * The name when the name entry screen was entered.
    */
    public String savedName;

    public int counter = 0;
    public int tick = 0;
    public int frame = 0;
    public int[] history = new int[200];
    public int historyIndex = 0;

    /**
    * The text layouts of the result screen.
    */
    public short[] resultLayout;
    public short[] challengeResultLayout;

    public static int dotPhase = 0;

    /**
     * Compares against the main key and both alternates.
     */
    public static final boolean matchesKey(final int ourKey, final int otherKey) {
        return matchesKeyOrAlt(ourKey, otherKey, true);
    }

    public static final boolean matchesKeyOrAlt(final int ourKey, final int otherKey, final boolean withAlts) {
        // Check if the keys match (the main key).
        final int offset = otherKey * 3;
        if (keyCodes[offset] == ourKey)
            return true;

        // Check if an alt key matches.
        if (withAlts) {
            if (keyCodes[offset + 1] == ourKey ||
                keyCodes[offset + 2] == ourKey) {
                return true;
            }
        }
        return false;
    }

    private GameCanvas() {
        // The box height is rounded down to a multiple of 140, the scroll step. With 170 pixels
        // available it becomes 140.
        resultLayout = Utils.layoutText(Utils.getString(32), textFont,
            Utils.makeBounds(12, topMargin, 164, topMargin +
            (bottomEdge - topMargin) / 140 * 140));
        challengeResultLayout = Utils.layoutText(Utils.getString(35), textFont,
            Utils.makeBounds(12, topMargin, 164, topMargin +
            (bottomEdge - topMargin) / 140 * 140));

        // Start the thread that will do all of the work.
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
    * Called when this canvas is about to be shown.
    */
    public void showNotify() {
        if (Utils.loading) {
            instance.resumeGame();
        }
    }

    /**
    * Called when this canvas is about to be hidden.
    */
    public void hideNotify() {
        pauseGame();
    }

    /**
    * The method which pauses the game.
    */
    public final void pauseGame() {
        if (!paused) {
            needsRedraw = true;
            SoundManager.stop();
            paused = true;
            // Only the throwing state has a running timer. Stopping it keeps the paused time out
            // of the distances.
            if (state == 2) {
                pauseTimer(Utils.currentTime());
            }
        }
    }

    /**
    * The method which resumes the game.
    */
    public final void resumeGame() {
        if (paused) {
            needsRedraw = true;
            paused = false;
            if (state == 2) {
                resumeTimer(Utils.currentTime());
            }
        }
    }
    
    /**
    * Ends the current stage and starts the next one, or starts the next
    * attempt when the last stage is over.
    */
    public final void recordLap(long time) {
        if (lapCount != 1) {
            attemptSnapshots[2] = 0;
        }
        // Stages run 0 to 4. Stage 4 is the result of one attempt and is left only through the
        // else branch.
        if (lapCount < maxLaps - 1) {
            pauseTimer(time);
            if (lapCount == 0) {
                // Stage 0 is the wait before the run-up, and its time is dropped so the clock
                // starts at stage 1.
                lapTimes[lapCount] = 0L;
                lapStartTimes[lapCount] = 0L;
            }
            // These are read before lapCount moves, so they describe the stage that is ending.
            // Stage 2's values become the launch distance and launch speed used by the flight
            // formulas.
            lapDistances[lapCount] = computeDistance(time);
            lapSpeeds[lapCount] = computeSpeed(time);
            lapCount++;
            // Carries the total forward so the new stage continues from it. Every other method
            // relies on lapTimes being cumulative.
            lapTimes[lapCount] = lapTimes[lapCount - 1];

            switch (lapCount) {
                // This case is reached when the flight stage (3) ends and the attempt's result
                // stage (4) begins.
                case maxLaps - 1:
                    // The score is the distance beyond 720, 30 per unit,
                    // in hundredths.
                    if (attemptScores[attempt] == -1) {
                        // Example: a landing distance of 1020 gives (1020 - 720) * 100 / 30 =
                        // 1000, shown as 10.00. A foul already stored as -2 is kept.
                        attemptScores[attempt] =
                            Math.max(0, attemptSnapshots[0] - 720) * 100 / 30;
                    }

                    // Check for a new highscore.
                    if (attempt == 2) {
                        bestScore = 0;
                        for (int i = 0; i < 3; i++) {
                            bestScore = Math.max(bestScore, attemptScores[i]);
                        }
                        if (bestScore > highScoreValues[0]) {
                            highScoreRanks[0] = -1;
                            highScoreValues[0] = (short) bestScore;
                        }
                    }
                    bestChecked = false;
                    break;
                default:
                    break;
            }
            resumeTimer(time);

        } else if (attempt < 3) {
            // A press on the result stage starts the next attempt. handleThrowKey keeps this from
            // happening after the third attempt.
            attempt++;
            restartAttempt();
        }
    }

    /**
    * Called when a keyboard button has been pushed.
    * @param key The key code.
    */
    public void keyPressed(int key) {
        // While paused, only actions 4 and 5 do anything, and all they do is resume.
        if (paused) {
            if (matchesKey(key, 5) ||
                matchesKey(key, 4)) {
                resumeGame();
            }
            return;
        }

        // '*' switches the sound on/off.
        if (key == 42) {
            SoundManager.setEnabled(!SoundManager.enabled);
            if (instance.state != 8)
                SoundManager.stop();
        }
        // A press clears the opposite flag, while a release clears only its own.
        if (matchesKey(key, 2)) {
            upHeld = true;
            downHeld = false;
        } else if (matchesKey(key, 3)) {
            downHeld = true;
            upHeld = false;
        } else if (matchesKey(key, 0)) {
            leftHeld = true;
            rightHeld = false;
        } else if (matchesKey(key, 1)) {
            rightHeld = true;
            leftHeld = false;
        }
        if (state == 0) {
            handleMenuKey(key);
        } else if (state == 2) {
            handleThrowKey(key);
        } else if (state == 9) {
            handleResultKey(key);
        } else if (state == 4) {
            handleHighScoresKey(key);
        } else if (state == 5) {
            handleOptionsKey(key);
        } else if (state == 6) {
            handleHelpKey(key);
        } else if (state == 7) {
            handleAboutKey(key);
        } else if (state == 10) {
            handleNameKey(key);
        }
    }

    /**
    * Handles a key on the menu.
    * @param key The key code.
    */
    public void handleMenuKey(int key) {
        if (matchesKey(key, 2)) {
            prevMenuItem = menuItem;
            if (menuItem > 0) {
                menuItem--;
            } else {
                menuItem = menuNames.length - 1;
            }

        } else if (matchesKey(key, 3)) {
            prevMenuItem = menuItem;
            if (menuItem < menuNames.length - 1) {
                menuItem++;
            } else {
                menuItem = 0;
            }

        } else if (matchesKey(key, 4) |
            matchesKey(key, 5)) {
            // menuScreens maps each menu item to a screen state, so it must be as long as
            // menuNames.
            screenState = menuScreens[menuItem];
            SoundManager.selectSound.play();

        } 
        if (prevMenuItem != menuItem) {
            needsRedraw = true;
        }
    }

    /**
    * Handles a key while throwing.
    * @param key The key code.
    */
    public void handleThrowKey(int key) {
        if (matchesKey(key, 6)) {
            // Leaving after the third attempt's result saves the scores. Leaving earlier returns
            // to the menu without saving.
            if (lapCount == maxLaps - 1 && attempt == 2) {
                saveHighScores();
                if (challengeMode) {
                    screenState = 9;
                } else {
                    screenState = 4;
                }
            } else {
                screenState = 0;
            }
        }
        // The 300 ms guard ignores a key still held from the screen that started the run. No key
        // advances stage 3; the flight ends by itself in updateThrow.
        if (Utils.currentTime() - stateStartTime > 300L && (
            matchesKey(key, 4) ||
            matchesKey(key, 5)) && lapCount != 3) {
            // On the result stage a press starts the next attempt, but never after the third. It
            // also only works once 500 ms have passed since landing.
            if (lapCount == maxLaps - 1) {
                if (attempt >= 2) {
                    return;
                }
                long time = Utils.currentTime();
                if (lapTime(4, time) - lapTime(3, time) < 500L) {
                    return;
                }
            }
            recordLap(Utils.currentTime());
        }
    }

    /**
    * Handles a key on the result screen.
    * @param key The key code.
    */
    public void handleResultKey(int key) {
        if (resultState != 0 && matchesKey(key, 5)) {
            screenState = 9;
        }
        // Back is ignored for the first 20 s while resultState is 0. drawResult shows the back
        // label under the same condition.
        if ((resultState != 0 ||
            Utils.currentTime() - stateStartTime > 20000L) &&
            matchesKey(key, 6)) {
            if (challengeMode) {
                screenState = 0;
            } else {
                screenState = 4;
            }
        }
    }

    /**
    * Handles a key on the high scores screen.
    * @param key The key code.
    */
    public void handleHighScoresKey(int key) {
        if (matchesKey(key, 6)) {
            screenState = 0;
        }
        if (matchesKey(key, 5)) {
            screenState = 9;
        }
        if (matchesKey(key, 2) |
            matchesKey(key, 0)) {
            // highlightRow runs 0 to 5. Rows 1 to 5 of the list then show entries up to 5 + 5 =
            // 10, the last of the 11.
            if (highlightRow > 0) {
                highlightRow--;
            }
            needsRedraw = true;
        }
        if (matchesKey(key, 3) |
            matchesKey(key, 1)) {
            if (highlightRow < 5) {
                highlightRow++;
            }
            needsRedraw = true;
        }
    }

    /**
    * Handles a key on the name entry screen.
    * @param key The key code.
    */
    public void handleNameKey(int key) {
        if (matchesKey(key, 6)) {
            // Only a changed name is saved. enterScreen stored the previous name in savedName when
            // this screen was entered.
            if (!this.highScoreNames[0].equals(savedName)) {
                nameSaved = true;
                saveHighScores();
            }
            screenState = 5;
            SoundManager.selectSound.play();
        }

        if (matchesKey(key, 0)) {
            prevColumn = column;
            if (column > 0)
                column--;
            else
                column = 6;
        } else if (matchesKey(key, 1)) {
            prevColumn = column;
            if (column < 6)
                column++;
            else
                column = 0;
        } else if (matchesKey(key, 2)) {
            prevRow = row;
            if (row > 0)
                row--;
            else
                row = 4;
        } else if (matchesKey(key, 3)) {
            prevRow = row;
            if (row < 4)
                row++;
            else
                row = 0;
        } else if (matchesKey(key, 4) |
            matchesKey(key, 5)) {
            final String keys = Utils.getString(46);
            // The grid is 7 cells wide and 5 high. column picks the place in a line (0 to 6) and
            // row picks the line (0 to 4). So column 3, row 2 is cell 17, and the last cell,
            // column 6, row 4, is 34. drawNameEntry reads all 35 characters of string 46.
            int cell = column + row * 7;
            // The last cell of the grid erases a character.
            if (cell == 34) {
                if (highScoreNames[0].length() > 0) {
                    needsRedraw = true;
                    highScoreNames[0] = highScoreNames[0].substring(0, this.highScoreNames[0].length() - 1);
                }
            } else {
                // Names are capped at maxCharacters, 6.
                if (highScoreNames[0].length() < maxCharacters) {
                    needsRedraw = true;
                    highScoreNames[0] = (highScoreNames[0]) + keys.charAt(cell);
                }
            }
        }

        // If backspace is pressed, erase the previous character.
        if (key == -8 && this.highScoreNames[0].length() > 0) {
            needsRedraw = true;
            highScoreNames[0] = highScoreNames[0].substring(0, highScoreNames[0].length() - 1);
        }

        if (column != prevColumn || row != prevRow) {
            needsRedraw = true;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
    * Handles a key on the options screen.
    * @param key The key code.
    */
    public void handleOptionsKey(int key) {
        if (matchesKey(key, 6)) {
            screenState = 0;
        }

        if (matchesKey(key, 2)) {
            prevMode = mode;
            if (mode > 0)
                mode--;
            else
                mode = 1;
        } else if (matchesKey(key, 3)) {
            prevMode = mode;
            if (mode < 1)
                mode++;
            else
                mode = 0;
        } else if (matchesKey(key, 4) |
            matchesKey(key, 5) |
            matchesKey(key, 0) |
            matchesKey(key, 1)) {
            // Mode 0 is the sound switch, and mode 1 opens name entry (state 10).
            if (mode == 0) {
                SoundManager.setEnabled(!SoundManager.enabled);
                if (instance.state != 8)
                    SoundManager.stop();
                SoundManager.selectSound.play();
            } else {
                screenState = 10;
            }
        }
        if (prevMode != mode) {
            needsRedraw = true;
        }
    }

    /**
    * Handles a key on the instructions screen.
    * @param key The key code.
    */
    public void handleHelpKey(int key) {
        if (matchesKey(key, 6)) {
            screenState = 0;
        }
    }

    /**
    * Handles a key on the about screen.
    * @param key The key code.
    */
    public void handleAboutKey(int key) {
        if (matchesKey(key, 6)) {
            screenState = 0;
        }
    }

    /**
    * Called when a keyboard button has been released.
    * @param key The key code.
    */
    public void keyReleased(int key) {
        if (matchesKey(key, 2)) {
            upHeld = false;
        } else if (matchesKey(key, 3)) {
            downHeld = false;
        } else if (matchesKey(key, 0)) {
            leftHeld = false;
        } else if (matchesKey(key, 1)) {
            rightHeld = false;
        }
    }

    public final void drawScreen(Graphics g, long time) {
        if (state == 0) {
            drawMenu(g, time);
        } else if (state == 2) {
            drawThrow(g, time);
        } else if (state == 9) {
            drawResult(g, time);
        } else if (state == 4) {
            drawHighScores(g, time);
        } else if (state == 5) {
            drawOptions(g, time);
        } else if (state == 6) {
            drawInstructions(g, time);
        } else if (state == 7) {
            drawAbout(g, time);
        } else if (state == 10) {
            drawNameEntry(g, time);
        } else if (state == 8) {
                try {
                    // logo2 is loaded together with the first logo. If either file cannot be read,
                    // the screen stays undrawn.
                    if (logo2Image == null) {
                        logo2Image = Image.createImage("/logo2.png");
                    }
                    if (logoImage == null) {
                        logoImage = Image.createImage("/logo.png");
                    }
                    Utils.setClip(g, screenBounds);
                    g.drawImage(logoImage, 0, 0, 0);
                } catch (IOException e) {
                }
        } else if (state == 11) {
            try {
                    if (logo2Image == null) {
                        logo2Image = Image.createImage("/logo2.png");
                    }
                    Utils.setClip(g, screenBounds);
                    g.drawImage(logo2Image, 0, 0, 0);
                } catch (IOException e) {
                }
        }
    }

    /**
    * Tiles the background image over the screen.
    * @param g The graphics object.
    */
    public final void drawBackground(Graphics g) {

        Image image = Utils.getImage(11);
        // The tiles cover the whole 176 x 208 screen, and the caller's clip limits what actually
        // changes.
        for (int y = 0; y < 208; y += image.getHeight()) {
            for (int x = 0; x < 176; x += image.getWidth()) {
                g.drawImage(image, x, y, 0);
            }
        }
    }

    /**
    * Runs the initialization on the first frame, switches states, updates
    * and draws the current screen.
    * @param g The graphics object.
    */
    public final void paint(Graphics g) {
            long time = Utils.currentTime();

        // screenState starts at 8, so the first paint only enters the logo state. Initialization
        // runs on the second paint, while the logo is showing.
        if (!initialized && screenState == -1) {
            initialized = true;
            loadSettings();
            loadHighScores();
            
            // The "%s" must be replaced before string 31 is laid out below, because the layout
            // measures the final text. Slot 13 is action 4's first alternate key.
            TrackData.strings[31] = Utils.replaceAll(TrackData.strings[31],
                "%s", instance.getKeyName(keyCodes[13]));
            
            instructionsLayout = Utils.layoutText(Utils.getString(31),
                helpFont, Utils.makeBounds(22,
                    topMargin + 10,
                    154,
                    topMargin + 10 + helpFont.getHeight() * 7));

            // Draw all of the images once so they are loaded in advance.
            Graphics tempG = Image.createImage(1, 1).getGraphics();
            for (int i = 0; i < Utils.images.length; i++) {
                tempG.drawImage(Utils.getImage(i), 0, 0, 0);
            }

            resetGame();
        }
        // A pending change is applied before updating and drawing, so the enter step always runs
        // before the new state's first update. screenState is cleared after enterScreen, so a
        // change set inside an enter step is lost. Changes set by updates or key handlers take
        // effect on the next paint.
        if (screenState != -1) {
            needsRedraw = true;
            state = screenState;
            stateStartTime = time;
            enterScreen(time, g);
            screenState = -1;
        }
        if (state == -3) {
            MidletApp.instance.destroyApp(false);
            return;
        }

        // If the game is paused, do nothing.
        if (!paused) {
            updateScreen(time);
        }
        if (needsRedraw) {
            drawScreen(g, time);
            needsRedraw = false;
        }

        // Draw the paused message if it should be drawn.
        if ((paused || timerPaused && state == 2) && !Utils.loading) {
            Utils.setClip(g, screenBounds);
            drawBackground(g);
            Utils.setClip(g, screenBounds);

            final int width = largeFont.stringWidth(
                Utils.getString(0)) + 10;
            final int height = largeFont.getHeight();
            g.setColor(0x000000);
            g.fillRect(88 - width/2,
                104 - height/2 - 5 -
                (height - largeFont.getBaselinePosition())/2,
                width, height + 10);

            Utils.drawString(g, 0, 88, 104, 3, screenBounds, largeFont,
                0xffff00, 0);
            Utils.drawString(g, 13, 2, 207, 32, screenBounds, smallFont,
                0xffffff, 0);
        }

        // Draw the flashing icon showing whether sounds are on/off.
        final long diff = System.currentTimeMillis() - lastClickTime;
        // lastClickTime starts at Long.MIN_VALUE, so the subtraction overflows to a negative value
        // and the icon stays hidden until a click time is stored.
        if (diff > 0L && diff < 500L) {
            if (SoundManager.enabled) {
                Utils.drawFrame(g, 44, 173, 3, 8, screenBounds);
            } else {
                Utils.drawFrame(g, 45, 173, 3, 8, screenBounds);
            }
            // Redraws keep running while the icon shows, so the screen is repainted once its 500
            // ms are over.
            needsRedraw = true;
        }
    }

    public final void updateScreen(long time) {
        if (state == 0) {
            updateMenu(time);
        } else if (state == 2) {
            updateThrow(time);
        } else if (state == 1) {
            // State 1 only marks the run as a challenge and moves on to state 2. enterMenu clears
            // challengeMode again.
            challengeMode = true;
            screenState = 2;
        } else if (state == 4) {
            updateHighScores(time);
        } else if (state == 9) {
            updateResult(time);
        } else if (state == 5) {
            updateOptions(time);
        } else if (state == 6) {
            updateInstructions(time);
        } else if (state == 7) {
            updateAbout(time);
        } else if (state == 8) {
            // The first logo shows for 1 s and the second for 3 s.
            if (time - stateStartTime >= 1000L) {
                screenState = 11;
            }
        } else if (state == 11) {
            if (time - stateStartTime >= 3000L) {
                screenState = 0;
                logoImage = null;
                System.gc();
            }
        } else if (state == 10) {
            updateHeldKeys(time);
        }
    }

    /**
    * Repeats held direction keys on the name entry screen.
    */
    public final void updateHeldKeys(long time) {
        // lastKeyTime is set only when the selection moves, so a held direction repeats every 200
        // ms. Each flag is turned into its action's main key (slots 0, 3, 6 and 9 belong to
        // actions 0 to 3). handleNameKey then treats it as a fresh press.
        if (System.currentTimeMillis() -
            lastKeyTime > 200L) {
            if (leftHeld) {
                handleNameKey(keyCodes[0]);
            }
            if (rightHeld) {
                handleNameKey(keyCodes[3]);
            }
            if (upHeld) {
                handleNameKey(keyCodes[6]);
            }
            if (downHeld) {
                handleNameKey(keyCodes[9]);
            }
        }
    }

    public final void enterScreen(long time, Graphics g) {
        // Direction flags are cleared on every state change, so a key held across screens does not
        // act on the new one. leftHeld and rightHeld are kept.
        upHeld = false;
        downHeld = false;
        if (state == 11) {
            logoImage = null;
            System.gc();
        } else if (state == 0) {
            enterMenu(time, g);
        } else if (state == 2) {
            enterThrow(time, g);
        } else if (state == 9) {
            enterResult(time, g);
        } else if (state == 4) {
            enterHighScores(time, g);
        } else if (state == 10) {
            savedName = highScoreNames[0];
        }
    }

    public final void enterMenu(long time, Graphics g) {
        logo2Image = null;
        logoImage = null;
        System.gc();
        challengeMode = false;
        if (!firstDraw) {
            SoundManager.titleMusic.play();
        }
    }

    public final void enterThrow(long time, Graphics g) {
        resetGame();
    }

    public final void enterResult(long time, Graphics g) {
        MidletApp.instance.sendScore();
    }

    public final void enterHighScores(long time, Graphics g) {
    }

    public final void updateMenu(long time) {
        needsRedraw = true;
    }

    public final void updateThrow(long time) {
        needsRedraw = true;
        if (timerPaused) {
            return;
        }
        attemptSnapshots[0] = computeDistance(time);
        attemptSnapshots[1] = computeOffset(time);
        attemptSnapshots[2] = computeLapPhase(time);
        
        // Crossing 720 during the run-up ends the attempt without a score.
        if ((lapCount == 1 || lapCount == 2) && attemptSnapshots[0] > 720) {
            attemptScores[attempt] = -2;
            while (lapCount < maxLaps - 1) {
                recordLap(time);
            }
            return;
        }

        // End the flight stage once the throw has landed.
        if (lapCount == 3) {
            long diff = lapTime(3, time) - lapTime(2, time);
            // Uses the same landing time as computeOffset. With lapSpeeds[2] = 60 the flight lasts
            // 120 * 1000 / 294 = 408 ms. The diff > 0 test makes the flight last at least one
            // frame, even when the launch speed is 0.
            if (diff > 0L && diff >= lapSpeeds[2] * 4 / 2 * 1000 / 294) {
                recordLap(time);
            }
        }
        if (lapCount == maxLaps - 1 && !bestChecked &&
            lapTime(4, time) - lapTime(3, time) > 500L) {
            bestChecked = true;
            if (attemptScores[attempt] >= highScoreValues[0] &&
                attemptScores[attempt] >= 2) {
                SoundManager.recordSound.play();
            } else {
                SoundManager.missSound.play();
            }
        }
    }

    /**
    * Scrolls the result text with the up and down keys.
    */
    public final void updateResult(long time) {
        if (challengeMode) {
            // Element 7 is the scroll position and element 8 its largest value. A held key moves
            // it by 140 per frame, kept within 0 and element 8.
            if (upHeld && challengeResultLayout[7] > 0) {
                challengeResultLayout[7] = (short) Math.max(0,
                    challengeResultLayout[7] - 140);
            }
            if (downHeld && challengeResultLayout[7] <
                challengeResultLayout[8] + 140) {
                challengeResultLayout[7] = (short) Math.min(
                    challengeResultLayout[8],
                    challengeResultLayout[7] + 140);
            }
        } else {
            if (upHeld && resultLayout[7] > 0) {
                resultLayout[7] = (short) Math.max(0,
                    resultLayout[7] - 140);
            }
            if (downHeld && resultLayout[7] <
                resultLayout[8] + 140) {
                resultLayout[7] = (short) Math.min(
                    resultLayout[8],
                    resultLayout[7] + 140);
            }
        }
        needsRedraw = true;
    }

    public final void updateHighScores(long time) {
    }

    public final void updateOptions(long time) {
    }
    
    /**
    * Scrolls the instructions text with the up and down keys.
    */
    public final void updateInstructions(long time) {
        if (upHeld && instructionsLayout[7] > 0) {
            instructionsLayout[7] = (short) Math.max(0,
                instructionsLayout[7] - 140);
        }
        if (downHeld && instructionsLayout[7] < instructionsLayout[8] + 140) {
            instructionsLayout[7] = (short) Math.min(
                instructionsLayout[8],
                instructionsLayout[7] + 140);
        }
        needsRedraw = true;
    }

    public final void updateAbout(long time) {
    }

    /**
    * Draws the result screen.
    */
    public final void drawResult(Graphics g, long time) {
        Utils.drawImage(g, 21, 0, 0, 0, screenBounds);
        Utils.setClip(g, new int[] {5, topMargin, 171, bottomEdge});
        drawBackground(g);
        Utils.drawString(g, 7, 88, 3, 1, screenBounds, titleFont,
            0xffffd0, 0);
        
        if (resultState != 0 ||
            time - stateStartTime > 20000L) {
            Utils.drawString(g, 34, 173, 207, 40, screenBounds, smallFont,
                0xffffff, 0);
        }
        
        if (resultState != 0) {
            
            Utils.drawString(g, 33, 2, 207, 36, screenBounds,
                smallFont, 0xffffff, 0);
            
            if (resultState == -1) {
                int format;
                short[] layout;
                if (challengeMode) {
                    format = 35;
                    layout = challengeResultLayout;
                } else {
                    format = 32;
                    layout = resultLayout;
                }
                
                Utils.drawTextBox(g,
                    (layout[5] -
                    layout[3] -
                    layout[2])/2,
                    0,
                    Utils.getString(format),
                    layout,
                    0xffffff, 1);
            }
        } else {
            final Font font = textFont;
            // (ms / 100) & 3 moves to the next of strings 36 to 39 every 100 ms, repeating every
            // 400 ms.
            switch ((int) (System.currentTimeMillis()/100L)&3) {
                case 0:
                Utils.drawString(g, 36, 88, 104, 3, screenBounds, font,
                    0xffffb0, 0);
                break;
                case 1:
                Utils.drawString(g, 37, 88, 104, 3, screenBounds, font,
                    0xffffb0, 0);
                break;
                case 2:
                Utils.drawString(g, 38, 88, 104, 3, screenBounds, font,
                    0xffffb0, 0);
                break;
                case 3:
                Utils.drawString(g, 39, 88, 104, 3, screenBounds, font,
                    0xffffb0, 0);
                break;
                default:
                break;
            }
            
            if (challengeMode) {
                drawBestScore(g);
            }
        }
    }
    
    public final void drawHighScores(Graphics g, long time) {
        Utils.drawImage(g, 21, 0, 0, 0, screenBounds);
        Utils.setClip(g, new int[] {5, topMargin, 171, bottomEdge});
        drawBackground(g);
        Utils.drawString(g, 7, 88, 3, 1, screenBounds, titleFont,
            0xffffd0, 0);
        Utils.drawString(g, 28, 2, 207, 36, screenBounds, smallFont,
            0xffffff, 0);
        Utils.drawString(g, 4, 173, 207, 40, screenBounds, smallFont,
            0xffffff, 0);

        // Draw the player's own score.
        int Y = topMargin;
        final Font font = labelFont;
        final int H = font.getHeight() - 2;
        Utils.drawString(g, 27, 88, Y, 1, screenBounds, headingFont,
            0xffffb0, 0);
        Y += headingFont.getHeight() + 1;

        // Draw the line underneath the entry.
        Utils.setClip(g, screenBounds);
        g.setColor(0x0);
        g.drawLine(0, Y + H - 1, 176, Y + H - 1);
        int value = 0;
        boolean Z = highScoreNames[value] != null;
        String message;
        // A negative rank, such as the -1 that recordLap sets for a new best, shows as a dash.
        if (highScoreRanks[value] >= 0) {
            message = "" + highScoreRanks[value];
        } else {
            message = "-";
        }
        Utils.drawText(g, message, 8, Y, 4, screenBounds, font, 0x8080d0, 0);
        Utils.drawText(g, highScoreNames[value], 88, Y, 1, screenBounds, font, 0xc0c0ff, 0);
        Utils.drawText(g, "" + highScoreValues[value]/100 +
            "." + Utils.padNumber(highScoreValues[value]%100, 2),
            168, Y, 8, screenBounds, font, 0x8080d0, 0);

        Y += H;
        Y += 5;
        if (highlightRow > 0) {
            Utils.drawFrame(g, 42, 12, 88, 3, screenBounds);
        }
        if (highlightRow < 5) {
            Utils.drawFrame(g, 43, 12, 185, 3, screenBounds);
        }
        Utils.drawString(g, 26, 88, Y, 1, screenBounds, headingFont,
            0xffffb0, 0);
        Y += headingFont.getHeight() + 1;

        // Draw the visible part of the list.
        for (int i = 1; i < 6; i++, Y += H) {
            // Draw the line underneath the entry.
            Utils.setClip(g, screenBounds);
            g.setColor(0x0);
            g.drawLine(0, Y + H - 1, 176, Y + H - 1);
            Z = highScoreNames[i + highlightRow] != null;
            String message2;
            if (highScoreRanks[i + highlightRow] >= 0) {
                message2 = "" + highScoreRanks[i + highlightRow];
            } else {
                message2 = "-";
            }
            Utils.drawText(g, message2, 8, Y, 4, screenBounds, font, 0x8080d0, 0);
            Utils.drawText(g, highScoreNames[i + highlightRow], 88, Y, 1, screenBounds, font, 0xc0c0ff, 0);
            // An entry with no name shows a dash instead of a score.
            if (Z) {
                message2 = "" + highScoreValues[i + highlightRow]/100 +
                    "." + Utils.padNumber(highScoreValues[i + highlightRow]%100, 2);
            } else {
                message2 = "-";
            }
            Utils.drawText(g, message2, 168, Y, 8, screenBounds, font, 0x8080d0, 0);
        }
    }
    
    public final void drawOptions(Graphics g, long time) {
        Utils.drawImage(g, 21, 0, 0, 0, screenBounds);
        Utils.setClip(g, new int[] {5, topMargin, 171, bottomEdge});
        drawBackground(g);
        Utils.drawString(g, 9, 88, 3, 1, screenBounds, titleFont,
            0xffffd0, 0);
        Utils.drawString(g, 45, 2, 207, 36, screenBounds, smallFont,
            0xffffff, 0);
        Utils.drawString(g, 4, 173, 207, 40, screenBounds, smallFont,
            0xffffff, 0);
        
        // Draw the sound option.
        int Y = topMargin + 20;
        final Font font = buttonFont;

        Utils.setClip(g, screenBounds);
        if (mode == 0) {
            g.setColor(0x404080);
        } else {
            g.setColor(0x202040);
        }
        g.fillRect(12, Y - 3, 152, font.getHeight() + 6);
        Utils.drawString(g, 40, 15, Y, 0, screenBounds, font, 0xffffff, 0);
        if (SoundManager.enabled) {
            Utils.drawString(g, 41, 161, Y, 8, screenBounds, font, 0xffffff, 0);
        } else {
            Utils.drawString(g, 42, 161, Y, 8, screenBounds, font, 0xffffff, 0);
        }

        if (mode == 0) {
            g.setColor(0x404080);
            g.drawRect(10, Y - 5, 156, font.getHeight() + 10);
            
            g.setColor(0x6060d0);
            g.drawRect(8, Y - 7, 160, font.getHeight() + 14);
        }
        Y += font.getHeight() + 30;

        // Draw the name option.
        Utils.setClip(g, screenBounds);
        if (mode == 1) {
            g.setColor(0x404080);
        } else {
            g.setColor(0x202040);
        }
        g.fillRect(12, Y - 3, 152, font.getHeight() + 6);
        Utils.drawString(g, 43, 15, Y, 0, screenBounds, font, 0xffffff, 0);
        Utils.drawText(g, highScoreNames[0], 161, Y, 8, screenBounds, font, 0xffffff, 0);

        if (mode == 1) {
            g.setColor(0x404080);
            g.drawRect(10, Y - 5, 156, font.getHeight() + 10);
            
            g.setColor(0x6060d0);
            g.drawRect(8, Y - 7, 160, font.getHeight() + 14);
        }
    }

    public final void drawNameEntry(Graphics g, long time) {
        Utils.drawImage(g, 21, 0, 0, 0, screenBounds);
        Utils.setClip(g, new int[] {5, topMargin, 171, bottomEdge});
        drawBackground(g);
        Utils.drawString(g, 43, 88, 3, 1, screenBounds, titleFont,
            0xffffd0, 0);
        Utils.drawString(g, 44, 173, 207, 40, screenBounds, smallFont,
            0xffffff, 0);
        
        int Y = topMargin + 50;
        final Font font = textFont;
        if (needsRedraw) {

            Utils.setClip(g, screenBounds);
            g.setColor(0x000000);
            g.fillRect(10, topMargin + 5, 156, 20);

            // Draw the player's name.
            Utils.drawText(g, highScoreNames[0], 88, topMargin + 15,
                3, screenBounds, font,
                0xd0d0ff, 0x202040);

            // Draw the character grid.
            final String keys = Utils.getString(46);
            int key = 0;
            for (int i = 0; i < 5; i++) {
                for (int i2 = 0; i2 < 7; i2++) {
                    // Cells are read in the order handleNameKey indexes them: i2 + i * 7.
                    final String message = "" + keys.charAt(key++);

                    Utils.setClip(g, screenBounds);
                    // Cell centres run from 8 + 160 / 8 = 28 to 8 + 160 * 7 / 8 = 148, 20 apart.
                    final int X = 8 + 160 * (i2 + 1)/8;
                    if (i2 == column && i == row) {
                        g.setColor(0x6060d0);
                        g.drawRect(X - 10, Y - 10, 20, 18);
                        g.setColor(0x404080);
                    } else {
                        g.setColor(0x202040);
                    }
                    g.fillRect(X - 9, Y - 9, 18, 16);

                    Utils.drawText(g, message, X, Y, 3, screenBounds, font,
                        0xffffff, 0);
                }
                Y += letterFont.getHeight() + 5;
            }
            // The "<" sits over the bottom line's last cell at x 148, which is the erase cell.
            Utils.drawText(g, "<", 145, Y - (letterFont.getHeight() + 5),
                3, screenBounds, font,
                0xffffff, 0);
        }
    }

    /**
    * Draws the instructions screen.
    */
    public final void drawInstructions(Graphics g, long time) {
        Utils.drawImage(g, 21, 0, 0, 0, screenBounds);
        Utils.setClip(g, new int[] {5, topMargin, 171, bottomEdge});
        drawBackground(g);
        Utils.drawString(g, 10, 88, 3, 1, screenBounds, titleFont,
            0xffffd0, 0);
        Utils.drawString(g, 4, 173, 207, 40, screenBounds, smallFont,
            0xffffff, 0);
        Utils.drawTextBox(g,
            (instructionsLayout[5] -
            instructionsLayout[3] -
            instructionsLayout[2])/2,
            0,
            Utils.getString(31),
            instructionsLayout,
            0xffffff, 0);
    }

    /**
    * Draws the about screen.
    */
    public final void drawAbout(Graphics g, long time) {
        Utils.drawImage(g, 21, 0, 0, 0, screenBounds);
        Utils.setClip(g, new int[] {5, topMargin, 171, bottomEdge});
        drawBackground(g);
        Utils.drawString(g, 11, 88, 3, 1, screenBounds, titleFont,
            0xffffd0, 0);
        Utils.drawString(g, 4, 173, 207, 40, screenBounds, smallFont,
            0xffffff, 0);

        final Font font = menuFont;
        final int H = font.getHeight() + 1;
        // The four lines sit two above and two below the middle, leaving the centre line empty.
        int Y = (topMargin + bottomEdge - H) / 2;
        Utils.drawString(g, 16, 88, Y - H * 2, 3, screenBounds, font,
            0xc0c0ff, 0);
        Utils.drawString(g, 17, 88, Y - H, 3, screenBounds, font,
            0xc0c0ff, 0);
        Utils.drawString(g, 18, 88, Y + H, 3, screenBounds, font,
            0xc0c0ff, 0);
        Utils.drawString(g, 19, 88, Y + 2 * H, 3, screenBounds, font,
            0xc0c0ff, 0);
    }
    
    public final void drawMenu(Graphics g, long time) {
        Utils.drawImage(g, 21, 0, 0, 0, screenBounds);
        Utils.drawString(g, 14, 88, 5, 1, screenBounds, titleFont,
            0xffffd0, 0);

        final Font font = listFont;
        final int H = font.getHeight() + 5;
        final int count = menuNames.length;
        // count2 is the number of rows from the centre to either edge, capped at half the list.
        // With 7 items and room for 3 it is 3: the selected item plus two above and two below.
        final int count2 = Math.min((count + 1) / 2,
            (bottomEdge - topMargin)/2/H);
        final int centerY = 104 + H / 4;
        if (!paused) {
            // dotPhase toggles every 100 ms and moves the arrows by one pixel. It stays still
            // while paused.
            dotPhase = (int) (System.currentTimeMillis()/100L)&1;
        }
        g.setColor(0x0000ff);
        int y = centerY - H * count2;
        Utils.setClip(g, screenBounds);
        g.fillRect(0, y - 1, 176, 2);
        Utils.drawFrame(g, 42, 88, y - 8 - dotPhase, 3, screenBounds);

        y = centerY + H * count2;
        Utils.setClip(g, screenBounds);
        g.fillRect(0, y - 1, 176, 2);
        Utils.drawFrame(g, 43, 88, y + 8 + dotPhase, 3, screenBounds);

        g.setColor(0x000040);
        g.setClip(0, centerY - H / 2, 176, H);
        drawBackground(g);
        Utils.drawString(g, menuNames[menuItem],
            88, centerY, 3, screenBounds, font,
            0xe0e0ff, 0);
        for (int i = 1; i < count2; i++) {
            Utils.drawString(g,
                menuNames[Utils.wrap(menuItem - i, count)],
                88, centerY - H * i, 3, screenBounds, font,
                Utils.blendColor(0xc0c0ff, 0x8080ff, i, count2),
                Utils.blendColor(0, 0, i, count2));
            Utils.drawString(g,
                menuNames[Utils.wrap(menuItem + i, count)],
                88, centerY + H * i, 3, screenBounds, font,
                Utils.blendColor(0xc0c0ff, 0x8080ff, i, count2),
                Utils.blendColor(0, 0, i, count2));
        }
        
        // Title music starts on the first menu draw. Later visits start it in enterMenu.
        if (firstDraw) {
            SoundManager.titleMusic.play();
        }
        firstDraw = false;
    }

    /**
    * Draws the two best scores in the top corners.
    */
    public final void drawTopScores(Graphics g) {
        final Font font = scoreFont;
        final int height = font.getHeight();
        final int score = highScoreValues[0];
        // Only scores above 0 are shown. Entry 0 goes in the left corner and entry 1 in the right.
        if (score > 0) {
            int width = font.stringWidth(Utils.getString(21)) + 6;
            g.setClip(3, 20, width, 2 * height + 6);
            drawBackground(g);
            Utils.drawString(g, 21,
                3 + width / 2, 23, 1, screenBounds, font,
                0xffffff, 0);
            Utils.drawText(g, "" + score/100 + "." +
                    Utils.padNumber(score%100, 2) + unitText,
                3 + width / 2, 23 + height, 1, screenBounds, font,
                0xffffff, 0);
        }
        final int score2 = highScoreValues[1];
        if (score2 > 0) {
            int width = font.stringWidth(Utils.getString(22)) + 6;
            int height2 = 2 * height + 6;
            int x = 176 - width - 3;
            g.setClip(x, 20, width, height2);
            drawBackground(g);
            Utils.drawString(g, 22,
                x + width / 2, 23, 1, screenBounds, font,
                0xffffff, 0);
            Utils.drawText(g, "" + score2/100 + "." +
                    Utils.padNumber(score2%100, 2) + unitText,
                x + width / 2, 23 + height, 1, screenBounds, font,
                0xffffff, 0);
        }
    }

    /**
    * Draws the best score of the three attempts.
    */
    public final void drawBestScore(Graphics g) {
        final Font font = captionFont;
        final int height = font.getHeight() + 1;
        final int width = font.stringWidth(Utils.getString(23)) + 10;
        final int height2 = 2 * height + 10;
        final int x2 = 88 - width / 2;
        final int y2 = bottomEdge - height2 - 2;
        g.setClip(x2, y2, width, height2);
        drawBackground(g);
        Utils.drawString(g, 23, x2 + width / 2, y2 + 5,
            1, screenBounds, font,
            0xffffff, 0x404040);
        int best = this.bestScore;
        Utils.drawText(g, "" + best/100 + "." +
                Utils.padNumber(best%100, 2) + unitText,
            x2 + width / 2, y2 + 5 + height, 1, screenBounds, font,
            0xffffff, 0x404040);
    }
    
    /**
    * Draws the throwing screen.
    */
    public final void drawThrow(Graphics g, long time) {
        final int[] clip = new int[] {0, 17, 176, 208};
        final int distance = attemptSnapshots[0];
        // The ground image scrolls left as the distance grows. When the offset is positive, a
        // second copy one screen width to the left fills the gap.
        final int sky = Utils.wrap(-distance, 176);
        Utils.drawImage(g, 2, sky, 208, 32, clip);
        if (sky > 0) {
            Utils.drawImage(g, 2, sky - 176, 208, 32, clip);
        }
        
        int startX = Utils.frameWidth(0) -
            (TrackData.frameAnchors[0] - TrackData.frameRects[0]);
        // This is the screen x of distance 0. The current distance stays at x = 88, so the line at
        // 720 sits at headX + 720.
        final int headX = 88 - distance;
        final int pole = headX + 720;
        final int mastEnd = pole - (pictureWidth + pictureX)/2;
        final int strip1X = headX + 432;
        final int strip2X = headX + 576;

        // Draw the ground up to the line.
        final int grass = Utils.getImage(3).getWidth();
        // Starts at the tile boundary at or before the left edge. With a tile 16 wide and distance
        // 37, the first tile is at 32 - 37 = -5.
        for (int succ = distance / grass * grass - distance;
            succ < mastEnd && succ < 176; succ += grass) {
            int[] clip2;
            // The tile that reaches the line is clipped at mastEnd, so no ground is drawn past it.
            if (succ + grass >= mastEnd) {
                clip2 = new int[] {succ, 168 - textHeight, mastEnd, 169};
            } else {
                clip2 = clip;
            }
            Utils.drawImage(g, 3, succ, 168, 32, clip2);
        }
        Utils.drawImage(g, 13, headX + startX, groundY, 3, clip);
        Utils.drawImage(g, 14, strip1X, groundY, 3, clip);
        Utils.drawImage(g, 14, strip2X, groundY, 3, clip);
        Utils.drawImage(g, 15, mastEnd, groundY, 2, clip);

        // Draw the distance boards, one every 300.
        final short boardHeight = Utils.frameHeight(30);
        final int boardY = 208 - bottomMargin + boardHeight + 5;
        final int boardX = (groundY - boardY)/2;
        final short boardWidth = Utils.frameWidth(30);
        int boardX2 = pole - boardWidth + boardX;
        int board = -1;
        // Boards start one step past the line and are 300 apart. 300 past the line is a score of
        // 300 * 100 / 30 = 1000, shown as 10.00. board runs 0 to 12 and selects frames 30 to 42.
        while (boardX2 + boardWidth < 176 && board < 12) {
            board++;
            boardX2 += 300;
            if (boardX2 + boardWidth < 0) {
                continue;
            }
            Utils.drawFrame(g, 30 + board, boardX2, boardY, 17, clip);
        }
    
        final int postAdjust = -(208 - groundY)/2;
        final int postWidth = Utils.getImage(9).getWidth();
        int postX0 = pole + postAdjust;
        while (postX0 + postWidth < 176) {
            postX0 += 300;
            if (postX0 + postWidth < 0) {
                continue;
            }
            Utils.drawImage(g, 9, postX0, 207, 36, clip);
        }
        
        final int bottomStripY = 208 - bottomMargin;
        final short bottomStripW = Utils.frameWidth(26);
        // The four strip frames are chosen by the absolute piece index, so the pattern stays fixed
        // to the ground as it scrolls.
        int pieceIndex = distance / bottomStripW;
        for (int bottomStripX = pieceIndex * bottomStripW - distance;
            bottomStripX < 176; bottomStripX += bottomStripW) {
            Utils.drawFrame(g, 26 + Utils.randomBelow(pieceIndex++, 4), bottomStripX,
                bottomStripY, 32, clip);
        }

        // Draw the fence above the ground strip.
        final int drawingF = Utils.getImage(5).getWidth();
        final int drawingE = Utils.getImage(6).getWidth() + drawingF / 3;
        final int py = 208 - bottomMargin - stripOffset;
        int succY = distance / drawingE;
        int succX = succY * drawingE - distance;
        for (int i = succY; i < succY + 3; i++) {
            Utils.drawImage(g, 5, succX, py, 33, clip);
            succX += drawingE;
        }
        final int py2 = 208 - bottomMargin - stripOffset;
        int succY2 = distance / drawingE;
        int succX2 = succY2 * drawingE - distance;
        for (int i = succY2; i < succY2 + 3; i++) {
            Utils.drawImage(g, 6 + Utils.randomBelow(i, 3), succX2, py2, 32, clip);
            succX2 += drawingE;
        }

        // While running, throwerX is 88. From stage 3 the thrower stays at the launch distance and
        // moves left as the view follows the throw.
        final int throwerX = headX + currentDistance(time);
        final int throwerY = groundY + 4;
        final short offset = TrackData.animations[
            TrackData.stageAnimations[lapCount]][3 + attemptSnapshots[2]];
        
        final int frameX = throwerX -
            (TrackData.frameAnchors[offset] - 
            TrackData.frameRects[offset << 2]);
        final int player = offset + 13;
        final int index = offset << 1;
        Utils.drawFrame(g, player,
            frameX + TrackData.frameOffsets[index],
            groundY + 4 + TrackData.frameOffsets[index + 1],
            36, clip);
        
        int ghostSpeedY = 0;
        int ghostSpeedX = 0;
        final int finalSpeed = lapSpeeds[2] * 4;
        final int ideal = finalSpeed / 2;
        final long time2 = lapTime(3, time) - lapTime(2, time);
        // The whole flight lasts ideal * 1000 / 294 ms, so this is the first half of it. Before
        // then the line's start point is blended from the frame's hand position toward the flight
        // point.
        final long updateInterval2 = ideal * 1000 / 294 / 2;
        // verticalSpeed at time2 is the rate of change of the height in computeOffset.
        // It runs from +ideal at launch down to -ideal at landing, because the time is capped at
        // the flight length ideal * 1000 / 294.
        final int verticalSpeed = (int) (ideal -
            294L * Math.min(time2, ideal * 1000 / 294) * 2L / 1000L);
        if (attemptScores[attempt] != -2) {
            // Draw the shadow of the thrown line.
            int index2 = offset << 3;
            // linePoints holds 8 values per frame: a start point and three offsets from it. Frames
            // beyond the end of the table use the last entry and draw the line in flight instead.
            if (index2 < TrackData.linePoints.length) {
                final int xa = frameX + (TrackData.linePoints[index2++] - 1) - 50;
                final int ya = throwerY + (TrackData.linePoints[index2++] + 2)/2 - 10;
                final int xb = xa + TrackData.linePoints[index2++];
                final int yb = ya + TrackData.linePoints[index2++]/2;
                final int xc = xa + TrackData.linePoints[index2++];
                final int yc = ya + TrackData.linePoints[index2++]/2;
                final int xd = xa + TrackData.linePoints[index2++];
                final int yd = ya + TrackData.linePoints[index2++]/2;
                
                Utils.setClip(g, clip);
                g.setColor(0x304030);
                g.drawLine(xa, ya, xd, yd);
            } else {
                index2 = TrackData.linePoints.length - 8;

                final int xa = frameX + (TrackData.linePoints[index2++] - 1) - 50;
                final int ya = throwerY + (TrackData.linePoints[index2++] + 2)/2 - 10;
                final int xb = xa + TrackData.linePoints[index2++];
                final int yb = ya + TrackData.linePoints[index2++]/2;
                final int xc = xa + TrackData.linePoints[index2++];
                final int yc = ya + TrackData.linePoints[index2++]/2;
                final int xd = xa + TrackData.linePoints[index2++];
                final int yd = ya + TrackData.linePoints[index2++]/2;
                
                int x1 = headX + computeDistance(time);
                int y1 = throwerY - computeOffset(time) / 3;
                if (time2 < updateInterval2) {
                    y1 = Utils.interpolate((yb + yc)/2 + y1 - throwerY, y1, time2,
                        updateInterval2);
                }

                Utils.setClip(g, clip);
                g.setColor(0x304030);
                final int rise = xd - xa;
                final int depth = yd - ya;
                final int steps = (int)
                    Utils.sqrt(rise*rise + depth*depth);
                final int steps2 = (int)
                    Utils.sqrt(finalSpeed*finalSpeed*9/4 + verticalSpeed*verticalSpeed/9);
                // The drawn segment keeps the length of the frame's line (steps) but points along
                // the flight direction (finalSpeed, verticalSpeed). For the shadow the horizontal
                // part is scaled by 3/2 and the vertical part by 1/3.
                ghostSpeedY = verticalSpeed / 3 * steps / steps2;
                ghostSpeedX = finalSpeed * 3/2 * steps / steps2;
                final int xi = Utils.interpolate(x1 + (xd - xc), x1, time2,
                    updateInterval2);
                final int yi = Utils.interpolate(y1 + (yd - yc), y1, time2,
                    updateInterval2);
                g.drawLine(xi, yi, xi - ghostSpeedX, yi + ghostSpeedY);
            }
        }

        Utils.drawFrame(g, offset, frameX, throwerY, 36, clip);

        if (attemptScores[attempt] != -2) {
            // Draw the thrown line.
            int index2 = offset << 3;
            if (index2 < TrackData.linePoints.length) {
                final int xa = frameX + TrackData.linePoints[index2++] - 1;
                final int ya = throwerY + TrackData.linePoints[index2++] + 2;
                final int xb = xa + TrackData.linePoints[index2++];
                final int yb = ya + TrackData.linePoints[index2++];
                final int xc = xa + TrackData.linePoints[index2++];
                final int yc = ya + TrackData.linePoints[index2++];
                final int xd = xa + TrackData.linePoints[index2++];
                final int yd = ya + TrackData.linePoints[index2++];
                
                Utils.setClip(g, clip);
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(0x0);
                g.drawLine(xa, ya, xb, yb);
                g.drawLine(xc, yc, xd, yd);
            } else {
                index2 = TrackData.linePoints.length - 8;

                final int xa = frameX + TrackData.linePoints[index2++] - 1;
                final int ya = throwerY + TrackData.linePoints[index2++] + 2;
                final int xb = xa + TrackData.linePoints[index2++];
                final int yb = ya + TrackData.linePoints[index2++];
                final int xc = xa + TrackData.linePoints[index2++];
                final int yc = ya + TrackData.linePoints[index2++];
                final int xd = xa + TrackData.linePoints[index2++];
                final int yd = ya + TrackData.linePoints[index2++];

                int x1 = headX + computeDistance(time);
                int y1 = throwerY - computeOffset(time);
                if (time2 < updateInterval2) {
                    y1 = Utils.interpolate((yb + yc)/2 + y1 - throwerY, y1, time2,
                        updateInterval2);
                }

                Utils.setClip(g, clip);
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(0x0);
                final int rise = xd - xa;
                final int depth = yd - ya;
                final int steps = (int)
                    Utils.sqrt(rise*rise + depth*depth);
                final int steps2 = (int)
                    Utils.sqrt(finalSpeed*finalSpeed + verticalSpeed*verticalSpeed);
                ghostSpeedY = verticalSpeed * steps / steps2;
                ghostSpeedX = finalSpeed * steps / steps2;
                final int xi = Utils.interpolate(x1 + (xd - xc), x1, time2,
                    updateInterval2);
                final int yi = Utils.interpolate(y1 + (yd - yc), y1, time2,
                    updateInterval2);
                g.drawLine(xi, yi, xi - ghostSpeedX, yi + ghostSpeedY);
            }
        }

        if (!paused && lapCount >= 0 && lapCount < maxLaps) {
            final long diff = lapTime(4, time) - lapTime(3, time);
            if (lapCount == maxLaps - 1 && attempt == 2) {
                Utils.drawString(g, 25, 173, 207, 40, screenBounds,
                    smallFont, 0xffffff, 0);
            } else {
                Utils.drawString(g, 4, 173, 207, 40, screenBounds,
                    smallFont, 0xffffff, 0);
            }
            if (lapCount != maxLaps - 1 ||
                diff >= 500L && attempt < 2) {
                Utils.drawString(g, TrackData.stageHints[lapCount],
                    2, 207, 32, screenBounds, smallFont, 0xffffff, 0);
            }
        }

        // Draw the power gauge.
        final long diff2 = lapTime(3, time) - lapTime(2, time);
        // The gauge is shown during the run-up and for the first 330 ms of flight.
        if (lapCount >= 1 && lapCount <= 2 ||
            lapCount == 3 && diff2 < 330L) {
            Utils.drawImage(g, 16, 88, 207 - smallFont.getHeight() - 2,
                33, screenBounds);
            
            final int width = Utils.getImage(16).getWidth();
            final int thickness = Utils.getImage(17).getWidth();
            final int height = Utils.getImage(16).getHeight();
            final int thick = Utils.getImage(17).getHeight();
            
            // In flight the bar shows the stored launch speed rather than the flight speed.
            final int speed = lapCount == 3 ?
                lapSpeeds[2] : computeSpeed(time);
            // Speed 150 maps to a tenth of the bar and 330 to all of it. With a 100-pixel bar, 150
            // gives 10 and 330 gives 10 + 180 * 100 * 9 / 10 / 180 = 100.
            final int barWidth = thickness / 10 +
                (speed - 150) * thickness * 9/10 / 180;
            int[] clip2 = Utils.makeRectFromSize(
                g.getClipX() + (width - thickness)/2,
                g.getClipY() + (height - thick)/2,
                barWidth, thick);
            Utils.drawImage(g, 17, clip2[0], clip2[1], 20, clip2);
        }

        // Draw the scores of the attempts at the top.
        Utils.setClip(g, new int[] {0, 0, 176, 17});
        g.setColor(0x000080);
        g.fillRect(0, 0, 176, 17);
        g.setColor(0xb0b0ff);
        g.drawRect(0, 0, 175, 16);
        g.drawRect(58, 0, 58, 16);
        // Scores are filled in order, so the first -1 ends the list. Both 0 and the foul -2 show
        // as a dash. Columns are centred at 29, 88 and 147, the middles of the three boxes split
        // at x 58 and 116.
        for (int i = 0; i < 3 && attemptScores[i] != -1; i++) {
            String message;
            if (attemptScores[i] <= 0) {
                message = "-";
            } else {
                // Scores are in hundredths, so 1234 shows as 12.34 followed by the unit.
                message =
                    attemptScores[i]/100 + "." +
                    Utils.padNumber(attemptScores[i]%100, 2) +
                    unitText;
            }
            Utils.drawText(g, message,
                (i + 1) * 176 / 3 - 29, 10, 3,
                screenBounds, scoreFont,
                0xd0ffff, 0);
        }

        if (!challengeMode && lapCount == maxLaps - 1) {
            drawTopScores(g);
        }
        
        if (lapCount == maxLaps - 1 && attempt == 2) {
            drawBestScore(g);
        }
    }

    /**
    * Restarts the game with the first attempt.
    */
    public final void resetGame() {
        // scoresSaved stays false until saveHighScores writes the record.
        scoresSaved = false;
        attempt = 0;
        for (int i = 0; i < 3; i++) {
            attemptScores[i] = -1;
        }
        restartAttempt();
    }
    
    /**
    * Restarts the current attempt.
    */
    public final void restartAttempt() {
        // Resetting this makes the 300 ms key guard in handleThrowKey apply to each attempt.
        stateStartTime = Utils.currentTime();
        animFrame = 1;
        lapCount = 0;
        attemptSnapshots[0] = 0;
        // Clearing the totals makes lapTime return 0 for every stage of the new attempt.
        for (int i = 0; i < maxLaps; i++) {
            lapTimes[i] = 0L;
        }
        if (!firstDraw) {
            SoundManager.startSound.play();
        }
    }

    /**
    * Stops the timer. Calling it again has no effect until the timer is
    * resumed.
    * @param time The current time.
    */
    public final void pauseTimer(long time) {
        if (!timerPaused) {
            timerPaused = true;
            // Stage 0 adds no time.
            if (lapCount > 0) {
                lapTimes[lapCount] += time - lapStartTimes[lapCount];
            }
        }
    }

    /**
    * Starts the timer of the current stage.
    * @param time The current time.
    */
    public final void resumeTimer(long time) {
        // There is no guard here. Each call restarts the current stage's clock from time.
        timerPaused = false;
        lapStartTimes[lapCount] = time;
    }

    /**
    * The distance used to place the thrower.
    */
    public final int currentDistance(long time) {
        if (lapCount <= 2) {
            return computeDistance(time);
        }
        return lapDistances[2];
    }

    /**
    * The distance covered in the current stage.
    */
    public final int computeDistance(long time) {
        int distance = 0;
        switch (lapCount) {
            case 1:
                // The run-up moves at a constant 150 per second, so 2 s in stage 1 covers 300.
                distance = (int) (distance + 150L * lapTime(1, time) / 1000L);
                break;
            case 2:
                {
                    long runTime = lapTime(1, time);
                    long elapsed = lapTime(2, time) - runTime;
                    int start = (int) (distance + 150L * (runTime + elapsed) / 1000L);
                    long min = Math.min(1500L, elapsed);
                    int accelerated = (int) (start + 120L * min / 1000L * min / 1000L);
                    long min1 = Math.min(500L, elapsed - min);
                    int speed = (int) (120L * min / 1000L);
                    distance = (int) (accelerated + (speed - 360L * Math.min(min, (speed - 150) / 360) / 1000L) * min1 / 1000L);
                    break;
                }
            case 3:
                {
                    int start = lapDistances[2];
                    int speed = lapSpeeds[2] * 4;
                    int half = speed / 2;
                    long elapsed = lapTime(3, time) - lapTime(2, time);
                    // In flight the distance grows at lapSpeeds[2] * 4 per second until the
                    // landing time. After a foul (-2) the distance stays at the launch point.
                    long min = Math.min(half * 1000 / 294, elapsed);
                    distance += start;
                    if (attemptScores[attempt] == -1) {
                        distance += (int) (speed * min / 1000L);
                    }
                    break;
                }
            case 4:
                // Stage 4 holds the landing distance recorded when the flight ended.
                distance = lapDistances[3];
                break;
            default:
                break;
        }
        return distance;
    }

    /**
    * The speed in the current stage.
    */
    public final int computeSpeed(long time) {
        int speed = 0;
        switch (lapCount) {
            case 1:
                speed = 150;
                break;
            case 2:
                {
                    int base = 150;
                    long runTime = lapTime(1, time);
                    long elapsed = lapTime(2, time) - runTime;
                    long min = Math.min(1500L, elapsed);
                    // Speed climbs by 120 per second for the first 1.5 s of stage 2, then drops by
                    // 360 per second, never below 150. Examples: 1000 ms gives 270, 1500 ms gives
                    // 330, and 2000 ms gives 330 - 180 = 150.
                    speed = base + (int) (120L * min / 1000L - 360L * (elapsed - min) / 1000L);
                    if (speed < 150) {
                        speed = 150;
                    }
                    break;
                }
            case 3:
                if (attemptScores[attempt] == -1) {
                    speed = lapSpeeds[2] * 4;
                }
                break;
            default:
                break;
        }
        return speed;
    }

    /**
    * The height of the throw in flight.
    */
    public final int computeOffset(long time) {
        int height = 0;
        switch (lapCount) {
            case 3:
                if (attemptScores[attempt] == -1) {
                    int lift = lapSpeeds[2] * 4 / 2;
                    long elapsed = lapTime(3, time) - lapTime(2, time);
                    // The throw rises at lift per second and falls at 294 per second squared, so
                    // its height is lift * t - 294 * t * t. That height is 0 again at t = lift /
                    // 294 seconds, and min stops the clock there. Example: lapSpeeds[2] = 60 gives
                    // lift 120 and a landing after 408 ms. At 204 ms the height is (120 - 59) *
                    // 204 / 1000 = 12.
                    long min = Math.min(lift * 1000 / 294, elapsed);
                    if (min > 0L) {
                        height = (int) ((lift - 294L * min / 1000L) * min / 1000L);
                    }
                }
                break;
            default:
                break;
        }
        return height;
    }

    /**
    * The animation frame for the current stage.
    */
    public final int computeLapPhase(long time) {
        int phase = 0;
        switch (lapCount) {
            case 1:
                // Phases advance once per call, which is once per frame: 1 to 7 in stage 1 and 1
                // to 4 in stage 2.
                if (animFrame < 7) {
                    animFrame++;
                } else {
                    animFrame = 1;
                }
                phase = animFrame;
                break;
            case 2:
                if (animFrame < 4) {
                    animFrame++;
                } else {
                    animFrame = 1;
                }
                phase = animFrame;
                break;
            case 3:
                if (lapTime(4, time) - lapTime(3, time) > 300L) {
                    phase = 0;
                    break;
                }
                phase = 1;
                break;
            case 4:
                if (attemptScores[attempt] == -2) {
                    phase = 0;
                    break;
                }
                phase = 1;
                break;
            default:
                break;
        }
        return phase;
    }

    /**
    * The time spent up to the end of the given stage, including the running
    * time of the current stage.
    */
    public final long lapTime(int lap, long time) {
        // lapTimes holds running totals, not per-stage durations. So lapTime(n) is the time from
        // the start of stage 1 to the end of stage n, and lapTime(3) - lapTime(2) is the time
        // spent in stage 3 alone. Only the current stage adds its live time, and only while
        // neither the timer nor the game is paused. With lapCount 0 the result is always 0.
        long total = 0L;
        if (lapCount > 0) {
            // Stage numbers above 4 read slot 4, the last one.
            int min = Math.min(maxLaps - 1, lap);
            total += lapTimes[min];
            if (!timerPaused && !paused && min == lapCount) {
                total += time - lapStartTimes[min];
            }
        }
        return total;
    }

    public final void loadSettings() {
        if (Utils.recordStoreExists("SETTINGSJ")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SETTINGSJ", false);
                // Record 1 holds two booleans, sound on first and then nameSaved, in the order
                // saveSettings writes them.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                boolean soundOn = stream.readBoolean();
                if (SoundManager.enabled != soundOn) {
                    SoundManager.setEnabled(soundOn);
                }
                nameSaved = stream.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeBoolean(SoundManager.enabled);
            stream.writeBoolean(nameSaved);
            // The store is recreated so the record is record 1, which loadSettings reads.
            Utils.deleteRecordStore("SETTINGSJ");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SETTINGSJ", true);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
    * Builds the score submission address with a checksum.
    */
    public final String buildScoreUrl() {
        long currentTimeMillis = System.currentTimeMillis();
        String query = new StringBuffer().append("phone=").append(MidletApp.phone).append("&game=").append("2").toString();
        int score;
        // A challenge run reports the best of its three attempts, and any other run reports entry
        // 0. c=1 marks a challenge.
        if (challengeMode) {
            score = this.bestScore;
        } else {
            score = highScoreValues[0];
        }
        query = new StringBuffer().append(query).append("&score=").append(score).toString();
        if (nameSaved) {
            query = new StringBuffer().append(query).append("&name=").append(Utils.encodeHex(highScoreNames[0])).toString();
        }
        if (challengeMode) {
            query = new StringBuffer().append(query).append("&c=1").toString();
        }
        int checksum = 0;
        // The checksum covers the phone id, game id "2", the score and the same timestamp sent as
        // t. That is why the time is read once at the start. In each term the multiplication binds
        // before ^.
        String text = new StringBuffer().append(MidletApp.phone).append("2").append(score).append(currentTimeMillis).toString();
        for (int i = 0; i < text.length(); i++) {
            checksum += text.charAt(i) * i ^ Utils.unsignedByte(TrackData.checksumKey[i % TrackData.checksumKey.length]);
        }
        return new StringBuffer().append(MidletApp.baseUrl).append(query).append("&tms=").append(checksum).append("&t=")
                .append(currentTimeMillis).toString();
    }

    /**
    * Reads the high score list from "rank|name|score|..." text.
    */
    public final void parseHighScores(String text) {
        Vector parts = Utils.split(text, '|');
        // Incomplete trailing fields are ignored, so 10 parts give 3 entries. At most 11 are read,
        // and unfilled entries get rank -1, name "-" and score 0. A rank or score that is not a
        // number throws NumberFormatException out of this method.
        int count = Math.min(parts.size() / 3, 11);
        int part = 0;
        for (int i = 0; i < count; i++) {
            String rank = (String) parts.elementAt(part++);
            String name = (String) parts.elementAt(part++);
            String value = (String) parts.elementAt(part++);
            instance.highScoreRanks[i] = Integer.parseInt(rank);
            instance.highScoreNames[i] = Utils.decodeHex(name);
            instance.highScoreValues[i] = Integer.parseInt(value);
        }
        for (int i = count; i < 11; i++) {
            instance.highScoreRanks[i] = -1;
            instance.highScoreNames[i] = "-";
            instance.highScoreValues[i] = 0;
        }
    }

    public final void loadHighScores() {
        if (Utils.recordStoreExists("HIGHSCORESJ")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("HIGHSCORESJ", false);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Entry 0 is the player's own score and the rest are the downloaded list. The
                // record holds 11 triples of int rank, UTF name and int score, in the order
                // saveHighScores writes them.
                highScoreRanks[0] = stream.readInt();
                highScoreNames[0] = stream.readUTF();
                highScoreValues[0] = stream.readInt();
                for (int i = 1; i < 11; i++) {
                    highScoreRanks[i] = stream.readInt();
                    highScoreNames[i] = stream.readUTF();
                    highScoreValues[i] = stream.readInt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else {
            // Without a stored list, all ranks are -1 and all names "-". The values stay 0 from
            // array creation.
            for (int i = 0; i < 11; i++) {
                highScoreRanks[i] = -1;
                highScoreNames[i] = "-";
            }
            highScoreRanks[0] = -1;
        }
    }

    public final void saveHighScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            for (int i = 0; i < 11; i++) {
                stream.writeInt(highScoreRanks[i]);
                stream.writeUTF(highScoreNames[i]);
                stream.writeInt(highScoreValues[i]);
            }
            // The store is deleted and created again, so the single record is always record 1,
            // which loadHighScores reads.
            Utils.deleteRecordStore("HIGHSCORESJ");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("HIGHSCORESJ", true);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                // This is set only after the record has been written.
                scoresSaved = true;
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        while (true) {
            // serviceRepaints blocks until paint has run, so each loop gives exactly one update
            // and one paint, with no sleep. Positions come from the clock, but the animation
            // phases in computeLapPhase advance once per frame.
            repaint();
            serviceRepaints();
            Thread.yield();
        }
    }
}
