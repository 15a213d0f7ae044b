/*
 * Keeps an ordered Vector of cards, with the last element on top, and places their views on the
 * table. layoutCards walks the cards from the pile origin, adds a face-up or face-down step for
 * each card, and stores the resulting width and height; setSpacing sets those steps. Moves go
 * through moveCardsTo, which removes a card here, adds it to the destination (setting its pile and
 * raising its view) and lays out the destination again. The pile also owns a placeholder GameView
 * at its origin, which highlight uses when the pile is empty.
 */
package com.quameto.android.solitaires;

import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.AbsoluteLayout;

import java.util.Vector;

/**
 * A pile of cards and the layout of its cards on the table. 
 */
public class CardPile
{
    public static final int LAYOUT_PILED = 0;
    public static final int LAYOUT_FANNED = 1;

    SolitaireGame table;
    
    public Vector<Card> cards;
    
    public int height;
    public int width;
    public int left;
    public int top;
    public float stepX;
    public float stepY;
    public float faceDownStepX;
    public float faceDownStepY;
    
    public boolean dropEnabled = true;
    public boolean dragEnabled = true;
	public boolean accepting = true;
	public boolean locked = false;
	public GameView view;

	/**
	 * Index of the layout algorithm used to arrange cards when drawing; can use one of
	 * LAYOUT_PILED, LAYOUT_FANNED constants. 
	 */
    public int type;
    
    /**
     * Construct new card pile at specified coordinates, of specified layout type.
     * @param left Left coordinate of upper left corner of the pile
     * @param top Top coordinate of upper left corner of the pile
     * @param type Layout type; can use one of LAYOUT_PILED, LAYOUT_FANNED constants
     * @param table Table the pile belongs to
     */
    public CardPile(int left, int top, int type, SolitaireGame table)
    {
    	this.left = left;
    	this.top = top;
    	this.type = type;
    	
		this.table = table;
    	
		// create card collection with an initial capacity of the card count
		cards = new Vector<Card>(table.cardCount, 1);
		
    	// Until layoutCards or updateSize runs, the pile's size is one card.
    	width = table.cardWidth;
    	height = table.cardHeight;
    	
    	// The placeholder view is two pixels larger than a card and stays fixed at the pile
    	// origin.
    	final GameView view = new GameView(left, top, table.cardWidth + 2, table.cardHeight + 2, table);
    	
    	view.card = type == LAYOUT_PILED ? GameConstants.settings : null;
    	
    	this.view = view;
    	
    	table.cardLayer.addView(view);
    }

    /**
     * Calculate cards on this pile layout positions. 
     */
    public void layoutCards()
    {
    	final Vector<Card> cardVector = cards;
    	
    	final int cardCount = cardVector.size();
    
    	// x, y is where the next card goes; w and h grow by the same steps, so they end as the
    	// pile's extent measured from its origin.
    	float x = left;
    	float y = top;
   	
    	float w = table.cardWidth;
    	float h = table.cardHeight;
    	
    	final SolitaireGame table = this.table;
    	
    	final Card draggedCard = table.draggedCard;
    	
    	final float touchX = table.touchX;
    	final float touchY = table.touchY;
    	
    	final float dragOffsetX = table.dragOffsetX;
    	final float dragOffsetY = table.dragOffsetY;
    	
    	final int pileType = type;
    	final int dealBy = table.dealBy;
    	// This local holds the negation of the table's flag, so the fanned spread below applies
    	// only while table.layoutReady is false.
    	final boolean layoutReady = !table.layoutReady;

    	final float stepX = this.stepX;
    	final float faceDownStepX = this.faceDownStepX;
    	final float stepY = this.stepY;
    	final float faceDownStepY = this.faceDownStepY;
    	
    	for (int i = 0; i < cardCount; i++)
    	{
    		Card card = cardVector.elementAt(i);
    		
			// The dragged card and every card above it follow the finger: placement restarts at
			// the touch point minus the grab offset and then continues with the normal steps.
			if (card == draggedCard)
			{
				x = touchX - dragOffsetX;
				y = touchY - dragOffsetY;
			}

	        // Rounds to the nearest pixel; for example, 12.5 becomes 13.
	        int xx = (int)(x + 0.5f);
	        int yy = (int)(y + 0.5f);

	        // While any card is being dragged, cards jump straight into place; otherwise moveTo
	        // may animate them.
	        if (draggedCard != null)
	        	card.setPosition(xx, yy);
	        else
	        	card.moveTo(xx, yy);
	        
    		// On a fanned pile, the last dealBy cards are spread a quarter of a card width apart
    		// (15 px for 60 px cards) and use the face-down vertical step.
    		if (pileType == LAYOUT_FANNED && i >= cardCount - dealBy && layoutReady)
    		{
    			x += table.cardWidth * 0.25;
    			w += table.cardWidth * 0.25;

    			y += faceDownStepY;
    			h += faceDownStepY;
    		} 
    		else if (card.faceUp)
    		{
    			x += stepX;
    			w += stepX;

    			y += stepY;
    			h += stepY;
    		}
    		else
    		{
    			x += faceDownStepX;
    			w += faceDownStepX;

    			y += faceDownStepY;
    			h += faceDownStepY;
    		}
    	}

        this.width = (int)(0.5f + w);
        this.height = (int)(0.5f + h);
    }
    
