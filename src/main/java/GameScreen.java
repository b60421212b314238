/*
 * Runs the game's whole screen flow as one state machine kept in static fields: splash, title,
 * main menu, loading, play, in-game menu and an intro/profile sequence. update() first applies any
 * transition requested through setState. It then sends the new state an enter event and sends the
 * current state an update event on every call. render() sends a paint event and can draw an FPS
 * and memory overlay. The play state hands its work to handlePlayEvent, which moves through
 * MapData cells, sections, option groups and actors via setMode. Sprites and the MIDI player are
 * loaded when a state is entered and freed when it is left or by releaseResources, and
 * syncSaveData keeps two bytes of progress.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Every field is static, so all instances share one state machine, and constructing a new screen
 * resets it.
 */
public final class GameScreen extends Assets implements ScreenLayout {
  /**
   * Set by pause(). While it is set, update() only polls for key code 19. resume() clears it only
   * when the play state is active.
   */
  private static boolean isPaused = false;

  /**
   * Screen dimensions are copied when the class initialises and used for all layout below.
   */
  private static int screenW = screenWidth;
  private static int screenH = screenHeight;

  /**
   * Built lazily in loading step 0 and nulled by releaseResources. A non-null value makes the
   * loading step skip reloading the level.
   */
  static MapData mapData = null;
  /**
   * Zero when there is no saved progress. handlePlayEvent only increments it while it is below 3,
   * and it is stored as the first byte of the save record.
   */
  private static byte missionIndex = 0;

  /**
   * Points either at a map cell or at tmpCell, when the player picks a destination different from
   * the current cell's kind.
   */
  private static Cell currentNode = null;

  /**
   * The section whose markers are shown one at a time while playMode is 0. It is nulled once its
   * last marker has been passed.
   */
  private static Section activeEvent = null;
  private static ObjectGroup currentGroup = null;
  public static Actor battleInfo = null;

  private static boolean musicOn = false;

  /**
   * Set only through setMode. Going by handlePlayEvent: 0 shows a section, 1 an option group, 2 an
   * actor fight run by BonusGame, 3 advances to the next cell, and 4 and 5 open the two end
   * screens.
   */
  private static int playMode = -1;
  /**
   * An index into mapData for the current playMode. For mode 0 the value -2 selects the synthetic
   * travel section built in tmpSection.
   */
  private static int playModeArg = -1;

  /**
   * Nine slots filled in loading steps 1 to 3. As used here: 0 is the scene animator sprite, 1 the
   * destination picker, 2 to 5 the backdrops for cell kinds 0 to 3, 6 and 7 the two end screens,
   * and 8 the alerts and health segments.
   */
  private static Sprite[] sceneSprites = null;
  /**
   * Eight sprites loaded from /F5.png. Index 4 is shared by both entries of battleAnims.
   */
  static Sprite[] battleSprites = null;
  static SpriteAnimator[] battleAnims = null;
  public static Sprite fontBig = null;
  private static Sprite[] markerSprites = null;
  public static Sprite uiSprites = null;

  /**
   * Destination cursor in play subState 1. It wraps within 0 to 3, matching the four cell kinds.
   */
  private static int choiceIndex = 0;

  /**
   * Counts loading steps from 0 to 7. Each update performs one step, and the progress bar is drawn
   * from this value.
   */
  private static int loadStep = 0;

  /**
   * Starts at the clock time when setMode(1) runs. After that it grows by deltaTime on each update
   * instead of re-reading the clock.
   */
  private static long choiceTime = 0L;
  /**
   * Always five seconds after choiceTime's starting value. drawScrollList also uses the gap
   * between the two to size the timer bar.
   */
  private static long choiceDeadline = 0L;

  private static int groupCursor = 0;
  /**
   * Current top-level state, selected by the switch in dispatchEvent.
   */
  private static int gameState = -1;
  /**
   * The state that was left most recently. States 2 and 8 read it to choose their entry path.
   */
  private static int previousState = -1;
  private static int nextState = -1;
  /**
   * Set by setState and consumed at the start of the next update(), so the old state finishes the
   * current call before it is left.
   */
  private static boolean hasTransitionRequest = false;
  /**
   * Makes update() send event 0 exactly once after construction or after each transition.
   */
  private static boolean firstFrame = false;
  /**
   * Reset by setState and incremented at the end of every update. Animations divide it to choose
   * frames, and blinking text tests it modulo 20.
   */
  private static int globalFrame = 0;
  /**
   * Shared by several states with different meanings. State 5's leave handler sets it for state 6,
   * which uses it without resetting it on entry.
   */
  private static int subState = -1;

  private static boolean splashDone = false;

  private static Sprite[] splashSprites = null;

  private static SpriteAnimator spriteAnim = null;
  private static int splashFrame = 0;
  private static int splashIndex = 0;

  /**
   * One ARGB int per screen pixel. It exists only while the splash is showing and is released when
   * the splash is left.
   */
  private static int[] fadeOverlay = null;

  private static int menuCursorIndex = 0;

  private static Sprite titleSprite = null;

  /**
   * Each value serves both as a uiSprites frame number and as the subState the menu switches to.
   * Value 7 leads to the loading state.
   */
  private static int[] mainMenuOptions = { 7, 8, 12, 9, 10, 11, 13 };

  /**
   * Highest allowed value of helpPage. It is recomputed from articleTexts on each help-screen
   * update.
   */
  private static int lastHelpPage = 0;

  /**
   * Indexes articleTexts and the matching two-entry label array in the help paint, so it must stay
   * within 0 to 1.
   */
  private static int helpPage = 0;

  private static int[] articleTexts = { 94, 95 };

  /**
   * Text id of the intro page being shown. It starts at 23 and advances to 26 before the
   * destination choice appears.
   */
  private static int introTextIndex = 0;

  /**
   * Options of the in-game menu. As in mainMenuOptions, each value is both a frame number and the
   * levelSubState that is selected.
   */
  private static int[] levelOptions = { 7, 9, 10, 14 };

  private static int levelOptionIndex = 0;

  /**
   * -1 shows the option list. Any other value is the levelOptions entry currently open.
   */
  private static int levelSubState = 0;

  /**
   * Scratch cell used for player-chosen destinations. currentNode may point at it, so changing it
   * changes the current node.
   */
  private static Cell tmpCell = new Cell();

  /**
   * Scratch section rebuilt each update for the synthetic travel event. Its markers array is
   * replaced on every rebuild.
   */
  private static Section tmpSection = new Section();

  /**
   * Index into activeEvent.markers for the line currently shown.
   */
  private static int eventLine = 0;

  /**
   * X position of the scrolling caption on the destination screen. It moves left by 2 pixels per
   * paint.
   */
  private static int tickerX = screenW;
  /**
   * Filled by getFrameRect with the health-segment frame's bounds. Index 2 is used as the width
   * and index 3 as the height.
   */
  private static int[] progressBarRect = new int[4];
  private static boolean alertActive = false;
  private static int alertFrame = 0;
  /**
   * Animation row in sceneSprites[8] for the current alert: 0 when something was gained, 2 for
   * danger, 1 when something was dropped.
   */
  private static int alertAnim = 0;
  private static InfoSubmitter infoSubmitter = null;
  /**
   * Stored as the second save byte. It decides whether starting a new game goes to the intro
   * sequence or straight to loading.
   */
  private static boolean introShown = false;

  private static Sprite buttonSprite = null;
  private static SpriteAnimator buttonAnim = null;
  private static int pageIndex = 0;
  /**
   * Filled with random values when profile generation runs in state 8 and shown in the next
   * subState.
   */
  private static TextRecord profile = null;
  /**
   * Handed unchanged to fontBig.setPalette when the font is first created in state 2.
   */
  static final int[] PALETTE = { 255, -1, 16777215, 0, 0, -1, 65280, 0, 16711680, 0, 8355711, 0, 16711680,
      16777215, 16777215, 0, 15885601, 16777215, 16450126, 16162232, 2622973, 9733366, 15885601, 16777215 };
  /**
   * The only music player. stopMusic nulls it, so startMusic reloads the MIDI file each time music
   * starts.
   */
  private static Player midiControl = null;

  private static boolean showFPS = false;
  private static int frameCount = 0;
  private static long lastFpsTime = 0L;
  /**
   * Frames per second measured over the last window of more than one second.
   */
  private static int currentFPS = 0;

  /**
   * For each cheat sequence, the index of the last key matched so far. -1 means nothing has been
   * matched yet.
   */
  private static int[] matchedKeys = { -1, -1, -1 };

