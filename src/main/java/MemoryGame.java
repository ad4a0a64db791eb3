/*
 * Runs one screen of a card-matching game: twelve Actor cards in six pairs, a countdown bar, a
 * score and animated points, driven by a byte state machine. The host calls update() once per
 * tick, paint() to draw and keyPressed() for input; all three branch on state, and setState() does
 * the entry work for each state. A round goes from 0 (short wait) to 1 (all cards shown, then
 * held) to 2 (all closed) to 3 (the player flips cards). From 3 it goes to 5 (judge two chosen
 * cards) or 8 (the last closed pair opens by itself), then to 6 (level cleared, next level) or 7
 * (time ran out, game over). The fields firstIndex, secondIndex, roundDone and soundPlayed are
 * shared by these steps, so each state depends on what the previous one left in them.
 */
import javax.microedition.lcdui.Canvas;

public final class MemoryGame implements GameListener
{

    private ScreenManager host;
    private GameStore store;
    /**
     * Current phase of the state machine: 0, 1, 2, 3, 5, 6, 7 or 8, set only through setState().
     */
    private byte state;
    /**
     * Tick countdown used by states 0, 1 and 5; setState loads it with 10 or initialTimer.
     */
    private int timer;
    /**
     * Ticks the cards stay face up in state 1; it starts at 50 and nextLevel lowers it by 5 per
     * level while it is above 5, so it ends at 5.
     */
    private int initialTimer = 50;
    private Actor cards[];
    /**
     * Indices of the first and second card the player opened in state 3, or -1 when none;
     * hasTwoOpen() and the pair scoring read them.
     */
    private int firstIndex;
    private int secondIndex;
    private int level;
    /**
     * Countdown on a 0..600 scale drawn as the timer bar; each state-3 tick with no card animating
     * subtracts timeBonus, a match adds to it and a miss takes 120 off.
     */
    private long time;
    /**
     * Matches in a row in this level; it raises the points per pair, and a value of 6 at the level
     * end picks a different sound.
     */
    private int streak;
    private TextRenderer scoreText;

    /**
     * Advance widths for scoreText, one per entry of glyphs in the same order: 8 pixels for each
     * digit and 5 for '='.
     */
    public static final byte charWidths[] = {
        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 
        5
    };
    public static final char glyphs[] = "0123456789=".toCharArray();
    /**
     * One flag per decoration slot; while a flag is true that slot's animation runs, and when the
     * animation ends the flag is cleared.
     */
    private boolean decorationPlaying[];
    public static final int decorationX[] = {
        195, 6, 2, 202, 97, 90
    };
    public static final int decorationY[] = {
        157, 55, 137, 47, 158, 207
    };
    private boolean soundPlayed;
    private int pressCount;
    int selA;
    int selB;
    /**
     * Multi-purpose "the current animation has finished" flag; states 1, 2, 3, 5, 6, 7 and 8 each
     * set and read it in their own way, so its meaning depends on state.
     */
    boolean roundDone;
    boolean matched;
    boolean bonus;
    byte lastPicked;
    public byte frame;
    int hints;
    /**
     * Screen positions of the twelve cards in a three-column grid, in keypad order 1-9, *, 0, #.
     */
    public static final int cardX[] = {
        44, 97, 149, 40, 97, 151, 37, 97, 153, 32, 
        93, 155
    };
    public static final int cardY[] = {
        51, 48, 51, 89, 86, 89, 129, 126, 129, 172, 
        173, 172
    };
    private boolean timerBlinking;
    private int flashCount;
    /**
     * Time level at or below which the timer bar blinks; resetRound sets it to a quarter of 600,
     * so 150.
     */
    private int warnTime;
    /**
     * Per-digit animation state for the floating points: the digit value, its current frame,
     * whether it ended and its frame timer, indexed by digit position.
     */
    private static int digitValues[] = new int[10];
    private static int digitFrame[] = new int[10];
    private static boolean digitEnded[] = new boolean[10];
    private static int digitTimer[] = new int[10];
    byte digitCount;
    byte digitPos;
    int textX;
    int textY;
    int textW;
    private byte bonusStep;
    /**
     * Positions of the twelve highlight slots drawn by drawFlash, one per card in the same order
     * as cardX and cardY.
     */
    public static final int slotX[] = {
        49, 99, 153, 45, 99, 154, 42, 99, 155, 38, 
        96, 158
    };
    public static final int slotY[] = {
        53, 51, 53, 91, 89, 91, 131, 129, 131, 174, 
        175, 174
    };
    /**
     * Lit or unlit flag per highlight slot, read in rows of twelve at row bonusStep, so bonusStep
     * 0..7 uses entries 0 to 95.
     */
    public static final boolean flashTable[] = {
        true, true, true, true, true, true, true, true, true, true, 
        true, true, true, true, true, true, true, true, true, false, 
        true, false, true, false, true, true, true, true, false, true, 
        false, false, false, false, true, false, true, false, true, false, 
        false, false, false, false, false, false, true, false, false, false, 
        false, false, false, false, false, false, false, false, true, false, 
        false, false, false, false, false, false, false, false, true, false, 
        true, true, true, false, false, false, false, true, false, true, 
        true, true, true, true, true, true, false, true, false, true, 
        true, true, true, true, true, true, true, true, true
    };
    /**
     * Points of the last matched pair, kept for showPoints.
     */
    private static int points;
    private static int maxPoints;
    private static int timeBonus;

