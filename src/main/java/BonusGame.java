/*
 * Runs a bonus minigame as static state that update() advances once per frame and paint() draws,
 * with init() resetting everything before each round. update() moves through intro, playing,
 * result and done states, reading keys plus the mode and difficulty from GameScreen.battleInfo.
 * Mode 1 is a 30-second score race in which points are only banked when paintHud sees a bar
 * animation finish, so paint must keep running during play. Every other mode compares two meters
 * counting down from 100. The caller polls isWon() and isLost(), which turn true only once the
 * result screen is dismissed.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Bonus minigame screen.
 *
 * Modes:
 *   mode=1: 30-second scoring race; the player charges and releases a bar
 *           while an opponent bar pops at random intervals
 *   other modes: two draining meters; the player's drains on key presses,
 *           the opponent's at a difficulty-based rate
 *
 * The game is won or lost depending on which side gets ahead first.
 */
final class BonusGame implements ScreenLayout {

    // Two-bar mode state
    private static int energy = 100;     // player meter (drains on press)
    private static int opponentEnergy = 100; // opponent meter (drains at a difficulty-based rate)

    // Randomized mode state
    private static long startTime;       // game start timestamp
    private static long deadline = 30000L; // game end time (startTime + 30s)
    private static long now = 30000L;    // current time
    private static int charge;           // press accumulator (0-30)
    private static int tickCount;        // frame counter
    private static int score;            // player's current score
    private static int pendingScore;     // score from current bar press
    private static int targetScore;      // bot's target score
    private static int pendingTarget;    // target from current bar cycle
    private static Random random;
    private static int threshold;        // random interval for the target bar

    private static boolean bar0Active;   // score bar animating
    private static boolean bar1Active;   // target bar animating

    private static String currentText;
    private static boolean won, lost;

    // State: 0=intro, 1=playing, 2=result, 3=done
    private static int state;
    private static int frame;
    private static int introFrames;
    public static boolean needsRedraw;

    static {
        // One Random is created for the class, so its sequence carries on across rounds instead of
        // restarting.
        random = new Random();
        needsRedraw = true;
    }

    /**
     * Must run before each round: a zero startTime makes the first playing frame of mode 1 start a
     * fresh 30-second clock, and a zero threshold forces a new random interval. currentText is not
     * cleared here; the intro's paint reassigns it.
     */
    public static void init() {
        energy = 100;
        opponentEnergy = 100;
        score = 0;
        targetScore = 0;
        tickCount = 0;
        charge = 0;
        bar0Active = false;
        bar1Active = false;
        startTime = 0L;
        deadline = 0L;
        now = 0L;
        won = false;
        lost = false;
        state = 0;
        frame = 0;
        introFrames = 0;
        needsRedraw = true;
        pendingScore = 0;
        pendingTarget = 0;
        threshold = 0;
    }