  // key sequences: 0 and 1 jump to the ending screens, 2 toggles the FPS overlay
  private static int[][] cheatCodes = {
      { 16, 17, 7, 9, 13, 15, 17 },
      { 16, 17, 7, 9, 15, 13, 17 },
      { 16, 17, 7, 15, 12, 15, 17 },
  };

  /**
   * Puts the shared machine into state 0 with no pending transition, and sets firstFrame so the
   * first update sends the enter event.
   */
  GameScreen(Object parent, Object data) {

    super(parent, data);

    gameState = 0;
    previousState = -1;
    nextState = -1;
    hasTransitionRequest = false;
    firstFrame = true;
    globalFrame = 0;

  }

  /**
   * Sets the redraw flag before resuming so that a fight in progress repaints fully after the
   * screen becomes visible again.
   */
  public final void showNotify() {
    BonusGame.needsRedraw = true;
    resume();
  }

  public final void hideNotify() {
    pause();
  }

  /**
   * The order matters: the pause check, then the pending transition, then the enter event, then
   * the update event, then the frame counter.
   */
  public final void update() {

    // While paused, no state logic, cheat check or frame counting runs. Only key code 19 unpauses
    // and restarts music.
    if (isPaused) {
      switch (pollKey()) {
        case 19: {
          isPaused = false;
          startMusic();
          break;
        }
      }
      return;
    }

    if (hasTransitionRequest) {

      // The leave event goes to the old state before gameState changes, so each state frees its
      // own resources. For example, after setState(2) in state 1, the next update sends event 5 to
      // state 1, switches to 2, then sends events 0 and 1 to state 2.
      dispatchEvent(5);

      hasTransitionRequest = false;
      firstFrame = true;

      previousState = gameState;
      gameState = nextState;
      nextState = -1;
    }

    if (firstFrame) {
      firstFrame = false;

      dispatchEvent(0);
    }

    // A newly entered state receives its update event during the same call as its enter event.
    dispatchEvent(1);

    globalFrame++;
  }

  final void render() {
    // Clipping is applied before the state's paint so drawing stays inside the screen. The overlay
    // below widens the clip again.
    graphics.clipRect(0, 0, screenW, screenH);
    dispatchEvent(2);

    if (showFPS) {
      frameCount++;
      long now;
      // The rate is averaged over a window just over one second. For example, 45 frames over 1500
      // ms gives 1000 * 45 / 1500 = 30. Because the window exceeds 1000 ms, the divisor is never
      // zero.
      if ((now = System.currentTimeMillis()) - lastFpsTime > 1000L) {
        currentFPS = 1000 * frameCount / (int) (now - lastFpsTime);
        frameCount = 0;
        lastFpsTime = now;
      }
      if (fontBig != null) {
        Assets.setClip(graphics, 0, 0, width, height);
        graphics.setColor(0xFF000000);
        Assets.fillRect(graphics, 0, 0, width, 20);
        fontBig.setFont(1);
        fontBig.drawText(graphics, "" + currentFPS, 5, 5, 20, true);

        // Both values are converted from bytes to kilobytes before the free/total text is drawn
        // right-aligned.
        long totalMem = Runtime.getRuntime().totalMemory() / 1024L;
        long freeMem = Runtime.getRuntime().freeMemory() / 1024L;
        String memText = "MEM: " + freeMem + "/" + totalMem;
        fontBig.drawText(graphics, memText, ScreenLayout.screenWidth - 5, 5, 24, true);
      }
    }
  }

  /**
   * Only records the request; update() performs it on its next call. If it is called several times
   * in one update, the last target wins. globalFrame is then incremented once more before the new
   * state starts, so the new state begins at 1.
   */
  private static void setState(int transitionTo) {
    nextState = transitionTo;
    hasTransitionRequest = true;
    globalFrame = 0;
  }

