/*
 * Runs a snake-style game on a 240×320 canvas. It has a splash screen that asks about sound, a
 * title and menu system with records and options, and a play field with an Action mode (mode 1)
 * and a Classic mode (mode 2). update() smooths and clamps the frame time, then dispatches on
 * gameState (1 splash, 2 title, 3 level) to updateSplash, updateTitle or updateLevel. render()
 * draws the black-frame fade driven by stateTimer and subTimer before drawing the same state. All
 * state is static and shared, and each scene's images and sounds are loaded into a ResourceBank
 * that is released before the next scene loads. Records and volume persist in one "settings"
 * record, which saveSettings writes in the same field order that init reads it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class GameCanvas extends GameCanvas2 implements GameData {
    /**
     * Zero-length name meaning "no record"; init and the delete-records menu action both reset the
     * two record names to it.
     */
    private static final char[] emptyChars = new char[0];
    /**
     * Level written to storage. saveSettings only overwrites it while volume is above zero, so a
     * muted session still stores the last audible level; init defaults it to 3.
     */
    private static int savedVolumeLevel = 0;
    /**
     * Best Action-mode name and score. A score of 0 means no record, which showRecords treats as
     * an empty table.
     */
    private static char[] actionName = null;
    private static int actionScore = 0;
    /**
     * Best Classic-mode name and score, with the same zero-means-none rule as the Action pair.
     */
    private static char[] classicName = null;
    private static int classicScore = 0;
    /**
     * Current volume, 0 to 10, where 0 is silent; every sound gets volume * 10 as its level.
     */
    private static int volume = 0;
    /**
     * Top-level scene: 1 splash, 2 title and menus, 3 level. update and render both switch on it.
     */
    private static int gameState = 0;
    /**
     * Last smoothed frame time in ms; 0 means no sample has been taken yet, so the first raw
     * sample is used as is.
     */
    private static long smoothedDelta = 0L;

    /**
     * Fade-in counter in ms. render uses 600 - stateTimer, so the picture is black at 0 and fully
     * open at 600 or more; negative values keep it black longer.
     */
    private static long stateTimer = 0L;

    /**
     * Spawn point of an attacker in 16.16 world units, set by setSpawnEdge; it lies two cells
     * outside the field.
     */
    private static long spawnX = 0L;

    private static long spawnY = 0L;

    /**
     * Heading of the spawn in degrees shifted left 16 bits, edge index * 90, so an attacker starts
     * moving into the field.
     */
    private static long spawnAngle = 0L;

    /**
     * Point two cells inside the chosen edge, opposite the spawn point, where spawnEffect places
     * its marker.
     */
    private static long targetX = 0L;

    private static long targetY = 0L;

    /**
     * Edge chosen by setSpawnEdge, 0 to 3, matching the heading index used for the snake (0 right,
     * 1 down, 2 left, 3 up going by the key mapping in updateLevel).
     */
    private static int spawnEdgeIndex = 0;

    /**
     * Loads the font, sets up text input and loads saved settings, then enters the splash. It sets
     * stateTimer to 600 and subTimer to 0 so render draws no fade while the sound question shows.
     */
    public final void init() {
        fontImage = new Surface("font.image");
        fontImage.load();
        fontSmall = new BitmapFont(fontImage, "font.metrics");
        fontSmall.palette = 1;
        // Every menu and message layout below steps by this line height, so it has to be set
        // before any screen draws text.
        lineHeight = fontSmall.ascent + fontSmall.descent;
        textInput = new TextInput();
        textInput.setRepeatDelay(1000L);
        textInput.setChars(1, new char[] {});
        textInput.setChars(2, new char[] {});
        textInput.setChars(6, new char[] {});
        textInput.setChars(7, new char[] {});
        textInput.setChars(8, new char[] {});
        textInput.setChars(0, new char[] {});
        savedVolumeLevel = 3;
        actionName = emptyChars;
        actionScore = 0;
        classicName = emptyChars;
        classicScore = 0;
        byte[] saved;
        // Record layout: volume int, Action name length int and chars, Action score int, Classic
        // name length int and chars, Classic score int. saveSettings writes it in exactly this
        // order.
        if ((saved = loadRecord("settings")) != null) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(saved));
            try {
                int actionLength;
                int classicLength;
                savedVolumeLevel = input.readInt();
                actionName = new char[actionLength = input.readInt()];
                for (int i = 0; i < actionLength; i++)
                    actionName[i] = input.readChar();
                actionScore = input.readInt();
                classicName = new char[classicLength = input.readInt()];
                for (int i = 0; i < classicLength; i++)
                    classicName[i] = input.readChar();
                classicScore = input.readInt();
                input.close();
            } catch (Exception exception) {}
        }
        // The session starts at the saved level; answering "no" on the splash screen then drops it
        // to 0.
        volume = savedVolumeLevel;
        System.gc();
        gameState = 1;
        stateTimer = 600L;
        subTimer = 0L;
        splashState = 0;
        splashImage = new Surface("logo.image");
        splashImage.load();
        resetTimer();
    }

    public final void update(long elapsed) {
        // Smoothing runs first, then the result is capped at 150 ms so a long stall cannot move
        // the snake or timers too far in one step. For example, a smoothed 400 ms becomes 150.
        long delta = Math.min(150L, adjustedDelta(elapsed));
        switch (gameState) {
        case 1:
            updateSplash(delta);
            break;
        case 2:
            updateTitle(delta);
            break;
        case 3:
            updateLevel(delta);
            break;
        }
    }

    /**
     * Splash flow: state 0 waits for a soft key to answer the sound question, state 1 shows the
     * logo, state 2 fades out and hands over to the title screen.
     */
    private static final void updateSplash(long delta) {
        switch (splashState) {
        case 0:
            boolean yes;
            if ((yes = isSoftKeyPressed(0)) || isSoftKeyPressed(1)) {
                // the right soft key answers "no" to sound
                if (!yes)
                    volume = 0;
                // Starting at -500 keeps the fade fully black for 500 ms before it opens: render
                // sees 600 - (-500) = 1100, which is at least 600, so it draws solid black.
                stateTimer = -500L;
                splashState = 1;
                return;
            }
            break;
        case 1:
            // Counting from -500 to 2600 gives 3100 ms in total, of which the first 600 after
            // reaching 0 are the fade opening.
            if ((stateTimer += delta) >= 2600L)
                splashState = 2;
            break;
        case 2:
            // subTimer drives the closing fade: 0 to 600 ms closes the frame, and the remaining
            // 500 ms up to 1100 stay black before the logo is released.
            if ((subTimer += delta) >= 1100L) {
                splashImage.release();
                splashImage = null;
                System.gc();
                // showScreen(1, 0) opens the start picture; the score argument is only read for
                // screens 2 and 3.
                showScreen(1, 0);
                return;
            }
            break;
        }
        // The early returns above skip this repaint on the frame that changes scene.
        requestRepaint();
    }

    /**
     * The fade amount is the larger of subTimer (fading out) and 600 - stateTimer (fading in). At
     * 600 or more the screen is solid black and nothing else is drawn; between 0 and 600, black
     * bars frame a shrinking or growing window and drawing is clipped to it.
     */
    public final void render(Surface surface) {
        long max;
        // Both timers are in ms, so a fade lasts 600 ms in either direction; a value of 0 or less
        // means no fade and the scene is drawn without bars or clip.
        if ((max = Math.max(subTimer, 600L - stateTimer)) > 0L) {
            surface.setColor(0);
            if (max >= 600L) {
                surface.fillRect(0, 0, 240, 320);
                return;
            }
            if (max > 0L) {
                // black frame closing in or opening up during a fade
                int barW = (int)(120L * max / 600L);
                int barH = (int)(160L * max / 600L);
                int innerW = 240 - (barW << 1);
                int innerH = 320 - (barH << 1);
                surface.fillRect(0, 0, 240, barH);
                surface.fillRect(0, 320 - barH, 240, barH);
                surface.fillRect(0, barH, barW, innerH);
                surface.fillRect(240 - barW, barH, barW, innerH);
                // With no open window left there is nothing visible to draw and the clip would be
                // empty.
                if (innerW == 0 || innerH == 0)
                    return;
                surface.setClip(barW, barH, innerW, innerH);
            }
        }
        switch (gameState) {
        case 1:
            drawSplash(surface);
            break;
        case 2:
            drawTitle(surface);
            break;
        case 3:
            drawLevel(surface);
            break;
        }
    }

    /**
     * Splash drawing: in state 0 a black screen with the question and the soft-key labels in the
     * bottom corners; in later states a white background with the logo centred.
     */
    private static final void drawSplash(Surface surface) {
        if (splashState == 0) {
            surface.setColor(0);
            surface.fillRect(0, 0, 240, 320);
            fontSmall.drawText(surface, "SOUND?", 120, 160, 1, 1);
            fontSmall.drawText(surface, "Yes", 1, 319, 0, 2);
            fontSmall.drawText(surface, "", 239, 319, 2, 2);
        } else {
            surface.setColor(16777215);
            surface.fillRect(0, 0, 320, 320);
            // The shift binds after the subtraction, so this is (240 - width) / 2. A
            // 200-pixel-wide logo lands at x = 20.
            surface.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1);
        }
    }

    /**
     * Draws the current title state over a centred background: the offset (image size - screen
     * size) >> 1 picks the middle 240×320 of a larger picture.
     */
    private static final void drawTitle(Surface surface) {
        // Blinking text and the cursor only show once the fade-in is complete and no fade-out has
        // started.
        boolean blinkOn = (stateTimer >= 600L && subTimer == 0L);
        switch (titleState) {
        case 1:
            surface.drawRegion(startImage, 0, 0, startImage.getWidth() - 240 >> 1, startImage.getHeight() - 320 >> 1, 240, 320);
            if (blinkOn) {
                // The palette offset steps through the four bounceOffsets entries, one every 100
                // ms of idleTime, giving a 400 ms cycle.
                fontSmall.palette = 1 + GameData.bounceOffsets[(int)idleTime / 100 & 0x3];
                fontSmall.drawText(surface, "Press any Key", 120, 318, 1, 2);
            }
            break;
        case 2:
            surface.drawRegion(menuImage, 0, 0, menuImage.getWidth() - 240 >> 1, menuImage.getHeight() - 320 >> 1, 240, 320);
            {
                // Centres the list vertically around y = 160. For example, 6 entries with
                // lineHeight 12 start at 160 - 5 * 6 = 130 and end at 190.
                int y = 160 - (menuCount - 1) * (lineHeight >> 1);
                int blink = GameData.bounceOffsets[(int)idleTime / 100 & 0x3];
                for (int i = 0; i < menuCount; i++) {
                    // Only the entry under the cursor gets the animated palette offset; the others
                    // use palette 1.
                    fontSmall.palette = 1 + ((menuCursor == i) ? blink : 0);
                    fontSmall.drawText(surface, menuLabels[i], 120, y, 1, 1);
                    y += lineHeight;
                }
            }
            break;
        case 3:
            surface.drawRegion(menuImage, 0, 0, menuImage.getWidth() - 240 >> 1, menuImage.getHeight() - 320 >> 1, 240, 320);
            {
                int y = 320 - lineHeight >> 1;
                fontSmall.palette = 1;
                fontSmall.drawText(surface, "Super!", 120, y, 1, 1);
                y += lineHeight;
                fontSmall.drawText(surface, "A new Record!", 120, y, 1, 1);
                y += lineHeight;
                fontSmall.drawText(surface, nameText, 120, y, 1, 1);
                // The text cursor is on while bit 0x200 of idleTime is clear, so it alternates
                // every 512 ms.
                if (blinkOn && (idleTime & 0x200L) == 0L) {
                    // The name is drawn centred at x = 120, so its right edge is (240 + width) /
                    // 2, and the cursor bar sits right after the last character.
                    int cursorX0 = 240 + fontSmall.textWidth(nameText) >> 1;
                    int cursorH = fontSmall.ascent + fontSmall.descent;
                    surface.setColor(0);
                    // A black 4-pixel box one pixel larger on each side is drawn first, then the
                    // 2-pixel coloured bar inside it.
                    surface.fillRect(cursorX0 - 1, y - fontSmall.ascent - 1, 4, cursorH + 2);
                    surface.setColor(7864064);
                    surface.fillRect(cursorX0, y - fontSmall.ascent, 2, cursorH);
                }
                fontSmall.drawText(surface, "Delete", 1, 319, 0, 2);
                fontSmall.drawText(surface, "Finished", 239, 319, 2, 2);
            }
            break;
        }
    }

    /**
     * Settings are written only when the caller asks for it; the font image is released in every
     * case.
     */
    public final void onExit(boolean save) {
        if (save)
            saveSettings();
        fontImage.release();
    }

    private static final void saveSettings() {
        // Keeps the last audible level when the player has muted. Example: saved level 3, answer
        // "no" at the splash so volume is 0; the record still stores 3.
        if (volume > 0)
            savedVolumeLevel = volume;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // Field order must match the reads in init, otherwise the next start reads names and
        // scores from the wrong offsets.
        try {
            output.writeInt(savedVolumeLevel);
            int actionLength = actionName.length;
            output.writeInt(actionLength);
            for (int i = 0; i < actionLength; i++)
                output.writeChar(actionName[i]);
            output.writeInt(actionScore);
            int classicLength = classicName.length;
            output.writeInt(classicLength);
            for (int i = 0; i < classicLength; i++)
                output.writeChar(classicName[i]);
            output.writeInt(classicScore);
            output.flush();
            saveRecord("settings", bytes.toByteArray());
        } catch (Exception exception) {}
        System.gc();
    }

    // sine in 16.16 fixed point, interpolated from a table with 15 degree steps
    public static final long sinFixed(int angle) {
        // Works on the absolute angle and restores the sign at the end, since sin(-x) = -sin(x).
        long sign = (angle < 0) ? -1L : 1L;
        int a2;
        int a3;
        int a4;
        // Linear interpolation between table entries a3 and a4 = a3 + 1. Example angle 20: a2 =
        // 20, a3 = 1, a4 = 2, frac = 10, so the result is (t[1] * 10 + t[2] * 5) / 15. For a2 up
        // to 359, a4 reaches 24, so the table is read at indices 0 to 24.
        int frac = (a4 = 1 + (a3 = (a2 = angle * (int)sign % 360) / 15)) * 15 - a2;
        return sign * (GameData.sineTable[a3] * frac + GameData.sineTable[a4] * (15 - frac)) / 15L;
    }

    /**
     * Shifts the angle by a quarter turn, using cos(x) = sin(x + 90).
     */
    public static final long cosFixed(int angle) {
        return sinFixed(angle + 90);
    }

    /**
     * Enters the title scene and loads its images and looping music into sceneBank. Screen 1 shows
     * the start picture and then the main menu. Screens 2 and 3 follow an Action or Classic game:
     * a score above that mode's record opens name entry, otherwise a short "no new record" message
     * with only Back selectable.
     */
    private static final void showScreen(int screen, int score) {
        gameState = 2;
        stateTimer = 0L;
        subTimer = 0L;
        idleTime = 0L;
        startImage = new Surface("startscreen.image");
        menuImage = new Surface("menu.image");
        titleSound = new SoundClip("title.sound", 1);
        titleSound.setLooping(true);
        sceneBank = new ResourceBank();
        sceneBank.add(startImage);
        sceneBank.add(menuImage);
        sceneBank.add(titleSound);
        sceneBank.load();
        repeatTimer = 0L;
        // savedMenuCursor is set per mode (0 Action, 1 Classic) so that returning to the main menu
        // highlights the mode just played.
        switch (screen) {
        case 1:
            nextTitleState = 1;
            titleState = 1;
            savedMenuCursor = 0;
            showMainMenu();
            break;
        case 2:
        case 3:
            {
                char[] recordName = null;
                int recordScore = 0;
                int table = 0;
                switch (screen) {
                case 2:
                    savedMenuCursor = 0;
                    recordName = actionName;
                    recordScore = actionScore;
                    table = 1;
                    break;
                case 3:
                    savedMenuCursor = 1;
                    recordName = classicName;
                    recordScore = classicScore;
                    table = 2;
                    break;
                }
                // Only a strictly higher score counts; equalling the record goes to the "no new
                // record" message.
                if (score > recordScore) {
                    nextTitleState = 3;
                    titleState = 3;
                    textInput.reset();
                    // The stored name is copied into the 10-char edit buffer as the starting text,
                    // so it has to fit in those 10 chars.
                    System.arraycopy(recordName, 0, nameChars, 0, recordName.length);
                    capsPending = false;
                    capsActive = false;
                    nameLength = nameCursorPos = recordName.length;
                    nameText = String.valueOf(recordName);
                    newRecordScore = score;
                    recordTable = table;
                    // This break leaves the outer switch, so the "no new record" menu below is
                    // only built when the record was not beaten.
                    break;
                }
            }
            nextTitleState = 2;
            titleState = 2;
            menuCount = 0;
            menuLabels[menuCount] = "Sorry!";
            menuActions[menuCount++] = 0;
            menuLabels[menuCount] = "No new Record.";
            menuActions[menuCount++] = 0;
            menuLabels[menuCount] = "Back";
            menuActions[menuCount++] = 12;
            {
                // Setting first, last and cursor to the same index locks the cursor on Back, so
                // the message lines cannot be selected.
                int backIndex = menuCount - 1;
                menuCursor = backIndex;
                menuLast = backIndex;
                menuFirst = backIndex;
            }
            break;
        }
        // The music level is set even when muted; playback only starts when the volume is above
        // zero.
        titleSound.setVolume(volume * 10);
        if (volume > 0)
            titleSound.play(0);
        menuChoice = 0;
        resetTimer();
    }

    /**
     * Builds the six main entries. Their action codes are the values updateTitle dispatches on: 1
     * Action, 2 Classic, 3 Records, 4 Options, 10 Help, 13 Quit.
     */
    private static final void showMainMenu() {
        menuCount = 0;
        menuLabels[menuCount] = "Action";
        menuActions[menuCount++] = 1;
        menuLabels[menuCount] = "Classic";
        menuActions[menuCount++] = 2;
        menuLabels[menuCount] = "Records";
        menuActions[menuCount++] = 3;
        menuLabels[menuCount] = "Options";
        menuActions[menuCount++] = 4;
        menuLabels[menuCount] = "Help";
        menuActions[menuCount++] = 10;
        menuLabels[menuCount] = "Quit";
        menuActions[menuCount++] = 13;
        menuFirst = 0;
        menuLast = menuCount - 1;
        // Restores the entry that was chosen before entering a submenu or playing a mode.
        menuCursor = savedMenuCursor;
    }

    /**
     * Lists only tables with a positive score, two lines each (title, then name and score), or a
     * single placeholder line when there are none. The list ends with Back, and the cursor is
     * locked on it.
     */
    private static final void showRecords() {
        menuCount = 0;
        if (actionScore > 0) {
            menuLabels[menuCount] = "Action:";
            menuActions[menuCount++] = 0;
            // Example line: name "ANN" with score 1250 gives "ANN 1250".
            menuLabels[menuCount] = (new StringBuffer()).append(String.valueOf(actionName)).append(" ").append(actionScore).toString();
            menuActions[menuCount++] = 0;
        }
        if (classicScore > 0) {
            menuLabels[menuCount] = "Classic:";
            menuActions[menuCount++] = 0;
            menuLabels[menuCount] = (new StringBuffer()).append(String.valueOf(classicName)).append(" ").append(classicScore).toString();
            menuActions[menuCount++] = 0;
        }
        if (menuCount == 0) {
            menuLabels[menuCount] = "No Records yet.";
            menuActions[menuCount++] = 0;
        }
        menuLabels[menuCount] = "Back";
        menuActions[menuCount++] = 12;
        {
            int backIndex = menuCount - 1;
            menuCursor = backIndex;
            menuLast = backIndex;
            menuFirst = backIndex;
        }
    }

    /**
     * Volume entry (action 6, changed with left and right), delete records (7) and Back (5, which
     * saves if the volume changed). Unlike the list screens, all three entries are selectable.
     */
    private static final void showVolumeMenu() {
        menuCount = 0;
        menuLabels[menuCount] = (new StringBuffer("Volume: ")).append(volume).toString();
        menuActions[menuCount++] = 6;
        menuLabels[menuCount] = "Delete Records";
        menuActions[menuCount++] = 7;
        menuLabels[menuCount] = "Back";
        menuActions[menuCount++] = 5;
        menuFirst = 0;
        // The cursor starts on Back, the last entry.
        menuLast = menuCursor = menuCount - 1;
    }

    /**
     * Shows page helpPage of GameData.helpPages as label-only lines, then More (action 11, next
     * page) while pages remain, or Back (12) on the last page.
     */
    private static final void showHelp() {
        String[] page = GameData.helpPages[helpPage];
        menuCount = 0;
        for (int i = 0; i < page.length; i++) {
            menuLabels[menuCount] = page[i];
            menuActions[menuCount++] = 0;
        }
        if (helpPage + 1 < GameData.helpPages.length) {
            menuLabels[menuCount] = "More";
            menuActions[menuCount++] = 11;
        } else {
            menuLabels[menuCount] = "Back";
            menuActions[menuCount++] = 12;
        }
        {
            // Locks the cursor on the final More or Back entry so the text lines cannot be
            // selected.
            int lastIndex = menuCount - 1;
            menuCursor = lastIndex;
            menuLast = lastIndex;
            menuFirst = lastIndex;
        }
    }

    /**
     * 1 Action (planets, stages, lives, weapons), 2 Classic (energy drain only); fixed by
     * startLevel.
     */
    private static int gameMode = 0;

    /**
     * updateLevel copies nextState into currentState at the start of each frame, so a change made
     * during a frame takes effect on the next frame. States: 1 map, 2 ready, 3 playing, 4 pause, 5
     * ending, 6 teardown.
     */
    private static int currentState = 0;

    private static int nextState = 0;

    /**
     * Animation clock in ms. It is set negative to hold the ending state for that long before its
     * fade-out starts.
     */
    private static long animTime = 0L;

    /**
     * Planet index 1 to 5. lastLevel remembers which level image is loaded, so resetLevel only
     * reloads it on change.
     */
    private static int levelNumber = 0;

    private static int lastLevel = 0;

    /**
     * Stage within a planet: 1 collect, 2 attackers and crystals, 3 asteroids.
     */
    private static int stageNumber = 0;

    private static int score = 0;

    /**
     * Energy in 16.16 fixed point; 6553600 is 100.0, the full bar. Reaching 0 ends the attempt.
     */
    private static long energy = 0L;

    private static int lives = 0;

    /**
     * Action-mode countdown in ms, starting at 60000; running out sets energy to 0.
     */
    private static long timeLeft = 0L;

    /**
     * 0 single shot, 1 spread shot, 2 parallel shots, as selected in fireWeapon; spreadLevel and
     * parallelLevel add a second tier to each.
     */
    private static int weaponType = 0;

    private static int spreadLevel = 0;

    private static int parallelLevel = 0;

    /**
     * Remaining invulnerability in ms. While above zero, energy neither drains nor takes contact
     * damage.
     */
    private static long powerTimer = 0L;

    private static int gridWidth = 0;

    private static int gridHeight = 0;

    /**
     * One int per cell, row-major, index x + gridWidth * y. Values used here: 0 empty, 0x10 with
     * direction bits for the snake, 32 and 64 for the energy item, 128 and 256 for marked tiles,
     * 512 for a coin.
     */
    private static int[] tileGrid = null;

    /**
     * Field size in 16.16 world units, one cell being 786432 (12 pixels); public for code outside
     * this class.
     */
    public static long worldWidth = 0L;

    public static long worldHeight = 0L;

    /**
     * Screen position of the play field, centring it on 240×320.
     */
    private static int offsetX = 0;

    private static int offsetY = 0;

    private static int viewWidth = 0;

    private static int viewHeight = 0;

    private static Surface spritesImage = null;

    /**
     * Off-screen copy of the level background with the snake body and coins drawn into it; freed
     * cells are restored by copying the same region from levelImage.
     */
    private static Surface fieldImage = null;

    private static SoundClip gameSound = null;

    private static SoundClip crunchSound = null;

    private static SoundClip finishSound = null;

    private static SoundClip failSound = null;

    private static ResourceBank spriteBank = null;

    private static SpriteSheet spriteSheet = null;

    /**
     * Sprites updated and drawn each frame. pendingSprites and removedSprites collect additions
     * and removals that are applied after the update loop.
     */
    public static Vector activeSprites = null;

    public static Vector pendingSprites = null;

    public static Vector removedSprites = null;

    // ring buffer of queued turn requests
    private static int[] turnQueue = new int[8];

    /**
     * Index of the last queued turn; turnTail is the index of the last consumed one. Equal indices
     * mean the queue is empty, so at most 7 turns can wait.
     */
    private static int turnHead = 0;

    private static int turnTail = 0;

    private static Surface levelImage = null;

    /**
     * Snake speed in 16.16 world units per second. The start value 3932160 is 60 pixels per
     * second, or 5 cells per second.
     */
    private static long speed = 0L;

    /**
     * Head cell. The head is drawn moveProgress beyond this cell in playerDir.
     */
    private static int playerX = 0;

    private static int playerY = 0;

    private static int playerDir = 0;

    /**
     * Last body cell and the direction it leaves in, read from the grid's low two bits when the
     * tail advances.
     */
    private static int tailX = 0;

    private static int tailY = 0;

    private static int tailDir = 0;

    /**
     * Length the snake is growing toward. The tail stays put while snakeLength is below it, which
     * is how growth happens.
     */
    private static int targetLength = 0;

    private static int snakeLength = 0;

    /**
     * Distance the head has moved into the next cell, 0 up to one cell (786432).
     */
    private static long moveProgress = 0L;

    /**
     * Pixel-accurate head centre in world units, recomputed by updateWorldPositions; public copies
     * feed collision and sprite code.
     */
    private static long headWorldX = 0L;

    public static long headWorldY = 0L;

    private static long tailWorldX = 0L;

    private static long tailWorldY = 0L;

    /**
     * Growth earned since the last cell step; it is added to targetLength on the next step.
     */
    private static int pendingGrowth = 0;

    /**
     * True while an energy item is on the field or waiting to appear, which blocks placing
     * another.
     */
    private static boolean energyItemPending = false;

    /**
     * Energy lost per second in 16.16; 0 in Action mode. Classic's 218453 empties a full bar in 30
     * seconds.
     */
    private static long energyDrain = 0L;

    /**
     * Speed added per energy item: 39321 (about 0.6 pixels per second) in Action, 98304 (1.5) in
     * Classic.
     */
    private static long speedStep = 0L;

    private static int growthPerPickup = 0;

    private static long energyPerPickup = 0L;

    private static String levelHeader = null;

    /**
     * Kills in this stage; every fifth one triggers an extra attacker in onScoreEvent.
     */
    private static int killCount = 0;

    private static String collectText = null;

    /**
     * Collect-stage progress. coinGoal above zero marks the collect stage.
     */
    private static int coinsCollected = 0;

    private static int coinGoal = 0;

    /**
     * Collect-stage attack clock and the time of the next attack, in ms.
     */
    private static long attackTimer = 0L;

    private static long nextAttackAt = 0L;

    private static String attackText = null;

    /**
     * Crystal-stage progress and goal. crystalGoal above zero marks the crystal stage.
     */
    private static int crystalsCollected = 0;

    private static int crystalGoal = 0;

    /**
     * True once the current round's waves are all out; the next round starts when attackersGone
     * catches up with attackersSent.
     */
    private static boolean allWavesSent = false;

    private static int attackersSent = 0;

    private static int attackersGone = 0;

    private static long waveTimer = 0L;

    private static long nextWaveTime = 0L;

    private static String livesText = null;

    private static String bonusText = null;

    private static int wavesSpawned = 0;

    /**
     * Asteroid-stage goal in pieces. Each rock counts as 7 pieces toward piecesSent.
     */
    private static int destroyGoal = 0;

    private static int piecesSent = 0;

    private static int piecesDestroyed = 0;

    private static long destroyTimer = 0L;

    private static long nextDestroyAt = 0L;

    /**
     * Pause menu selection: 0 Continue, 1 Cancel.
     */
    private static int pauseChoice = 0;

    /**
     * How the attempt ended: 0 not yet, 1 energy ran out, 2 goal reached, 3 cancelled. It selects
     * the ending text and what teardown does next.
     */
    private static int endReason = 0;

    /**
     * Cell chosen by the last findFreeCell call, also when that call reported it as occupied.
     */
    private static int freeCellX = 0;

    private static int freeCellY = 0;

    /**
     * Per-direction head drawing: frame 7 for headings 0 and 2, frame 8 for 1 and 3, mirrored in x
     * for heading 2 and in y for heading 3.
     */
    private static final boolean[] headFlipX = new boolean[] { false, false, true, false };

    private static final boolean[] headFlipY = new boolean[] { false, false, false, true };

    private static final int[] headSprites = { 7, 8, 7, 8 };

    /**
     * First frame of the ten-frame flash drawn over the head while powered.
     */
    private static final int[] flashSprites = { 21, 31, 21, 31 };

    // 9 straight across, 10 straight up and down (the cell drawn at the start), 11 the corner
    private static final int[] trailSprites = { 9, 11, 9, 11, 11, 10, 11, 10, 9, 11, 9, 11, 11, 10, 11, 10 };

    /**
     * Indexed like trailSprites by oldDir << 2 | newDir. For example, index 5 (1 to 1) is a
     * straight piece, and index 4 (1 to 0) is a corner mirrored in both axes.
     */
    private static final boolean[] trailFlipX = new boolean[] { 
        false, false, false, false, true, false, false, false, false, true, 
        false, true, true, false, false, false };

    private static final boolean[] trailFlipY = new boolean[] { 
        false, false, false, true, true, false, true, false, false, false, 
        false, true, false, false, false, false };

    /**
     * Starts a game in the given mode with fresh score, energy, lives and weapons on a 20×26 grid.
     * It loads sprites, the field buffer and sounds into spriteBank. Action opens the planet map
     * and Classic goes straight to a playable field. Called from updateTitle after the title
     * resources were released.
     */
    private static final void startLevel(int mode) {
        gameState = 3;
        subTimer = 0L;
        stateTimer = 0L;
        gameMode = mode;
        levelNumber = 1;
        lastLevel = 0;
        stageNumber = 1;
        score = 0;
        energy = 6553600L;
        lives = 3;
        weaponType = 0;
        spreadLevel = 0;
        parallelLevel = 0;
        powerTimer = 0L;
        gridWidth = 20;
        gridHeight = 26;
        tileGrid = new int[gridWidth * gridHeight];
        // world coordinates are 16.16 fixed point, one cell is 12 pixels
        worldWidth = gridWidth * 786432L;
        // 26 rows × 786432 = 20447232, i.e. 312 pixels in 16.16.
        worldHeight = gridHeight * 786432L;
        viewWidth = gridWidth * 12;
        viewHeight = gridHeight * 12;
        // 240 - 240 = 0 horizontally and (320 - 312) >> 1 = 4 vertically, leaving 4-pixel black
        // bands above and below the field.
        offsetX = 240 - viewWidth >> 1;
        offsetY = 320 - viewHeight >> 1;
        spritesImage = new Surface("sprites.image");
        // Blank surface of field size; resetLevel fills it from levelImage before each attempt.
        fieldImage = new Surface(viewWidth, viewHeight);
        gameSound = new SoundClip("game.sound", 1);
        gameSound.setLooping(true);
        crunchSound = new SoundClip("crunch.sound", 2);
        crunchSound.setLooping(false);
        finishSound = new SoundClip("finish.sound", 1);
        finishSound.setLooping(false);
        failSound = new SoundClip("fail.sound", 1);
        failSound.setLooping(false);
        spriteBank = new ResourceBank();
        spriteBank.add(spritesImage);
        spriteBank.add(fieldImage);
        spriteBank.add(gameSound);
        spriteBank.add(crunchSound);
        spriteBank.add(finishSound);
        spriteBank.add(failSound);
        spriteBank.load();
        spriteSheet = new SpriteSheet(spritesImage, "sprites.offsets");
        activeSprites = new Vector();
        pendingSprites = new Vector();
        removedSprites = new Vector();
        switch (gameMode) {
        case 1:
            initMap();
            break;
        case 2:
            resetLevel(true);
            break;
        }
    }

    /**
     * Shows the planet map (state 1) before each Action level. The previous level image is
     * released first so only one large picture is held, and lastLevel is cleared so resetLevel
     * loads the level image again.
     */
    private static final void initMap() {
        subTimer = 0L;
        stateTimer = 0L;
        currentState = nextState = 1;
        lastLevel = 0;
        if (levelImage != null)
            levelImage.release();
        System.gc();
        levelImage = new Surface("map.image");
        levelImage.load();
        System.gc();
        resetTimer();
    }

    /**
     * Prepares one attempt: clears the grid, loads the level picture if the level changed, and
     * places a four-long snake target near the bottom heading up. It then sets the stage goals and
     * plays the music. newLevel true resets stage progress; false (retry after losing a life)
     * keeps collected coins, crystals and destroyed pieces.
     */
    private static final void resetLevel(boolean newLevel) {
        boolean collectStage;
        boolean attackStage;
        boolean asteroidStage;
        subTimer = 0L;
        stateTimer = 0L;
        currentState = nextState = 2;
        animTime = 0L;
        energy = 6553600L;
        powerTimer = 0L;
        int index = 0;
        // Every cell is zeroed, which drops the old snake, coins and item markers.
        for (int y = gridHeight; --y >= 0;) {
            for (int x = gridWidth; --x >= 0; )
                tileGrid[index++] = 0;
        }
        // Level images are named by number, for example "3.image"; the same level is not reloaded
        // on a retry.
        if (levelNumber != lastLevel) {
            lastLevel = levelNumber;
            if (levelImage != null)
                levelImage.release();
            System.gc();
            levelImage = new Surface((new StringBuffer("")).append(levelNumber).append(".image").toString());
            levelImage.load();
            System.gc();
        }
        turnTail = 0;
        turnHead = 0;
        speed = 3932160L;
        playerDir = 3;
        // Head at column 10, row 22 (gridHeight - 4), heading 3. The tail is the cell one step
        // behind, so both cells are marked occupied.
        tailX = (playerX = gridWidth >> 1) - GameData.moveDx[playerDir];
        tailY = (playerY = gridHeight - 4) - GameData.moveDy[playerDir];
        tailDir = playerDir;
        snakeLength = 1;
        targetLength = 4;
        moveProgress = 0L;
        pendingGrowth = 0;
        energyItemPending = false;
        // Restores the clean background; cells are later drawn into or restored from this copy.
        fieldImage.drawImage(levelImage, 0, 0);
        // cell value: 0x10 = occupied, bits 2-3 = previous direction, bits 0-1 = direction
        tileGrid[playerX + gridWidth * playerY] = 0x10 | playerDir << 2 | playerDir;
        // Both start cells store the same direction in both bit fields, so the tail later reads
        // which way to advance.
        tileGrid[tailX + gridWidth * tailY] = 0x10 | tailDir << 2 | tailDir;
        int px = playerX * 12;
        int py = playerY * 12;
        // Draws the start piece at the head cell so the snake is visible before it moves.
        spriteSheet.draw(fieldImage, px, py, 1, 1, 10, false, false);
        updateWorldPositions();
        switch (gameMode) {
        case 1:
            collectStage = stageNumber == 1;
            attackStage = stageNumber == 2;
            asteroidStage = stageNumber == 3;
            // The same timer, speed step and refill amount apply to every Action stage; only the
            // goals differ.
            timeLeft = 60000L;
            energyDrain = 0L;
            speedStep = 39321L;
            growthPerPickup = 0;
            energyPerPickup = 3276800L;
            levelHeader = (new StringBuffer(String.valueOf(GameData.planetNames[levelNumber - 1]))).append(" ").append(stageNumber).append(":").toString();
            killCount = 0;
            if (newLevel) {
                // A new planet (stage 1) restores three lives; later stages keep the remaining
                // lives.
                if (stageNumber == 1)
                    lives = 3;
                coinsCollected = 0;
                coinGoal = 0;
                crystalsCollected = 0;
                crystalGoal = 0;
                destroyGoal = 0;
                piecesSent = 0;
                piecesDestroyed = 0;
            }
            if (collectStage) {
                // 5 more per planet: level 1 needs 10, level 5 needs 30.
                coinGoal = levelNumber * 5 + 5;
                int coinCode;
                if (GameData.diamondPlanets[levelNumber - 1]) {
                    coinCode = 43;
                    collectText = (new StringBuffer()).append(coinGoal).append(" ").append("Diamonds.").toString();
                } else {
                    coinCode = 42;
                    collectText = (new StringBuffer()).append(coinGoal).append(" ").append("Nuggets.").toString();
                }
                attackTimer = 0L;
                nextAttackAt = 1000L;
                int remaining = coinGoal - coinsCollected;
                // Places only the coins still missing, so a retry keeps earlier progress. For
                // example, goal 15 with 6 already taken places 9. Each coin cell gets 512 and a
                // coin drawn into the field.
                while (--remaining >= 0) {
                    while (!findFreeCell(2, 1));
                    tileGrid[freeCellX + gridWidth * freeCellY] = 512;
                    spriteSheet.draw(fieldImage, freeCellX * 12, freeCellY * 12, 0, 0, coinCode, false, false);
                }
            }
            if (attackStage) {
                // (levelNumber - 1) / 3 + 5 gives 5 crystals for levels 1 to 3 and 6 for levels 4
                // and 5.
                crystalGoal = (levelNumber - 1) / 3 + 5;
                attackText = (new StringBuffer("collect ")).append(crystalGoal).append(" Crystals.").toString();
                allWavesSent = false;
                attackersSent = 0;
                attackersGone = 0;
                waveTimer = 0L;
                nextWaveTime = 1000L;
                wavesSpawned = 0;
            }
            if (asteroidStage) {
                targetLength = 10;
                // On a new stage piecesDestroyed is 0, so the goal is levelNumber * 7, e.g. 21 on
                // level 3. On a retry it is reduced by whole rocks already destroyed: level 3 with
                // 14 pieces done needs (3 - 2) * 7 = 7. It never drops below 7.
                destroyGoal = Math.max(7, (levelNumber - piecesDestroyed / 7) * 7);
                piecesSent = 0;
                piecesDestroyed = 0;
                destroyTimer = 0L;
                nextDestroyAt = 0L;
            }
            break;
        case 2:
            // Classic drains energy, speeds up faster and grows 5 cells per item.
            energyDrain = 218453L;
            speedStep = 98304L;
            growthPerPickup = 5;
            energyPerPickup = 3276800L;
            break;
        }
        pauseChoice = 0;
        endReason = 0;
        // While muted the sound levels are left unchanged and nothing is started.
        if (volume > 0) {
            int sfxVolume = volume * 10;
            gameSound.setVolume(sfxVolume);
            crunchSound.setVolume(sfxVolume);
            finishSound.setVolume(sfxVolume);
            failSound.setVolume(sfxVolume);
            if (gameMode == 1)
                gameSound.play(0);
            if (gameMode == 2)
                crunchSound.play();
        }
        resetTimer();
    }

    // smooths the frame time towards the new sample
    private static final long adjustedDelta(long rawDelta) {
        // Falls quickly and rises slowly: a shorter frame moves three quarters of the way, a
        // longer one a quarter. Example prev 40: raw 20 gives (40 + 60) >> 2 = 25; raw 100 gives
        // (120 + 100) >> 2 = 55.
        long prev = (smoothedDelta == 0L) ? rawDelta : smoothedDelta;
        long curr = prev;
        if (rawDelta < prev)
            curr = prev + rawDelta * 3L >> 2;
        if (rawDelta > prev)
            curr = prev * 3L + rawDelta >> 2;
        return smoothedDelta = curr;
    }

    /**
     * Fade-out counter in ms. It is set to 1 to start a fade; render treats it like the fade-in,
     * and each state moves on once it reaches its limit.
     */
    private static long subTimer = 0L;

    private static int splashState = 0;

    private static Surface splashImage = null;

    private static int titleState = 0;

    /**
     * Title state to use next frame; updateTitle copies it into titleState first, so every change
     * waits one frame. States: 1 start picture, 2 menu, 3 name entry, 4 leave the title scene.
     */
    private static int nextTitleState = 0;

    /**
     * Time since the last menu action in ms; it drives the palette bounce and the cursor blink.
     */
    private static long idleTime = 0L;

    private static Surface startImage = null;

    private static Surface menuImage = null;

    private static SoundClip titleSound = null;

    private static ResourceBank sceneBank = null;

    /**
     * Hold time of left or right for menu auto-repeat.
     */
    private static long repeatTimer = 0L;

    /**
     * Counts to 1000 ms, then calls tick on the active resource bank and restarts.
     */
    private static long tickTimer = 0L;

    private static Surface fontImage = null;

    private static BitmapFont fontSmall = null;

    private static int lineHeight = 0;

    private static TextInput textInput = null;

    /**
     * Parallel arrays holding the current menu's labels and action codes. Ten slots limit any menu
     * or help page to ten lines including More or Back.
     */
    private static String[] menuLabels = new String[10];

    private static int[] menuActions = new int[10];

    private static int menuCount = 0;

    /**
     * Range the cursor may move in, wrapping at both ends; list screens set both to the last
     * index.
     */
    private static int menuFirst = 0;

    private static int menuLast = 0;

    private static int menuCursor = 0;

    private static int savedMenuCursor = 0;

    /**
     * Options-menu cursor to restore after the delete confirmation.
     */
    private static int confirmReturnCursor = 0;

    /**
     * Set by volume changes so that leaving Options writes the settings only when needed.
     */
    private static boolean menuVolumeChanged = false;

    private static int helpPage = 0;

    /**
     * Name edit buffer of up to 10 chars; nameLength is the used part and nameCursorPos the char
     * edited by repeated presses.
     */
    private static char[] nameChars = new char[10];

    /**
     * capsPending is armed by the two extra keypad keys and moves into capsActive on the next new
     * char, which is then upper-cased, together with its later edits.
     */
    private static boolean capsPending = false;

    private static boolean capsActive = false;

    private static int nameLength = 0;

    private static int nameCursorPos = 0;

    private static String nameText = null;

    private static int newRecordScore = 0;

    /**
     * Which record the name goes into: 1 Action, 2 Classic.
     */
    private static int recordTable = 0;

    /**
     * What state 4 does after the fade: 2 start Action, 3 start Classic, 4 exit.
     */
    private static int menuChoice = 0;

    /**
     * Title-scene frame step. States 1 and 2 fade in first, then wait for input, then fade out
     * before switching. State 3 edits the record name, and state 4 releases the scene's resources
     * and starts a game or exits. Resources tick once per second and the screen repaints every
     * frame, except on the frames that return early.
     */
    private static void updateTitle(long delta) {
        int action;
        boolean upPressed, downPressed, leftPressed, rightPressed, firePressed, leftHeld, rightHeld;
        titleState = nextTitleState;
        idleTime += delta;
        switch (titleState) {
        case 1:
            // While fading in, input is ignored.
            if (stateTimer < 600L) {
                stateTimer += delta;
                break;
            }
            if (subTimer > 0L) {
                if (subTimer >= 600L) {
                    subTimer = 0L;
                    stateTimer = 0L;
                    nextTitleState = 2;
                    return;
                }
                subTimer += delta;
                break;
            }
            // Fire starts the fade-out; when it reaches 600 ms the start picture gives way to the
            // menu.
            if (isGameKeyPressed(FIRE))
                subTimer = 1L;
            break;
        case 2:
            if (stateTimer < 600L) {
                stateTimer += delta;
                break;
            }
            if (subTimer > 0L) {
                if (subTimer >= 600L) {
                    subTimer = 0L;
                    stateTimer = 0L;
                    // Menu choices that leave the scene set subTimer to 1 and menuChoice; after
                    // the fade-out, state 4 acts on the choice.
                    nextTitleState = 4;
                    return;
                }
                subTimer += delta;
                break;
            }
            upPressed = isGameKeyPressed(UP);
            downPressed = isGameKeyPressed(DOWN);
            leftPressed = isGameKeyPressed(LEFT);
            rightPressed = isGameKeyPressed(RIGHT);
            firePressed = isGameKeyPressed(FIRE);
            leftHeld = isGameKeyHeld(LEFT);
            rightHeld = isGameKeyHeld(RIGHT);
            if (leftHeld | rightHeld) {
                // auto-repeat while left or right is held
                if ((repeatTimer += delta) >= 500L) {
                    leftPressed |= leftHeld;
                    rightPressed |= rightHeld;
                    repeatTimer = 400L;
                }
            } else {
                repeatTimer = 0L;
            }
            // Up and down wrap within menuFirst..menuLast, so on list screens the cursor stays on
            // the single selectable entry.
            if (upPressed) {
                if (--menuCursor < menuFirst)
                    menuCursor = menuLast;
                idleTime = 0L;
            }
            if (downPressed) {
                if (++menuCursor > menuLast)
                    menuCursor = menuFirst;
                idleTime = 0L;
            }
            // Left and right only act on the volume entry (action 6); on any other entry they do
            // nothing.
            if (leftPressed)
                switch (menuActions[menuCursor]) {
                case 6:
                    if (volume > 0) {
                        // Dropping to 0 stops the music; raising from 0 below restarts it.
                        if (--volume == 0)
                            titleSound.stop();
                        menuLabels[menuCursor] = (new StringBuffer("Volume: ")).append(volume).toString();
                        menuVolumeChanged = true;
                        titleSound.setVolume(volume * 10);
                    }
                    break;
                }
            if (rightPressed)
                switch (menuActions[menuCursor]) {
                case 6:
                    if (volume < 10) {
                        boolean wasOff = (volume == 0);
                        volume++;
                        menuLabels[menuCursor] = (new StringBuffer("Volume: ")).append(volume).toString();
                        menuVolumeChanged = true;
                        titleSound.setVolume(volume * 10);
                        if (wasOff)
                            titleSound.play(0);
                    }
                    break;
                }
            // Dispatches on the action code of the entry under the cursor; code 0 (label lines)
            // does nothing.
            if (firePressed)
                switch (action = menuActions[menuCursor]) {
                case 2:
                    subTimer = 1L;
                    menuChoice = 3;
                    break;
                case 1:
                    subTimer = 1L;
                    menuChoice = 2;
                    break;
                case 3:
                    idleTime = 0L;
                    savedMenuCursor = menuCursor;
                    showRecords();
                    break;
                case 4:
                    idleTime = 0L;
                    savedMenuCursor = menuCursor;
                    menuVolumeChanged = false;
                    showVolumeMenu();
                    break;
                case 5:
                    if (menuVolumeChanged)
                        saveSettings();
                    idleTime = 0L;
                    showMainMenu();
                    break;
                case 11:
                    idleTime = 0L;
                    helpPage++;
                    showHelp();
                    break;
                case 13:
                    subTimer = 1L;
                    menuChoice = 4;
                    break;
                // Asks before deleting. menuFirst = 1 keeps the question line unselectable, and
                // the cursor starts on the last entry, action 9, which returns without deleting.
                case 7:
                    idleTime = 0L;
                    confirmReturnCursor = menuCursor;
                    menuCount = 0;
                    menuLabels[menuCount] = "Really?";
                    menuActions[menuCount++] = 0;
                    menuLabels[menuCount] = "Yes";
                    menuActions[menuCount++] = 8;
                    menuLabels[menuCount] = "";
                    menuActions[menuCount++] = 9;
                    menuFirst = 1;
                    menuLast = menuCursor = menuCount - 1;
                    break;
                case 10:
                    idleTime = 0L;
                    savedMenuCursor = menuCursor;
                    helpPage = 0;
                    showHelp();
                    break;
                // Yes (8) clears both records and writes the settings; either answer rebuilds
                // Options and restores the cursor to the delete entry.
                case 8:
                case 9:
                    if (action == 8) {
                        actionName = emptyChars;
                        actionScore = 0;
                        classicName = emptyChars;
                        classicScore = 0;
                        saveSettings();
                    }
                    idleTime = 0L;
                    showVolumeMenu();
                    menuCursor = confirmReturnCursor;
                    break;
                case 12:
                    idleTime = 0L;
                    showMainMenu();
                    break;
                }
            break;
        case 3:
            // Name entry ignores keys until its fade-in completes, then restarts idleTime so the
            // cursor blink starts from its on phase.
            if (stateTimer < 600L) {
                if ((stateTimer += delta) >= 600L)
                    idleTime = 0L;
                break;
            }
            // Codes from the text input used here: 1 appends a new char, 2 replaces the char at
            // the cursor, 3 ends editing of the current char, 0 means no text key, so the other
            // keys are checked.
            int key = textInput.poll(delta);
            boolean dirty = false;
            switch (key) {
            case 1:
                capsActive = capsPending;
                capsPending = false;
                // The cursor moves onto the newly appended char so that further presses (code 2)
                // change that char instead of adding one.
                nameCursorPos = nameLength;
                if (nameLength < 10) {
                    char ch = textInput.current();
                    if (capsActive)
                        ch = Character.toUpperCase(ch);
                    nameChars[nameLength] = ch;
                    nameLength++;
                    dirty = true;
                }
                break;
            case 2:
                if (nameCursorPos < 10) {
                    char ch = textInput.current();
                    if (capsActive)
                        ch = Character.toUpperCase(ch);
                    nameChars[nameCursorPos] = ch;
                    dirty = true;
                }
                break;
            case 3:
                capsActive = false;
                nameCursorPos = nameLength;
                break;
            case 0:
                // The two extra keypad keys arm upper case for the next new char.
                if (isNumKeyPressed(10) || isNumKeyPressed(11)) {
                    capsPending = true;
                    nameCursorPos = nameLength;
                    textInput.reset();
                    break;
                }
                // Left soft key or left deletes the last char; the cursor then points at the new
                // end.
                if (isSoftKeyPressed(0) || isGameKeyPressed(LEFT)) {
                    capsActive = false;
                    if (nameLength > 0) {
                        nameCursorPos = --nameLength;
                        textInput.reset();
                        dirty = true;
                    }
                    break;
                }
                // Fire or right confirms the current char, so the next text key starts a new one.
                if (isGameKeyPressed(FIRE) || isGameKeyPressed(RIGHT)) {
                    capsActive = false;
                    nameCursorPos = nameLength;
                    textInput.reset();
                    break;
                }
                // The right soft key stores the name when it is not empty, writes the settings and
                // shows the records list in menu state.
                if (isSoftKeyPressed(1) && nameLength > 0) {
                    switch (recordTable) {
                    case 1:
                        actionName = nameText.toCharArray();
                        actionScore = newRecordScore;
                        break;
                    case 2:
                        classicName = nameText.toCharArray();
                        classicScore = newRecordScore;
                        break;
                    }
                    saveSettings();
                    showRecords();
                    nextTitleState = 2;
                    idleTime = 0L;
                    return;
                }
                break;
            }
            // The shown text is rebuilt only when a char changed, from the first nameLength chars
            // of the buffer.
            if (dirty)
                nameText = String.valueOf(nameChars, 0, nameLength);
            break;
        case 4:
            // menuChoice 1 returns to the start picture; 2 and 3 release the title resources
            // before startLevel loads the level ones; 4 asks to exit.
            switch (menuChoice) {
            case 1:
                nextTitleState = 1;
                return;
            case 2:
            case 3:
            case 4:
                sceneBank.release();
                System.gc();
                switch (menuChoice) {
                case 2:
                    startLevel(1);
                    return;
                case 3:
                    startLevel(2);
                    return;
                case 4:
                    requestExit();
                    break;
                }
                break;
            }
            return;
        }
        // tick runs once per accumulated second; the counter restarts at 0 and drops any excess.
        if ((tickTimer += delta) >= 1000L) {
            tickTimer = 0L;
            sceneBank.tick();
        }
        requestRepaint();
    }

    /**
     * Level frame step. It first runs the current state: map, ready prompt, play, pause, ending,
     * or teardown that routes to the next stage, planet or the title. While playing, it queues
     * turns, moves the snake cell by cell through the grid, handles pickups and deadly cells, and
     * drains energy and time. Sprites are then updated, with additions and removals applied
     * afterwards, and collisions with the head are resolved. Action mode then spawns attackers,
     * waves and asteroids and checks the stage goal.
     */
    private static final void updateLevel(long dt) {
        currentState = nextState;
        animTime += dt;
        // elapsed time as a 16.16 fraction of a second
        long dtFix = (dt << 16) / 1000L;
        boolean isAction = (gameMode == 1);
        boolean isClassic = (gameMode == 2);
        boolean playing = false;
        switch (currentState) {
        case 1:
            // Map screen (Action only): fade in, wait for Fire, fade out, then build the stage.
            if (stateTimer < 600L) {
                stateTimer += dt;
                break;
            }
            if (subTimer > 0L) {
                if (subTimer >= 600L) {
                    resetLevel(true);
                    return;
                }
                subTimer += dt;
                break;
            }
            if (isGameKeyPressed(FIRE))
                subTimer = 1L;
            break;
        case 2:
            // Ready screen: after the fade-in, Fire starts play; this state has no fade-out.
            if (stateTimer < 600L) {
                stateTimer += dt;
                break;
            }
            if (isGameKeyPressed(FIRE))
                nextState = 3;
            break;
        case 3:
            // Either soft key or the pause flag switches to the pause menu instead of playing this
            // frame.
            if (!isSoftKeyPressed(0) && !isSoftKeyPressed(1) && !paused) {
                playing = true;
                break;
            }
            nextState = 4;
            animTime = 0L;
            break;
        // The pause menu returns before sprites or timers update, so everything stays frozen while
        // it shows.
        case 4:
            if (isGameKeyPressed(UP) || isGameKeyPressed(DOWN))
                pauseChoice = 1 - pauseChoice;
            if (isGameKeyPressed(FIRE)) {
                animTime = 0L;
                switch (pauseChoice) {
                case 0:
                    nextState = 3;
                    break;
                case 1:
                    nextState = 5;
                    // Cancelling holds the "Game Cancelled" text for 1500 ms (animTime counts up
                    // from -1500) before the fade-out.
                    animTime = -1500L;
                    endReason = 3;
                    break;
                }
            }
            requestRepaint();
            return;
        case 5:
            // Waits until animTime reaches 0, then fades out over 600 ms and moves to teardown.
            // Sprites keep updating during this state because the frame falls through to the
            // sprite loop.
            if (animTime >= 0L) {
                if (subTimer >= 600L) {
                    nextState = 6;
                    return;
                }
                subTimer += dt;
            }
            break;
        case 6:
            // Teardown empties all three sprite lists before deciding where to go next.
            gameSound.stop();
            activeSprites.removeAllElements();
            pendingSprites.removeAllElements();
            removedSprites.removeAllElements();
            System.gc();
            // A death with lives left retries the same stage and keeps its progress
            // (resetLevel(false)).
            if (isAction && endReason == 1 && lives > 0) {
                resetLevel(false);
                return;
            }
            // A finished stage moves to the next stage; after stage 3 it goes to the next planet's
            // map; after planet 5 the game ends like a loss.
            if (isAction && endReason == 2) {
                if (++stageNumber <= 3) {
                    resetLevel(true);
                    return;
                }
                stageNumber = 1;
                if (++levelNumber <= 5) {
                    initMap();
                    return;
                }
            }
            // Ending the game drops the grid and both image sets, then returns to the title with
            // the score to compare against that mode's record.
            tileGrid = null;
            levelImage.release();
            spriteBank.release();
            spriteBank = null;
            System.gc();
            switch (gameMode) {
            case 1:
                showScreen(2, score);
                return;
            case 2:
                showScreen(3, score);
                break;
            }
            return;
        }
        if (playing) {
            // Only queues when a slot is free; if the ring is full, turn presses this frame are
            // dropped.
            if ((turnHead + 1) % 8 != turnTail) {
                int dir = -1;
                // One turn per frame. When several keys are pressed, the later checks win, so down
                // beats up, up beats right, and right beats left.
                if (isGameKeyPressed(LEFT))
                    dir = 2;
                if (isGameKeyPressed(RIGHT))
                    dir = 0;
                if (isGameKeyPressed(UP))
                    dir = 3;
                if (isGameKeyPressed(DOWN))
                    dir = 1;
                if (dir >= 0) {
                    turnHead = (turnHead + 1) % 8;
                    turnQueue[turnHead] = dir;
                }
            }
            // Distance this frame in world units. Example dt = 50 ms: dtFix = 3276, advance = 3276
            // * 60 = 196560, about 3 pixels, so at the start speed one 12-pixel cell takes four
            // frames.
            long advance = dtFix * speed >> 16;
            // Each pass moves the head one whole cell; a large step can cross several cells in one
            // frame.
            while (moveProgress + advance >= 786432L) {
                // At full length the tail moves first, so the head may enter the cell the tail
                // just left.
                if (snakeLength == targetLength) {
                    // tail moves on: clear its old cell
                    tileGrid[tailX + gridWidth * tailY] = 0;
                    tailX += GameData.moveDx[tailDir];
                    tailY += GameData.moveDy[tailDir];
                    // The field wraps on all four sides for both tail and head.
                    if (tailX < 0)
                        tailX += gridWidth;
                    if (tailX >= gridWidth)
                        tailX -= gridWidth;
                    if (tailY < 0)
                        tailY += gridHeight;
                    if (tailY >= gridHeight)
                        tailY -= gridHeight;
                    // The new tail cell stores in its low two bits the direction the body left it
                    // in, which is the tail's next step.
                    tailDir = tileGrid[tailX + gridWidth * tailY] & 0x3;
                    snakeLength--;
                    int tx = tailX * 12, ty = tailY * 12;
                    // Restores the level background under the freed cell.
                    fieldImage.drawRegion(levelImage, tx, ty, tx, ty, 12, 12);
                }
                playerX += GameData.moveDx[playerDir];
                playerY += GameData.moveDy[playerDir];
                if (playerX < 0)
                    playerX += gridWidth;
                if (playerX >= gridWidth)
                    playerX -= gridWidth;
                if (playerY < 0)
                    playerY += gridHeight;
                if (playerY >= gridHeight)
                    playerY -= gridHeight;
                int oldDir = playerDir;
                // At most one queued turn is applied per cell, and only on entering a new cell.
                if (turnTail != turnHead) {
                    turnTail = (turnTail + 1) % 8;
                    int newDir;
                    // a turn back onto itself is ignored
                    if ((newDir = turnQueue[turnTail]) == 0 && playerDir == 2)
                        newDir = -1;
                    if (newDir == 2 && playerDir == 0)
                        newDir = -1;
                    if (newDir == 1 && playerDir == 3)
                        newDir = -1;
                    if (newDir == 3 && playerDir == 1)
                        newDir = -1;
                    if (newDir >= 0)
                        playerDir = newDir;
                }
                // The cell is read before it is overwritten: 0x200 is a coin, and 0x90 (snake body
                // 0x10 or marked tile 0x80) empties the energy.
                int headIndex = playerX + gridWidth * playerY;
                int cell;
                if ((cell = tileGrid[headIndex]) != 0) {
                    // A coin gives 10 points, two cells of growth and goal progress, and its
                    // picture is cleared from the field.
                    if ((cell & 0x200) != 0) {
                        score += 10;
                        pendingGrowth += 2;
                        coinsCollected++;
                        int cx = playerX * 12, cy = playerY * 12;
                        fieldImage.drawRegion(levelImage, cx, cy, cx, cy, 12, 12);
                    } else if ((cell & 0x90) != 0) {
                        energy = 0L;
                    }
                }
                // The piece's shape combines the direction it was entered from and the direction
                // it leaves in; the same value is what the tail reads back later.
                int shape = oldDir << 2 | playerDir;
                tileGrid[headIndex] = 0x10 | shape;
                spriteSheet.draw(fieldImage, playerX * 12, playerY * 12, 0, 0, trailSprites[shape], trailFlipX[shape], trailFlipY[shape]);
                // Removes the part of advance used to finish the cell, then starts the new cell at
                // zero.
                advance -= 786432L - moveProgress;
                moveProgress = 0L;
                snakeLength++;
                // Growth counts from the next step: targetLength rises and the tail waits until
                // snakeLength catches up.
                if (pendingGrowth > 0) {
                    targetLength += pendingGrowth;
                    pendingGrowth = 0;
                }
            }
            moveProgress += advance;
            updateWorldPositions();
            // Example Classic drain 218453 at dtFix 3276 removes 10919 per 50 ms frame, so a full
            // 6553600 lasts 30 seconds.
            if (powerTimer == 0L && energyDrain > 0L)
                energy = Math.max(0L, energy - (dtFix * energyDrain >> 16));
            // halfway into a cell: check whether the next cell is deadly
            if (moveProgress - advance < 393216L && moveProgress >= 393216L) {
                // The ahead cell is found from the head cell and the heading, with bounds checked
                // against the grid.
                int aheadX = playerX + GameData.moveDx[playerDir];
                int aheadY = playerY + GameData.moveDy[playerDir];
                if (aheadX >= 0 && aheadX < gridWidth && aheadY >= 0 && aheadY < gridHeight) {
                    int aheadIndex = aheadX + gridWidth * aheadY;
                    if ((tileGrid[aheadIndex] & 0x90) != 0)
                        energy = 0L;
                }
            }
            if (isAction) {
                if (isGameKeyPressed(FIRE))
                    fireWeapon();
                // When time runs out, energy is forced to 0, and the check below ends the attempt;
                // timeLeft is held at 0 for the "Time is up!" text.
                if ((timeLeft -= dt) <= 0L) {
                    energy = 0L;
                    timeLeft = 0L;
                }
                if ((powerTimer -= dt) <= 0L)
                    powerTimer = 0L;
            }
            // Losing all energy ends the attempt: 2500 ms of death animation, then the ending
            // fade.
            if (energy == 0L) {
                nextState = 5;
                animTime = -2500L;
                if (isAction) {
                    lives--;
                    // Dying lowers the weapon one tier: level 1 falls back to level 0 of the same
                    // weapon, and level 0 falls back to the single shot.
                    switch (weaponType) {
                    case 1:
                        if (spreadLevel > 0) {
                            spreadLevel = 0;
                            break;
                        }
                        weaponType = 0;
                        break;
                    case 2:
                        if (parallelLevel > 0) {
                            parallelLevel = 0;
                            break;
                        }
                        weaponType = 0;
                        break;
                    }
                    livesText = (new StringBuffer()).append(lives).append(" Lives Left").toString();
                }
                if (volume > 0)
                    failSound.play(0);
                endReason = 1;
                // The death sprite goes straight into the active list; playing is cleared so the
                // collision loop below gives no hits this frame.
                Sprite death = new Sprite(7);
                death.launch(1, headWorldX, headWorldY, 0L, 0);
                activeSprites.addElement(death);
                playing = false;
            }
        }
        int i;
        // Updates run from the back of the list; additions and removals made during them are
        // applied afterwards, so the index loop is not disturbed.
        for (i = activeSprites.size(); --i >= 0;)
            ((Sprite)activeSprites.elementAt(i)).update(dt, dtFix);
        for (i = removedSprites.size(); --i >= 0;)
            activeSprites.removeElement(removedSprites.elementAt(i));
        removedSprites.removeAllElements();
        // Inserting each pending sprite at index 0 from last to first puts them at the front in
        // their original order.
        for (i = pendingSprites.size(); --i >= 0;)
            activeSprites.insertElementAt(pendingSprites.elementAt(i), 0);
        pendingSprites.removeAllElements();
        // The player's hit area is one cell square (±6 pixels) around the head centre.
        long hitLeft = headWorldX + -393216L, hitRight = headWorldX + 393216L;
        long hitTop = headWorldY + -393216L, hitBottom = headWorldY + 393216L;
        for (i = activeSprites.size(); --i >= 0;) {
            Sprite sprite = (Sprite)activeSprites.elementAt(i);
            // Hits only count while playing, so ending and death frames never collect or take
            // damage.
            boolean hit = (playing && sprite.overlapsRect(hitLeft, hitRight, hitTop, hitBottom));
            switch (sprite.type) {
            case 2:
                if (hit) {
                    switch (sprite.mode) {
                    // Energy item: clears its grid marker, speeds the snake up, adds growth and
                    // refills energy up to 100.0. Classic scores ten times the whole energy units
                    // before the refill, rounded up; for example, 45.5 gives 460.
                    case 1:
                        {
                            int cellIndex = sprite.cellX + gridWidth * sprite.cellY;
                            if (tileGrid[cellIndex] == 32)
                                tileGrid[cellIndex] = 0;
                            speed += speedStep;
                            pendingGrowth += growthPerPickup;
                            if (isClassic) {
                                score += (int)((energy - 1L) / 65536L + 1L) * 10;
                                if (volume > 0)
                                    crunchSound.play(0);
                            } else {
                                score += 250;
                            }
                            energy = Math.min(6553600L, energy + energyPerPickup);
                            energyItemPending = false;
                            break;
                        }
                    // First pickup of a weapon switches to it; picking it up again upgrades it.
                    case 2:
                        score += 250;
                        if (weaponType != 1) {
                            weaponType = 1;
                            break;
                        }
                        spreadLevel = 1;
                        break;
                    case 3:
                        score += 250;
                        if (weaponType != 2) {
                            weaponType = 2;
                            break;
                        }
                        parallelLevel = 1;
                        break;
                    // Seven seconds of invulnerability.
                    case 4:
                        score += 250;
                        powerTimer = 7000L;
                        break;
                    // Marks every active attacker that has arrived (age 0 or more) as dying.
                    case 5:
                        {
                            int sizeAll = activeSprites.size();
                            for (int j = 0; j < sizeAll; j++) {
                                Sprite other;
                                if ((other = (Sprite)activeSprites.elementAt(j)).type == 4 && other.age >= 0L)
                                    other.dying = true;
                            }
                            break;
                        }
                    // Crystal: 500 points, 8 cells of growth and one toward crystalGoal.
                    case 6:
                        score += 500;
                        pendingGrowth += 8;
                        crystalsCollected++;
                        break;
                    }
                    // Every picked-up item is removed after the loop, whatever its mode.
                    removedSprites.addElement(sprite);
                }
                break;
            case 4:
                // A negative age means the attacker has not arrived yet, so it can neither be shot
                // nor touch the player.
                if (sprite.age >= 0L) {
                    if (sprite.shootable) {
                        for (int j = activeSprites.size(); --j >= 0;) {
                            Sprite other;
                            // Each unspent shot overlapping the attacker subtracts its damage
                            // once, is marked spent and is removed, so one shot cannot hit twice.
                            if ((other = (Sprite)activeSprites.elementAt(j)).type == 1 && !other.spent && other.overlaps(sprite)) {
                                sprite.hitPoints = Math.max(0, sprite.hitPoints - other.damage);
                                other.spent = true;
                                removedSprites.addElement(other);
                            }
                        }
                    }
                    long contact;
                    // Touching the head costs contactDamage energy unless powered, and the
                    // attacker dies in both cases.
                    if ((contact = sprite.contactDamage) > 0L && hit) {
                        if (powerTimer == 0L)
                            energy = Math.max(0L, energy - contact);
                        sprite.dying = true;
                    }
                }
                break;
            }
        }
        if (playing) {
            // While energy is below full and no item is out, one free cell is tried per frame; 64
            // reserves the cell until placeEnergyItem turns it into a real item.
            if (energy < 6553600L && !energyItemPending && findFreeCell(2, 1)) {
                tileGrid[freeCellX + gridWidth * freeCellY] = 64;
                long itemX = freeCellX * 786432L + 393216L;
                long itemY = freeCellY * 786432L + 393216L;
                Sprite item = Sprite.spawn(5, false);
                item.launch(1, itemX, itemY, 0L, 0);
                item.cellX = freeCellX;
                item.cellY = freeCellY;
                energyItemPending = true;
            }
            if (isAction) {
                // Collect stage: the first attack comes at 1 s, then one every 6 s, with
                // levelNumber + 2 attackers each coming from its own random edge.
                if (coinGoal > 0 && (attackTimer += dt) >= nextAttackAt) {
                    long cruise = 4718592L;
                    for (int k = levelNumber + 2; --k >= 0;) {
                        chooseSpawnEdge();
                        spawnEffect();
                        Sprite enemy = Sprite.spawn(4, false);
                        enemy.launch(0, spawnX, spawnY, 0L, 0);
                        enemy.setHitBox(3145728L, 3145728L);
                        enemy.setHurtBox(1966080L, 1966080L);
                        enemy.setBehavior(2, true, 1, 2621440L);
                        // Staggered arrival: on level 1, k = 2, 1, 0 gives ages -2500, -2000 and
                        // -1500 ms.
                        enemy.age = -1500 - k * 500;
                        enemy.speed = cruise;
                        enemy.angle = spawnAngle;
                    }
                    nextAttackAt += 6000L;
                }
                if (crystalGoal > 0) {
                    // Crystal stage: waves are sent in rounds. A round ends when every attacker
                    // sent has been reported gone through onAttackerGone, and then the wave timer
                    // restarts.
                    if (allWavesSent) {
                        // next round of waves once all spawned attackers are gone
                        if (attackersGone >= attackersSent) {
                            allWavesSent = false;
                            attackersSent = 0;
                            attackersGone = 0;
                            waveTimer = 0L;
                            nextWaveTime = 1000L;
                            wavesSpawned = 0;
                        }
                    } else if ((waveTimer += dt) >= nextWaveTime) {
                        // Each planet has its own wave pattern. Level 1 sends 3 waves of 3, 3 s
                        // apart; level 2 sends 3 waves of 3, 2 s apart; level 3 sends 2 curving
                        // waves of 5, 1.5 s apart; level 4 sends 3 waves of 3 from the left or
                        // right, 1 s apart; level 5 sends 3 ring waves of 5 inside the field, 0.75
                        // s apart.
                        switch (levelNumber) {
                        case 1:
                            {
                                chooseSpawnEdge();
                                spawnEffect();
                                Spawner group = new Spawner();
                                for (int k = 0; k < 3; k++) {
                                    Sprite enemy = Sprite.spawn(4, false);
                                    enemy.launch(1, spawnX, spawnY, 0L, 0);
                                    enemy.setHitBox(3145728L, 3145728L);
                                    enemy.setHurtBox(1966080L, 1966080L);
                                    enemy.setBehavior(3, true, 1, 2621440L);
                                    enemy.age = -1500 - k * 750;
                                    enemy.homeX = spawnX;
                                    enemy.homeY = spawnY;
                                    enemy.speed = 2359296L;
                                    enemy.angle = spawnAngle;
                                    // The group's target counts its members; all of them also
                                    // count toward attackersSent.
                                    enemy.spawner = group;
                                    group.target++;
                                    attackersSent++;
                                }
                                if (++wavesSpawned == 3) {
                                    allWavesSent = true;
                                    break;
                                }
                                nextWaveTime += 3000L;
                                break;
                            }
                        case 2:
                            {
                                chooseSpawnEdge();
                                spawnEffect();
                                Spawner group = new Spawner();
                                for (int k = 0; k < 3; k++) {
                                    Sprite enemy = Sprite.spawn(4, false);
                                    enemy.launch(1, spawnX, spawnY, 0L, 0);
                                    enemy.setHitBox(3145728L, 3145728L);
                                    enemy.setHurtBox(1966080L, 1966080L);
                                    enemy.setBehavior(4, true, 1, 2621440L);
                                    enemy.age = -1500 - k * 500;
                                    enemy.homeX = spawnX;
                                    enemy.homeY = spawnY;
                                    enemy.speed = 2359296L;
                                    enemy.angle = spawnAngle;
                                    enemy.spawner = group;
                                    group.target++;
                                    attackersSent++;
                                }
                                if (++wavesSpawned == 3) {
                                    allWavesSent = true;
                                    break;
                                }
                                nextWaveTime += 2000L;
                                break;
                            }
                        case 3:
                            {
                                chooseSpawnEdge();
                                spawnEffect();
                                Spawner group = new Spawner();
                                // k runs from 4 down to 0, so the last one created (k = 0) arrives
                                // first and carries the weapon.
                                for (int k = 5; --k >= 0;) {
                                    Sprite enemy = Sprite.spawn(4, false);
                                    enemy.launch(1, spawnX, spawnY, 0L, 0);
                                    enemy.setHitBox(3145728L, 3145728L);
                                    enemy.setHurtBox(1966080L, 1966080L);
                                    enemy.setBehavior(5, true, 1, 2621440L);
                                    enemy.age = -1500 - k * 250;
                                    enemy.homeX = spawnX;
                                    enemy.homeY = spawnY;
                                    enemy.speed = 3932160L;
                                    enemy.angle = spawnAngle;
                                    enemy.spawner = group;
                                    if (k == 0)
                                        enemy.armed = true;
                                    // curve towards the middle of the field
                                    long turn = 65536L;
                                    // The turn sign depends on the heading and on which half the
                                    // spawn is in. Example: entering from the left edge (angle 0)
                                    // in the lower half gives -65536.
                                    if (spawnAngle == 0L && spawnY > worldHeight >> 1)
                                        turn = -65536L;
                                    if (spawnAngle == 5898240L && spawnX < worldWidth >> 1)
                                        turn = -65536L;
                                    if (spawnAngle == 11796480L && spawnY < worldHeight >> 1)
                                        turn = -65536L;
                                    if (spawnAngle == 17694720L && spawnX > worldWidth >> 1)
                                        turn = -65536L;
                                    enemy.spinRate = turn;
                                    group.target++;
                                    attackersSent++;
                                }
                                if (++wavesSpawned == 2) {
                                    allWavesSent = true;
                                    break;
                                }
                                nextWaveTime += 1500L;
                                break;
                            }
                        case 4:
                            {
                                // Masking with 2 gives only edge 0 or 2, the left or right side.
                                setSpawnEdge(nextRandom() & 2);
                                spawnEffect();
                                long cruise = 4718592L;
                                Spawner group = new Spawner();
                                for (int k = 0; k < 3; k++) {
                                    Sprite enemy = Sprite.spawn(4, false);
                                    enemy.launch(1, spawnX, spawnY, 0L, 0);
                                    enemy.setHitBox(3145728L, 3145728L);
                                    enemy.setHurtBox(1966080L, 1966080L);
                                    enemy.setBehavior(6, true, 1, 2621440L);
                                    enemy.age = -1500 - k * 500;
                                    enemy.homeX = spawnX;
                                    enemy.homeY = spawnY;
                                    enemy.speed = cruise;
                                    enemy.angle = spawnAngle;
                                    enemy.spawner = group;
                                    if (k == 1) {
                                        enemy.armed = true;
                                        // A random start value of 0 to 511 for the one armed
                                        // attacker of the wave.
                                        enemy.shotTimer = nextRandom() & 0x1ff;
                                    }
                                    group.target++;
                                    attackersSent++;
                                }
                                if (++wavesSpawned == 3) {
                                    allWavesSent = true;
                                    break;
                                }
                                nextWaveTime += 1000L;
                                break;
                            }
                        case 5:
                            {
                                // Level 5 attackers appear inside the field around a random cell
                                // at least 4 cells from the edges instead of entering from a side.
                                findFreeCell(4, 1);
                                spawnX = freeCellX * 786432L + 393216L;
                                spawnY = freeCellY * 786432L + 393216L;
                                Spawner group = new Spawner();
                                for (int k = 5; --k >= 0;) {
                                    Sprite enemy = Sprite.spawn(4, false);
                                    enemy.launch(1, spawnX, spawnY, 0L, 0);
                                    enemy.setBehavior(7, true, 1, 2621440L);
                                    enemy.setHurtBox(1966080L, 1966080L);
                                    enemy.age = -1000L;
                                    enemy.homeX = spawnX;
                                    enemy.homeY = spawnY;
                                    enemy.spawner = group;
                                    if (k == 0)
                                        enemy.drawsArrival = true;
                                    // five attackers spaced 72 degrees apart
                                    enemy.orbitAngle = (long)(k * 72) << 16;
                                    group.target++;
                                    attackersSent++;
                                }
                                if (++wavesSpawned == 3) {
                                    allWavesSent = true;
                                    break;
                                }
                                nextWaveTime += 750L;
                                break;
                            }
                        }
                    }
                }
                // Asteroid stage: one rock every 3 s starting at once, until the rocks sent cover
                // destroyGoal at 7 pieces each.
                if (destroyGoal > 0 && piecesSent < destroyGoal && (destroyTimer += dt) >= nextDestroyAt) {
                    chooseSpawnEdge();
                    long drift = 1966080L;
                    // Random spread of -30 to 29 degrees around the inward heading.
                    spawnAngle += (long)((nextRandom() & Integer.MAX_VALUE) % 60 - 30) << 16;
                    Sprite rock = Sprite.spawn(4, false);
                    rock.launch(0, spawnX, spawnY, drift, (int)(spawnAngle / 65536L));
                    rock.setHitBox(3145728L, 3145728L);
                    rock.setHurtBox(3 * 786432L, 3 * 786432L);
                    rock.setBehavior(11, true, 3, 4915200L);
                    rock.speed = drift;
                    rock.angle = spawnAngle;
                    rock.splitLevel = 2;
                    piecesSent += 7;
                    nextDestroyAt += 3000L;
                }
                // Goals are checked only in Action mode, so Classic ends only by losing energy or
                // cancelling.
                if (coinGoal > 0 && coinsCollected >= coinGoal)
                    completeLevel();
                if (crystalGoal > 0 && crystalsCollected >= crystalGoal)
                    completeLevel();
                if (destroyGoal > 0 && piecesDestroyed >= destroyGoal)
                    completeLevel();
            }
        }
        // spriteBank ticks once per second of level time, except while paused.
        if ((tickTimer += dt) >= 1000L) {
            tickTimer = 0L;
            spriteBank.tick();
        }
        requestRepaint();
    }

    /**
     * Places the arrival marker two cells inside the chosen edge; pose tells it which edge.
     */
    private static final void spawnEffect() {
        Sprite effect = Sprite.spawn(3, false);
        effect.launch(1, targetX, targetY, 0L, 0);
        effect.pose = spawnEdgeIndex;
    }

    /**
     * Head centre = cell centre plus moveProgress along the heading. The tail slides only at full
     * length; while the snake grows it stays at its cell centre, matching the step logic.
     */
    private static final void updateWorldPositions() {
        headWorldX = playerX * 786432L + 393216L + GameData.moveDx[playerDir] * moveProgress;
        headWorldY = playerY * 786432L + 393216L + GameData.moveDy[playerDir] * moveProgress;
        tailWorldX = tailX * 786432L + 393216L;
        tailWorldY = tailY * 786432L + 393216L;
        if (snakeLength == targetLength) {
            tailWorldX += GameData.moveDx[tailDir] * moveProgress;
            tailWorldY += GameData.moveDy[tailDir] * moveProgress;
        }
    }

    /**
     * Shots start at the head centre and fly at four times the snake speed, in the heading's angle
     * in degrees (playerDir * 90).
     */
    private static final void fireWeapon() {
        int baseAngle = playerDir * 90;
        switch (weaponType) {
        case 0:
            {
                Sprite shot = Sprite.spawn(1, false);
                shot.launch(1, headWorldX, headWorldY, speed << 2, baseAngle);
                shot.setHitBox(786432L, 786432L);
                shot.setHurtBox(393216L, 393216L);
                shot.setPattern(1, 1);
                return;
            }
        case 1:
            {
                // Spread fan: level 0 fires 2 shots at -10 and +10 degrees, level 1 fires 3 shots
                // at -15, 0 and +15 degrees. For heading 3 (270) that gives 260/280, or
                // 255/270/285.
                int count = 0, spread = 0;
                if (spreadLevel == 0) {
                    count = 2;
                    baseAngle -= 10;
                    spread = 20;
                }
                if (spreadLevel == 1) {
                    count = 3;
                    baseAngle -= 15;
                    spread = 15;
                }
                for (int i = count; --i >= 0;) {
                    Sprite shot = Sprite.spawn(1, false);
                    shot.launch(1, headWorldX, headWorldY, speed << 2, baseAngle);
                    shot.setHitBox(786432L, 786432L);
                    shot.setHurtBox(393216L, 393216L);
                    shot.setPattern(1, 1);
                    shot.variant = spreadLevel;
                    baseAngle += spread;
                }
                return;
            }
        case 2:
            {
                int first = 0, last = 0;
                if (parallelLevel == 0) {
                    first = 0;
                    last = 2;
                }
                if (parallelLevel == 1) {
                    first = 2;
                    last = 5;
                }
                // Level 0 fires offsets 0 and 1, level 1 fires offsets 2 to 4. For a heading (dx,
                // dy) the side offset is applied along (-dy, dx), perpendicular to travel, so the
                // shots stay side by side for any heading.
                for (int i = first; i < last; i++) {
                    // side offsets rotated into the heading direction
                    long offX = GameData.shotForwardOffsets[i] * GameData.moveDx[playerDir] - GameData.shotSideOffsets[i] * GameData.moveDy[playerDir];
                    long offY = GameData.shotForwardOffsets[i] * GameData.moveDy[playerDir] + GameData.shotSideOffsets[i] * GameData.moveDx[playerDir];
                    Sprite shot = Sprite.spawn(1, false);
                    shot.launch(1, headWorldX + offX, headWorldY + offY, speed << 2, baseAngle);
                    shot.setHitBox(786432L, 786432L);
                    shot.setHurtBox(786432L, 786432L);
                    shot.setPattern(2, 2);
                }
                break;
            }
        }
    }

    // picks a random cell; true if it and its neighbours are empty
    private static final boolean findFreeCell(int margin, int jitterUnused) {
        // The grid must be larger than twice the margin in each dimension or the modulo divides by
        // zero or less.
        int x, y;
        boolean found = true;
        // With margin 2 on the 20×26 grid, x is 2 to 17 and y is 2 to 23. Masking with
        // Integer.MAX_VALUE keeps the random value non-negative before the modulo.
        freeCellX = (nextRandom() & Integer.MAX_VALUE) % (gridWidth - (margin << 1)) + margin;
        freeCellY = (nextRandom() & Integer.MAX_VALUE) % (gridHeight - (margin << 1)) + margin;
        // Checks the 3×3 block around the cell, skipping neighbours outside the grid; any non-zero
        // cell makes the result false.
        for (y = freeCellY - 1; y <= freeCellY + 1; y++) {
            if (y >= 0 && y < gridHeight) {
                int rowBase = y * gridWidth;
                for (x = freeCellX - 1; x <= freeCellX + 1; x++) {
                    if (x >= 0 && x < gridWidth && tileGrid[rowBase + x] != 0) {
                        found = false;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Random edge, used for attackers, rocks and the extra attacker after every fifth kill.
     */
    private static final void chooseSpawnEdge() {
        setSpawnEdge(-1);
    }

    /**
     * A non-negative edge is used as given; -1 picks one at random. The spawn point is two cells
     * outside that edge at a random position along it, and the target is two cells inside.
     */
    private static final void setSpawnEdge(int edge) {
        long edgeDistance = 2 * 786432L;
        if (edge >= 0) {
            spawnEdgeIndex = edge;
        } else {
            spawnEdgeIndex = nextRandom() & 0x3;
        }
        // Heading in 16.16 degrees: edge 0 is 0, 1 is 90, 2 is 180, 3 is 270, so the attacker
        // heads straight into the field.
        spawnAngle = spawnEdgeIndex * 90L << 16;
        switch (spawnEdgeIndex) {
        case 0:
            spawnX = -edgeDistance;
            // Along the edge: 2 + random % (gridHeight - 4) gives cells 2 to 23 on a 26-row grid,
            // placed on cell boundaries rather than centres.
            spawnY = (2 + (nextRandom() & Integer.MAX_VALUE) % (gridHeight - 4)) * 786432L;
            targetX = edgeDistance;
            targetY = spawnY;
            return;
        case 1:
            spawnX = (2 + (nextRandom() & Integer.MAX_VALUE) % (gridWidth - 4)) * 786432L;
            spawnY = -edgeDistance;
            targetX = spawnX;
            targetY = edgeDistance;
            return;
        case 2:
            spawnX = worldWidth + edgeDistance;
            spawnY = (2 + (nextRandom() & Integer.MAX_VALUE) % (gridHeight - 4)) * 786432L;
            targetX = worldWidth - edgeDistance;
            targetY = spawnY;
            return;
        case 3:
            spawnX = (2 + (nextRandom() & Integer.MAX_VALUE) % (gridWidth - 4)) * 786432L;
            spawnY = worldHeight + edgeDistance;
            targetX = spawnX;
            targetY = worldHeight - edgeDistance;
            break;
        }
    }

    /**
     * Turns a reserved cell (64) into a collectable energy item (32) with a pickup sprite at its
     * centre. If the cell no longer holds 64, for example because the snake crossed it, the
     * pending flag is cleared so updateLevel can place a new item.
     */
    public static final void placeEnergyItem(int cellX, int cellY) {
        int index = cellX + gridWidth * cellY;
        if (tileGrid[index] != 64) {
            energyItemPending = false;
            return;
        }
        tileGrid[index] = 32;
        long worldCX = cellX * 786432L + 393216L;
        long worldCY = cellY * 786432L + 393216L;
        Sprite pickup = Sprite.spawn(2, false);
        pickup.launch(0, worldCX, worldCY, 0L, 0);
        pickup.setHurtBox(786432L, 1572864L);
        pickup.setMode(1, 0L);
        pickup.homeX = worldCX;
        pickup.homeY = worldCY;
        pickup.cellX = cellX;
        pickup.cellY = cellY;
    }

    /**
     * Turns a tile marked 256 into 128 and draws frame 41 there; 128 falls under the 0x90 mask, so
     * the cell then drains all energy when the head enters it. Other cell values are left alone.
     */
    public static final void markTile(int cellX, int cellY) {
        int index = cellX + gridWidth * cellY;
        if (tileGrid[index] != 256)
            return;
        tileGrid[index] = 128;
        spriteSheet.draw(fieldImage, cellX * 12, cellY * 12, 0, 0, 41, false, false);
    }

    /**
     * Called with the behaviour of a destroyed sprite. Attacker and rock behaviours add 100
     * points; a rock piece (11) also adds one cell of growth and one destroyed piece. Every fifth
     * such kill in the stage sends in an extra attacker with behaviour 1 from a random edge.
     */
    public static final void onScoreEvent(int behavior) {
        boolean killed = false;
        switch (behavior) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 11:
            killed = true;
            score += 100;
            if (behavior == 11) {
                pendingGrowth++;
                piecesDestroyed++;
            }
            break;
        }
        if (!killed)
            return;
        // every fifth kill sends in a new attacker
        if (++killCount % 5 != 0)
            return;
        // killCount 5, 10, 15 and so on each trigger one extra attacker.
        setSpawnEdge(-1);
        Sprite carrier = Sprite.spawn(4, false);
        carrier.launch(0, spawnX, spawnY, 1572864L, (int)(spawnAngle / 65536L));
        carrier.setHitBox(3145728L, 3145728L);
        carrier.setHurtBox(2359296L, 1572864L);
        carrier.setBehavior(1, true, 1, 1638400L);
    }

    /**
     * Drops a crystal pickup (mode 6) at the given world position, but only in the crystal stage,
     * where crystalGoal is above zero.
     */
    public static final void spawnBonus(long bx, long by) {
        if (crystalGoal <= 0)
            return;
        Sprite bonus = Sprite.spawn(2, false);
        bonus.launch(0, bx, by, 0L, 0);
        bonus.setHitBox(786432L, 786432L);
        bonus.setHurtBox(786432L, 786432L);
        bonus.setMode(6, 10000L);
        bonus.homeX = bx;
        bonus.homeY = by;
    }

    /**
     * Counts attackers of the wave behaviours 3 to 7 as gone, which lets the crystal stage start
     * its next round of waves.
     */
    public static final void onAttackerGone(int behavior) {
        switch (behavior) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            attackersGone++;
            break;
        }
    }

    /**
     * Ends a stage successfully: plays the finish sound, fades out every sprite, adds 50 points
     * per started second left, and holds the ending text for 3.5 s. Powering is cancelled.
     */
    private static final void completeLevel() {
        if (volume > 0)
            finishSound.play(0);
        int count = activeSprites.size();
        for (int i = 0; i < count; i++) {
            Sprite sprite = (Sprite)activeSprites.elementAt(i);
            sprite.startFade();
        }
        // Seconds are rounded up: 12345 ms left counts as 13 seconds, worth 650 points.
        int secondsLeft = (int)((timeLeft - 1L) / 1000L) + 1;
        animTime = -3500L;
        nextState = 5;
        score += secondsLeft * 50;
        powerTimer = 0L;
        endReason = 2;
        bonusText = (new StringBuffer("Bonus: ")).append(secondsLeft).append("").append(50).toString();
    }

    /**
     * Draws the level scene. The map state shows the centred planet map with a pulsing bracket
     * around the destination. Otherwise it draws the field with black borders, tail, sprites in
     * two layers around the head, and the score, time, energy and crystal display. Ready, pause
     * and ending texts are drawn on top.
     */
    private static final void drawLevel(Surface surface) {
        if (currentState == 1) {
            int mapX = 240 - levelImage.getWidth() >> 1;
            int mapY = 320 - levelImage.getHeight() >> 1;
            int levelIndex = levelNumber - 1;
            surface.drawRegion(levelImage, 0, 0, -mapX, -mapY, 240, 320);
            fontSmall.drawText(surface, "Next Destination:", 120, 2, 1, 0);
            fontSmall.drawText(surface, GameData.planetNames[levelIndex], 120, 318, 1, 2);
            // the destination marker pulses once per second
            int pulse = (int)((Math.abs(sinFixed((int)(animTime * 360L / 1000L)) * 393216L) >> 16) + 32768L >> 16);
            int markerX = GameData.planetX[levelIndex] + mapX;
            int markerY = GameData.planetY[levelIndex] + mapY;
            // The bracket sits four thirds of the planet size from its centre plus 0 to 6 pixels
            // of pulse; a sine of 1.0 gives ((65536 * 393216) >> 16 + 32768) >> 16 = 6.
            int markerSize = (GameData.planetSize[levelIndex] << 2) / 3 + pulse;
            spriteSheet.draw(surface, markerX - markerSize, markerY - markerSize, 1, 1, 0, false, false);
            spriteSheet.draw(surface, markerX + markerSize, markerY - markerSize, 1, 1, 0, true, false);
            spriteSheet.draw(surface, markerX - markerSize, markerY + markerSize, 1, 1, 0, false, true);
            spriteSheet.draw(surface, markerX + markerSize, markerY + markerSize, 1, 1, 0, true, true);
            return;
        }
        // Fills the bands outside the field, then clips to the field so sprites near the edges do
        // not draw into the border.
        surface.setColor(0);
        surface.fillRect(0, 0, 240, offsetY);
        surface.fillRect(0, offsetY + viewHeight, 240, 320 - offsetY - viewHeight);
        surface.fillRect(0, offsetY, offsetX, viewHeight);
        surface.fillRect(offsetX + viewWidth, offsetY, 240 - offsetX - viewWidth, viewHeight);
        surface.intersectClip(offsetX, offsetY, viewWidth, viewHeight);
        surface.drawImage(fieldImage, offsetX, offsetY);
        // The tail end uses frame 12, shifted 6 pixels so the frame is centred on the tail
        // position.
        drawSprite(surface, tailWorldX, tailWorldY, offsetX - 6, offsetY - 6, 12, false, false);
        renderSprites(surface, 0, offsetX, offsetY);
        boolean flipHeadX = headFlipX[playerDir];
        boolean flipHeadY = headFlipY[playerDir];
        // After a death the head is drawn with the same frame 12 as the tail instead of the
        // heading frame.
        if (endReason != 1) {
            // Mirrored frames use an offset of 5 instead of -6 to stay aligned with the unmirrored
            // ones.
            int flipOffX = flipHeadX ? 5 : -6;
            int flipOffY = flipHeadY ? 5 : -6;
            drawSprite(surface, headWorldX, headWorldY, offsetX + flipOffX, offsetY + flipOffY, headSprites[playerDir], flipHeadX, flipHeadY);
            if (powerTimer > 0L) {
                // While powered, a flash frame cycles through ten frames, one every 70 ms of
                // powerTimer.
                int flashSprite = flashSprites[playerDir] + ((int)powerTimer / 70 + 3) % 10;
                drawSprite(surface, headWorldX, headWorldY, offsetX + flipOffX, offsetY + flipOffY, flashSprite, flipHeadX, flipHeadY);
            }
        } else {
            drawSprite(surface, headWorldX, headWorldY, offsetX - 6, offsetY - 6, 12, false, false);
        }
        renderSprites(surface, 1, offsetX, offsetY);
        if (currentState != 4) {
            int y = offsetY;
            int x = offsetX + 55;
            // Six digits drawn right to left from x = offsetX + 55, 11 pixels apart; only the
            // lowest six digits of the score show.
            for (int scoreLeft = score, i = 0; i < 6; i++) {
                int digit = scoreLeft % 10;
                spriteSheet.draw(surface, x, y, 0, 0, digit + 88, false, false);
                scoreLeft /= 10;
                x -= 11;
            }
            if (gameMode == 1) {
                x = offsetX + (viewWidth + 44 >> 1);
                // Seconds are rounded up, so 12345 ms shows as 13; three digits follow, then frame
                // 98 one pixel further left.
                int timeLeftSec = (timeLeft > 0L) ? ((int)((timeLeft - 1L) / 1000L) + 1) : 0;
                for (int i = 0; i < 3; i++) {
                    int digit = timeLeftSec % 10;
                    spriteSheet.draw(surface, x, y, 2, 0, digit + 88, false, false);
                    timeLeftSec /= 10;
                    x -= 11;
                }
                x--;
                spriteSheet.draw(surface, x, y, 2, 0, 98, false, false);
            }
            x = offsetX + viewWidth - 2 + 1;
            int barFrame = 2;
            int energyBars = 0;
            // low energy makes the bar blink
            if (energy > 0L && (energyBars = Math.max(0, (int)((energy - 1L) / 655360L) + 1)) < 5 && (animTime / 250L & 0x1L) != 0L)
                energyBars = 0;
            // Ten segments right to left: the first two use frame 2, the next two frame 3, the
            // rest frame 4, and from index energyBars on every segment uses frame 1. energyBars is
            // energy rounded up to tenths of full, so 35.0 shows 4 segments and blinks every 250
            // ms below 5.
            for (int i = 0; i < 10; i++) {
                if (barFrame != 1) {
                    if (i == 2)
                        barFrame = 3;
                    if (i == 4)
                        barFrame = 4;
                    if (i == energyBars)
                        barFrame = 1;
                }
                spriteSheet.draw(surface, x, y, 2, 0, barFrame, false, false);
                x -= spriteSheet.cellWidths[4] - 1;
            }
            if (gameMode == 1) {
                x = offsetX + 1;
                y = offsetY + viewHeight - 2;
                // One icon per crystal needed, frame 6 for collected and 5 for missing, along the
                // bottom of the field.
                for (int i = 0; i < crystalGoal; i++) {
                    int iconFrame = (i < crystalsCollected) ? 6 : 5;
                    spriteSheet.draw(surface, x, y, 0, 2, iconFrame, false, false);
                    x += spriteSheet.cellWidths[iconFrame] + 1;
                }
            }
        }
        // The ready text is centred around y = 160 by starting half the text block above it; the
        // block depends on which stage goal is set, and "Ready!" follows on the next line with the
        // bouncing palette.
        if (currentState == 2) {
            fontSmall.palette = 1;
            int y = 160;
            switch (gameMode) {
            case 1:
                if (coinGoal > 0) {
                    y = 160 - (3 * lineHeight >> 1);
                    fontSmall.drawText(surface, levelHeader, 120, y, 1, 1);
                    y += lineHeight;
                    fontSmall.drawText(surface, "Collect", 120, y, 1, 1);
                    y += lineHeight;
                    fontSmall.drawText(surface, collectText, 120, y, 1, 1);
                    y += lineHeight;
                    break;
                }
                if (crystalGoal > 0) {
                    y = 160 - (4 * lineHeight >> 1);
                    fontSmall.drawText(surface, levelHeader, 120, y, 1, 1);
                    y += lineHeight;
                    fontSmall.drawText(surface, "Defeat the", 120, y, 1, 1);
                    y += lineHeight;
                    fontSmall.drawText(surface, "Attackers and", 120, y, 1, 1);
                    y += lineHeight;
                    fontSmall.drawText(surface, attackText, 120, y, 1, 1);
                    y += lineHeight;
                    break;
                }
                if (destroyGoal > 0) {
                    y = 160 - (3 * lineHeight >> 1);
                    fontSmall.drawText(surface, levelHeader, 120, y, 1, 1);
                    y += lineHeight;
                    fontSmall.drawText(surface, "Destroy all", 120, y, 1, 1);
                    y += lineHeight;
                    fontSmall.drawText(surface, "Asteroids.", 120, y, 1, 1);
                    y += lineHeight;
                }
                break;
            case 2:
                y = 160 - (4 * lineHeight >> 1);
                fontSmall.drawText(surface, "Collect the", 120, y, 1, 1);
                y += lineHeight;
                fontSmall.drawText(surface, "Energy Items", 120, y, 1, 1);
                y += lineHeight;
                fontSmall.drawText(surface, "and avoid", 120, y, 1, 1);
                y += lineHeight;
                fontSmall.drawText(surface, "biting yourself.", 120, y, 1, 1);
                y += lineHeight;
                break;
            }
            fontSmall.palette = 1 + GameData.bounceOffsets[(int)animTime / 100 & 0x3];
            fontSmall.drawText(surface, "Ready!", 120, y, 1, 1);
        }
        // Pause menu: the chosen entry uses the bouncing palette; score and bars are hidden in
        // this state.
        if (currentState == 4) {
            fontSmall.palette = 1;
            fontSmall.drawText(surface, "PAUSE", 120, 160 - lineHeight, 1, 1);
            fontSmall.palette = 1 + ((pauseChoice == 0) ? GameData.bounceOffsets[(int)animTime / 100 & 0x3] : 0);
            fontSmall.drawText(surface, "Continue", 120, 160, 1, 1);
            fontSmall.palette = 1 + ((pauseChoice == 1) ? GameData.bounceOffsets[(int)animTime / 100 & 0x3] : 0);
            fontSmall.drawText(surface, "Cancel", 120, 160 + lineHeight, 1, 1);
        }
        if (currentState == 5) {
            int y = 160;
            int shade = 1 + GameData.bounceOffsets[(int)animTime / 100 & 0x3];
            switch (endReason) {
            case 1:
                String timeUp = null;
                if (gameMode == 1 && timeLeft == 0L) {
                    timeUp = "Time is up!";
                    y = 160 - (lineHeight >> 1);
                }
                String endText;
                // Lives were already reduced at death, so 2 or more shows the count, 1 shows "Last
                // Life" and 0 shows "Game Over"; Classic always shows "Game Over".
                if (gameMode == 1 && lives > 1) {
                    endText = livesText;
                } else if (gameMode == 1 && lives > 0) {
                    endText = "Last Life";
                } else {
                    endText = "Game Over";
                }
                if (timeUp != null) {
                    fontSmall.palette = 1;
                    fontSmall.drawText(surface, timeUp, 120, y, 1, 1);
                    y += lineHeight;
                }
                fontSmall.palette = shade;
                fontSmall.drawText(surface, endText, 120, y, 1, 1);
                return;
            case 2:
                y = 160 - (lineHeight >> 1);
                fontSmall.palette = shade;
                fontSmall.drawText(surface, "Level Finished!", 120, y, 1, 1);
                y += lineHeight;
                fontSmall.palette = 1;
                fontSmall.drawText(surface, bonusText, 120, y, 1, 1);
                return;
            case 3:
                fontSmall.palette = shade;
                fontSmall.drawText(surface, "Game Cancelled", 120, 160, 1, 1);
                break;
            }
        }
    }

    /**
     * Draws only the sprites on the given layer, in list order. Layer 0 goes under the head and
     * layer 1 over it.
     */
    private static final void renderSprites(Surface surface, int layer, int originX, int originY) {
        int count = activeSprites.size();
        for (int i = 0; i < count; i++) {
            Sprite sprite = (Sprite)activeSprites.elementAt(i);
            if (sprite.layer == layer)
                sprite.render(surface, originX, originY);
        }
    }

    // draws a frame at a 16.16 world position, rounded to whole pixels
    public static final void drawSprite(Surface surface, long wx, long wy, int offX, int offY, int frame, boolean flipX, boolean flipY) {
        // Adding 32768 before the shift rounds to the nearest pixel: a position of 1.5 pixels
        // (98304) becomes 2.
        spriteSheet.draw(surface, offX + (int)(wx + 32768L >> 16), offY + (int)(wy + 32768L >> 16), 1, 1, frame, flipX, flipY);
    }
}