    /**
     * frame counts every call in every state, and it drives the opponent's drain rate and all
     * frame-based animation in paint.
     */
    public static void update() {
        frame++;

        switch (state) {
            case 0: // Intro: show prompt with icon animation
                int maxIntro = GameScreen.battleSprites[6].getFrameCount(0);
                introFrames++;
                // paint shows intro frame introFrames / 20, so each intro sprite frame is held for
                // 20 updates; a 4-frame intro hands over to play after 80 updates.
                if (introFrames >= maxIntro * 20) {
                    state = 1; // Playing
                }
                break;

            case 1: // Playing
                byte difficulty = GameScreen.battleInfo.difficulty;
                // A difficulty outside 1 to 10 is treated as 5; the same fallback is repeated
                // wherever difficulty is read for the random interval.
                if (difficulty <= 0 || difficulty > 10) difficulty = 5;

                if (GameScreen.battleInfo.gameMode == 1) {
                    // Randomized mode: 30-second timing challenge
                    if (startTime == 0L) {
                        startTime = System.currentTimeMillis();
                        deadline = startTime + 30000L;
                        now = startTime;
                    } else {
                        now = System.currentTimeMillis();
                        if (now >= deadline) {
                            now = 0L;
                            // Ties go to the player, so a score equal to the bot's target wins.
                            // The input handling below still runs on the frame the state switches
                            // to 2.
                            if (score >= targetScore) {
                                won = true;
                                state = 2;
                            } else {
                                lost = true;
                                state = 2;
                            }
                        }

                        // Charge up while key held (max 30)
                        if (Assets.isDown(11) || Assets.isDown(5)) {
                            charge++;
                            if (charge > 30) charge = 30;
                        }

                        // Pressing a key: release charge as score
                        if (Assets.wasPressed(11) || Assets.wasPressed(5)) {
                            int pScore = charge * 10 / 30;
                            pendingScore = pScore * pScore;
                            charge = 0;
                            bar0Active = true;
                            GameScreen.battleAnims[0].play(0, 1);
                        }

                        // Target bar fills over time, then pops and scores
                        tickCount++;
                        // A zero threshold means no interval has been rolled; after each pop
                        // paintHud rolls a new one. abs(nextInt() % diff) lies between 0 and diff
                        // - 1, so threshold ends up between 1 and diff.
                        if (threshold == 0) {
                            byte diff;
                            if ((diff = GameScreen.battleInfo.difficulty) <= 0 || diff > 10) {
                                diff = 5;
                            }
                            threshold = Math.abs(random.nextInt() % diff) + 1;
                            if (threshold > 10) threshold = 10;
                        }
                        // The bot's bar pops once tickCount exceeds threshold * 3: threshold 4
                        // pops at tickCount 13, giving 13 * 10 / 30 = 4 and 16 pending points,
                        // while threshold 10 pops at 31 for 100 points. These points are added in
                        // paintHud when animation 1 finishes.
                        if (tickCount > threshold * 30 / 10) {
                            bar1Active = true;
                            int tScore = tickCount * 10 / 30;
                            pendingTarget = tScore * tScore;
                            tickCount = 0;
                            GameScreen.battleAnims[1].play(0, 1);
                        }

                        // Update result text
                        if (targetScore <= score) {
                            if (currentText != GameScreen.battleInfo.message) {
                                currentText = GameScreen.battleInfo.message;
                                needsRedraw = true;
                            }
                        } else {
                            String losingText = Assets.getText(29);
                            if (currentText != losingText) {
                                currentText = losingText;
                                needsRedraw = true;
                            }
                        }
                    }
                } else {
                    // Two-bar timing mode
                    int key = Assets.pollKey();
                    // At most one point leaves the player's meter per frame, and only when the
                    // polled key is 11 or 5.
                    if (key == 11 || key == 5) {
                        energy--;
                    }
                    // The opponent drains on the first difficulty frames out of every 20:
                    // difficulty 5 costs it one point on 5 frames in 20, emptying 100 points in
                    // about 400 frames, and difficulty 10 takes half that.
                    if (frame % 20 < difficulty) {
                        opponentEnergy--;
                    }
                    // mode 2 names the player's lead, the others the opponent's
                    if (GameScreen.battleInfo.gameMode == 2 ? energy < opponentEnergy : opponentEnergy < energy) {
                        if (GameScreen.battleInfo.gameMode == 2) {
                            String winning = Assets.getText(30);
                            if (currentText != winning) {
                                currentText = winning;
                                needsRedraw = true;
                            }
                        } else {
                            String losing = Assets.getText(29);
                            if (currentText != losing) {
                                currentText = losing;
                                needsRedraw = true;
                            }
                        }
                    } else if (currentText != GameScreen.battleInfo.message) {
                        currentText = GameScreen.battleInfo.message;
                        needsRedraw = true;
                    }
                    // Emptying your own meter first wins: the opponent reaching zero loses the
                    // round and the player reaching zero wins it. The opponent is checked first,
                    // so both meters hitting zero on the same frame counts as a loss.
                    if (opponentEnergy <= 0) {
                        lost = true;
                        state = 2;
                    } else if (energy <= 0) {
                        won = true;
                        state = 2;
                    }
                }
                break;

            case 2: // Win/lose screen
                // Key 6 dismisses the result screen; isWon and isLost report nothing until this
                // move to state 3.
                if (Assets.wasPressed(6)) {
                    state = 3;
                }
                break;
        }
    }