  // event: 0 enter state, 1 update, 2 paint, 5 leave state
  private static void dispatchEvent(int event) {
    switch (gameState) {
      // State 0 asks for state 1 on its first update. Its leave handler loads the shared UI sprite
      // sheet if it is not loaded yet.
      case 0: {
        if (event == 1) {
          setState(1);
        } else if (event == 5 && uiSprites == null) {
          // Sprites are read from the sheet opened by loadSheet, so every loadSprite call must
          // come between loadSheet and releaseSheet.
          loadSheet("/F3.png");
          uiSprites = loadSprite(1, 1, true, true);
          releaseSheet();
        }
        break;
      }
      case 1: {

        if (event == 0) {
          loadSheet("/F4.png");
          if (splashSprites == null) {
            splashSprites = new Sprite[4];
          }
          // Loads four logos from sprite indexes 0 to 3 of /F4.png. splashFrame / 60 selects among
          // them.
          for (int i = 0; i < 4; i++) {
            splashSprites[i] = loadSprite(i, 1, true, true);
          }
          releaseSheet();

          // A full-screen buffer of screenW * screenH ints, composited over the logo during the
          // splash paint.
          fadeOverlay = new int[screenW * screenH];

          splashDone = false;

          spriteAnim = new SpriteAnimator();

          splashFrame = 0;
          splashIndex = 0;
          spriteAnim.setPosition(120, 45);
          spriteAnim.setSprite(splashSprites[splashIndex]);
        } else if (event == 1) {

          // white overlay fading out over each 60-frame logo
          for (int i = 0; i < fadeOverlay.length; i++) {
            // Alpha falls from 255 to near zero within each logo's 60 frames. At splashFrame 30 it
            // is 255 - 30 * 255 / 60 = 128; at 59 it is 4. It jumps back to 255 when the next logo
            // starts.
            int alpha = 255 - splashFrame % 60 * 255 / 60;
            fadeOverlay[i] = alpha << 24 | 0xFFFFFF;
          }

          // At splashFrame 240 the index reaches 4, which ends the splash. This test comes before
          // the logo switch, so index 4 is never used to read the array.
          if ((splashIndex = splashFrame / 60) >= 4) {
            splashDone = true;
          } else if (splashFrame % 60 == 0) {
            spriteAnim.setSprite(splashSprites[splashIndex]);
            spriteAnim.setAnimation(0);
          }

          // Key code 19 skips the rest of the splash.
          if (splashDone || wasPressed(19)) {
            setState(2);
          }

          spriteAnim.tick();
          splashFrame++;
        } else if (event == 2) {
          graphics.setColor(0xFFFFFF);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);
          spriteAnim.draw();

          // The last argument true makes drawRGB use each pixel's alpha, so the white overlay
          // fades the logo in.
          graphics.drawRGB(fadeOverlay, 0, screenW, 0, 0, screenW, screenH, true);

          drawSideIcons(-1, 76);
        } else if (event == 5) {

          for (int i = 0; i < splashSprites.length; i++) {
            splashSprites[i].dispose();
            splashSprites[i] = null;
          }
          splashSprites = null;
          fadeOverlay = null;
        }
        break;
      }
      case 2: {

        if (event == 0) {

          // Entering the title state loads the title sprite, the first text set and the big font,
          // each only once. It then prepares the title music.
          loadSheet("/F3.png");
          if (titleSprite == null) {
            titleSprite = loadSprite(0, 1, true, true);
          }
          releaseSheet();

          Assets.loadTexts("/FMT.png", 0);

          if (fontBig == null) {
            fontBig = new Sprite();
            fontBig.loadFont("/jy.png");
            fontBig.setPalette(PALETTE);

            fontBig.typeFlag = 3;

          }

          playMidi("/title.mid");
          // Restores missionIndex and introShown from the record before the menu decides which
          // options to show.
          syncSaveData(false);
        } else if (event == 1) {

          // Coming back from state 7 or 6 goes straight to the main menu with music. Any other
          // path passes through state 3 first.
          if (previousState == 7 || previousState == 6) {
            setState(4);
            startMusic();
          } else {
            setState(3);
          }
        }
        break;
      }
      case 3: {

        if (event == 0) {

          // The state is always entered with subState 2. Whether music plays depends on
          // JYWrapper.skipIntro.
          subState = 2;

          if (JYWrapper.skipIntro) {
            musicOn = true;

            startMusic();
          } else {
            musicOn = false;
          }
        } else if (event == 1) {

          if (subState == 1) {

            if (wasPressed(18)) {
              musicOn = true;

              startMusic();
              subState = 2;
            } else if (wasPressed(19)) {
              musicOn = false;
              subState = 2;
            }
          } else if (subState == 2) {

            // Leaving for the menu puts the cursor on the first option when a save exists.
            // Otherwise it uses the second, because the first option is hidden then.
            if (wasPressed(5) || wasPressed(11)) {

              if (missionIndex == 0) {
                menuCursorIndex = 1;
              } else {
                menuCursorIndex = 0;
              }
              setState(4);
            }
          }
        } else if (event == 2) {

          if (subState == 1) {

            graphics.setColor(0x000000);
            Assets.fillRect(graphics, 0, 0, screenW, screenH);

            fontBig.setFont(1);
            fontBig.drawText(graphics, getText(14), screenW / 2, screenH / 2, 17, true);

            drawSideIcons(75, 76);
          } else if (subState == 2) {

            titleSprite.draw(graphics, 2, 0, 0, 0, 0, 0, 0);

            int repeat = titleSprite.getFrameCount(1);
            // The title animation advances one frame every six update ticks and wraps at the
            // animation's frame count.
            titleSprite.draw(graphics, 1, globalFrame / 6 % repeat, screenW / 2, (screenH << 3) / 9, 0, 0, 0);
          }
        }

        // This also runs during paint while the game is paused, because render() keeps dispatching
        // event 2. The screen is blanked and a fixed message is drawn.
        if (isPaused) {
          graphics.setColor(0x000000);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);
          graphics.setColor(0xFFFFFFFF);
          graphics.drawString("右软键继续", 80, 160, 0);
        }

        break;

      }
      case 4: {

        if (event == 0) {

          if (titleSprite == null) {
            loadSheet("/F3.png");
            titleSprite = loadSprite(0, 1, true, true);
            releaseSheet();
          }

          // subState 14 is the option list. Any other value is the mainMenuOptions entry currently
          // open.
          subState = 14;
        } else if (event == 1) {

          switch (subState) {
            case 7: {
              setState(5);
              break;
            }
            // Without a save, a new game starts at once. With a save, key 18 confirms, which
            // resets progress, and key 19 returns to the list. A player who has already seen the
            // intro goes straight to loading.
            case 8: {

              if (missionIndex == 0) {
                resetProgress();
                setState(introShown ? 5 : 8);
              } else {
                switch (pollKey()) {
                  case 18:

                    resetProgress();
                    setState(introShown ? 5 : 8);
                    break;
                  case 19:

                    subState = 14;
                    break;
                }
              }
              break;

            }
            case 9: {

              switch (pollKey()) {
                case 5:
                case 11:

                  toggleMusic();
                  break;
                case 19:

                  subState = 14;
                  break;
              }
              break;
            }
            case 10: {

              // helpPage is clamped between 0 and the last page rather than wrapping.
              lastHelpPage = articleTexts.length - 1;
              switch (pollKey()) {
                case 3:
                case 10:

                  if (--helpPage < 0) {
                    helpPage = 0;
                  }
                  break;
                case 4:
                case 12:

                  if (++helpPage > lastHelpPage) {
                    helpPage = lastHelpPage;
                  }
                  break;
                case 19:

                  subState = 14;
                  break;
              }
              break;
            }
            case 11: {

              if (wasPressed(19)) {
                subState = 14;
              }
              break;

            }
            case 12: {

              // Asks the platform to open the configured address, then ends the application
              // through openUrl.
              openUrl(JYWrapper.config.getValue("CNF", "URL"));
              break;

            }
            case 13: {

              switch (pollKey()) {
                case 18:

                  // Key 18 drops the title sprite reference before showing the exit prompt. Key 19
                  // returns to the list.
                  titleSprite = null;
                  ExitPrompt.show(JMIDlet.engine, "EXIT", 1, JYWrapper.config.getValue("CNF", "URL"));
                  break;
                case 19:

                  subState = 14;
                  break;
              }
              break;
            }
            case 14: {

              switch (pollKey()) {
                case 1:
                case 8:

                  // The cursor wraps in both directions. With no save, moving up from index 1
                  // reaches index 0 (option 7), steps again to -1, and wraps to the last index.
                  // Moving down from the last index wraps to 0 and then steps to 1.
                  --menuCursorIndex;

                  // "continue" is skipped while there is no saved progress
                  if (missionIndex == 0 && mainMenuOptions[menuCursorIndex] == 7) {
                    --menuCursorIndex;
                  }
                  if (menuCursorIndex < 0) {
                    menuCursorIndex = mainMenuOptions.length - 1;
                  }
                  break;
                case 2:
                case 14:

                  if (++menuCursorIndex >= mainMenuOptions.length) {
                    menuCursorIndex = 0;
                  }

                  if (missionIndex == 0 && mainMenuOptions[menuCursorIndex] == 7) {
                    ++menuCursorIndex;
                  }
                  break;
                case 5:
                case 11:
                case 18:

                  // The chosen option value becomes subState. The help page is reset so the help
                  // screen always opens on its first page.
                  subState = mainMenuOptions[menuCursorIndex];

                  helpPage = 0;
                  break;
              }
              break;
            }
          }
        } else if (event == 2) {
          switch (subState) {
            case 7: {
              drawTitleSprite();
              break;
            }
            case 8: {

              drawTitleSprite();

              if (missionIndex != 0) {

                String text = getText(28);

                short[] lines = fontBig.wrapText(text, screenW - 20);

                fontBig.drawWrappedText(graphics, text, lines, screenW / 2, screenH / 2, 0, -1, 3, -1);

                drawSideIcons(75, 76);
              }
              break;

            }
            case 9: {

              drawTitleSprite();

              uiSprites.draw(graphics, 0, 0, screenW / 2 - 40, screenH / 2, 0, 0, 0);
              uiSprites.draw(graphics, 0, 0, screenW / 2 + 30, screenH / 2, 1, 0, 0);

              fontBig.drawText(graphics, getText(musicOn ? 20 : 21), screenW / 2 - 10, screenH / 2, 0, true);
              fontBig.drawText(graphics, getText(16), screenW / 2 - 10, 10, 0, true);

              drawSideIcons(-1, 76);
              break;

            }
            case 10: {

              drawTitleSprite();

              int[] labels = { 107, 108 };

              uiSprites.draw(graphics, 0, 0, screenW / 2 + 30, screenH - 15, 0, 0, 0);
              uiSprites.draw(graphics, 0, 0, screenW / 2 - 35, screenH - 15, 1, 0, 0);

              fontBig.drawText(graphics, getText(labels[helpPage]), screenW / 2 - 10, screenH - 15, 0, true);
              fontBig.drawText(graphics, getText(93), screenW / 2 - 30, 5, 0, true);

              drawSideIcons(-1, 76);

              String msg = getText(articleTexts[helpPage]);

              short[] lines = fontBig.wrapText(msg, screenW - 20);

              fontBig.drawWrappedText(graphics, msg, lines, screenW / 2, screenH / 2, 0, -1, 3, -1);
              break;

            }
            case 11: {

              drawTitleSprite();

              String msg = getText(88);

              short[] lines = fontBig.wrapText(msg, screenW - 20);

              fontBig.setFont(1);

              fontBig.drawText(graphics, getText(65), screenW / 2 - 10, 10, 0, true);
              fontBig.drawWrappedText(graphics, msg, lines, screenW / 2, screenH / 2, 0, -1, 3, -1);

              drawSideIcons(-1, 76);
              break;

            }
            case 13: {

              drawTitleSprite();

              fontBig.drawText(graphics, getText(25), screenW / 2 - 60, screenH / 2, 0, true);

              drawSideIcons(75, 76);
              break;

            }
            case 14: {

              drawTitleSprite();
              fontBig.setFont(1);

              for (int i = 0; i < mainMenuOptions.length; i++) {
                // Each option is drawn as the uiSprites frame numbered by its value, with rows 37
                // pixels apart. The cursor's y uses the same spacing plus 8.
                uiSprites.drawFrame(graphics, mainMenuOptions[i], ScreenLayout.menuX, ScreenLayout.menuY + i * 37, 0,
                    0, 0);
              }

              int frames = uiSprites.getFrameCount(0);

              uiSprites.draw(graphics, 0, globalFrame % frames, ScreenLayout.cursorX,
                  ScreenLayout.menuY + 37 * menuCursorIndex + 8, 0, 0, 0);

              fontBig.setFont(1);

              drawSideIcons(75, -1);
              break;

            }
          }
        } else if (event == 5) {

          // Leaving the menu frees the title sprite and stops music. The state that follows
          // restarts music if it needs it.
          if (titleSprite != null) {
            titleSprite.dispose();
            titleSprite = null;
          }

          stopMusic();
        }

        if (isPaused) {
          graphics.setColor(0x000000);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);
          graphics.setColor(0xFFFFFFFF);
          graphics.drawString("右软键继续", 80, 160, 0);
        }
        break;

      }
      case 5: {

        if (event == 0) {

          // Music is stopped for the loading screen. The play state's enter event starts it again.
          loadStep = 0;

          stopMusic();
        } else if (event == 1) {

          // resources are loaded one step per frame
          switch (loadStep) {
            case 0:
              // The level is built only when no map is held. Its first cell's mode is applied at
              // once, so play starts from cell 0.
              if (mapData == null) {
                mapData = new MapData();
                try {
                  // A loading exception is printed and loading continues.
                  mapData.loadLevel(missionIndex);
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
                currentNode = mapData.getCell(0);

                setMode(currentNode.mode, currentNode.modeArg);
              }
              break;
            case 1:

              loadSheet("/F4.png");
              if (sceneSprites == null) {
                sceneSprites = new Sprite[9];
              }
              if (sceneSprites[0] == null) {
                // The scene sprite's index equals missionIndex, so each mission uses a different
                // sprite from /F4.png.
                sceneSprites[0] = loadSprite(missionIndex, 1, true, true);
              }
              spriteAnim = new SpriteAnimator();
              spriteAnim.setPosition(120, 0);
              spriteAnim.setSprite(sceneSprites[0]);
              break;
            case 2:

              if (sceneSprites[1] == null) {
                sceneSprites[1] = loadSprite(4, 1, true, true);
              }
              break;
            case 3:

              if (sceneSprites[2] == null) {
                sceneSprites[2] = loadSprite(5, 1, true, true);
              }
              if (sceneSprites[3] == null) {
                sceneSprites[3] = loadSprite(6, 1, true, true);
              }
              if (sceneSprites[4] == null) {
                sceneSprites[4] = loadSprite(7, 1, true, true);
              }
              if (sceneSprites[5] == null) {
                sceneSprites[5] = loadSprite(8, 1, true, true);
              }
              if (sceneSprites[6] == null) {
                sceneSprites[6] = loadSprite(9, 1, true, true);
              }
              if (sceneSprites[7] == null) {
                sceneSprites[7] = loadSprite(10, 1, true, true);
              }
              if (sceneSprites[8] == null) {
                sceneSprites[8] = loadSprite(11, 1, true, true);
              }
              releaseSheet();
              break;
            case 4:

              loadSheet("/F5.png");

              if (battleSprites == null) {
                battleSprites = new Sprite[8];
              }
              for (int i = 0; i < 8; i++) {
                if (battleSprites[i] == null) {
                  battleSprites[i] = loadSprite(i, 1, true, true);
                }
              }
              if (battleAnims == null) {
                battleAnims = new SpriteAnimator[2];
                battleAnims[0] = new SpriteAnimator();
                battleAnims[1] = new SpriteAnimator();

                battleAnims[0].setSprite(battleSprites[4]);
                battleAnims[0].play(0, 1);
                battleAnims[1].setSprite(battleSprites[4]);
                battleAnims[1].play(0, 1);
              }
              releaseSheet();
              break;
            case 6:

              Assets.loadTexts("/FMT.png", 1);
              break;

          }
          // Step 5 has no case, so that update only advances the counter. Once step 6 has run the
          // counter reaches 7 and the play state is requested, so loading takes seven updates.
          loadStep++;
          System.gc();

          if (loadStep >= 7) {
            setState(6);
          }
        } else if (event == 2) {

          graphics.setColor(0x000000);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);

          // For example, with screenW 240 the bar is 192 wide and starts at x 24. At loadStep 3
          // the fill is 3 * 191 / 7 = 81 pixels, and its red level is 3 * 255 / 7 = 109.
          int barWidth = (screenW << 3) / 10;
          int barX = screenW / 10;
          int barY = screenH * 9 / 10 - 15;

          int progress = loadStep * (barWidth - 1) / 7;

          graphics.setColor(0xFFFFFF);
          Assets.drawRect(barX, barY, barWidth, 15);

          int progressColor = loadStep * 255 / 7;
          graphics.setColor(progressColor << 16);
          Assets.fillRect(graphics, barX + 1, barY + 1, progress, 14);

        } else if (event == 5) {

          // Prepares the play state's subState: the intro text starting at id 23 for the first
          // mission, or the destination choice for later missions.
          if (missionIndex == 0) {

            subState = 0;
            introTextIndex = 23;
          } else {
            subState = 1;
          }
        }
        break;
      }
      case 6: {

        handlePlayEvent(event);
        break;

      }
      case 7: {

        if (event == 0) {

          levelOptionIndex = 0;
          levelSubState = -1;
        } else if (event == 1) {

          // This state uses levelSubState instead of subState, so the play state's subState is
          // unchanged when play resumes.
          switch (levelSubState) {
            case -1: {
              switch (pollKey()) {
                case 1:
                case 8:

                  // Adding the length before taking the modulus keeps the result non-negative.
                  // From index 0 this gives (0 + 4 - 1) % 4 = 3.
                  levelOptionIndex = (levelOptionIndex + levelOptions.length - 1) % levelOptions.length;
                  break;
                case 2:
                case 14:

                  levelOptionIndex = (levelOptionIndex + 1) % levelOptions.length;
                  break;
                case 5:
                case 11:
                case 18:

                  levelSubState = levelOptions[levelOptionIndex];
                  break;
                case 19:

                  // Returning to play sends the play state's enter event again, which restarts
                  // music. The redraw flag makes a running fight repaint.
                  setState(6);
                  BonusGame.needsRedraw = true;
                  break;
              }
              break;
            }
            case 7: {
              setState(6);
              BonusGame.needsRedraw = true;
              break;
            }
            case 9: {
              int k;
              if ((k = pollKey()) == 11 || k == 5) {
                toggleMusic();
              } else if (k == 19) {

                levelSubState = -1;
              }
              break;
            }
            case 10: {

              if (wasPressed(19)) {
                levelSubState = -1;
              }
              break;
            }
            case 14: {

              // Key 18 confirms quitting to the title. All level resources are freed first.
              if (wasPressed(18)) {

                releaseResources();
                setState(2);
              } else if (wasPressed(19)) {
                levelSubState = -1;
              }
              break;
            }
          }
        } else if (event == 2) {
          graphics.setColor(0x000000);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);

          switch (levelSubState) {
            case -1: {

              uiSprites.drawFrame(graphics, 74, 0, 0, 0, 0, 0);

              int frames = uiSprites.getFrameCount(0);

              for (int i = 0; i < levelOptions.length; i++) {
                int y = 50 + i * 45;

                uiSprites.drawFrame(graphics, levelOptions[i], screenW / 2, y, 0, 0, 0);

                if (i == levelOptionIndex) {
                  uiSprites.draw(graphics, 0, globalFrame / 2 % frames, 45, y + 5, 0, 0, 0);
                }
              }

              drawSideIcons(75, 76);
              break;
            }
            case 9: {

              fontBig.setFont(4);

              fontBig.drawText(graphics, getText(3), screenW / 2, 5, 17, true);

              fontBig.setFont(1);

              fontBig.drawText(graphics, getText(musicOn ? 4 : 5), screenW / 2, screenH / 2, 17, true);

              drawSideIcons(-1, 76);
              break;

            }
            case 10: {

              fontBig.setFont(4);

              fontBig.drawText(graphics, getText(6), screenW / 2, 5, 17, true);

              fontBig.setFont(3);

              short[] lines = fontBig.wrapText(getText(8), screenW - 15);

              fontBig.drawWrappedText(graphics, getText(8), lines, screenW / 2, screenH / 2, 0, -1, 3, -1);

              drawSideIcons(-1, 76);
              break;

            }
            case 14: {

              short[] lines = fontBig.wrapText(getText(7), screenW - 15);

              fontBig.drawWrappedText(graphics, getText(7), lines, screenW / 2, screenH / 2, 0, -1, 3, -1);

              drawSideIcons(75, 76);
              break;
            }
          }
        } else if (event == 5) {

          // deltaTime feeds the choice timer in play mode 1, and it is zeroed on leaving this
          // menu.
          deltaTime = 0;
        }

        break;
      }
      case 8: {

        if (event == 0) {

          // Loads the third text set and the looping button animation. The animation is built only
          // when buttonAnim is null, and the leave handler nulls it.
          Assets.loadTexts("/FMT.png", 2);

          loadSheet("/F4.png");
          if (buttonAnim == null) {

            buttonSprite = loadSprite(11, 1, true, true);
            buttonAnim = new SpriteAnimator(buttonSprite, screenW / 2, 0);
            buttonAnim.play(3, -1);
          }
          releaseSheet();

          if (infoSubmitter == null) {
            infoSubmitter = new InfoSubmitter(JMIDlet.midlet);
          }

          // Arriving from the main menu starts the page sequence at subState 0. Any other arrival,
          // such as finishing the last mission, starts the sequence at subState 3.
          if (previousState == 4) {
            subState = 0;
            pageIndex = 0;
          } else {
            subState = 3;
          }
        } else if (event == 1) {

          switch (subState) {
            case 0: {

              // Pages 0 to 2 advance with key code 11. On page 3, key 18 opens the submission
              // form.
              if (pageIndex < 3) {
                if (wasPressed(11)) {

                  pageIndex++;
                }
              } else if (pageIndex == 3) {

                if (wasPressed(18)) {

                  infoSubmitter.showForm();
                  subState = 1;
                }
              }
              break;

            }
            case 1: {

              // Waits for the form to report that it has finished before moving on.
              if (infoSubmitter.isFinished()) {

                subState = 2;
              }
              break;

            }
            case 2: {

              // Marks the intro as seen and saves it, so later new games skip this sequence, then
              // goes to loading.
              if (wasPressed(18)) {

                setState(5);

                introShown = true;
                syncSaveData(true);
              }
              break;

            }
            case 3: {

              // The end sequence moves 3, then 5, then 4 (which generates the profile), then 6,
              // then 7, each on key 18. The last step returns to the title.
              if (wasPressed(18)) {
                subState = 5;
              }
              break;

            }
            case 4: {

              if (wasPressed(18)) {

                profile = new TextRecord();

                int[] firstParts = new int[15];
                int[] lastParts = new int[19];
                // Text ids 67 to 81 fill the first-part table and ids 82 to 100 fill the
                // second-part table.
                for (int i = 67; i < 82; i++) {
                  firstParts[i - 67] = i;
                }
                for (int i = 82; i < 101; i++) {
                  lastParts[i - 82] = i;
                }

                Random random = new Random();
                // A value of 1 builds a three-part name and 0 builds a two-part name. The two
                // later parts may repeat.
                int nameLength = random.nextInt(2);
                int first = random.nextInt(firstParts.length);
                int second = random.nextInt(lastParts.length);
                int third = random.nextInt(lastParts.length);

                if (nameLength == 1) {
                  profile.name = getText(firstParts[first]) + getText(lastParts[second]) + getText(lastParts[third]);
                } else {
                  profile.name = getText(firstParts[first]) + getText(lastParts[second]);
                }

                // The age lies between 17 and 25.
                int age = 25 - random.nextInt(9);
                profile.age = "" + age;

                // Maps the age to one of text ids 14 to 25. For age 20: 20 % 12 = 8, (12 - 8 + 2)
                // % 12 = 6, and 6 + 14 = 20.
                int zodiacIndex = (12 - age % 12 + 2) % 12 + 14;
                profile.zodiac = getText(zodiacIndex);

                int month = 1 + random.nextInt(12);
                // Days are capped at 28 so every month gets a valid date.
                int day = 1 + random.nextInt(28);

                String constellation = null;
                // Together these ranges cover every month and day, so the result is never null.
                // March 20 matches two ranges, and the later assignment wins with text id 38.
                if (month == 3 && day >= 20 || month == 4 && day <= 19) {
                  constellation = getText(27);
                }
                if (month == 4 && day >= 20 || month == 5 && day <= 20) {
                  constellation = getText(28);
                }
                if (month == 5 && day >= 21 || month == 6 && day <= 21) {
                  constellation = getText(29);
                }
                if (month == 6 && day >= 22 || month == 7 && day <= 22) {
                  constellation = getText(30);
                }
                if (month == 7 && day >= 23 || month == 8 && day <= 22) {
                  constellation = getText(31);
                }
                if (month == 8 && day >= 23 || month == 9 && day <= 22) {
                  constellation = getText(32);
                }
                if (month == 9 && day >= 23 || month == 10 && day <= 23) {
                  constellation = getText(33);
                }
                if (month == 10 && day >= 24 || month == 11 && day <= 22) {
                  constellation = getText(34);
                }
                if (month == 11 && day >= 23 || month == 12 && day <= 21) {
                  constellation = getText(35);
                }
                if (month == 12 && day >= 22 || month == 1 && day <= 19) {
                  constellation = getText(36);
                }
                if (month == 1 && day >= 20 || month == 2 && day <= 18) {
                  constellation = getText(37);
                }
                if (month == 2 && day >= 19 || month == 3 && day <= 20) {
                  constellation = getText(38);
                }
                profile.starSign = constellation;

                profile.birthday = "" + month + "." + day;

                int[] codes = { 138, 158, 139, 133, 187, 151, 152 };
                // A three-digit prefix followed by a number from 10000000 to 29999999, giving an
                // 11-digit string.
                profile.phone = "" + codes[random.nextInt(codes.length)] + ""
                    + (random.nextInt(20000000) + 10000000);

                subState = 6;
              }
              break;

            }
            case 5: {

              if (wasPressed(18)) {
                subState = 4;
              }
              break;

            }
            case 6: {

              if (wasPressed(18)) {
                subState = 7;
              }
              break;
            }
            case 7: {

              if (wasPressed(18)) {

                releaseResources();
                setState(2);
              }
              break;
            }
          }
        } else if (event == 2) {

          // Every subState except 6 clears the screen and draws the button animation. Substate 6
          // clears the screen itself.
          if (subState == 0
              || subState == 2
              || subState == 3
              || subState == 1
              || subState == 5
              || subState == 4
              || subState == 7) {
            graphics.setColor(0x000000);
            Assets.fillRect(graphics, 0, 0, screenW, screenH);

            buttonAnim.setDrawFlags(15);
            buttonAnim.draw();
          }

          String msg;
          switch (subState) {
            case 0: {

              fontBig.setFont(1);
              fontBig.drawLines(graphics, fontBig.wrapText(getText(pageIndex), screenW - 10), screenW / 2,
                  screenH / 2, 3);

              if (pageIndex < 3) {

                // The prompt blinks: it is shown when globalFrame % 20 falls between 11 and 19.
                if (globalFrame % 20 > 10) {
                  fontBig.drawText(graphics, getText(39), screenW / 2, (screenH << 3) / 9, 17, true);
                }
                break;
              }

              drawSideIcons(75, -1);
              break;

            }
            case 2: {

              fontBig.setFont(1);
              msg = getText(52);
              fontBig.drawLines(graphics, fontBig.wrapText(msg, screenW - 10), screenW / 2, screenH / 2, 3);

              drawSideIcons(75, -1);
              break;

            }
            case 3: {

              fontBig.setFont(1);
              msg = getText(53);
              fontBig.drawLines(graphics, fontBig.wrapText(msg, screenW - 10), screenW / 2, screenH / 2, 3);

              drawSideIcons(75, -1);
              break;

            }
            case 4: {

              fontBig.setFont(1);
              msg = getText(54);
              fontBig.drawLines(graphics, fontBig.wrapText(msg, screenW - 10), screenW / 2, screenH / 2, 3);

              drawSideIcons(75, -1);
              break;

            }
            case 5: {

              fontBig.setFont(1);
              msg = getText(56);
              fontBig.drawLines(graphics, fontBig.wrapText(msg, screenW - 10), screenW / 2, screenH / 2, 3);

              drawSideIcons(75, -1);
              break;

            }
            case 6: {

              graphics.setColor(0x000000);
              Assets.fillRect(graphics, 0, 0, screenW, screenH);

              int lineY = screenH / 8;

              fontBig.setFont(1);

              lineY += 20;
              fontBig.drawText(graphics, getText(6), screenW / 5, lineY, 17, true);
              fontBig.drawText(graphics, profile.name, screenW / 2 + 10, lineY, 17, true);

              lineY += 20;
              fontBig.drawText(graphics, getText(8), screenW / 5, lineY, 17, true);
              fontBig.drawText(graphics, profile.age, screenW / 2 + 10, lineY, 17, true);

              lineY += 20;
              fontBig.drawText(graphics, getText(13), screenW / 5, lineY, 17, true);
              fontBig.drawText(graphics, profile.zodiac, screenW / 2 + 10, lineY, 17, true);

              lineY += 20;
              fontBig.drawText(graphics, getText(26), screenW / 5, lineY, 17, true);
              fontBig.drawText(graphics, profile.starSign, screenW / 2 + 10, lineY, 17, true);

              lineY += 20;
              fontBig.drawText(graphics, getText(7), screenW / 5, lineY, 17, true);
              fontBig.drawText(graphics, profile.birthday, screenW / 2 + 10, lineY, 17, true);

              lineY += 20;
              fontBig.drawText(graphics, getText(9), screenW / 5, lineY, 17, true);
              fontBig.drawText(graphics, profile.phone, screenW / 2 + 10, lineY, 17, true);

              drawSideIcons(75, -1);
              break;
            }
            case 7: {

              fontBig.setFont(1);
              msg = getText(55);
              fontBig.drawLines(graphics, fontBig.wrapText(msg, screenW - 10), screenW / 2, screenH / 2, 3);

              drawSideIcons(75, -1);
              break;
            }
          }
        }

        else if (event == 5) {

          // Freed on leave, so the next entry rebuilds the sprite and the animator and creates a
          // new submitter.
          buttonSprite.dispose();

          buttonSprite = null;
          buttonAnim = null;

          infoSubmitter = null;
        }

        break;

      }

      default: {
        break;
      }
    }

    if (event == 1) {

      // Cheat sequences are checked after every state's update, so the FPS toggle works in any
      // state.
      checkCheatCodes();
    }
  }

  private static void drawTitleSprite() {
    if (titleSprite != null) {
      titleSprite.draw(graphics, 0, 0, 0, 0, 0, 0, 0);
    }
  }

  /**
   * The record holds two bytes: the mission index and the intro flag. A record is only read if
   * readRecord returns one.
   */
  private static void syncSaveData(boolean save) {
    byte[] buffer;
    if (save) {
      buffer = new byte[2];
      buffer[0] = missionIndex;

      buffer[1] = (byte) (introShown ? 1 : 0);
      writeRecord("RMS_SMDYSH", buffer);
    } else if ((buffer = readRecord("RMS_SMDYSH")) != null) {
      missionIndex = buffer[0];

      introShown = buffer[1] == 1;
    }
  }

  private static void resetProgress() {
    // Clears the mission but keeps introShown, and writes both bytes at once.
    missionIndex = 0;
    syncSaveData(true);
  }

  private static void toggleMusic() {
    // The flag is flipped before startMusic is called, because startMusic does nothing while
    // musicOn is false.
    if (musicOn = !musicOn) {
      startMusic();
    } else {
      stopMusic();
    }
  }

  private static void openUrl(String addr) {
    try {
      JMIDlet.midlet.platformRequest(addr);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // The application is asked to close even when the platform request throws.
    JMIDlet.midlet.notifyDestroyed();
    exitCode = -1;
  }

  private static void handlePlayEvent(int event) {
    // Play subStates are 0 for intro text, 1 for the destination choice, 2 for running the current
    // playMode, 3 for the mission-clear screen and 4 for the failure screen.
    if (event == 0) {

      startMusic();
    } else if (event == 1) {

      // Key code 19 or the interrupted flag opens the in-game menu, but only during the choice or
      // a running event.
      if ((subState == 1 || subState == 2) && (wasPressed(19) || interrupted)) {
        setState(7);
        return;
      }

      switch (subState) {
        case 0: {

          if (wasPressed(5) || wasPressed(11)) {
            // Pages run through text ids 23 to 26; the next press after 26 shows the destination
            // choice.
            if (introTextIndex < 26) {
              introTextIndex++;
            } else {
              subState = 1;
            }
          }

          break;

        }
        case 1: {

          int k;
          // The key is polled once and reused for both directions. Four key codes step back and
          // four step forward, wrapping within 0 to 3.
          if (((k = pollKey()) == 3 || k == 1 || k == 10 || k == 8) && --choiceIndex < 0) {
            choiceIndex = 3;
          }
          if ((k == 4 || k == 2 || k == 12 || k == 14) && ++choiceIndex >= 4) {
            choiceIndex = 0;
          }

          if (k == 5 || k == 11) {

            // Picking a different kind creates a synthetic cell whose next index is the current
            // node's flags value, and starts the travel section (mode 0, argument -2). Picking the
            // same kind keeps the current mode.
            if (choiceIndex != currentNode.kind) {

              byte kind = (byte) choiceIndex;
              byte next = currentNode.flags;
              tmpCell.kind = kind;
              tmpCell.flags = -1;
              tmpCell.next = next;
              tmpCell.mode = 0;
              tmpCell.modeArg = -2;

              currentNode = tmpCell;

              setMode(0, -2);
            }
            subState = 2;
          }

          break;

        }
        case 2: {

          if (playMode == 0) {

            // The synthetic section is rebuilt on every update, which allocates a new marker array
            // each time. It is one narrator line that ends in mode 3.
            if (playModeArg == -2) {
              tmpSection.mode = 3;
              tmpSection.modeArg = -1;

              tmpSection.markers = new Marker[1];

              tmpSection.markers[0] = new Marker();
              tmpSection.markers[0].kind = 2;
              tmpSection.markers[0].variant = 0;

              // '@' in the template is replaced by the place name
              String text = getText(18);
              String name = getPlaceName(mapData.getCell(currentNode.next).kind);
              int at = text.indexOf('@');
              tmpSection.markers[0].label = text.substring(0, at) + name + text.substring(at + 1);

              activeEvent = tmpSection;
            } else {
              activeEvent = mapData.getSection(playModeArg);

            }

            int k;
            if ((k = pollKey()) == 5 || k == 11) {

              eventLine++;
            }

            // After the last marker, the section's own mode and argument take over. The line index
            // is then reset for the next section.
            if (eventLine >= activeEvent.markers.length) {

              setMode(activeEvent.mode, activeEvent.modeArg);
              eventLine = 0;
              activeEvent = null;
            }

            else {

              // Each marker's variant selects the animation played by the scene animator.
              byte anim = activeEvent.markers[eventLine].variant;
              spriteAnim.setAnimation(anim);
              spriteAnim.tick();
            }
          } else if (playMode == 1) {

            // The group is fetched again on every update. The cursor wraps within its options.
            currentGroup = mapData.getGroup(playModeArg);

            int k = pollKey();
            int count = currentGroup.options.length;

            if ((k == 1 || k == 8) && --groupCursor < 0) {
              groupCursor = count - 1;
            }
            if ((k == 2 || k == 14) && ++groupCursor >= count) {
              groupCursor = 0;
            }

            // the choice is taken automatically when the timer runs out
            if (choiceTime >= choiceDeadline) {

              // The chosen option's mode and argument replace the group's unless they are -1, and
              // its health change is applied. For example, group (0, 4) with option (-1, 7) gives
              // setMode(0, 7).
              byte mode = currentGroup.mode;
              byte modeArg = currentGroup.modeArg;

              mapData.adjustHealth(currentGroup.options[groupCursor].healthDelta);

              byte optionMode = currentGroup.options[groupCursor].mode;
              byte optionArg = currentGroup.options[groupCursor].modeArg;

              if (optionMode != -1) {
                mode = optionMode;
              }
              if (optionArg != -1) {
                modeArg = optionArg;
              }

              setMode(mode, modeArg);

              currentGroup = null;
            } else {
              choiceTime += deltaTime;

            }
          } else if (playMode == 2) {

            battleInfo = mapData.getActor(playModeArg);

            // The fight's outcome selects between the actor's win result and its alt result, each
            // with its own health change. BonusGame.init() resets the fight for the next actor.
            BonusGame.update();

            if (BonusGame.isWon()) {

              BonusGame.init();

              setMode(battleInfo.mode, battleInfo.modeArg);

              mapData.adjustHealth(battleInfo.healthDelta);

              battleInfo = null;
            } else if (BonusGame.isLost()) {

              BonusGame.init();

              setMode(battleInfo.altMode, battleInfo.altModeArg);

              mapData.adjustHealth(battleInfo.altHealthDelta);
              battleInfo = null;
            }
          }

          // This is a separate if rather than part of the chain above, so a mode-3 result set
          // earlier in this same update is handled at once.
          if (playMode == 3) {

            if (currentNode.next == -1) {

              // At the map's end, health at or above the threshold selects the section at
              // getSectionLimit(). Otherwise the last section is selected.
              if (mapData.getHealth() >= mapData.getThreshold()) {

                setMode(0, mapData.getSectionLimit());
              } else {

                setMode(0, mapData.getLastSectionIndex());
              }
            } else {
              subState = 1;

              currentNode = mapData.getCell(currentNode.next);

              setMode(currentNode.mode, currentNode.modeArg);
            }
          } else if (playMode == 4) {

            subState = 3;
          } else if (playMode == 5) {

            subState = 4;
          }

          break;

        }
        case 3: {

          if (wasPressed(5) || wasPressed(11)) {
            // Missions below 3 advance, save and reload. After that the profile sequence starts.
            // Resources are freed before the transition happens, which is why the paints for
            // subStates 3 and 4 check sceneSprites for null.
            if (missionIndex < 3) {

              missionIndex++;
              syncSaveData(true);
              setState(5);
            } else {
              setState(8);

            }
            releaseResources();
          }

          break;

        }
        case 4: {

          if (wasPressed(5) || wasPressed(11)) {

            // Failure frees the level and reloads the same mission index.
            releaseResources();
            setState(5);
            subState = 1;
          }

          break;

        }
      }
    } else if (event == 2) {

      switch (subState) {
        case 0: {

          Assets.setClip(graphics, 0, 0, screenW, screenH);

          graphics.setColor(0x000000);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);

          // The intro text is drawn only for the first mission. Otherwise this subState paints a
          // blank screen.
          if (missionIndex == 0) {
            graphics.setColor(0xFFFFFF);

            String msg = getText(introTextIndex);

            short[] lines = fontBig.wrapText(msg, screenW - 20);

            fontBig.setFont(1);

            fontBig.drawWrappedText(graphics, msg, lines, screenW / 2, screenH / 2, 0, -1, 3, -1);

            if (globalFrame % 20 > 10) {
              fontBig.drawText(graphics, getText(1), screenW / 2, screenH * 9 / 10, 17, true);
            }
          }

          break;
        }
        case 1: {

          graphics.setColor(0x000000);

          Assets.fillRect(graphics, 0, 0, screenW, screenH);

          if (sceneSprites != null && sceneSprites[1] != null) {
            int frames = sceneSprites[1].getFrameCount(choiceIndex);

            // The picker uses animation row choiceIndex and advances one frame every four ticks.
            sceneSprites[1].draw(graphics, choiceIndex, globalFrame / 4 % frames, 0, 0, 0, 0, 0);

            fontBig.setFont(1);

            String idleText = getText(16);

            String template = getText(17);

            String text = idleText;

            // '@' takes the place name and '&' the heroine's name
            if (mapData != null && currentNode != mapData.getCell(0)) {
              String place = getPlaceName(currentNode.kind);
              String name = mapData.getName();
              text = template.substring(0, template.indexOf('@')) + place
                  + template.substring(template.indexOf('@') + 1, template.indexOf('&')) + name
                  + template.substring(template.indexOf('&') + 1);
            }

            fontBig.drawText(graphics, text, tickerX, screenH - 2, 36, true);

            tickerX -= 2;

            // measureText stores the width in Sprite.measuredWidth. The ticker restarts at the
            // right edge once its end has scrolled fully past the left edge.
            fontBig.measureText(text, null);
            if (tickerX < -Sprite.measuredWidth) {
              tickerX = screenW;
            }
          }
          break;
        }
        case 2: {
          boolean showBackdrop;
          if (playMode == 2) {
            showBackdrop = !(battleInfo != null && battleInfo.gameMode == 1);
          } else {
            showBackdrop = true;
          }

          if (!showBackdrop) {
            if (playMode == 1) {
              graphics.setColor(0x000000);
              Assets.fillRect(graphics, 0, 0, screenW, screenH);
            }
          } else {

            Sprite backdrop = null;

            // Cell kinds 0 to 3 pick backdrop slots 2 to 5.
            switch (currentNode.kind) {
              case 0:
                backdrop = sceneSprites[2];
                break;
              case 1:
                backdrop = sceneSprites[3];
                break;
              case 2:
                backdrop = sceneSprites[4];
                break;
              case 3:
                backdrop = sceneSprites[5];
                break;
              default:
                break;
            }

            int frames = backdrop.getFrameCount(0);

            backdrop.draw(graphics, 0, globalFrame / 3 % frames, 0, 0, 0, 0, 0);
          }
          if (playMode == 0
              && activeEvent != null) {
            byte type;
            // Marker kind 0 also draws the scene animator and the health bar. The speaker label is
            // the map's name for kind 0 and text 9 for kind 1.
            if ((type = activeEvent.markers[eventLine].kind) == 0) {

              if (sceneSprites[0] != null) {
                spriteAnim.draw();
              }

              drawProgressBar();
            }

            String text = activeEvent.markers[eventLine].label;

            uiSprites.draw(graphics, 4, 0, screenW / 2, screenH, 0, 0, 0);

            if (type == 0) {

              fontBig.setFont(8);
              fontBig.drawText(graphics, mapData.getName(), 35, ScreenLayout.bottomRowY, 17, true);

            } else if (type == 1) {

              fontBig.setFont(3);
              fontBig.drawText(graphics, getText(9), 35, ScreenLayout.bottomRowY, 17, true);

            }

            graphics.setColor(0xFFFFFF);

            short[] lines = fontBig.wrapText(text, ScreenLayout.dialogueWrapWidth);

            fontBig.setFont(1);

            fontBig.drawWrappedText(graphics, text, lines, 10, ScreenLayout.bottomY, 0, -1, 20, -1);
          }

          // Draws only while an option group is active. The fight is painted over it only while an
          // actor is set.
          drawScrollList();

          if (playMode == 2) {

            if (battleInfo != null) {
              BonusGame.paint(graphics);
            }

          }
          break;
        }
        case 3: {
          Assets.setClip(graphics, 0, 0, screenW, screenH);

          graphics.setColor(0x000000);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);

          if (sceneSprites != null
              && sceneSprites[6] != null) {
            int frames = sceneSprites[6].getFrameCount(0);

            sceneSprites[6].draw(graphics, 0, globalFrame / 3 % frames, 0, 0, 0, 0, 0);

            fontBig.setFont(4);

            fontBig.drawText(graphics, getText(13), screenW / 2, screenH / 2, 17, true);

            if (missionIndex < 3) {
              fontBig.drawText(graphics, getText(14), screenW / 2, screenH / 2 + 20, 17, true);
            }

            fontBig.setFont(1);

            fontBig.drawText(graphics, getText(1), screenW / 2, (screenH << 3) / 9, 17, true);
          }
          break;
        }
        case 4: {

          Assets.setClip(graphics, 0, 0, screenW, screenH);

          graphics.setColor(0x000000);
          Assets.fillRect(graphics, 0, 0, screenW, screenH);

          if (sceneSprites != null
              && sceneSprites[7] != null) {
            int frames = sceneSprites[7].getFrameCount(0);

            sceneSprites[7].draw(graphics, 0, globalFrame / 4 % frames, 0, 0, 0, 0, 0);

            fontBig.setFont(4);

            fontBig.drawText(graphics, getText(15), screenW / 2, screenH / 2, 17, true);

            fontBig.setFont(1);

            fontBig.drawText(graphics, getText(1), screenW / 2, (screenH << 3) / 9, 17, true);
          }

          break;

        }

      }

      // The three checks run in this order, so only the first that returns true starts an alert on
      // this paint.
      if (MapData.takeGained()) {

        alertActive = true;
        alertFrame = 0;

        alertAnim = 0;
      }

      else if (MapData.takeDanger()) {

        alertActive = true;
        alertFrame = 0;

        alertAnim = 2;
      }

      else if (MapData.takeDropped()) {

        alertActive = true;
        alertFrame = 0;

        alertAnim = 1;
      }

      if (alertActive
          && sceneSprites != null
          && sceneSprites[8] != null) {
        int frames = sceneSprites[8].getFrameCount(alertAnim);

        // An alert lasts three paints. alertFrame reaches 1, then 2, then 3 before it is reset, so
        // alertFrame / 3 stays at 0 for that span.
        if (alertFrame++ > 1) {
          alertActive = false;
          alertFrame = 0;
        }

        sceneSprites[8].draw(graphics, alertAnim, alertFrame / 3 % frames, screenW / 2, screenH / 2, 0, 0, 0);
      }

      // Bottom-corner icon for the choice and event subStates, the same two in which key code 19
      // opens the menu.
      if (subState == 1
          || subState == 2) {
        drawSideIcons(-1, 77);
      }

    }
  }

  /**
   * Frees everything tied to one level: music, map, scene and battle sprites and the animators.
   * The UI sprites and font are kept for the menus.
   */
  private static void releaseResources() {
    stopMusic();

    if (mapData != null) {
      mapData.release();
      mapData = null;
    }

    if (sceneSprites != null) {
      for (int i = 0; i < sceneSprites.length; i++) {
        if (sceneSprites[i] != null) {
          sceneSprites[i].dispose();
          sceneSprites[i] = null;
        }
      }
      sceneSprites = null;
    }

    if (battleSprites != null) {
      for (int i = 0; i < battleSprites.length; i++) {
        if (battleSprites[i] != null) {
          battleSprites[i].dispose();
          battleSprites[i] = null;
        }
      }
      battleSprites = null;
    }

    if (battleAnims != null) {
      battleAnims[0] = null;
      battleAnims[1] = null;
      battleAnims = null;
    }

    if (spriteAnim != null) {
      spriteAnim = null;
    }
  }

  /**
   * Kinds 0 to 3 map to text ids 19 to 22. Any other kind gives null.
   */
  private static String getPlaceName(int place) {
    String name = null;
    switch (place) {
      case 0: {
        name = getText(19);
        break;

      }
      case 1: {
        name = getText(20);
        break;

      }
      case 2: {
        name = getText(21);
        break;

      }
      case 3: {
        name = getText(22);
        break;

      }
    }
    return name;
  }

  /**
   * The timer and group cursor are reset only for mode 1. Every mode records its mode and
   * argument.
   */
  private static void setMode(int mode, int modeArg) {
    if (mode == 1) {

      // choice screens run on a five second timer
      long now;
      choiceTime = now = System.currentTimeMillis();
      choiceDeadline = now + 5000L;
      groupCursor = 0;
    }
    playMode = mode;
    playModeArg = modeArg;
  }

  /**
   * Draws the group prompt, then one 70-pixel row per option starting at y 84. The timer bar is
   * drawn behind the selected row.
   */
  private static void drawScrollList() {
    if (playMode != 1) {
      return;
    }

    if (currentGroup == null) {
      return;
    }

    String text = currentGroup.label;

    uiSprites.draw(graphics, 5, 0, screenW / 2, 0, 0, 0, 0);

    fontBig.setFont(3);

    short[] lines = fontBig.wrapText(text, ScreenLayout.choiceWrapWidth);

    fontBig.drawWrappedText(graphics, text, lines, screenW / 2, 7, 0, -1, 17, -1);

    int textCount = currentGroup.options.length;

    fontBig.setFont(1);

    for (int i = 0; i < textCount; i++) {
      int y = 84 + i * 70;

      uiSprites.draw(graphics, 6, 0, screenW / 2, y, 0, 0, 0);

      if (i == groupCursor) {
        // Red rises as time runs out. With 2500 ms left the shade is 255 - 2500 * 255 / 5000 =
        // 128, and with screenW 240 the bar is 2500 * 238 / 5000 = 119 pixels wide. At exactly
        // 5000 ms left the bar is not drawn.
        long shade = 255L - (choiceDeadline - choiceTime) * 255L / 5000L;

        graphics.setColor((int) shade << 16);

        long barWidth;
        if ((barWidth = (choiceDeadline - choiceTime) * (screenW - 2) / 5000L) < screenW - 2) {
          Assets.fillRoundRect(6, y + 5, (int) barWidth, 59, 15, 15);
        }
      }

      short[] optionLines = fontBig.wrapText(currentGroup.options[i].label, ScreenLayout.choiceWrapWidth);

      fontBig.drawWrappedText(graphics, currentGroup.options[i].label, optionLines, 10, y + 7, 0, -1, 20, -1);
    }
  }

  private static void drawProgressBar() {
    int health = mapData.getHealth();

    sceneSprites[8].getFrameRect(progressBarRect, 25, 0, 0, 0);

    // one full segment per 20 points, then the remainder as a partial segment
    int x = 0;
    // For example, health 47 with a 10-pixel segment draws two full segments at x 0 and x 11, then
    // clips a third at x 22 to 7 * 10 / 20 = 3 pixels.
    for (int i = 0; i < health / 20; i++) {
      sceneSprites[8].drawFrame(graphics, 25, x, 2, 0, 0, 0);

      x += progressBarRect[2] + 1;
    }

    int partial = health % 20 * progressBarRect[2] / 20;

    Assets.setClip(graphics, x, 2, partial, progressBarRect[3]);

    sceneSprites[8].drawFrame(graphics, 25, x, 2, 0, 0, 0);

    Assets.setClip(graphics, 0, 0, screenW, screenH);

  }

  /**
   * Returns null when the resource is 26 bytes or shorter. With animMask 1 the loop builds only
   * animation 0 before finishLoad.
   */
  private static Sprite loadSprite(int resourceId, int scale, boolean hasScaling, boolean useAlpha) {
    Sprite sprite;

    byte[] data;
    if ((data = Assets.readResource(resourceId)).length <= 26) {
      return null;
    }

    sprite = new Sprite();
    sprite.load(data, 0);

    int animMask = 1;
    for (int i = 0; animMask >> i != 0 && i < sprite.animCount; i++) {
      if ((animMask >> i & 1) != 0) {
        sprite.buildImage(i, 0, -1, -1);
      }
    }

    sprite.finishLoad();

    return sprite;
  }

  /**
   * -1 skips a side. Left icons are drawn at x 0 and right icons at x screenW, both at the bottom
   * edge, so the frames' own anchors place them.
   */
  private static void drawSideIcons(int frameLeft, int frameRight) {
    if (frameLeft != -1) {
      uiSprites.drawFrame(graphics, frameLeft, 0, screenH, 0, 0, 0);
    }

    if (frameRight != -1) {
      uiSprites.drawFrame(graphics, frameRight, screenW, screenH, 0, 0, 0);
    }
  }

  /**
   * The player loops without end once it starts. If any step throws, the error is discarded, and a
   * player that was never created stays null.
   */
  private static void playMidi(String file) {
    try {
      InputStream data = file.getClass().getResourceAsStream(file);

      midiControl = Manager.createPlayer(data, "audio/midi");

      midiControl.realize();
      midiControl.prefetch();

      midiControl.setLoopCount(-1);

      data.close();
    } catch (Exception ex) {
    }
  }

  /**
   * Nothing happens while music is off. stopMusic always clears the player, so each start reloads
   * /title.mid from the beginning. The catch below also covers a player that failed to load.
   */
  private static void startMusic() {
    if (!musicOn) {
      return;
    }
    stopMusic();

    if (midiControl == null) {
      playMidi("/title.mid");
    }

    try {
      midiControl.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The player is nulled only if stop, deallocate and close all succeed. A MediaException leaves
   * it set.
   */
  private static void stopMusic() {
    if (midiControl != null) {
      try {
        midiControl.stop();
        midiControl.deallocate();
        midiControl.close();
        midiControl = null;
      } catch (MediaException ex) {
      }
    }
  }

  private static void checkCheatCodes() {

    int key = pollKey();
    // A matching key advances that sequence. Any other key resets it, and no key (-1) leaves it
    // unchanged. For example, progress 5 followed by the final key reaches index 6, which is the
    // last, so the sequence fires and resets.
    for (int i = 0; i < matchedKeys.length; i++) {
      if (key == cheatCodes[i][matchedKeys[i] + 1]) {

        matchedKeys[i]++;
      } else if (key != -1) {
        matchedKeys[i] = -1;
      }
      if (matchedKeys[i] == cheatCodes[i].length - 1) {
        switch (i) {
          case 0:
            // The first two sequences only change subState while in the play state.
            if (gameState == 6) {
              subState = 3;
            }
            break;
          case 1:
            if (gameState == 6) {
              subState = 4;
            }
            break;
          case 2:
            showFPS = !showFPS;
            break;
        }
        matchedKeys[i] = -1;
      }
    }
  }

  protected final void pointerReleased(int x, int y) {
    // Touches in the bottom-left and bottom-right corners are sent as key codes -6 and -7. Any
    // other touch during a fight is sent as key code 48.
    if (x < 30 && y > 300) {
      keyPressed(-6);
    } else if (x > 210 && y > 300) {
      keyPressed(-7);
    } else if (gameState == 6 && subState == 2 && playMode == 2) {
      keyPressed(48);
    }
  }

  protected final void resume() {
    // In the play state the pause flag is cleared and one play update runs immediately. In other
    // states the game stays paused until key code 19.
    if (gameState == 6) {

      isPaused = false;
      handlePlayEvent(1);
    }
    super.resume();
    startMusic();
  }

  protected final void pause() {
    // The flag is set before music stops and before the base class pauses, so update() stops
    // running state logic from its next call.
    isPaused = true;
    stopMusic();
    super.pause();
  }
}