    public void setSpacing(float stepX, float stepY, float faceDownStepX, float faceDownStepY)
    {
    	final SolitaireGame table = this.table;
    	
        // Horizontal steps scale with densityRatio and vertical steps with screenScale; for
        // example, a stepY of 20 with a screenScale of 1.5 gives 30.
        this.stepX = table.densityRatio * stepX;
        this.stepY = table.screenScale * stepY;

        this.faceDownStepX = table.densityRatio * faceDownStepX;
        this.faceDownStepY = table.screenScale * faceDownStepY;
    }
    
    /**
     * Highlight the top card, or the empty pile, when highlight is 1; clear it otherwise.
     * @param highlight Highlight mode
     */
    public void highlight(int highlight)
    {
    	final Card topCard = getTopCard();
    	
        // An empty pile highlights its own placeholder view, and uses the dim filter instead of
        // the highlight filter.
        final GameView view = topCard == null ? this.view : topCard.view;
        
        if (view != null)
        {
        	final Paint paint = view.paint;
        	
        	if (highlight == 1)
        	{
        		final SolitaireGame table = this.table;
        		
        		paint.setColorFilter(topCard != null ? table.highlightFilter : table.dimFilter);
        	}
        	else
        		paint.setColorFilter(null);
        	view.invalidate();
        }
    }
    
	public void moveTopCardTo(int topCardIndex, CardPile dest)
	{
		// topCardIndex is an index into this pile's cards; only the card at that index moves.
		moveCardsTo(cards.elementAt(topCardIndex), dest);
	}

	public void getBounds(Rect bounds)
	{
		bounds.set(left, top, left + width, top + height);
	}
	
	public void bringCardsToFront(Card card)
	{
		int cardCount = cards.size();
		
		int offset = cards.indexOf(card);
		
		for (int i = offset; i < cardCount; i++) cards.elementAt(i).view.bringToFront();
	}
	
	/**
	 * Only topCard itself moves, not the cards above it. When a fanned pile drops onto itself, it
	 * is not laid out again. The size of this pile is then recomputed from its new top card.
	 */
	public void moveCardsTo(Card topCard, CardPile dest)
	{
		removeCard(topCard);
		
		dest.addCard(topCard);
		
		if (!(this == dest && type == LAYOUT_FANNED)) dest.layoutCards();

    	updateSize();
	}
	
	public void clear()
	{
		final Vector<Card> cards = this.cards;
		
    	int n = cards.size();
    	for (int i = 0; i < n; i++)
    	{
    		final GameView view = cards.elementAt(i).view;
    		
        	// Clears any animation on each view before removing it from the layer; the cards' pile
        	// fields are not reset here.
        	view.setAnimation(null);
        	
    		table.cardLayer.removeView(view);
    	}
    	
    	cards.clear();
	}
	
    public void placeAtColumn(int column)
    {
    	final GameView view = this.view;
    	
        view.background = table.backgroundBitmap;
        // The placeholder shows the background cell in row 0 at the given column; for example,
        // column 2 with 60 px cards starts at x 120.
        view.srcRect.offsetTo(column * table.cardWidth, 0);
    }
    
	public void removeCard(Card card)
	{
		cards.remove(card);
		card.pile = null;
	}
	
	public void updateSize()
	{
    	if (cards.size() > 0)
    	{
    		// The size reaches from the origin to the bottom-right corner of the last card's
    		// current layout position; an empty pile is one card in size.
    		final AbsoluteLayout.LayoutParams cardParams = cards.lastElement().view.layoutParams;

    		width = (cardParams.x + table.cardWidth) - left;
        	height = (cardParams.y + table.cardHeight) - top;
    	}
    	else
    	{
    		width = table.cardWidth;
        	height = table.cardHeight;
    	}
	}
	
	public void addCard(Card card)
	{
		cards.add(card);
		card.pile = this;
		
    	// Raising the view keeps the newest card drawn above the others in the layer.
    	card.view.bringToFront();
	}

	public Card getTopCard()
	{
		return cards.size() > 0 ? cards.lastElement() : null;
	}
	
	public boolean canAcceptCard(Card card)
	{
		return table.canDrop(this, card);
	}
}