    public MemoryGame(ScreenManager screenmanager, GameStore gamestore)
    {
        initialTimer = 50;
        cards = new Actor[12];
        firstIndex = -1;
        secondIndex = -1;
        decorationPlaying = (new boolean[] {
            false, false, false, false, false, false
        });
        soundPlayed = false;
        lastPicked = -1;
        frame = 8;
        digitPos = 0;
        bonusStep = 0;
        host = screenmanager;
        store = gamestore;
        scoreText = new TextRenderer((short)14, charWidths, (byte)9, glyphs);
    }

    /**
     * On a new game this deals a fresh round; on resume the current round is kept and the host's
     * state is set back to new game.
     */
    public final void initMenu()
    {
        switch (host.getState())
        {
        case ScreenManager.STATE_NEW_GAME:
            resetRound();
            break;
        case ScreenManager.STATE_RESUME:
            host.setState(ScreenManager.STATE_NEW_GAME);
            return;
        }
    }

    public final void onShow()
    {
        SoundManager.stopAsync();
    }

    /**
     * Stops sound and moves the host to the pause screen when the game loses the display.
     */
    public final void releaseResources()
    {
        SoundManager.stopAsync();
        host.setState(ScreenManager.STATE_PAUSED);
        host.setScreen(ScreenManager.SCREEN_GAME_PAUSE);
    }

    public final void collectGarbage()
    {
    }

    /**
     * After pairMatches, a matched card is in state 2; this moves it to state 3, and a card that
     * was unflipped to state 0 is left alone.
     */
    private void updateCards()
    {
        if (cards[selA].state == 2)
        {
            cards[selA].setState((byte)3);
        }
        if (cards[selB].state == 2)
        {
            cards[selB].setState((byte)3);
        }
    }

