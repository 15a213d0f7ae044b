package com.quameto.android.solitaires;

abstract public class GameRules
{
	public BaseGameActivity game;
	
	public abstract void bindGame(BaseGameActivity g);

	/**
	 * Test if card can be picked up.
	 * @param card Card to pick up.
	 * @return true if card can be dragged.
	 */
	public abstract boolean canMoveCard(Card card);
	
	/**
	 * Test if card can be dropped on pile.
	 * @param card Card to be dropped.
	 * @param pile	Target pile.
	 * @return true if card can be added to pile.
	 */
	public abstract boolean canDropOn(CardPile pile, Card card);
	
	public abstract Card getSupportCard(Card card);
	
	public abstract int countMovableCards(CardPile from, CardPile to, int maxDrag);
	
	public abstract void moveToFoundation(Card card);
	
	/**
	 * Test if game is in won position.
	 * @return true if game is won.
	 */
	public abstract boolean checkWin();
	
	public boolean isWon()
	{
		return game.isWonBase();
	}

	/**
	 * Ask the game whether the card can be played.
	 */
	public boolean autoMoveCard(Card card)
	{
		return game.isCardPlayable(card);
	}
	
	/**
	 * Test whether game is stuck (no available moves).
	 */
	public abstract boolean isStuck();

	/**
	 * Reveal card.
	 * @param card Card to reveal.
	 */
	public abstract void revealCard(Card card);
	
	public abstract boolean hasMoves();
	
	/**
	 * Return rank of card (card value).
	 * @param card The card.
	 * @return Rank of the card.
	 */
	public abstract int getCardRank(Card card);
	
	abstract public void updateScore();

	abstract public void setAutoPlay(boolean playing);
	
	public void setHintsEnabled(boolean enabled)
	{
		game.setRunning(enabled);
	}
	
	/**
	 * Deal initial set of cards.
	 */
	public abstract void dealCards();

	/**
	 * Move cards from board to stock (take back).
	 */
	public abstract void collectCards();

	/**
	 * Handle a tap on a card pile.
	 * @param pile Tapped card pile.
	 */
	public abstract void pileTapped(CardPile pile);

	/**
	 * Undo last move.
	 */
	public abstract void undo();

	/**
	 * Restart game (clear board and current game statistics).
	 */
	public abstract void restart();
}