    public static void paint(Graphics g) {
        // State 3 falls through every case, so nothing is drawn once the round is done.
        switch (state) {
            case 0:
                // The intro puts the battle message in the bottom box and draws the HUD with tick
                // 0, which holds its tick-driven animations on their first frame.
                if (currentText != GameScreen.battleInfo.message) {
                    currentText = GameScreen.battleInfo.message;
                    needsRedraw = true;
                }
                paintHud(g, 0);
                GameScreen.battleSprites[6].draw(g, 0, introFrames / 20,
                        screenWidth / 2, screenHeight / 2, 0, 0, 0);
                break;
            case 1:
                paintHud(g, frame);
                break;
            case 2:
                // needsRedraw is forced on every result paint so the blinking prompt and looping
                // sprite keep refreshing. Sprite 6 plays animation 1 for a win and 2 for a loss,
                // advancing one frame every 3 paints.
                needsRedraw = true;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (won) {
                    int winFrames = GameScreen.battleSprites[6].getFrameCount(1);
                    GameScreen.battleSprites[6].draw(g, 1, (frame / 3) % winFrames,
                            screenWidth / 2, screenHeight / 2, 0, 0, 0);
                } else {
                    int loseFrames = GameScreen.battleSprites[6].getFrameCount(2);
                    GameScreen.battleSprites[6].draw(g, 2, (frame / 3) % loseFrames,
                            screenWidth / 2, screenHeight / 2, 0, 0, 0);
                }
                // Prompt text 0 appears while frame % 20 is 11 to 19, which makes it blink;
                // (screenHeight << 3) / 9 places it at eight ninths of the height.
                if ((frame % 20) > 10) {
                    GameScreen.fontBig.setFont(3);
                    GameScreen.fontBig.drawText(g, Assets.getText(0),
                            screenWidth / 2, (screenHeight << 3) / 9, 17, true);
                }
                break;
        }
    }