    /**
     * Counts cards still closed (state 0) and keeps the first two indices found; it returns true
     * only when exactly two remain and they are the same kind, and then stores them as the pair to
     * auto-open. For example, ten cards open and cards 4 and 9 closed with equal kind gives
     * firstIndex 4, secondIndex 9.
     */
    private boolean checkPair()
    {
        int closed = 0;
        int closedIndex[] = new int[2];
        int found = 0;
        for (int k = 0; k < 12; k++)
        {
            if (cards[k].state != 0)
            {
                continue;
            }
            closed++;
            if (found < 2)
            {
                closedIndex[found] = k;
                found++;
            }
        }

        if (closed == 2 && cards[closedIndex[0]].kind == cards[closedIndex[1]].kind)
        {
            firstIndex = closedIndex[0];
            secondIndex = closedIndex[1];
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Advances one tick of the current state; after the switch it also steps the decorations and
     * the timer blink, so a state change made here takes effect for those the same tick.
     */
    public final void update()
    {
        switch (state)
        {
        case 0:
            // Wait 10 ticks, then start the reveal.
            if (timer > 0 && --timer == 0)
            {
                setState((byte)1);
            }
            break;
        case 1:
            for (int i = 0; i < 12; i++)
            {
                cards[i].update();
                // roundDone is overwritten for every card, so after the loop it holds the finished
                // flag of card 11, the last one updated.
                roundDone = cards[i].isFinished();
            }

            // Only once the reveal is finished does the hold of initialTimer ticks start; at zero
            // every card is closed again.
            if (roundDone && timer > 0 && --timer == 0)
            {
                setState((byte)2);
            }
            break;
        // Closing all cards: the phone vibrates each tick until the animation finishes, and sound
        // 1 plays once because soundPlayed is cleared only by setState.
        case 2:
            for (int j = 0; j < 12; j++)
            {
                cards[j].update();
                roundDone = cards[j].isFinished();
            }

            if (roundDone)
            {
                setState((byte)3);
            } else
            {
                SoundManager.vibrate();
                if (!soundPlayed)
                {
                    SoundManager.play(1, false);
                    soundPlayed = true;
                }
            }
            break;
        case 3:
            // roundDone here means no card is animating, so only then does the clock drain;
            // otherwise the last flipped card is animated and, once it stops with two cards
            // chosen, the pair is judged.
            if (roundDone)
            {
                if (time > 0L)
                {
                    time -= timeBonus;
                }
                if (timeUp())
                {
                    setState((byte)7);
                }
            } else
            {
                // Only the last picked card needs updating, because keyPressed accepts a flip in
                // state 3 only while roundDone is true, that is, when no other card is
                // mid-animation.
                cards[lastPicked].update();
                roundDone = cards[lastPicked].isFinished();
                if (hasTwoOpen() && roundDone)
                {
                    setState((byte)5);
                }
            }
            break;
        case 5:
            // The pair is judged on the tick the 10-tick delay reaches zero; scorePair sets
            // roundDone false, so the block below then runs the points or unflip animation until
            // roundDone is true again.
            if (timer > 0 && --timer == 0 && roundDone)
            {
                selA = firstIndex;
                selB = secondIndex;
                if (scorePair())
                {
                    SoundManager.vibrate();
                }
                updateCards();
            }
            // Once the timer is spent: a finished animation returns to play through setState(3),
            // which may jump to state 8 if only one pair is left; a match plays the points; a miss
            // turns both cards back.
            if (timer <= 0)
            {
                if (roundDone)
                {
                    firstIndex = -1;
                    secondIndex = -1;
                    setState((byte)3);
                } else
                if (matched)
                {
                    updateDigits();
                    if (!soundPlayed)
                    {
                        SoundManager.play(5, false);
                        soundPlayed = true;
                    }
                } else
                {
                    cards[firstIndex].update();
                    cards[secondIndex].update();
                    if (cards[firstIndex].isFinished() && cards[secondIndex].isFinished())
                    {
                        roundDone = true;
                    }
                    // The miss sound plays only if the clock is still above one tick's drain;
                    // otherwise nothing plays and the next state-3 tick ends the game.
                    if (time - timeBonus > 0L && !soundPlayed)
                    {
                        SoundManager.play(6, false);
                        soundPlayed = true;
                    }
                }
            }
            break;
        case 6:
            // Level cleared: first all cards finish closing, which sets bonus; then the bonus
            // animation 63 runs with bonusStep cycling 0..7, and after it animation 64 runs and
            // its end starts the next level.
            if (roundDone)
            {
                if (bonus)
                {
                    // Steps 0,1,...,7 then back to 0, selecting the row of flashTable that
                    // drawFlash uses.
                    bonusStep = (byte)(bonusStep != 7 ? bonusStep + 1 : 0);
                    FrameData.advanceFrame(63, false);
                    if (FrameData.isEnded(63))
                    {
                        bonus = false;
                        bonusStep = 0;
                    }
                    if (!soundPlayed)
                    {
                        // streak reaches 6 only when all six pairs were matched with no miss,
                        // since resetRound clears it and a miss resets it.
                        SoundManager.play(streak != 6 ? 2 : 8, false);
                        soundPlayed = true;
                    }
                    advanceFrame();
                } else
                {
                    FrameData.advanceFrame(64, false);
                    if (FrameData.isEnded(64))
                    {
                        // nextLevel ends in resetRound, which sets state 0; the setState(1) right
                        // after replaces it, so later levels start the reveal at once without the
                        // 10-tick wait.
                        nextLevel();
                        setState((byte)1);
                    }
                }
            } else
            {
                for (int l = 0; l < 12; l++)
                {
                    cards[l].update();
                    roundDone = cards[l].isFinished();
                }

                if (roundDone)
                {
                    bonus = true;
                }
            }
            break;
        case 7:
            // Game over: animation 62 runs once with sound 3, then pressCount cycles 0..9 to blink
            // the "Press Any Key" text.
            if (roundDone)
            {
                pressCount++;
                pressCount %= 10;
            } else
            {
                FrameData.advanceFrame(62, false);
                if (FrameData.isEnded(62))
                {
                    roundDone = true;
                }
                if (!soundPlayed)
                {
                    SoundManager.play(3, false);
                    soundPlayed = true;
                }
                advanceFrame();
            }
            break;
        case 8:
            // Auto-opened last pair: both cards animate open, are scored (checkPair made sure they
            // match), then the points animation plays, and when updateDigits clears matched the
            // level-clear state 6 begins.
            if (roundDone)
            {
                if (matched)
                {
                    updateDigits();
                    if (!soundPlayed)
                    {
                        SoundManager.play(5, false);
                        soundPlayed = true;
                    }
                } else
                {
                    firstIndex = -1;
                    secondIndex = -1;
                    setState((byte)6);
                }
            } else
            {
                // setState(8) put both cards in state 1 with roundDone false, so this opens them;
                // roundDone is forced true after scoring because hideCards inside scorePair
                // cleared it.
                cards[firstIndex].update();
                cards[secondIndex].update();
                if (cards[firstIndex].isFinished() && cards[secondIndex].isFinished())
                {
                    selA = firstIndex;
                    selB = secondIndex;
                    if (scorePair())
                    {
                        SoundManager.vibrate();
                    }
                    updateCards();
                    roundDone = true;
                }
            }
            break;
        }
        // Decorations run in every state, each in its own way for states 6 and 7.
        updateDecorations();
        // The timer blinks only while the clock can change; at 150 or less flashCount cycles 0..9,
        // and above it the counter is held at 0 so the bar stays steady.
        if (state == 3 || state == 5 || state == 8)
        {
            if (time <= warnTime)
            {
                timerBlinking = true;
                countBlink(timerBlinking);
            } else
            {
                timerBlinking = false;
                countBlink(timerBlinking);
                flashCount = 0;
            }
        } else
        {
            timerBlinking = false;
        }
    }

    /**
     * Cycles flashCount through 0..9 while warning; paint hides the timer when it is 7, 8 or 9, so
     * the bar is off three ticks in ten.
     */
    private void countBlink(boolean warning)
    {
        if (warning)
        {
            flashCount++;
            flashCount %= 10;
        }
    }

    /**
     * Cycles frame 0..8 and vibrates on each wrap; frame starts at 8, so the first call wraps to 0
     * and vibrates at once.
     */
    private void advanceFrame()
    {
        if (frame >= 8)
        {
            frame = 0;
            SoundManager.vibrate();
        } else
        {
            frame++;
        }
    }

    /**
     * In state 6 animations 6 to 11 play for all six slots, in state 7 nothing moves, and
     * otherwise each idle slot has a 500-in-5000 (10%) chance per tick to start, while hints is
     * below 3, and a playing one resets when its animation ends.
     */
    private void updateDecorations()
    {
        switch (state)
        {
        case 6:
            for (int i = 0; i < decorationPlaying.length; i++)
            {
                FrameData.advanceFrame(6 + i, false);
            }

            break;
        case 7:
            break;
        default:
            for (int j = 0; j < decorationPlaying.length; j++)
            {
                if (decorationPlaying[j])
                {
                    FrameData.advanceFrame(j, false);
                    if (FrameData.isEnded(j))
                    {
                        FrameData.resetFrame(j);
                        FrameData.clearEnded(j);
                        decorationPlaying[j] = false;
                    }
                } else
                if (hints < 3)
                {
                    decorationPlaying[j] = ScreenManager.randomInt(5000) < 500;
                }
            }

            break;
        }
    }

    /**
     * Draws back to front: background, card bodies, decorations, card heads, floating points,
     * score and timer, then the level-clear or game-over overlay; in state 7 the cards are not
     * drawn.
     */
    public final void paint(SpriteSheet spritesheet)
    {
        drawBackground(spritesheet);
        if (state != 7)
        {
            for (int i = 0; i < 12; i++)
            {
                cards[i].drawBody(spritesheet);
            }

        }
        drawDecorations(spritesheet);
        if (state != 7)
        {
            for (int j = 0; j < 12; j++)
            {
                cards[j].drawHead(spritesheet);
            }

        }
        // Both cards of the matched pair show the same points text, each placed 5 pixels above its
        // card.
        if (matched)
        {
            drawPoints(spritesheet, firstIndex, cards[firstIndex].getPosX(), cards[firstIndex].getPosY() - 5);
            drawPoints(spritesheet, secondIndex, cards[secondIndex].getPosX(), cards[secondIndex].getPosY() - 5);
        }
        drawScore(spritesheet);
        // The timer is skipped in state 7 and on blink ticks 7 to 9 while timerBlinking is set.
        if (state != 7 && (flashCount <= 6 || !timerBlinking))
        {
            drawTimer(spritesheet);
        }
        if (state == 6 && roundDone)
        {
            drawFlash(spritesheet);
            drawBoard(spritesheet, 120, 120);
        }
        if (state == 7)
        {
            drawFlash(spritesheet);
            drawPressAnyKey(spritesheet, 120, 120);
        }
    }

    /**
     * Clears the 240-pixel-wide play area, draws the frame sprites with right-hand copies placed
     * at 240 minus the sprite width, and picks the game-over or normal top parts.
     */
    private void drawBackground(SpriteSheet spritesheet)
    {
        spritesheet.resetClip();
        spritesheet.setColor(0xa1427);
        spritesheet.fillRect(0, 0, 240, 220);
        spritesheet.setColor(0x211104);
        spritesheet.fillRect(FrameData.spriteWidths[2], 220, 160, 16);
        spritesheet.setColor(0x361d08);
        spritesheet.fillRect(FrameData.spriteWidths[2], 236, 160, 5);
        FrameData.drawImageAt(spritesheet, 2, 0, 0);
        spritesheet.drawDirect(2, 240 - FrameData.spriteWidths[2], 0, 1);
        FrameData.drawImageAt(spritesheet, 3, 19, 10);
        spritesheet.drawDirect(3, 19 + FrameData.spriteWidths[3], 10, 1);
        FrameData.drawImageAt(spritesheet, 5, 5, 15);
        FrameData.drawImageAt(spritesheet, 5, 5, 29);
        FrameData.drawImageAt(spritesheet, 5, 5, 43);
        FrameData.drawImageAt(spritesheet, 5, 28, 9);
        FrameData.drawImageAt(spritesheet, 5, 28, 23);
        FrameData.drawImageAt(spritesheet, 4, 0, 0);
        FrameData.drawImageAt(spritesheet, 5, 216, 15);
        FrameData.drawImageAt(spritesheet, 5, 216, 29);
        spritesheet.drawDirect(4, 240 - FrameData.spriteWidths[4], 0, 1);
        if (state == 7)
        {
            FrameData.drawPart(spritesheet, 85, 65, 40);
            FrameData.drawPart(spritesheet, 85, 168, 40);
            FrameData.drawPart(spritesheet, 87, 114, 27);
        } else
        {
            FrameData.drawPart(spritesheet, 86, 63, 37);
            FrameData.drawPart(spritesheet, 86, 166, 37);
            FrameData.drawPart(spritesheet, 88, 110, 24);
        }
    }

    /**
     * The loop bound uses the unpadded length, so padding adds 7 minus that many zeros: score 1234
     * becomes "0001234", and a score of 7 or more digits is drawn as is.
     */
    private void drawScore(SpriteSheet spritesheet)
    {
        FrameData.drawPart(spritesheet, 28, 20, 5);
        String digits = Integer.toString(store.score);
        String s = digits;
        // pad the score with leading zeros up to 7 digits
        for (int i = 0; i < 7 - digits.length(); i++)
        {
            s = (new StringBuffer()).append("0").append(s).toString();
        }

        // Text starts 2 pixels right of part 28 drawn at x 20.
        scoreText.drawText(spritesheet, 20 + FrameData.partWidth[28] + 2, 5, s);
    }

    /**
     * Draws up to 15 bars: time*15/600, plus 1 unless time is exactly 600. For time 600 that is
     * 15; 599 gives 14+1 = 15; 40 gives 1+1 = 2; 1 gives 0+1 = 1; zero or less draws none.
     */
    private void drawTimer(SpriteSheet spritesheet)
    {
        byte bars;
        if (time <= 0L)
        {
            bars = 0;
        } else
        {
            // The extra 1 keeps a bar visible for any positive time below one full bar's worth.
            bars = (byte)((time * 15L) / 600L + (time != 600L ? 1 : 0));
        }
        for (int i = 0; i < bars; i++)
        {
            FrameData.drawPart(spritesheet, 0, 158 + i * FrameData.partWidth[0], 5);
        }

    }

    /**
     * Splits points into decimal digits and restarts their animations; textW is the width of frame
     * 37 plus 1 plus each digit frame's width, and textX, textY center frame 36 over that text.
     * For 120 there are three digits with values 1, 2 and 0.
     */
    private void showPoints(int points)
    {
        digitCount = (byte) String.valueOf(points).toCharArray().length;
        digitPos = 0;
        char digits[] = String.valueOf(points).toCharArray();
        textW = FrameData.frameWidth[37] + 1;
        for (int j = 0; j < digitCount; j++)
        {
            digitValues[j] = Integer.parseInt(String.valueOf(digits[j]));
            textW += FrameData.frameWidth[38 + digitValues[j]];
            digitFrame[j] = 0;
            digitEnded[j] = false;
            digitTimer[j] = 0;
        }

        textX = (textW - FrameData.frameWidth[36]) / 2;
        textY = (FrameData.frameHeight[37] - FrameData.frameHeight[36]) / 2;
        FrameData.resetFrame(37);
        FrameData.clearEnded(37);
        FrameData.resetFrame(36);
        FrameData.clearEnded(36);
    }

    /**
     * Plays the points one digit after another: digit 0 starts when animation 37 reaches frame 2,
     * and each running digit that reaches frame 3 lets one more start, up to digitCount.
     */
    private void updateDigits()
    {
        FrameData.advanceFrame(37, false);
        if (FrameData.getFrame(37) == 2 && digitPos == 0)
        {
            digitPos++;
        }
        if (digitPos != 0)
        {
            for (int i = 0; i < digitPos; i++)
            {
                byte animState[] = FrameData.setAnimState(38 + digitValues[i], (byte)digitFrame[i], (byte)digitTimer[i], digitEnded[i], false);
                digitFrame[i] = animState[0];
                digitEnded[i] = animState[2] == 0;
                digitTimer[i] = animState[1];
                if (FrameData.getFrame(38 + digitValues[i]) == 3 && digitPos != digitCount)
                {
                    digitPos++;
                }
                // Frame 36 is stepped from inside the digit loop, at the second digit for
                // two-digit points and at the third for longer ones.
                if ((digitCount == 2 && i == 1) || (digitCount > 2 && i == 2))
                {
                    FrameData.advanceFrame(36, false);
                }
            }

        }
        // Done when the last digit and frame 36 have both ended; clearing matched and setting
        // roundDone tells state 5 or 8 to move on.
        if (digitEnded[digitCount - 1] && FrameData.isEnded(36))
        {
            matched = false;
            roundDone = true;
        }
    }

    /**
     * Draws frame 37, then each digit at its current animation frame, then frame 36 over the text.
     */
    private void drawPoints(SpriteSheet spritesheet, int window, int x, int y)
    {
        // Cards in the middle column (index % 3 == 1) center the text on the 240-pixel screen; the
        // others center it on the card's frame width.
        int left = window % 3 != 1 ? x + (FrameData.frameWidth[12 + window] - textW) / 2 : (240 - textW) / 2;
        FrameData.drawFrame(spritesheet, 37, left, y, 0);
        int offset = FrameData.frameWidth[37] + 1;

        for (int d = 0; d < digitCount; d++)
        {
            FrameData.playAnimation(spritesheet, 38 + digitValues[d], left + offset, y, (byte)digitFrame[d], (byte)digitTimer[d], digitEnded[d], 0);
            offset += FrameData.frameWidth[38 + digitValues[d]];
        }

        FrameData.drawFrame(spritesheet, 36, left + textX, y + textY, 0);
    }

    /**
     * Decorations use frames 0 to 5 normally, frames 6 to 11 during the level clear and fixed
     * parts in game over, all at the same six positions.
     */
    private void drawDecorations(SpriteSheet spritesheet)
    {
        switch (state)
        {
        default:
            for (int i = 0; i < decorationPlaying.length; i++)
            {
                FrameData.drawFrame(spritesheet, i, decorationX[i], decorationY[i], 0);
            }

            break;
        case 6:
            for (int j = 0; j < decorationPlaying.length; j++)
            {
                FrameData.drawFrame(spritesheet, 6 + j, decorationX[j], decorationY[j], 0);
            }

            break;
        case 7:
            FrameData.drawPart(spritesheet, 58, decorationX[0], decorationY[0]);
            FrameData.drawPart(spritesheet, 63, decorationX[1], decorationY[1]);
            FrameData.drawPart(spritesheet, 68, decorationX[2], decorationY[2]);
            FrameData.drawPart(spritesheet, 73, decorationX[3], decorationY[3]);
            FrameData.drawPart(spritesheet, 77, decorationX[4], decorationY[4]);
            FrameData.drawPart(spritesheet, 79, decorationX[5], decorationY[5]);
            break;
        }
    }

    private void drawBoard(SpriteSheet spritesheet, int x, int y)
    {
        FrameData.drawFrame(spritesheet, bonus ? 63 : 64, x, y, 0);
    }

    /**
     * Draws the twelve highlight slots; only in state 6 does flashTable light them, otherwise
     * every slot uses its unlit part.
     */
    private void drawFlash(SpriteSheet spritesheet)
    {
        for (int i = 0; i < slotX.length; i++)
        {
            int k = spriteFor(i, state != 6 ? false : flashTable[bonusStep * slotX.length + i]);
            // The right column (2, 5, 8, 11) reuses the left column's parts and is drawn through
            // drawAligned with a final argument of 1, the same argument drawBackground passes to
            // drawDirect for its right-hand copies.
            switch (i)
            {
            case 2:
            case 5:
            case 8:
            case 11:
                spritesheet.drawAligned(10, slotX[i], slotY[i], FrameData.partWidth[k], FrameData.partHeight[k], FrameData.partOffsetX[k], FrameData.partOffsetY[k], 1);
                break;

            default:
                FrameData.drawPart(spritesheet, k, slotX[i], slotY[i]);
                break;
            }
        }

    }

    /**
     * Maps a slot to its lit or unlit part; columns share parts by row, and slot 10 or any other
     * index returns 142 whatever lit is.
     */
    private static int spriteFor(int window, boolean lit)
    {
        int part = 0;
        switch (window)
        {
        case 0:
        case 2:
            part = lit ? 110 : 111;
            break;

        case 1:
            part = lit ? 130 : 131;
            break;

        case 3:
        case 5:
            part = lit ? 116 : 117;
            break;

        case 4:
            part = lit ? 134 : 135;
            break;

        case 6:
        case 8:
            part = lit ? 122 : 123;
            break;

        case 7:
            part = lit ? 138 : 139;
            break;

        case 9:
        case 11:
            part = lit ? 124 : 125;
            break;

        case 10:
        default:
            part = 142;
            break;
        }
        return part;
    }

    /**
     * The text sits 5 pixels above the bottom of a 240-pixel screen and shows only after the
     * animation ended, on pressCount 0 to 6 of each ten.
     */
    private void drawPressAnyKey(SpriteSheet spritesheet, int x, int y)
    {
        FrameData.drawFrame(spritesheet, 62, x, y, 0);
        spritesheet.resetClip();
        if (roundDone && pressCount <= 6)
        {
            MenuScreen.textRenderer.drawText(spritesheet, 120, 240 - MenuScreen.textRenderer.lineHeight() - 5, "Press Any Key", (byte)1);
        }
    }

    /**
     * Most states only react to the two pause keys; state 3 also flips cards, and state 7 leaves
     * the screen once its animation has finished.
     */
    public final void keyPressed(int key)
    {
        switch (state)
        {
        case 0:
        case 1:
        case 2:
        case 5:
        case 6:
            handleKey(key);
            break;

        case 3:
            if (roundDone)
            {
                // Cards can only be flipped while nothing is animating, so at most one card is
                // opening at a time.
                keyToCard(key);
            }
            handleKey(key);
            break;

        case 7:
            // Rewinds animation 62 for the next game, then goes to name entry on a high score or
            // to the title.
            if (roundDone)
            {
                FrameData.resetFrame(62);
                FrameData.clearEnded(62);
                System.gc();
                if (store.isHighScore())
                {
                    SoundManager.play(7, false);
                    host.setScreen(ScreenManager.SCREEN_ENTER_NAME);
                } else
                {
                    SoundManager.play(0, false);
                    host.setScreen(ScreenManager.SCREEN_TITLE);
                }
            }
            break;
        }
    }

    /**
     * Opens a closed card; the first open card fills firstIndex and the next different one fills
     * secondIndex, and a card not in state 0 is ignored so it can't be chosen twice.
     */
    private void flipCard(int window)
    {
        if (cards[window].state == 0)
        {
            cards[window].setFinished(false);
            cards[window].setState((byte)1);
            if (firstIndex == -1)
            {
                firstIndex = window;
            } else
            if (secondIndex == -1 && firstIndex != window)
            {
                secondIndex = window;
            }
            lastPicked = (byte)window;
            roundDone = false;
            SoundManager.play(4, false);
        }
    }

    /**
     * Keys 1-9 map to cards 0-8, then *, 0 and # to cards 9, 10 and 11, matching the grid order of
     * cardX and cardY; other keys do nothing.
     */
    private void keyToCard(int key)
    {
        switch (key)
        {
        default:
            break;

        case Canvas.KEY_NUM1:
            flipCard(0);
            break;

        case Canvas.KEY_NUM2:
            flipCard(1);
            break;

        case Canvas.KEY_NUM3:
            flipCard(2);
            break;

        case Canvas.KEY_NUM4:
            flipCard(3);
            break;

        case Canvas.KEY_NUM5:
            flipCard(4);
            break;

        case Canvas.KEY_NUM6:
            flipCard(5);
            break;

        case Canvas.KEY_NUM7:
            flipCard(6);
            break;

        case Canvas.KEY_NUM8:
            flipCard(7);
            break;

        case Canvas.KEY_NUM9:
            flipCard(8);
            break;

        case Canvas.KEY_STAR:
            flipCard(9);
            break;

        case Canvas.KEY_NUM0:
            flipCard(10);
            break;

        case Canvas.KEY_POUND:
            flipCard(11);
            break;
        }
    }

    /**
     * Key -6 pauses and goes to the title screen, key -7 pauses and goes to the pause screen.
     */
    private void handleKey(int key)
    {
        switch (key)
        {
        default:
            break;

        case -6:
            System.gc();
            host.setState(ScreenManager.STATE_PAUSED);
            host.setScreen(ScreenManager.SCREEN_TITLE);
            break;

        case -7:
            System.gc();
            host.setState(ScreenManager.STATE_PAUSED);
            host.setScreen(ScreenManager.SCREEN_GAME_PAUSE);
            break;
        }
    }

    public final void resetPointer()
    {
    }

    /**
     * Starts a level: clears the streak (and the score on level 0), sets the pair value and drain
     * rate from level, fills the clock, deals new cards, rewinds the end animations and enters
     * state 0.
     */
    private void resetRound()
    {
        streak = 0;
        if (level == 0)
        {
            store.score = 0;
        }
        // Level 0 gives 100, level 4 gives 500, and from level 19 on it stays at the 2000 cap.
        maxPoints = (level + 1) * 100;
        maxPoints = maxPoints <= 2000 ? maxPoints : 2000;
        time = 600L;
        // Per-tick drain: 1 for levels 0-2, then 2 * (level / 3), so level 6 gives 4, capped at 10
        // from level 15.
        timeBonus = level / 3 != 0 ? (level / 3) * 2 : 1;
        timeBonus = timeBonus <= 10 ? timeBonus : 10;
        flashCount = 0;
        // 600 / 4 = 150.
        warnTime = (int)(time / 4L);
        timerBlinking = false;
        for (int i = 0; i < 12; i++)
        {
            cards[i] = new Actor((byte) -1);
        }

        shuffleCards();
        FrameData.resetFrame(63);
        FrameData.clearEnded(63);
        FrameData.resetFrame(64);
        FrameData.clearEnded(64);
        FrameData.resetFrame(62);
        FrameData.clearEnded(62);
        setState((byte)0);
    }

    /**
     * Does the entry work for newState and then stores it; entering 3 first checks for a lone
     * matching pair and goes to 8 instead. soundPlayed is cleared on every change so each state
     * can play its sound once.
     */
    private void setState(byte newState)
    {
        switch (newState)
        {
        case 3:
            if (checkPair())
            {
                setState((byte)8);
                return;
            }
            break;

        case 1:
            for (int i = 0; i < 12; i++)
            {
                cards[i].setFinished(false);
                cards[i].setState((byte)1);
            }

            // Each level is 5 ticks shorter than the last, down to 5.
            timer = initialTimer;
            break;
        case 2:
            for (int j = 0; j < 12; j++)
            {
                cards[j].setFinished(false);
                cards[j].setState((byte)0);
            }

            break;

        case 6:
            for (int k = 0; k < 12; k++)
            {
                cards[k].setFinished(false);
                cards[k].setState((byte)0);
            }

            // Clearing roundDone and bonus makes state 6 first wait for all cards to finish
            // closing.
            roundDone = false;
            bonus = false;
            break;

        case 0:
            timer = 10;
            break;
        case 5:
            timer = 10;
            break;
        
        case 7:
            roundDone = false;
            break;
            
        // Opens both remaining cards; firstIndex and secondIndex were set by checkPair just
        // before.
        case 8:
            cards[firstIndex].setFinished(false);
            cards[firstIndex].setState((byte)1);
            cards[secondIndex].setFinished(false);
            cards[secondIndex].setState((byte)1);
            roundDone = false;
            break;
        default:
        break;
        }
        soundPlayed = false;
        state = newState;
    }

    private void hideCards()
    {
        cards[firstIndex].setState((byte)2);
        cards[secondIndex].setState((byte)2);
        roundDone = false;
    }

    private void unflipCards()
    {
        cards[firstIndex].setFinished(false);
        cards[firstIndex].setState((byte)0);
        cards[secondIndex].setFinished(false);
        cards[secondIndex].setState((byte)0);
        roundDone = false;
    }

    /**
     * True once the player has picked two different cards.
     */
    private boolean hasTwoOpen()
    {
        return firstIndex != -1 && secondIndex != -1;
    }

    /**
     * Equal kinds send both cards to state 2; otherwise both are turned back to state 0. Either
     * way roundDone is cleared so the caller waits for the animation.
     */
    private boolean pairMatches()
    {
        if (cards[firstIndex].kind == cards[secondIndex].kind)
        {
            hideCards();
            return true;
        } else
        {
            unflipCards();
            return false;
        }
    }

    /**
     * A match scores (streak * (maxPoints / 5) + maxPoints) / 2 and adds twice that to the score,
     * raises streak and adds 40 + 2 * timeBonus to the clock, capped at 600. On level 0 with
     * streak 0 that is 50 points, so score +100; with streak 1 it is (20 + 100) / 2 = 60, so +120.
     */
    private boolean scorePair()
    {
        if (pairMatches())
        {
            points = (streak * (maxPoints / 5) + maxPoints) / 2;
            streak++;
            store.score += points * 2;
            time += 40 + timeBonus * 2;
            if (time > 600L)
            {
                time = 600L;
            }
            matched = true;
            showPoints(points);
            return true;
        } else
        {
            streak = 0;
            points = 0;
            // A miss costs 120, a fifth of a full clock, and resets the streak.
            time -= 120L;
            matched = false;
            return false;
        }
    }

    /**
     * Raises the level, shortens the reveal hold by 5 while it is above 5, and deals the next
     * round.
     */
    private void nextLevel()
    {
        level++;
        if (initialTimer > 5)
        {
            initialTimer -= 5;
        }
        resetRound();
    }

    private boolean timeUp()
    {
        return time <= 0L;
    }

    /**
     * Picks six different kinds out of 0..6 by retrying random draws, so one kind is left out;
     * puts each kind on cards 2j and 2j+1, swaps 100 random pairs of positions (a swap of a card
     * with itself does nothing), then places each card at its grid position.
     */
    private void shuffleCards()
    {
        byte kinds[] = new byte[6];
        boolean used[] = new boolean[7];
        int i = 0;
        while (i < 6)
        {
            byte kind = (byte)ScreenManager.randomInt(7);
            if (!used[kind])
            {
                kinds[i] = kind;
                used[kind] = true;
                i++;
            }
        }
        int j = 0;
        // k runs 0, 2, ..., 10, so j covers all six kinds and every card gets one.
        for (int k = 0; k < 11; k += 2)
        {
            if (j < 6)
            {
                cards[k].kind = kinds[j];
                cards[k + 1].kind = kinds[j];
                j++;
            }
        }

        for (int l = 0; l < 100; l++)
        {
            int a = ScreenManager.randomInt(12);
            int b = ScreenManager.randomInt(12);
            Actor actor = cards[a];
            cards[a] = cards[b];
            cards[b] = actor;
        }

        // Positions are given after shuffling so each card's index matches its place on screen and
        // its key.
        for (int k1 = 0; k1 < 12; k1++)
        {
            cards[k1].initAt((byte)k1, cardX[k1], cardY[k1]);
        }

    }

}
