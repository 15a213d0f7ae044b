/*
 * Hosts a solitaire game whose rules live in a GameRules engine: each SolitaireGame callback
 * overridden here forwards straight to engine, and three extra methods reach the base versions
 * those overrides hide. onCreate reads display metrics and the PREF meta-data before the base
 * onCreate runs. If any of that fails, it shows an error dialog whose button ends the activity.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class BaseGameActivity extends SolitaireGame
{
	GameRules	engine;

	public int getStackLimit(Card card) { return engine.getCardRank(card); }
	public void onCardCompleted(Card card) { engine.revealCard(card); }
	public boolean moveToPile(Card card)  { return engine.canMoveCard(card); }
	public void autoMove(boolean quickCheck) { engine.setAutoPlay(quickCheck); }
	public void refreshAutoMove() { engine.undo(); }
	public int findInsertIndex(CardPile sourcePile, CardPile target, int y) { return engine.countMovableCards(sourcePile, target, y); }
	public void onStockClicked() { engine.dealCards(); }
	public void onPileClicked(CardPile pile) { engine.pileTapped(pile); }
	public boolean canDrop(CardPile pile, Card card) { return engine.canDropOn(pile, card); }
	public boolean undo() { return engine.isStuck(); }
	public boolean shouldShowLoseDialog() { return engine.hasMoves(); }
	public void onGameStart() { engine.updateScore(); }
	public void onGameReady() { engine.collectCards(); }
	public void onCreatePiles() { engine.restart(); }
	public boolean isWon() { return engine.isWon(); }
	public Card resolveCard(final Card card) { return engine.getSupportCard(card); }
	public void onCardPressed(Card card) { engine.moveToFoundation(card); }
	
	// Direct access to the base class implementations
	
	public boolean isCardPlayable(Card card) { return super.moveToPile(card); }
	/**
	 * Like isCardPlayable above, this and isWonBase call the SolitaireGame methods overridden
	 * here, autoMove and undo, so the base behaviour stays reachable despite the forwarding.
	 */
	public void setRunning(boolean running) { super.autoMove(running); }
	public boolean isWonBase() { return super.undo(); }
	
	public void onCreate(Bundle b)
	{
        // For AllInRowActivity, getLocalClassName gives AllInRowActivity, so this is AllInRowGame;
        // it is set before the try so the failure path can still use it.
        String packagePrefix = getLocalClassName().replace("Activity", "Game");
		try
		{
            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            tableBottom = displayMetrics.heightPixels;
            // Scales are measured against a 480 by 320 reference: an 800 by 480 display gives
            // densityRatio 1.667 and screenScale 1.5.
            densityRatio = screenWidth/480.0f;
            screenScale = tableBottom/320.0f;

            // Any exception, such as a missing meta-data bundle making getString throw, is
            // swallowed and leaves initialized false for the check below.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            prefix = info.metaData.getString("PREF");
            Base64Helper.startGame(this);
            initialized = true;
        }
        catch (Exception ignore) {}
		super.onCreate(b);
        if (!initialized)
        {
            Startup.deleteGameFile(this, packagePrefix);
            new AlertDialog.Builder(this)
            .setMessage("Error starting game. Please download game module and try again")
            .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setTitle(getTitle())
            .setIcon(R.drawable.icon)
            .create().show();
        }
	}
}