    /**
     * Draws the play screen for the current mode, then the bottom text box. In mode 1 it also
     * steps the bar animations and banks their pending points, so it changes score and
     * targetScore. tick only supplies animation timing.
     */
    private static void paintHud(Graphics g, int tick) {
        byte mode = GameScreen.battleInfo.gameMode;
        Sprite iconSprite = null;
        switch (GameScreen.battleInfo.gameMode) {
            case 0: iconSprite = GameScreen.battleSprites[3]; break;
            case 1: iconSprite = GameScreen.battleSprites[4]; break;
            case 2:
                if (GameScreen.battleInfo.variant == 1) {
                    iconSprite = GameScreen.battleSprites[0];
                } else {
                    iconSprite = GameScreen.battleSprites[1];
                }
                break;
            case 3: iconSprite = GameScreen.battleSprites[2]; break;
        }

        // The opponent label used in mode 2 is text 10 for variant 1 and text 11 otherwise.
        String label = Assets.getText(11);
        if (mode == 2 && GameScreen.battleInfo.variant == 1) {
            label = Assets.getText(10);
        }

        if (mode == 0 || mode == 3) {
            // Two-bar mode: edge bars for the player's and the opponent's meter
            int range = 1;
            if (iconSprite != null) {
                range = iconSprite.getFrameCount(0);
            }
            final int margin = 50;
            GameScreen.fontBig.setFont(3);

            // Energy edge bar (left side)
            GameScreen.fontBig.drawText(g, Assets.getText(9), screenWidth / 4, margin, 17, true);
            // A meter's emptiness maps to a frame index: with 8 frames in animation 0, energy 50
            // draws frame (100 - 50) * 8 / 100 = 4. The player's bar passes flag 1 to draw and the
            // opponent's bar passes 0.
            int energyFill = (100 - energy) * range / 100;
            iconSprite.draw(g, 0, energyFill, screenWidth / 4, (screenHeight << 1) / 3, 1, 0, 0);
            // Icon at center
            GameScreen.battleSprites[7].draw(g, 0, tick % GameScreen.battleSprites[7].getFrameCount(0),
                    screenWidth / 2, (screenHeight << 1) / 3, 33, 0, 0);
            // Opponent edge bar (right side)
            GameScreen.fontBig.setFont(8); // font for the heroine's name
            GameScreen.fontBig.drawText(g, GameScreen.mapData.getName(), screenWidth * 3 / 4, margin, 17, true);
            int opponentFill = (100 - opponentEnergy) * range / 100;
            iconSprite.draw(g, 0, opponentFill, screenWidth * 3 / 4, (screenHeight << 1) / 3, 0, 0, 0);
        } else if (mode == 2) {
            // Two meters with an animated sprite above the text box
            int playerBarX;
            // The sprite above the text box switches on who leads: animation 2 while the opponent
            // has more energy, meaning the player is closer to winning, and animation 3 otherwise,
            // each advancing every 4 ticks.
            if (opponentEnergy > energy) {
                playerBarX = screenWidth / 2;
                int blinkFrames = iconSprite.getFrameCount(2);
                int blinkFrame = (tick / 4) % blinkFrames;
                iconSprite.draw(g, 2, blinkFrame, playerBarX, screenHeight - 60, 0, 0, 0);
            } else {
                playerBarX = screenWidth / 2;
                int blinkFrames = iconSprite.getFrameCount(3);
                int blinkFrame = (tick / 4) % blinkFrames;
                iconSprite.draw(g, 3, blinkFrame, playerBarX, screenHeight - 60, 0, 0, 0);
            }

            // Left and right column positions
            int playerCenterX = screenWidth / 5;
            int botCenterX = (screenWidth << 2) / 5;
            int statsYOffset = screenWidth / 5; // Y position for stat bars

            // Player label + timer bar
            GameScreen.fontBig.setFont(3);
            GameScreen.fontBig.drawText(g, Assets.getText(9), playerCenterX + 4, statsYOffset - 20, 17, true);
            int timerBarLen = GameScreen.uiSprites.getFrameCount(1);
            // Scaling by length - 1 makes an empty meter show the last frame: with 11 frames,
            // energy 40 gives 60 * 10 / 100 = 6.
            int timerFill = (100 - energy) * (timerBarLen - 1) / 100;
            GameScreen.uiSprites.draw(g, 1, timerFill, playerCenterX, statsYOffset, 0, 0, 0);
            // Center icon
            GameScreen.battleSprites[7].draw(g, 0,
                    tick % GameScreen.battleSprites[7].getFrameCount(0),
                    screenWidth / 2, screenHeight * 5 / 6, 33, 0, 0);
            // Opponent label + timer bar
            GameScreen.fontBig.setFont(10);
            GameScreen.fontBig.drawText(g, label, botCenterX + 4, statsYOffset - 20, 17, true);
            int oppBarLen = GameScreen.uiSprites.getFrameCount(1);
            int oppTimerFill = (100 - opponentEnergy) * (oppBarLen - 1) / 100;
            GameScreen.uiSprites.draw(g, 1, oppTimerFill, botCenterX, statsYOffset, 0, 0, 0);
        } else if (mode == 1) {
            // Randomized mode: two score bars that pop
            final int barY = 200;
            final int statsY = 210;
            final int valueY = 237;

            int frameCount = GameScreen.battleSprites[5].getFrameCount(0);
            GameScreen.battleSprites[5].draw(g, 0, (tick / 4) % frameCount, 0, 0, 0, 0, 0);
            // The top bar shows elapsed time: elapsed milliseconds times (frame count - 1),
            // divided by 30000 and computed in long. With 21 frames, 15 s in draws frame 10.
            int overallFill = (int)((30000L - (deadline - now)) * (GameScreen.battleSprites[4].getFrameCount(1) - 1) / 30000L);
            GameScreen.battleSprites[4].draw(g, 1, overallFill, screenWidth / 2, 0, 0, 0, 0);

            // The player's bar animates only after a release. When its single pass finishes,
            // pendingScore is banked and play(0, 1) re-arms it; SpriteAnimator.play restarts only
            // a finished or different animation, and an extra-loop count of 1 leaves no further
            // loops. Otherwise a still frame 0 of sprite 4 is drawn.
            if (bar0Active) {
                GameScreen.battleAnims[0].setPosition(screenWidth / 4, barY);
                GameScreen.battleAnims[0].tick();
                if (GameScreen.battleAnims[0].isFinished()) {
                    bar0Active = false;
                    score += pendingScore;
                    pendingScore = 0;
                    GameScreen.battleAnims[0].play(0, 1);
                }
                // SpriteAnimator.setDrawFlags ignores its argument and stores 1, the same flag the
                // left still bar passes.
                GameScreen.battleAnims[0].setDrawFlags(2);
                GameScreen.battleAnims[0].draw();
            } else {
                GameScreen.battleSprites[4].draw(g, 0, 0, screenWidth / 4, barY, 1, 0, 0);
            }
            if (bar1Active) {
                GameScreen.battleAnims[1].setPosition(screenWidth * 3 / 4, barY);
                GameScreen.battleAnims[1].tick();
                // When the bot's bar finishes, its points are banked and a new threshold is rolled
                // with the same difficulty fallback as update; tickCount has kept counting
                // meanwhile.
                if (GameScreen.battleAnims[1].isFinished()) {
                    bar1Active = false;
                    targetScore += pendingTarget;
                    pendingTarget = 0;
                    GameScreen.battleAnims[1].play(0, 1);
                    byte diff;
                    if ((diff = GameScreen.battleInfo.difficulty) <= 0 || diff > 10) {
                        diff = 5;
                    }
                    threshold = Math.abs(random.nextInt() % diff) + 1;
                }
                GameScreen.battleAnims[1].draw();
            } else {
                GameScreen.battleSprites[4].draw(g, 0, 0, screenWidth * 3 / 4, barY, 0, 0, 0);
            }

            // Field labels and values
            int leftPanelX = screenWidth / 8;
            int rightPanelX = screenWidth - screenWidth / 8 - screenWidth / 4;
            GameScreen.fontBig.setFont(3);
            GameScreen.fontBig.drawText(g, Assets.getText(9), leftPanelX + screenWidth / 4 / 2, statsY, 17, true);
            int leftBarLen = GameScreen.uiSprites.getFrameCount(2);
            // Both small bars map 0–30 onto their frames: the left shows the held charge, and the
            // right shows tickCount filling toward the next pop.
            int leftBarFill = charge * (leftBarLen - 1) / 30;
            GameScreen.uiSprites.draw(g, 2, leftBarFill, leftPanelX + screenWidth / 4 / 2, statsY + 15, 0, 0, 0);
            GameScreen.fontBig.drawText(g, "" + score, leftPanelX + screenWidth / 4 / 2, valueY, 17, true);
            GameScreen.fontBig.setFont(8); // font for name
            GameScreen.fontBig.drawText(g, GameScreen.mapData.getName(), rightPanelX + screenWidth / 4 / 2, statsY, 17, true);
            int rightBarLen = GameScreen.uiSprites.getFrameCount(2);
            int rightBarFill = tickCount * (rightBarLen - 1) / 30;
            GameScreen.uiSprites.draw(g, 2, rightBarFill, rightPanelX + screenWidth / 4 / 2, statsY + 15, 0, 0, 0);
            GameScreen.fontBig.drawText(g, "" + targetScore, rightPanelX + screenWidth / 4 / 2, valueY, 17, true);
        }

        // Bottom result text overlay
        if (currentText != null) {
            String displayText = currentText;
            g.setColor(0xFFFFFF);
            g.drawRect(0, screenHeight - 60, screenWidth - 1, 59);
            g.setColor(0);
            g.fillRect(1, screenHeight - 59, screenWidth - 2, 58);
            g.setColor(0xFFFFFF);
            short[] lines = GameScreen.fontBig.wrapText(displayText, resultWrapWidth);
            GameScreen.fontBig.setFont(1);
            GameScreen.fontBig.drawWrappedText(g, displayText, lines,
                    screenWidth / 2, screenHeight - 55, 0, -1, 17, -1);
        }
        needsRedraw = false;
    }

    /**
     * Both isWon and isLost stay false while playing and on the result screen; init clears both
     * flags for the next round.
     */
    public static boolean isWon() {
        return state == 3 && won;
    }

    public static boolean isLost() {
        return state == 3 && lost;
    }
}
