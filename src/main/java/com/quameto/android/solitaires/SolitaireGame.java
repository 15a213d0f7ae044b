/*
 * Runs the shared machinery of a solitaire Activity whose game rules come from overridable hooks
 * such as isWon, findInsertIndex, getStackLimit and onCardPressed, which here do nothing or
 * refuse. Touches flow from onTouchEvent through onCardDown, dragCard and finishDrag into
 * moveToPile, which scores the move with scoreMove, stores an undo step, runs autoMove and calls
 * checkWin. These methods share the gesture state pressedCard, draggedCard, dragStarted and
 * handledAsClick. initLayout must run first: it sizes the cards, allocates the undo buffers, loads
 * sounds and views, builds allPiles and then calls startGame, which restores the saved game or
 * deals a new one. Game state is kept in a fixed-size stats file plus an undo file of fixed-size
 * records, and the lifecycle callbacks act only while initialized is true.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SolitaireGame extends Activity {

  /**
   * Posted to cardLayer by AnimationEndListener when a card animation ends. It plays the put_card
   * sound that was held back while the animation ran, and resumes an autoMove scan that stopped to
   * wait for that animation.
   */
  private final class AutoMoveTask implements Runnable {
    public void run() {
      if (pendingSound) {
        pendingSound = false;
        playSound(0);
      }
      if (autoMovePending) {
        autoMove(false);
      }
    }
  }

  /**
   * Runs on ACTION_UP. It clears the drop highlight, then treats the gesture either as a tap,
   * checking for a double click, or as a finished drag, which it hands to moveToPile. draggedCard
   * is nulled first so no other path sees a stale drag. It is restored just before moveToPile
   * because findDropPile measures the dragged stack from draggedCard.
   */
  public void finishDrag() {
    if (highlightedPile != null) {
      highlightedPile.highlight(0);
      highlightedPile = null;
    }
    Card savedDragged = draggedCard;
    draggedCard = null;
    // When nothing was pressed or the game is over, only the highlight and the drag reference are
    // cleared.
    if (pressedCard == null || gameFinished) {
      return;
    }
    // With animation on, the sound is left to AutoMoveTask, so it plays when the card lands.
    if (animationOn) {
      pendingSound = true;
    } else {
      playSound(0);
    }
    handledAsClick = false;
    if (!dragStarted) {
      // two taps on the same card within half a second count as a double click
      long currentTime = SystemClock.uptimeMillis();
      if (lastClicked == pressedCard) {
        long clickInterval = currentTime - lastClickTime;
        // For example, taps at 1000 ms and 1400 ms give an interval of 400, so the card is
        // auto-played. lastClicked is then cleared, so a third tap starts a new pair instead of
        // firing again.
        if (clickInterval >= 0 && clickInterval < 500) {
          autoPlayCard();
          lastClicked = null;
        }
      } else {
        lastClicked = pressedCard;
      }
      // Updated on every tap, so the interval is always measured from the most recent tap.
      lastClickTime = currentTime;
    } else {
      dragStarted = false;
      lastClicked = null;
      // findDropPile and the pile move in moveToPile both read draggedCard, so the saved reference
      // has to be back in place first.
      draggedCard = savedDragged;
      moveToPile(pressedCard);
    }
    pressedCard = null;
  }

  /**
   * The only callback with a body is onAnimationEnd. It does not act directly; it queues
   * autoMoveTask on the card layer's UI queue.
   */
  private final class AnimationEndListener implements Animation.AnimationListener {
    public void onAnimationEnd(Animation animation) {
      cardLayer.post(autoMoveTask);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
  }

  /**
   * Rebuilds the clock and score labels and places them with placeCard. The score label is
   * searched from two columns past the clock's column. If maxTime is 0 the clock counts up;
   * otherwise it counts down. For example, with maxTime 60000 and 15000 ms elapsed the clock shows
   * "Left: 45". In Vegas mode, a score of -12 with bonusScore 40 shows "Score: -$12 ($40)".
   */
  void updateStatus() {
    if (gameFinished || !statusLineOn) {
      return;
    }

    int x = 0;

    if (timedGame) {
      if (maxTime == 0) {
        statusText = "Time: " + String.valueOf((SystemClock.uptimeMillis() - gameStartTime) / 1000);
      } else {
        statusText = "Left: "
            + String.valueOf((maxTime - (SystemClock.uptimeMillis() - gameStartTime)) / 1000);
      }
      clockView.setText(statusText);
      // placeCard returns the column where the label landed. Adding 2 starts the score search two
      // columns further right.
      x = placeCard(clockView, 0) + 2;
      clockView.setTextColor(timerColor);
    }

    if (scoringOn) {
      scoreText = "Score: ";
      if (scoringVegas) {
        if (score < 0) {
          scoreText = scoreText + "-";
        }
        scoreText = scoreText + "$" + String.valueOf(Math.abs(score)) + " (";
        if (bonusScore < 0) {
          scoreText = scoreText + "-";
        }
        scoreText = scoreText + "$" + String.valueOf(Math.abs(bonusScore));
        scoreText = scoreText + ")";
      } else {
        scoreText = scoreText + String.valueOf(score);
      }
      scoreView.setText(scoreText);
      placeCard(scoreView, x);
      // placeCard sets the text colour again on every call, so the dark red lasts only while the
      // score stays negative.
      if (score < 0) {
        scoreView.setTextColor(0xFF7F0000);
      }
    }
  }

  /**
   * In Vegas mode the score may go below zero, and bonusScore collects the same points as a
   * running total. In standard mode the score is clamped at zero. For example, a score of 3 plus
   * -15 becomes -12, then 0.
   */
  public void addScore(int points) {
    if (!scoringOn) {
      return;
    }
    score += points;
    if (scoringVegas) {
      bonusScore += points;
    } else if (score < 0) {
      score = 0;
    }
    updateStatus();
  }

  /**
   * Deletes every stored high score for this prefix. It then rebases bonusScore onto the current
   * score in Vegas mode, or zeroes it otherwise.
   */
  public void resetScore() {
    clearHiScores(this, prefix);
    if (scoringVegas && scoringOn) {
      bonusScore = score;
    } else {
      bonusScore = 0;
    }
  }

  /**
   * Called once a second on the UI thread by the timer from startClock. When the time limit is
   * reached it shows dialog 4, which sets gameFinished. In standard scoring, every 10 s costs 2
   * points. lastPenaltyTime moves by exactly 10000, so the penalties stay on a fixed grid. For
   * example, a game started at 0 and ticking at 10005 is charged once, and the next charge is due
   * at 20000.
   */
  void tickTimer() {
    if (clockTimer == null) {
      return;
    }
    long elapsedTime = SystemClock.uptimeMillis() - gameStartTime;
    if (maxTime != 0 && elapsedTime >= maxTime) {
      showDialog(4);
      return;
    }
    // the last eleven seconds are shown in red with a ticking sound
    if (maxTime != 0 && elapsedTime >= maxTime - 11000) {
      timerColor = Color.RED;
      playSound(5);
    } else {
      timerColor = Color.WHITE;
    }

    if (SystemClock.uptimeMillis() - lastPenaltyTime >= 10000) {
      if (!scoringVegas) {
        addScore(-2);
      }
      lastPenaltyTime += 10000;
    }
    updateStatus();
  }

  /**
   * Handles ACTION_DOWN for the touched card. The settings card is routed to onStockClicked.
   * Otherwise the pressed card becomes the top card of the touched pile, not the touched card
   * itself. Taps that cannot start a drag are answered at once. For draggable presses, the card's
   * start position is recorded, and resolveCard picks the card that leads the dragged stack.
   */
  public void onCardDown(Card aCard) {
    if (aCard != null && !gameFinished) {
      draggedCard = null;
      dragStarted = false;
      if (aCard == GameConstants.settings) {
        handledAsClick = true;
        onStockClicked();
      } else {

        CardPile holdingPile = aCard.pile;
        int pileType = holdingPile.type;
        pressedCard = holdingPile.getTopCard();
        draggedCard = null;
        // A press counts as a click when the pile refuses drops, or when its top card is face down
        // in a pile of type 0 or 3.
        handledAsClick = !holdingPile.dropEnabled
            || (!pressedCard.faceUp && ((pileType == 0) || (pileType == 3)));
        if (handledAsClick) {
          // Type 0 piles get the whole-pile click. Other click cases go to onCardCompleted.
          if (pileType == 0) {
            onPileClicked(holdingPile);
          } else {
            onCardCompleted(pressedCard);
          }
        } else {
          // moveToPile sends a type 1 card back to this position when a drop fails.
          originX = pressedCard.view.layoutParams.x;
          originY = pressedCard.view.layoutParams.y;
          draggedCard = resolveCard(pressedCard);
        }
      }
    }
  }

  /**
   * Default of -1, meaning no insertion point. updateDropTarget treats -1 as "no target" and marks
   * the dragged cards with state 0.
   */
  public int findInsertIndex(CardPile targetPile, CardPile draggedPile, int firstDraggedPos) {
    return -1;
  }

  public boolean canDrop(CardPile targetPile, Card draggedCard) {
    return false;
  }

  /**
   * Passes quickCheck=true, so while animation is on the scan is only flagged as pending and is
   * left to AutoMoveTask.
   */
  public void refreshAutoMove() {
    autoMove(true);
  }

  /**
   * Auto-play is off when the automationType preference is "autoNone". Only piles with locked set
   * are scanned. A face-down top card is flipped, which scores and stores an undo step; with
   * animation on, the scan then stops until the animation ends. autoMovePending stays true
   * whenever the method returns early, so the next animation end runs the scan again.
   */
  public void autoMove(boolean quickCheck) {
    if (!autoMoveEnabled) {
      return;
    }
    autoMovePending = true;
    if (quickCheck && animationOn) {
      return;
    }
    for (int idx = 0; idx < allPiles.length; idx++) {
      CardPile scanPile = allPiles[idx];
      if (!scanPile.locked) {
        continue;
      }
      Card sourceCard = scanPile.getTopCard();
      if (sourceCard == null) {
        continue;
      }
      if (!sourceCard.faceUp) {
        flipCard(sourceCard);
        if (animationOn) {
          pendingSound = true;
          return;
        }
      }
      // Further automation needs the "autoAll" setting and a positive getStackLimit for the card.
      // Under the default limit of 0 this branch is never reached.
      if (!autoMoveAll || getStackLimit(sourceCard) <= 0) {
        continue;
      }
      pendingSound = true;
      // unless the game is won, the next scan runs when the animation ends
      if (!checkWin(false)) {
        return;
      }
      break;
    }
    // Cleared only after a full scan that found nothing to do, or after a win.
    autoMovePending = false;
    updateStatus();
  }

  /**
   * Double-click handler. A pressed card from any pile except type 2 is passed to the
   * onCardPressed hook.
   */
  public void autoPlayCard() {
    if (pressedCard == null || pressedCard == GameConstants.settings) {
      return;
    }
    if (pressedCard.pile.type != 2) {
      onCardPressed(pressedCard);
    }
  }

  /**
   * Runs on each ACTION_MOVE past the drag threshold. The first call raises the stack, plays
   * get_card and stores the finger's offset from the card corner, so the card does not jump under
   * the finger. For example, a touch at (120,300) on a card at (100,260) gives an offset of
   * (20,40). A later finger position of (200,350) then puts the card at (180,310).
   */
  public void dragCard() {
    if (pressedCard == null || pressedCard == GameConstants.settings || handledAsClick
        || gameFinished) {
      return;
    }
    int cardXPos = draggedCard.view.layoutParams.x;
    int cardYPos = draggedCard.view.layoutParams.y;
    CardPile sourcePile = draggedCard.pile;
    if (!dragStarted) {
      dragStarted = true;
      sourcePile.bringCardsToFront(draggedCard);
      playSound(4);
      dragOffsetX = touchStartX - cardXPos;
      dragOffsetY = touchStartY - cardYPos;
    }
    int adjustedX = touchX - dragOffsetX;
    int adjustedY = touchY - dragOffsetY;

    // Re-evaluated on every move, so the highlight and card states follow the finger.
    updateDropTarget();

    // A single top card is placed directly. For a longer stack, the source pile lays its cards out
    // again.
    if (sourcePile.getTopCard() == draggedCard) {
      draggedCard.setPosition(adjustedX, adjustedY);
    } else {
      sourcePile.layoutCards();
    }
  }

  /**
   * Pairs with setAnimationOn, which keeps only one earlier value. A second setAnimationOn before
   * this call would overwrite it.
   */
  public void restoreAnimation() {
    animationOn = wasAnimationOn;
  }

  /**
   * Returns true once the game is finished. If the game is not won, it may show lose dialog 3 and
   * returns false. With animate=true, a win only marks the game finished; startGame uses this to
   * reject a restored game that is already won. Otherwise it plays applause, adds the time bonus,
   * records a high score, scatters the tableau cards and deletes the saved-game file.
   */
  public boolean checkWin(boolean animate) {
    if (gameFinished) {
      return true;
    }
    if (!isWon()) {
      gameFinished = false;
      if (shouldShowLoseDialog()) {
        // Dialogs are cached after their first creation. Removing the dialog forces onCreateDialog
        // to recount the cards left.
        removeDialog(3);
        playSound(7);
        showDialog(3);
      }
      return false;
    }

    if (animate) {
      gameFinished = true;
      return true;
    }

    playSound(3);
    removeDialog(2);
    int elapsedSec = (int) ((SystemClock.uptimeMillis() - gameStartTime) / 1000);
    // The bonus falls as the time grows. For example, 140 s gives 700000/140 = 5000 points. The 30
    // s floor also keeps the divisor above zero.
    if (timedGame && !scoringVegas && elapsedSec > 30) {
      addScore(700000 / elapsedSec);
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    if (scoringOn) {
      // For example, prefix "K" with standard scoring, dealBy 3 and a timed game gives
      // "KHiScoreStandardBy3Timed". This matches the keys that clearHiScores removes for dealBy 1
      // to 4.
      String hiScoreKey = String.format(prefix + "HiScore%sBy%d%s", scoringVegas ? "Vegas"
          : "Standard", dealBy, timedGame ? "Timed" : "");
      int previousBest = prefs.getInt(hiScoreKey, 0);
      // The comparison is strict, so equalling the best score does not rewrite it.
      if (previousBest < score) {
        winMessage = String.format("Congratulations, You Win!\n\nNew High Score: %d\n(%d Moves)",
            score, moves);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(hiScoreKey, score);
        prefEditor.commit();
      } else {
        winMessage = String.format("\nYour Score: %d\nHigh Score: %d\nMoves: %d", score,
            previousBest, moves);
      }
    } else {
      winMessage = "Congratulations, You Win!";
    }

    updateStatus();

    gameFinished = true;
    // Stores the previous animation flag, which the delayed runnable puts back with
    // restoreAnimation.
    setAnimationOn(true);
    animationDelay = 0;

    // scatter the tableau cards over the table, then let them vanish
    for (int colIdx = 0; colIdx < tableauCount; ++colIdx) {
      for (int rowIdx = tableauPiles[colIdx].cards.size() - 1; rowIdx >= 0; --rowIdx) {
        Card flyingCard = tableauPiles[colIdx].cards.elementAt(rowIdx);
        flyingCard.moveTo(random.nextInt(screenWidth - cardWidth),
            random.nextInt((tableBottom - cardHeight) - clockView.getHeight()));
        // The delay grows by 20 ms per card, and the vanish step waits for this total plus 250 ms.
        // For example, 30 cards give 600 + 250 = 850 ms.
        animationDelay += 20;
      }
    }
    cardLayer.postDelayed(new Runnable() {
      public void run() {
        showDialog(2);
        for (int colIdx = 0; colIdx < tableauCount; ++colIdx) {
          int cardCount = tableauPiles[colIdx].cards.size();
          for (int rowIdx = 0; rowIdx < cardCount; ++rowIdx) {
            Card flyingCard = tableauPiles[colIdx].cards.elementAt(rowIdx);
            flyingCard.view.startAnimation(flyingCard.vanishAnimation);
          }
        }
        restoreAnimation();
        animationDelay = 0;
      }
    }, animationDelay + 250);

    // With the state file gone and saveGame refusing once gameFinished is set, the next start
    // deals a fresh game.
    deleteFile(prefix + "_gameStateV3");
    return true;
  }

  /**
   * Tableau columns in screen order. placeCard reads the gaps between neighbouring entries.
   */
  public CardPile[] tableau;

  /**
   * Every pile. The array index is the byte stored per card in undo records, so the order must
   * stay the same between saving and undoing.
   */
  public CardPile[] allPiles;

  /**
   * True while an autoMove scan is unfinished and is waiting for AutoMoveTask.
   */
  public boolean autoMovePending;

  public boolean dealInProgress;

  /**
   * Set by a win, by timeout dialog 4, or by checkWin(true). It blocks touches, saving and undo
   * until startGame clears it.
   */
  public boolean gameFinished;

  public boolean locked;

  /**
   * Draws the stock cards in random order from the seeded generator. Restarting with the same seed
   * therefore reproduces the same order.
   */
  public void moveAllToFoundation() {
    int stockSize;
    while ((stockSize = stockPile.cards.size()) != 0) {
      stockPile.moveTopCardTo(random.nextInt(stockSize), foundationPile);
    }
  }

  public CardPile stockPile;

  public CardPile foundationPile;

  public CardPile tableauPiles[];

  /**
   * The pile currently tinted as the drop target. updateDropTarget and finishDrag clear it.
   */
  private CardPile highlightedPile;

  /**
   * Hooks with empty or constant defaults; the rules of a game come from their overrides. With
   * isWon returning false, checkWin never reports a win here.
   */
  public void onCardPressed(Card card) {
  }

  public void onCardCompleted(Card card) {
  }

  public void onPileClicked(CardPile pl) {
  }

  public void onStockClicked() {
  }

  public boolean shouldShowLoseDialog() {
    return false;
  }

  public boolean isWon() {
    return false;
  }

  public Card resolveCard(Card card) {
    return card;
  }

  /**
   * Picks the card scale as the smaller of densityRatio and screenScale, forces it to 1 at density
   * 1, then snaps it to 2/3 or 3/2. For example, 1.2 snaps to 3/2, so a 50 px card width becomes
   * (int)(75 + .5) = 75. The order matters: the back bitmap needs the scaled size, the undo
   * buffers need cardCount, and startGame needs the piles and sounds.
   */
  public void initLayout(SolitaireGame games) {
    scale = densityRatio < screenScale ? densityRatio : screenScale;

    if (displayMetrics.density == 1) {
      scale = 1;
    }

    if (scale < 1) {
      scale = 2 / 3f;
    } else if (scale > 1) {
      scale = 3 / 2f;
    }

    cardWidth = (int) (scale * cardWidth + .5);
    cardHeight = (int) (scale * cardHeight + .5);

    // These integer fields are multiplied by the unsnapped screenScale, and the result is
    // truncated.
    pileOffset *= screenScale;
    cardTopMargin *= screenScale;
    cardOffset *= screenScale;
    PreferenceManager.setDefaultValues(this, R.xml.new_prefs, false);
    dealing = false;
    handledAsClick = false;
    dragStarted = false;
    lastClickTime = SystemClock.uptimeMillis();
    lastClicked = null;
    pressedCard = null;
    draggedCard = null;
    layoutReady = false;

    Resources res = getResources();
    cardSheet = ((BitmapDrawable) res.getDrawable(cardsRes)).getBitmap();
    backgroundBitmap = ((BitmapDrawable) res.getDrawable(backgroundRes)).getBitmap();
    backSource = ((BitmapDrawable) res.getDrawable(backRes)).getBitmap();
    backBitmap = Bitmap.createBitmap(backSource, 0, 0, cardWidth, cardHeight);
    backDrawable = new BitmapDrawable(backBitmap);

    initUndoBuffers();
    loadSounds();
    initBatteryIcon();
    setContentView(R.layout.root_layout);

    rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

    cardLayer = new AbsoluteLayout(getApplicationContext());
    rootLayout.addView(cardLayer);

    clockView = new TextLabelView(getApplicationContext(), scale);
    scoreView = new TextLabelView(getApplicationContext(), scale);

    cardLayer.addView(scoreView);
    cardLayer.addView(clockView);

    // The layer skips its own drawing and drawing cache; its card and label children still draw.
    cardLayer.setWillNotDraw(true);
    cardLayer.setWillNotCacheDrawing(true);

    buildPiles();

    startGame(true, false);
  }

  /**
   * Default limit 0, so the "autoAll" branch of autoMove is skipped.
   */
  public int getStackLimit(Card card) {
    return 0;
  }

  /**
   * Namespaces preference keys, high-score keys and file names, so each game variant keeps its own
   * data.
   */
  public static String prefix;

  /**
   * Removes the per-variant rule settings, so readPreferences falls back to its defaults.
   */
  public static void clearGamePrefs(Context context, String prfx) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.remove(prfx + "timedGame");
    editor.remove(prfx + "dealBy");
    editor.remove(prfx + "backIndex");
    editor.remove(prfx + "scoringOn");
    editor.remove(prfx + "scoringVegas");
    editor.commit();
  }

  public static void clearHiScores(Context context, String prfx) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // dealCount 1 to 4, with Vegas or standard and timed or untimed, gives 16 keys. A dealBy
    // outside 1 to 4 is not covered.
    for (int dealCount = 1; dealCount <= 4; ++dealCount) {
      editor.remove(String.format(prfx + "HiScoreVegasBy%d", dealCount));
      editor.remove(String.format(prfx + "HiScoreVegasBy%dTimed", dealCount));
      editor.remove(String.format(prfx + "HiScoreStandardBy%d", dealCount));
      editor.remove(String.format(prfx + "HiScoreStandardBy%dTimed", dealCount));
    }
    editor.commit();
  }

  public static void deleteGameFiles(Context context, String prfx) {
    context.deleteFile(prfx + "_gameStateV3");
    context.deleteFile(prfx + "_undo");
  }

  public int columnCount;

  /**
   * Total number of cards. It sizes each undo record, and undo reads exactly this many card
   * entries back.
   */
  public int cardCount;

  public int tableauCount;

  public int cardWidth;

  public int cardOffset;

  public int pileOffset;

  public int pileSpacing;

  public int cardTopMargin;

  public int cardHeight;

  public int screenWidth;

  public int tableTop;

  public int tableBottom;

  public int originX;

  public int originY;

  public boolean dealing;

  public int touchStartX;

  public int touchStartY;

  /**
   * Set to -1 on ACTION_DOWN to mean the drag threshold has not been passed yet.
   */
  public int touchX;

  public int touchY;

  public int dragOffsetX;

  public int dragOffsetY;

  public float scale;

  boolean dragStarted;

  public long gameStartTime;

  /**
   * Time limit in milliseconds; 0 means no limit, and the clock counts up.
   */
  public int maxTime = 0;

  private int timerColor = Color.WHITE;

  public boolean scoringOn = true;

  public boolean scoringVegas = false;

  public boolean statusLineOn = true;

  boolean layoutReady;

  public int hintsUsed;

  public String statusText;

  private String scoreText;

  public int moves;

  public int score;

  public int bonusScore = 0;

  public boolean animationOn = true;

  public boolean timedGame = true;

  public int visibleCards;

  public int flyingCards;

  GameView touchTarget;

  boolean handledAsClick;

  private boolean autoMoveEnabled;

  private boolean autoMoveAll;

  final private AutoMoveTask autoMoveTask = new AutoMoveTask();

  public Card pressedCard;

  public Card lastClicked;

  public long lastClickTime;

  public Card draggedCard;

  public long lastPenaltyTime;

  /**
   * 44 bytes: four longs (32), two ints (8) and four flag bytes (4), in the order saveGame writes
   * them.
   */
  ByteBuffer statsBuffer;

  /**
   * Holds one undo record: 16 bytes for four counters, then 8 bytes per card (column, row, face, x
   * short, y short, pile index).
   */
  private ByteBuffer undoBuffer;

  /**
   * Number of records in the undo file. Record n starts at n times the record size.
   */
  private int undoCount;

  public boolean[][] cellOccupied;

  private RandomAccessFile undoStream = null;

  public Bitmap cardSheet;

  public Bitmap backBitmap;

  private int backIndex;

  public Bitmap backgroundBitmap;

  public Bitmap backSource;

  public DisplayMetrics displayMetrics;

  public float densityRatio;

  public long animationDelay;

  public BitmapDrawable backDrawable;

  public static float screenScale;

  public RelativeLayout rootLayout;

  public boolean pendingSound;

  private boolean wasAnimationOn;

  File gameStateFile;

  File undoStateFile;

  final PorterDuffColorFilter highlightFilter = new PorterDuffColorFilter(0x7FFFC700,
      PorterDuff.Mode.SRC_ATOP);

  final PorterDuffColorFilter dimFilter = new PorterDuffColorFilter(0xFFFFC700,
      PorterDuff.Mode.SRC_ATOP);

  public boolean backsPresent = true;

  private int backgroundColor;

  /**
   * Drawable ids read by initLayout, so any change must happen before it runs.
   */
  public int backgroundRes = R.drawable.gb;

  public int cardsRes = R.drawable.cards;

  public int backRes = R.drawable.back;

  public int dealBy = 1;

  private int cardsRemaining = 0;

  private TextLabelView scoreView;

  private TextLabelView clockView;

  public AbsoluteLayout cardLayer;

  public Rect dropBounds = new Rect();

  public Rect pileBounds = new Rect();

  public Rect scratchRect = new Rect();

  private final Rect tempBounds = new Rect();

  private MenuItem undoMenuItem;

  private MenuItem timeMenuItem = null;

  private String winMessage;

  private String gameOverMessage;

  public Vector<CardPile> pileList;

  /**
   * Piles are added to pileList only inside onCreatePiles. The list becomes the fixed allPiles
   * array and is then dropped, so later additions have no list to go into.
   */
  public void buildPiles() {
    pileList = new Vector<CardPile>(13, 5);
    onCreatePiles();
    allPiles = pileList.toArray(new CardPile[pileList.size()]);
    pileList.clear();
    pileList = null;
  }

  public void onCreatePiles() {
  }

  /**
   * Loads every setting. Rule settings use prefix keys, and display settings are shared by all
   * variants. "autoNone" turns auto-play off, "autoAll" turns it fully on, and any other value
   * turns on only the flipping of face-down cards. Integer.parseInt throws on a non-numeric stored
   * string.
   */
  public void readPreferences() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

    timedGame = pref.getBoolean(prefix + "timedGame", true);
    animationOn = pref.getBoolean("animationOn", true);
    dealBy = Integer.parseInt(pref.getString(prefix + "dealBy", "1"));
    maxTime = Integer.parseInt(pref.getString(prefix + "maxTime", "0"));
    statusLineOn = pref.getBoolean("statusLine", true);
    backForUndo = pref.getBoolean("backForUndo", false);
    soundOn = pref.getBoolean("soundOn", true);
    backgroundOn = pref.getBoolean("backgroundOn", true);
    customBackground = pref.getBoolean("backgroundCustom", false);
    backIndex = pref.getInt(prefix + "backIndex", 4);
    backgroundColor = pref.getInt(prefix + "backGroundColor", 0xFF007000);
    String autoTypeStr = pref.getString("automationType", "autoAll");
    autoMoveEnabled = !autoTypeStr.equals("autoNone");
    autoMoveAll = autoTypeStr.equals("autoAll");
    scoringOn = pref.getBoolean(prefix + "scoringOn", true);
    scoringVegas = pref.getBoolean(prefix + "scoringVegas", false);

  }

  /**
   * Stores the current flag for restoreAnimation before it changes.
   */
  public void setAnimationOn(Boolean value) {
    wasAnimationOn = animationOn;
    animationOn = value;
  }

  private Timer clockTimer;

  /**
   * Cancels any running timer first, so the repeated calls from onStart, onRestart and onResume
   * never stack timers. TimerTask runs on a background thread, so each tick is posted with
   * runOnUiThread because tickTimer changes views. The first tick comes at once.
   */
  public void startClock(boolean flag) {
    if (clockTimer != null) {
      clockTimer.cancel();
      clockTimer = null;
    }
    // A screen whose game never started has no status views for the clock to update.
    if (flag && initialized) {
      clockTimer = new Timer();
      clockTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              tickTimer();
            }
          });
        }
      }, 0, 1000);
    }
  }

  public boolean initialized = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Layout and the battery receiver are set up only if initialized is already true at this
    // point.
    if (initialized) {
      initLayout(this);
      registerBatteryReceiver();
    }
  }

  /**
   * A label is shown only when the status line is on and its feature (timing or scoring) is
   * active.
   */
  public void setButtonsVisible(boolean visible) {
    clockView.setVisibility(visible && timedGame ? View.VISIBLE : View.GONE);
    scoreView.setVisibility(visible && scoringOn ? View.VISIBLE : View.GONE);
  }

  public void resetPiles() {
    for (int idx = 0; idx < allPiles.length; ++idx) {
      allPiles[idx].clear();
    }
  }

  // places a status label at the bottom, in the first gap between two tableau columns
  public int placeCard(TextLabelView label, int startColumn) {

    // The labels sit on the line tableBottom and are stacked upward by their own height.
    int dealY = tableBottom;
    label.getTextBounds(tempBounds);
    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) label.getLayoutParams();
    // With more than 10 columns there is no gap search. The label goes at a fixed 100 px past
    // startColumn card widths.
    if (columnCount > 10) {
      tempBounds.offsetTo(startColumn * cardWidth + 100, dealY - tempBounds.height());
      lp.x = tempBounds.left;
      lp.y = tempBounds.top;
      label.setLayoutParams(lp);
      label.setTextColor(Color.WHITE);
      label.bringToFront();
      return startColumn;
    }

    // Pass 1 tests every gap from startColumn at one label height up. Pass 2 steps back two
    // columns and tests a single gap at two label heights up.
    for (int mult = 1; mult <= 2; mult++) {

      // A start past the last gap skips the first pass.
      if (startColumn > columnCount - 1 && mult == 1) {
        continue;
      }
      if (mult > 1) {
        startColumn -= 2;
      }
      for (int col = startColumn; col < columnCount - 1; ++col) {
        tableau[col].getBounds(pileBounds);
        tableau[col + 1].getBounds(scratchRect);
        tempBounds.offsetTo(pileBounds.left, dealY - tempBounds.height() * mult);
        // The test area spans both columns, down to the lower of their bottoms. A label that
        // misses it fits in the gap.
        if (!tempBounds.intersects(pileBounds.left, pileBounds.top, scratchRect.right,
            Math.max(scratchRect.bottom, pileBounds.bottom))) {
          lp.x = tempBounds.left;
          lp.y = tempBounds.top;
          label.setLayoutParams(lp);
          label.setTextColor(Color.WHITE);
          label.bringToFront();
          return col;
        }
        if (mult > 1) {
          break;
        }
      }
      // From column 0 there is nothing to step back to, so the second pass is skipped.
      if (startColumn == 0) {
        break;
      }
    }
    // No gap fitted. The label keeps its last tried position in black text, and the result points
    // at the last gap.
    lp.x = tempBounds.left;
    lp.y = tempBounds.top;
    label.setLayoutParams(lp);
    label.setTextColor(Color.BLACK);
    label.bringToFront();
    return columnCount - 2;
  }

  /**
   * Needs cardCount and prefix set first. Step files left over from a previous layout are merged
   * into the single undo file.
   */
  public void initUndoBuffers() {
    statsBuffer = ByteBuffer.allocate(44);
    undoBuffer = ByteBuffer.allocate(cardCount * 8 + 16);
    gameStateFile = getFileStreamPath(prefix + "_gameStateV3");
    undoStateFile = getFileStreamPath(prefix + "_undo");
    loadUndoFiles();
  }

  /**
   * Vegas: type 3 or 1 to type 2 gains 5, and type 2 to type 3 loses 5. Standard: type 3 or 1 to
   * type 2 gains 10, type 1 to type 3 gains 5, and type 2 to type 3 loses 15. Every other pair
   * scores nothing.
   */
  public void scoreMove(int sourceType, int destinationType) {
    if (scoringVegas && scoringOn) {
      if (((sourceType == 3) || (sourceType == 1)) && (destinationType == 2)) {
        addScore(5);
      } else if ((sourceType == 2) && (destinationType == 3)) {
        addScore(-5);
      }

    } else if (((sourceType == 3) || (sourceType == 1)) && (destinationType == 2)) {
      addScore(10);
    } else if ((sourceType == 1) && (destinationType == 3)) {
      addScore(5);
    } else if ((sourceType == 2) && (destinationType == 3)) {
      addScore(-15);
    }
  }

  private boolean backForUndo;

  /**
   * Called after the piles are emptied and before moveAllToFoundation draws the stock. onGameReady
   * runs after the draw, with animation turned on again.
   */
  public void onGameStart() {

  }

  public void onGameReady() {

  }

  public long lastSaveTime;

  public void applyBackground() {

    // autoMove scans only locked piles, so the stock takes part in auto-play only when dealBy is
    // 1.
    if (stockPile != null) {
      stockPile.locked = dealBy == 1;
    }
    // The back designs sit side by side in backSource. For example, backIndex 4 with a 75 px card
    // reads from x = 300. The pixels are copied into the existing backBitmap.
    Bitmap temp = Bitmap.createBitmap(backSource, backIndex * cardWidth, 0, cardWidth, cardHeight);
    int[] pixels = new int[cardWidth * cardHeight];
    temp.getPixels(pixels, 0, cardWidth, 0, 0, cardWidth, cardHeight);
    backBitmap.setPixels(pixels, 0, cardWidth, 0, 0, cardWidth, cardHeight);

    backDrawable = new BitmapDrawable(backBitmap);

    if (backgroundOn) {

      BitmapDrawable draw = null;
      // Any failure to open or decode the custom file falls back to the bundled background
      // resource.
      if (customBackground) {
        Bitmap background = null;
        FileInputStream in;
        try {
          in = openFileInput("customBackground.png");
          background = BitmapFactory.decodeStream(in);
          in.close();
        } catch (Exception e) {
        }
        if (background != null) {

          draw = new BitmapDrawable(background);

        }
      }
      if (draw != null) {
        rootLayout.setBackgroundDrawable(draw);
      } else {

        rootLayout.setBackgroundResource(R.drawable.background);

      }
    } else {
      rootLayout.setBackgroundColor(backgroundColor);
    }
    // Restarts the clock and refreshes the labels, so setting changes show at once.
    startClock(timedGame);
    setButtonsVisible(statusLineOn);
    updateStatus();

  }

  /**
   * Finds the pile overlapping the drag most, legal or not, and asks findInsertIndex where the
   * drop would start. Dragged cards below that index get state 2, cards from it get state 1, and
   * all get 0 without a target. For example, dragging from index 3 of 6 with insertIdx 4 gives
   * card 3 state 2 and cards 4 and 5 state 1.
   */
  public void updateDropTarget() {
    if (gameFinished) {
      return;
    }
    CardPile dest = findDropPile(draggedCard, false);
    CardPile source = draggedCard.pile;
    int count = source.cards.size();
    int insertIdx = -1;
    int startIdx = source.cards.indexOf(draggedCard);

    if (dest != source && dest != null) {
      insertIdx = findInsertIndex(dest, source, startIdx);
    }

    for (int idx = startIdx; idx < count; idx++) {

      int mode = idx < insertIdx ? 2 : insertIdx < 0 ? 0 : 1;

      source.cards.elementAt(idx).setState(mode);
    }

    if (highlightedPile != dest) {

      if (highlightedPile != null) {

        highlightedPile.highlight(0);
      }

      if (insertIdx >= 0) {

        dest.highlight(1);
        highlightedPile = dest;

      } else {
        highlightedPile = null;
      }
    }

    // pressedCard becomes the card that finishDrag later passes to moveToPile: the insertion card,
    // or the source top card.
    if (insertIdx < 0) {

      pressedCard = source.cards.elementAt(count - 1);
    } else {
      pressedCard = source.cards.elementAt(insertIdx);
    }
  }

  // picks the pile overlapping the dragged cards most; legal targets always win
  public CardPile findDropPile(Card card, boolean requireDrop) {

    // During a drag the whole stack is measured from draggedCard, but legality is still checked
    // with the card passed in.
    Card current = draggedCard != null ? draggedCard : card;
    current.view.getBounds(dropBounds);

    CardPile srcPile = current.pile;
    // The bounds are extended down by the cards stacked on top. For example, with 6 cards, the
    // current card at index 3 and stepY 20, 2 × 20 = 40 px are added.
    dropBounds.bottom = (int) ((srcPile.cards.size() - srcPile.cards.indexOf(current) - 1)
        * srcPile.stepY + .5) + dropBounds.bottom;
    CardPile pile = null;
    int score = 0;
    for (int idx = 0; idx < allPiles.length; ++idx) {
      CardPile checkedPile = allPiles[idx];
      if (!checkedPile.dragEnabled) {
        continue;
      }
      checkedPile.getBounds(pileBounds);
      if (scratchRect.setIntersect(dropBounds, pileBounds)) {
        Boolean legal = checkedPile.canAcceptCard(card);
        int overlap = scratchRect.width() * scratchRect.height();
        if (legal) {

          // The bonus tableBottom × screenWidth is larger than any overlap inside the table, so
          // any legal overlap beats an illegal one. The <= test gives ties to the later pile in
          // allPiles.
          overlap += tableBottom * screenWidth;
        }
        if (score <= overlap) {

          if (requireDrop && !legal) {

            continue;
          }
          score = overlap;
          pile = checkedPile;
        }
      }
    }
    return pile;
  }

  /**
   * Drops the gesture's card. With no target, or when dropped on its own pile, a type 1 card goes
   * back to its start position and other piles are laid out again. Otherwise the move is scored,
   * the cards are moved, the move counter rises and an undo step is stored, followed by auto-play.
   * Card states are reset and the win is checked in both cases. It returns false only when the
   * game is already finished.
   */
  public boolean moveToPile(Card crd) {
    if (gameFinished) {
      draggedCard = null;
      return false;
    }
    CardPile sourcePile = crd.pile;
    int sourceType = sourcePile.type;
    CardPile targetPile = findDropPile(crd, true);
    draggedCard = null;
    if (targetPile == null || sourcePile == targetPile) {
      draggedCard = null;
      if (sourceType == 1) {
        pressedCard.moveTo(originX, originY);
      } else {
        sourcePile.layoutCards();
      }
    } else {
      scoreMove(sourceType, targetPile.type);
      int pos = sourcePile.cards.indexOf(crd);
      // moveTopCardTo is repeated at the same index until the source has no card at pos, so every
      // card from the grabbed one upward is moved, in order.
      do {
        sourcePile.cards.elementAt(pos).setState(0);
        sourcePile.moveTopCardTo(pos, targetPile);
      } while (pos < sourcePile.cards.size());

      if (sourceType != 1) {
        sourcePile.layoutCards();
      }
      moves++;
      saveUndoState();
      refreshAutoMove();
    }
    int count = sourcePile.cards.size();
    for (int idx = 0; idx < count; idx++) {
      sourcePile.cards.elementAt(idx).setState(0);
    }
    checkWin(false);
    return true;
  }

  /**
   * Current wall-clock time in the user's time format, used as the title of the time menu item.
   */
  public String getTimeText() {
    Date date = Calendar.getInstance().getTime();
    return DateFormat.getTimeFormat(this).format(date);
  }

  /**
   * Battery features are off below scale 1. The receiver methods and the menu icon make the same
   * check.
   */
  public void initBatteryIcon() {
    if (scale < 1) {
      return;
    }
    Resources res = getResources();
    batteryBitmap = BitmapFactory.decodeResource(res, R.drawable.battery);
    textPaint = new Paint();
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(14 * scale);
    textPaint.setAntiAlias(true);
    batteryBounds = new Rect(0, 0, batteryBitmap.getWidth(), batteryBitmap.getHeight());
  }

  /**
   * The item ids match the switch in onOptionsItemSelected. The time item exists only at scale 1
   * or above; otherwise timeMenuItem stays null.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, 1, 0, "New Game").setShortcut('1', 'n')
        .setIcon(R.drawable.new_game);

    undoMenuItem = menu.add(0, 2, 0, "Undo").setShortcut('2', 'u')
        .setIcon(android.R.drawable.ic_menu_revert);

    menu.add(0, 4, 0, "Options").setShortcut('3', 'o')
        .setIcon(android.R.drawable.ic_menu_preferences);

    if (scale >= 1) {
      timeMenuItem = menu.add(0, 3, 0, null).setIcon(
          R.drawable.icon).setTitle(getTimeText());
    }

    menu.add(0, 5, 0, "Help").setShortcut('9', 'h')
        .setIcon(android.R.drawable.ic_menu_help);

    menu.add(0, 6, 0, "Close").setShortcut('0', 'x')
        .setIcon(android.R.drawable.ic_menu_close_clear_cancel);

    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    playSound(5);
    // Item 3 opens a web page. Options (item 4) uses request code 15083, which onActivityResult
    // matches to reload the settings. Help's result is not used.
    switch (item.getItemId()) {
      case 1:
        showDialog(0);
        break;
      case 2:
        undo();
        break;
      case 3:
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("http://www.cardgames.example/mobile/android/arena/")));
        break;
      case 4:
        Intent settingsActivity = new Intent(this,
            Preferences.class);
        settingsActivity.putExtra("BACKS_PRESENT", backsPresent);
        settingsActivity.putExtra("CARD_WIDTH", cardWidth);
        settingsActivity.putExtra("CARD_HEIGHT", cardHeight);
        settingsActivity.putExtra("CARDSET", backRes);
        settingsActivity.putExtra("PREFIX", prefix);

        startActivityForResult(settingsActivity, 15083);
        break;
      case 5:
        startActivityForResult(new Intent(this, Help.class), 65261);
        break;
      case 6:
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  // settings that change the rules of a running game are kept until a new game
  public boolean loadPreferences() {
    // The stored value falls back to the current setting, so a missing key never counts as a
    // change.
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    int newDealBy = Integer.parseInt(pref.getString(prefix + "dealBy", String.valueOf(dealBy)));
    int newMaxTime = Integer.parseInt(pref.getString(prefix + "maxTime", String.valueOf(maxTime)));
    Boolean newScoringOn = pref.getBoolean(prefix + "scoringOn", scoringOn);
    Boolean newScoringVegas = pref.getBoolean(prefix + "scoringVegas", scoringVegas);
    Boolean newTimedGame = pref.getBoolean(prefix + "timedGame", true);
    String automationStr = pref.getString("automationType", "autoAll");
    autoMoveEnabled = !automationStr.equals("autoNone");
    autoMoveAll = automationStr.equals("autoAll");
    Boolean needNewGame = false;
    // A changed deal count or time limit keeps the old values for this game and asks about a new
    // game.
    if (newDealBy != dealBy || newMaxTime != maxTime) {
      needNewGame = true;
    }
    // Turning scoring on, changing Vegas mode while scoring is on, or turning timing on waits for
    // a new game. Turning any of these off applies at once. For example, scoring going from on to
    // off sets scoringOn to false here.
    if (newScoringVegas != scoringVegas && newScoringOn) {
      needNewGame = true;
    } else {
      scoringVegas = newScoringVegas;
    }
    if (newScoringOn != scoringOn && newScoringOn) {
      needNewGame = true;
    } else {
      scoringOn = newScoringOn;
    }
    if (newTimedGame != timedGame && newTimedGame) {
      needNewGame = true;
    } else {
      timedGame = newTimedGame;
    }
    animationOn = pref.getBoolean("animationOn", true);
    statusLineOn = pref.getBoolean("statusLine", true);
    backForUndo = pref.getBoolean("backForUndo", false);
    soundOn = pref.getBoolean("soundOn", true);
    backgroundOn = pref.getBoolean("backgroundOn", true);
    customBackground = pref.getBoolean("backgroundCustom", false);
    backIndex = pref.getInt(prefix + "backIndex", 4);
    backgroundColor = pref.getInt(prefix + "backGroundColor", 0xFF007000);
    applyBackground();
    saveGame();
    if (needNewGame) {
      showDialog(1);
    }
    return false;
  }

  /**
   * Moves the start and penalty times forward by the paused span, so neither the clock nor the
   * penalties count time away. For example, a pause at 50000 resumed at 80000 adds 30000 to both.
   * Resetting pauseTime to -1 means only the first of several resume callbacks applies the shift.
   */
  public void resumeTimer() {
    if (pauseTime != -1) {
      long newTime = SystemClock.uptimeMillis();
      gameStartTime += (newTime - pauseTime);
      lastPenaltyTime += (newTime - pauseTime);
      pauseTime = -1;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 15083) {
      loadPreferences();
    }
  }

  @Override
  protected final void onDestroy() {
    // Saves the game, stops the clock and drops references to views, bitmaps and piles. It also
    // releases the sound pool, closes the undo file and unregisters the battery receiver.
    if (initialized) {
      saveGame();
      startClock(false);
      resetPiles();
      clockView = null;
      scoreView = null;
      winMessage = null;
      statusText = null;
      scoreText = null;
      releasePiles();
      backBitmap = null;
      backSource = null;
      cardSheet = null;
      touchTarget = null;
      backgroundBitmap = null;

      cardLayer = null;

      if (soundPool != null) {
        soundPool.release();
        soundPool = null;
      }
      closeUndoFile();

      undoBuffer = null;
      statsBuffer = null;
      gameStateFile = null;
      undoStateFile = null;
      unregisterBatteryReceiver();
      initialized = false;
    }
    super.onDestroy();
  }

  @Override
  protected void finalize() {
  }

  public void releasePiles() {
    foundationPile = null;
    stockPile = null;
    tableauPiles = null;
    tableau = null;
    allPiles = null;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // With the backForUndo setting on, Back undoes a move instead of leaving.
    if (keyCode == KeyEvent.KEYCODE_BACK && backForUndo) {
      undo();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * hintsUsed counts deals, and the first dealBy - 1 are free. For example, with dealBy 3 the
   * first two deals are free and the third costs 20. With dealBy 1 every deal costs 100, and Vegas
   * scoring refuses it. All stock cards are turned face down, then moved one by one onto
   * foundationPile after 260 ms, or at once without animation.
   */
  public void dealNextCards() {
    if (stockPile.getTopCard() == null) {
      return;
    }

    // redeals beyond the free ones cost points; Vegas scoring allows none
    if (hintsUsed >= dealBy - 1) {
      if (scoringVegas && scoringOn) {
        return;
      }
      if (dealBy == 1) {
        addScore(-100);
      } else {
        addScore(-20);
      }
    }
    hintsUsed++;
    playSound(1);
    int cardCount = stockPile.cards.size();
    for (int idx = cardCount - 1; idx >= 0; --idx) {

      Card flyingCard = stockPile.cards.elementAt(idx);

      flyingCard.setFaceUp(false);
    }
    dealInProgress = true;
    cardLayer.postDelayed(new Runnable() {
      public void run() {
        Card card;

        animationDelay = 0;
        while ((card = stockPile.getTopCard()) != null) {

          stockPile.moveCardsTo(card, foundationPile);
          animationDelay += 5;
        }
        // With animation on, dealInProgress is left set here.
        if (!animationOn) {
          dealInProgress = false;
        }

        animationDelay = 0;
        ++moves;
        saveUndoState();
        updateStatus();
      }
    }, animationOn ? 260 : 0);
  }

  /**
   * Writes the 44-byte record in the order restoreSavedGame reads it. It also stores pauseTime,
   * which resumeTimer uses. Write errors are ignored. A finished game is not saved.
   */
  public void saveGame() {
    if (gameFinished) {
      return;
    }
    ByteBuffer game = statsBuffer;
    game.rewind();
    pauseTime = SystemClock.uptimeMillis();
    game.putLong(pauseTime);
    game.putLong(gameStartTime);
    game.putLong(lastPenaltyTime);
    game.putLong(seed);
    game.putInt(undoCount);
    game.putInt(bonusScore);
    game.put((byte) dealBy);
    game.put((byte) (timedGame ? 1 : 0));
    game.put((byte) (scoringOn ? 1 : 0));
    game.put((byte) (scoringVegas ? 1 : 0));
    try {
      FileOutputStream out = new FileOutputStream(gameStateFile);
      out.write(statsBuffer.array());
      out.close();
    } catch (IOException e) {
    }
  }

  // moves undo steps kept in separate files into the single undo file
  public void loadUndoFiles() {
    // Step files are numbered from 1. The loop ends at the first missing file, when opening it
    // throws.
    int n = 1;
    try {
      while (true) {
        File src = getFileStreamPath(prefix + "_undoState" + String.valueOf(n++));
        FileInputStream in = new FileInputStream(src);
        in.read(undoBuffer.array());
        in.close();
        src.delete();
        // The undo file is emptied only before the first merged record, so the merged steps
        // replace older contents.
        if (undoStream == null) {
          undoStream = new RandomAccessFile(undoStateFile, "rw");
          undoStream.setLength(0);
        }
        undoStream.write(undoBuffer.array());
      }
    } catch (Exception x) {
    }
  }

  public void closeUndoFile() {
    if (undoStream != null) {
      try {
        undoStream.close();
      } catch (Exception e) {
      }
    }
    // save and undo open the file again on their next use.
    undoStream = null;

  }

  public int boardMargin;

  Rect batteryBounds;

  /**
   * -1 means the clock is running. saveGame sets it to the save time.
   */
  long pauseTime = -1;

  // each undo record holds the counters and the pile, position and face of every card
  public void saveUndoState() {
    ByteBuffer state = undoBuffer;
    state.rewind();
    state.putInt(moves);
    state.putInt(score);
    state.putInt(bonusScore);
    state.putInt(hintsUsed);

    // Cards are written pile by pile in allPiles order. Each pile index is stored as a byte and
    // each coordinate as a short, so values beyond those ranges wrap.
    for (int idx = 0; idx < allPiles.length; ++idx) {
      int cardCount = allPiles[idx].cards.size();
      for (int cardIdx = 0; cardIdx < cardCount; ++cardIdx) {
        Card card = allPiles[idx].cards.elementAt(cardIdx);
        AbsoluteLayout.LayoutParams params = card.view.layoutParams;
        state.put((byte) card.column);
        state.put((byte) card.row);
        state.put((byte) (card.faceUp ? 1 : 0));
        state.putShort((short) params.x);
        state.putShort((short) params.y);
        state.put((byte) idx);
      }
    }
    try {
      if (undoStream == null) {
        undoStream = new RandomAccessFile(undoStateFile, "rw");
      }
      // The record goes to slot undoCount, and the file is cut just after it. With 52 cards a
      // record is 52 × 8 + 16 = 432 bytes, so the third record starts at 864.
      undoStream.seek(undoCount++ * undoBuffer.capacity());
      undoStream.write(state.array());
      undoStream.setLength(undoStream.getFilePointer());
      // sync makes the step reach storage before play goes on.
      undoStream.getFD().sync();
    } catch (Exception e) {
    }
  }

  /**
   * The last record is the current position, so undo needs at least two. It drops the last record,
   * reads the one before, and cuts the file after it, so that record becomes the newest. For
   * example, undoCount 3 becomes 2, the read is at offset 432 × 1, and the file ends at 864. The
   * piles are then rebuilt from new Card objects.
   */
  public boolean undo() {
    if ((undoCount < 2) || gameFinished) {
      Toast.makeText(this, "Nothing to Undo...", Toast.LENGTH_SHORT).show();
      return false;
    }
    try {
      ByteBuffer state = undoBuffer;
      if (undoStream == null) {
        undoStream = new RandomAccessFile(undoStateFile, "rw");
      }

      --undoCount;
      undoStream.seek(undoBuffer.capacity() * (undoCount - 1));
      undoStream.read(state.array());
      undoStream.setLength(undoStream.getFilePointer());
      undoStream.getFD().sync();

      playSound(2);

      // Animation is off while the cards are rebuilt, so they appear in place.
      setAnimationOn(false);
      resetPiles();

      state.rewind();
      moves = state.getInt();
      score = state.getInt();
      bonusScore = state.getInt();
      hintsUsed = state.getInt();

      for (int cardIdx = 0; cardIdx < cardCount; ++cardIdx) {

        byte column = state.get();
        byte row = state.get();
        Boolean faceUp = state.get() != 0;
        short x = state.getShort();
        short y = state.getShort();
        CardPile pile = allPiles[state.get()];

        pile.addCard(new Card(column, row, x, y, faceUp, this));
      }

      int count = allPiles.length;
      for (int idx = 0; idx < count; ++idx) {
        allPiles[idx].updateSize();
      }
      updateStatus();
      restoreAnimation();
      return true;
    } catch (Exception e) {
      // After any failure undoCount is zeroed, which turns off further undo until new steps are
      // stored.
      undoCount = 0;
      return false;
    }
  }

  /**
   * saved=true first tries the saved game. A restored game that is already won falls through to a
   * new deal. current=true keeps the seed, which replays the same deal. A new deal resets the
   * counters, starts Vegas at -52, fills the piles through the hooks, then stores the first undo
   * record and the saved state.
   */
  public void startGame(boolean saved, boolean current) {
    readPreferences();
    if (saved && restoreSavedGame() && !checkWin(true)) {
      applyBackground();
    } else {
      if (!current) {
        seed = random.nextLong();
      }
      random.setSeed(seed);
      playSound(1);
      gameFinished = false;
      undoCount = 0;
      gameStartTime = SystemClock.uptimeMillis();
      lastPenaltyTime = gameStartTime;
      score = scoringVegas ? -52 : 0;
      if (scoringVegas) {
        // bonusScore is not reset here, so in Vegas mode it runs across games, with each deal
        // costing 52.
        bonusScore -= 52;
      }
      moves = 0;
      hintsUsed = 0;
      setAnimationOn(false);
      resetPiles();
      onGameStart();
      moveAllToFoundation();
      animationOn = true;

      onGameReady();
      foundationPile.updateSize();
      animationDelay = 0;
      restoreAnimation();
      saveUndoState();
      saveGame();
      applyBackground();
      isWon();
    }
  }

  public void flipCard(Card aCard) {
    aCard.setFaceUp(true);
    // Vegas adds 0, but addScore still refreshes the labels.
    addScore(scoringVegas ? 0 : 5);
    moves++;
    saveUndoState();
  }

  public void moveCardToPile(CardPile targetPile, Card card) {
    card.pile.moveCardsTo(card, targetPile);
    addScore(scoringVegas ? 5 : 10);
    moves++;
    // An undo step is stored only when the move does not win, because a win deletes the saved
    // game.
    if (!checkWin(false)) {
      saveUndoState();
    }
  }

  /**
   * The shared seeded generator. Deal order and the win animation both draw from it.
   */
  final Random random = new Random();

  private long seed;

  private boolean backgroundOn = true;

  private boolean customBackground = true;

  /**
   * Returns false when the state file cannot be read. The stored undo count gets one added, so the
   * following undo() drops it again and reads the last stored record. For example, 5 stored
   * records give 6, and undo reads record 4.
   */
  public boolean restoreSavedGame() {
    boolean result = false;

    try {
      FileInputStream in = new FileInputStream(gameStateFile);
      in.read(statsBuffer.array());
      in.close();
    } catch (IOException e) {
      return false;
    }

    // saved times are shifted by the time that passed since the save
    ByteBuffer gameState = statsBuffer;
    gameState.rewind();
    // This is the time since the save, not the game time. Both stored times move forward by it, so
    // the game time shown matches the time at the save. For example, a save at 100000 with start
    // 40000, restored at 250000, gives a start of 190000.
    long elapsedTime = SystemClock.uptimeMillis() - gameState.getLong();
    gameStartTime = elapsedTime + gameState.getLong();
    lastPenaltyTime = elapsedTime + gameState.getLong();
    seed = gameState.getLong();
    undoCount = gameState.getInt() + 1;
    bonusScore = gameState.getInt();
    dealBy = gameState.get();
    timedGame = gameState.get() != 0;
    scoringOn = gameState.get() != 0;
    scoringVegas = gameState.get() != 0;
    result = undo();

    return result;

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    playSound(6);
    if (scale >= 1) {
      // battery icon tinted from red to green by charge level
      float[] hsv = new float[3];
      hsv[2] = 0.9f;
      hsv[1] = 1f;
      // A level of 0 to 100 times 1.2 gives a hue of 0 to 120, from red to green. For example, 50%
      // gives 60.
      hsv[0] = batteryLevel * 1.2f;
      textPaint.setColorFilter(new PorterDuffColorFilter(Color.HSVToColor(255, hsv),
          PorterDuff.Mode.MULTIPLY));
      Bitmap newBitmap = Bitmap.createBitmap(batteryBitmap.getWidth(), batteryBitmap.getHeight(),
          batteryBitmap.getConfig());
      Canvas newCanvas = new Canvas(newBitmap);
      newCanvas.drawBitmap(batteryBitmap, null, batteryBounds, textPaint);
      textPaint.setColorFilter(null);
      // Dashes replace the percentage while charging.
      newCanvas.drawText(batteryCharging ? " ------" : String.format("%3d%%", (int) batteryLevel),
          batteryBounds.left + 4 * scale, batteryBounds.height() / 2 + 5 * scale, textPaint);
      timeMenuItem.setIcon(new BitmapDrawable(newBitmap));
    }
    // Undo is enabled with two or more records, matching the check in undo().
    undoMenuItem.setEnabled(undoCount > 1 && !gameFinished);
    if (timeMenuItem != null) {
      timeMenuItem.setTitle(getTimeText());
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPause() {
    // Each pause-type callback (this one, onSaveInstanceState and onStop) saves the game and
    // thereby records pauseTime. It also stops the clock and releases the battery receiver and the
    // undo file.
    if (initialized) {
      startClock(false);
      unregisterBatteryReceiver();
      saveGame();
      closeUndoFile();
    }
    super.onPause();
  }

  @Override
  public void onStart() {
    if (initialized) {
      // resumeTimer must come before startClock, because the timer ticks at once and must see the
      // shifted start time.
      resumeTimer();
    }
    super.onStart();
    startClock(timedGame);
    if (initialized) {
      registerBatteryReceiver();
    }
  }

  @Override
  public void onRestart() {
    if (initialized) {
      resumeTimer();
    }
    super.onRestart();
    startClock(timedGame);
    if (initialized) {
      registerBatteryReceiver();
    }
  }

  @Override
  public void onResume() {
    if (initialized) {
      resumeTimer();
    }
    super.onResume();
    startClock(timedGame);
    if (initialized) {
      registerBatteryReceiver();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (initialized) {
      saveGame();
      closeUndoFile();
      startClock(false);
      unregisterBatteryReceiver();
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    if (initialized) {
      saveGame();
      closeUndoFile();
      startClock(false);
      unregisterBatteryReceiver();
    }
    super.onStop();
  }

  public boolean onTouchEvent(MotionEvent event) {
    // Events are handled only while touchTarget is set, and ACTION_UP clears it.
    if (touchTarget != null) {
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          touchStartX = (int) (event.getX() + 0.5);
          touchStartY = (int) (event.getY() + 0.5);
          touchX = -1;
          onCardDown(touchTarget.card);
          break;

        case MotionEvent.ACTION_UP:
          finishDrag();
          touchTarget = null;
          break;

        case MotionEvent.ACTION_MOVE:

          int newX = (int) (event.getX() + 0.5);
          int newY = (int) (event.getY() + 0.5);
          // a drag starts only after the finger moved at least 10 pixels
          boolean hasTouch = touchX != -1;
          // The squared distance is tested against 100. For example, a move of (6,8) gives 36 + 64
          // = 100 and starts the drag. After that, touchX is no longer -1, so every later move is
          // handled.
          if (hasTouch || (touchStartX - newX) * (touchStartX - newX) + (touchStartY - newY)
              * (touchStartY - newY) >= 100) {

            touchX = newX;
            touchY = newY;
            dragCard();
          }
          break;
      }
    }

    return super.onTouchEvent(event);
  }

  final AnimationEndListener animationListener = new AnimationEndListener();

  int[] soundIds;

  private SoundPool soundPool;

  private boolean soundOn = true;

  /**
   * id is an index from 0 to 7 into soundIds, as filled by loadSounds.
   */
  public void playSound(int id) {
    if (soundOn) {
      int originalVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
          .getStreamVolume(AudioManager.STREAM_MUSIC);
      int resId = soundIds[id];
      soundPool.play(resId, originalVolume, originalVolume, 0, 0, 1);
    }
  }

  public void loadSounds() {
    // At most 4 sounds play at once. Indexes: 0 put_card, 1 shuffle, 2 undo, 3 applause, 4
    // get_card, 5 tik, 6 tak, 7 disappointment.
    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    soundIds = new int[8];
    soundIds[0] = soundPool.load(this, R.raw.put_card, 1);
    soundIds[1] = soundPool.load(this, R.raw.shuffle, 1);
    soundIds[2] = soundPool.load(this, R.raw.undo, 1);
    soundIds[3] = soundPool.load(this, R.raw.applause, 1);
    soundIds[7] = soundPool.load(this, R.raw.disappointment, 1);
    soundIds[4] = soundPool.load(this, R.raw.get_card, 1);
    soundIds[5] = soundPool.load(this, R.raw.tik, 1);
    soundIds[6] = soundPool.load(this, R.raw.tak, 1);
    // The volume keys then adjust the music stream that these sounds use.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  public void unregisterBatteryReceiver() {
    // receiverRegistered keeps registering and unregistering in step across the many lifecycle
    // calls.
    if (receiverRegistered && !(scale < 1)) {
      unregisterReceiver(batteryReceiver);
      receiverRegistered = false;
    }

  }

  public void registerBatteryReceiver() {
    if (!receiverRegistered && !(scale < 1)) {
      registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      receiverRegistered = true;
    }
  }

  private float batteryLevel = 0;

  Bitmap batteryBitmap;
  Paint textPaint;
  boolean batteryCharging = true;
  boolean receiverRegistered = false;
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        int maxLevel;
        int rawlevel = intent.getIntExtra("level", 0);
        maxLevel = intent.getIntExtra("scale", 100);

        // Converts to a percentage. For example, level 45 on a scale of 50 gives 90.
        batteryLevel = (rawlevel * 100f) / maxLevel;
        int deviceState = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

        batteryCharging = deviceState == BatteryManager.BATTERY_STATUS_CHARGING;
      }
    }

  };

  /**
   * Builds the dialogs by id: 0 restart or new game, 1 settings held back, 2 win, 3 no moves left,
   * 4 time up. Cached dialogs keep their message, so callers remove dialogs 2, 3 and 4 before
   * showing them again.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dl = null;
    switch (id) {
      case 1:
        AlertDialog.Builder settingsChange = new AlertDialog.Builder(this);
        dl = settingsChange.setIcon(R.drawable.icon).setTitle(
            getTitle()).setMessage("Some settings can't be applied for this game. " +
            "You may start new game with new setings or continue your game to apply settings later").
            setPositiveButton("Apply Later", null).setNegativeButton("New Game",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startGame(false, false);
                  }
                }).setNeutralButton("Restart Game", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startGame(false, true);
                  }
                }).create();
        break;

      case 0:
        AlertDialog.Builder restartMessage = new AlertDialog.Builder(this);
        dl = restartMessage.setIcon(R.drawable.icon).setTitle(
            getTitle()).setMessage("Restart this game or start a new one?").setNeutralButton(
                "Restart", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startGame(false, true);
                  }
                }).setPositiveButton("New", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startGame(false, false);
                  }
                }).setNegativeButton("Cancel", null).create();
        break;
      case 2:
        AlertDialog.Builder completedMessage = new AlertDialog.Builder(this);
        dl = completedMessage.setIcon(R.drawable.icon)
            .setTitle("Game completed").setMessage(winMessage).setPositiveButton(
                "New Game", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startGame(false, false);
                  }
                }).setNegativeButton("Close", null).create();
        break;

      case 3:
        cardsRemaining = 0;
        for (int idx = 0; idx < tableauCount; ++idx) {
          cardsRemaining += tableauPiles[idx].cards.size();
        }
        // The count is cardCount minus the cards still in the tableau piles. For example, 52 cards
        // with 7 in the tableau gives 45.
        gameOverMessage = String.format("Game over. Cards left: %d", cardCount - cardsRemaining);

        AlertDialog.Builder alertMessage = new AlertDialog.Builder(this);
        dl = alertMessage.setIcon(R.drawable.icon).setTitle(
            getTitle()).setMessage(gameOverMessage).setPositiveButton(
                "New Game", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startGame(false, false);
                  }
                }).setNeutralButton("Restart Game", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startGame(false, true);
                  }
                }).setNegativeButton("Undo", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    undo();
                  }
                }).create();

        break;
      case 4:
        // Ends the game, which blocks input, saving and undo until the player starts a game from
        // this dialog.
        gameFinished = true;
        cardsRemaining = 0;
        for (int idx = 0; idx < tableauCount; ++idx) {
          cardsRemaining += tableauPiles[idx].cards.size();
        }
        gameOverMessage = String.format("Time is up. Cards left: %d", cardCount - cardsRemaining);

        alertMessage = new AlertDialog.Builder(this);
        dl = alertMessage.setIcon(R.drawable.icon).setTitle(
            getTitle()).setMessage(gameOverMessage).setPositiveButton(
                "New Game", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(4);
                    startGame(false, false);
                  }
                }).setNeutralButton("Restart Game", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(4);
                    startGame(false, true);
                  }
                }).create();

        break;
      default:
        dl = super.onCreateDialog(id);
    }

    return dl;
  }
}
