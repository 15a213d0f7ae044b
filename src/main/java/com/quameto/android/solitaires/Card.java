/*
 * Represents one card on the table as a GameView sprite in the game's card layer. It tracks the
 * card's sheet cell (column, row), its face and the pile that owns it. Position is kept in the
 * view's AbsoluteLayout parameters. moveTo and setFaceUp send changes through one shared
 * FlipAnimation when the game's animation is on, and otherwise apply them at once through
 * setPosition and updatePosition. setState swaps the alpha and color filter on the view's paint to
 * mark highlighted or dimmed cards. The constructor needs the game's sizes, random source and
 * animation listener, and it adds the view to the card layer itself.
 */
package com.quameto.android.solitaires;

import android.graphics.Paint;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;

import java.util.Random;

public class Card
{
    public static final int STATE_NORMAL = 0;
    public static final int STATE_HIGHLIGHTED = 1;
    public static final int STATE_DIMMED = 2;

	SolitaireGame table;
	
	int state;
	
	public GameView view;
	
	public CardPile pile;
	
	public int row;
	public int column;
	
	public boolean faceUp;
	
	ScaleAnimation vanishAnimation;

	FlipAnimation slideAnimation;
	
	public Card()
	{
	}
	
    public Card(int column, int row, int srcX, int srcY, Boolean faceUp, SolitaireGame table)
    {
    	this.table = table;

    	this.column = column;
    	this.row = row;
    	
    	// construct new GameView object
    	final GameView view = new GameView(0, 0, table.cardWidth + 1, table.cardHeight + 1, table);
   
    	view.card = this;
    	
    	this.view = view;
    	
    	setPosition(srcX, srcY);
    	
    	this.faceUp = faceUp;
    	
    	// faceUp has to be assigned before this call, because updatePosition picks the bitmap from
    	// it.
    	updatePosition();
    	
    	// One FlipAnimation per card serves both slides (moveTo) and flips (setFaceUp); it lasts
    	// 250 ms with ease-in-out timing and reports to the table's shared listener.
    	final FlipAnimation slideAnimation = new FlipAnimation(this);
		slideAnimation.setDuration(250);
		slideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		slideAnimation.setAnimationListener(table.animationListener);
    	
		this.slideAnimation = slideAnimation;
		
	    final Random random = table.random;
    	
	    // Shrinks the card to nothing about its centre and back again, forever, because of the
	    // REVERSE repeat. The duration and the start offset are each drawn from 300 to 1299 ms, so
	    // cards pulse out of step. It is only built here, not started.
	    ScaleAnimation vanishAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, table.cardWidth / 2, table.cardHeight / 2);
	    
	    vanishAnimation.setDuration(300 + random.nextInt(1000));
	    vanishAnimation.setStartOffset(300 + random.nextInt(1000));
	    vanishAnimation.setFillAfter(true);
	    vanishAnimation.setRepeatCount(Animation.INFINITE);
	    vanishAnimation.setRepeatMode(Animation.REVERSE);
	  
	    this.vanishAnimation = vanishAnimation;
	    
	    table.cardLayer.addView(view);
    }

    /**
     * Update card texture, depending on 'faceUp' status. 
     */
    public void updatePosition()
    {
        final SolitaireGame game = table;
    	final GameView view = this.view;
    	
		if (faceUp)
		{
			view.background = game.cardSheet;
			// Face-up cards show one cell of the card sheet; with 60x80 cards, column 3 and row 1
			// select the cell whose top-left corner is at (180, 80). Face-down cards all show the
			// back bitmap from its origin.
			view.srcRect.offsetTo(column * game.cardWidth, row * game.cardHeight);
		}
		else
		{
			view.background = game.backBitmap;
			view.srcRect.offsetTo(0, 0);
		}
    }

    /**
     * Set card highlight state.
     */
    public void setState(int state)
    {
		final int prev = this.state;
		
		// Each state owns one paint attribute: highlighted sets the color filter, and dimmed
		// lowers alpha to 96 of 255. A change only undoes the attribute that the previous state
		// set.
		if (prev != state)
		{
			this.state = state;
	
			final GameView view = this.view;
			final Paint paint = view.paint;
			
	    	switch (state)
			{
				case STATE_NORMAL:
					if (prev == STATE_DIMMED)
						paint.setAlpha(255);
					else
						paint.setColorFilter(null);
					break;
					
				case STATE_HIGHLIGHTED:
					paint.setColorFilter(table.highlightFilter);
					if (prev == STATE_DIMMED) paint.setAlpha(255);
					break;

				case STATE_DIMMED:
					paint.setAlpha(96);
					if (prev == STATE_HIGHLIGHTED) paint.setColorFilter(null);
					break;
			}
	    	
			view.invalidate();
		}
    }
    
    public void moveTo(int x, int y)
    {
        final GameView view = this.view;
        
        final AbsoluteLayout.LayoutParams params = view.layoutParams;

        final FlipAnimation animation = slideAnimation;
        
        // An automatic move animates even when animation is switched off.
        boolean animationOn = table.animationOn|| table.autoMovePending;   
        
        // Animates only when the card actually changes place. The animation starts from the old
        // layout position and runs after the table's delay.
        if (animationOn && (params.x != x || params.y != y))
        {
        	animation.setStartPosition(params.x, params.y);
        	
        	animation.setStartOffset(table.animationDelay);
    		view.startAnimation(animation);
        }
        else if (!animationOn)
        {
        	animation.fromX = x;
        	animation.fromY = y;
        	animation.animating = false;
        }
        
        // The layout position is always set to the target, even while an animation is running.
        setPosition(x, y);
    }
    
    public void setFaceUp(boolean faceUp)
    {
    	if (faceUp != this.faceUp)
    	{
    		this.faceUp = faceUp;
    		
    		final FlipAnimation animation = slideAnimation;
    		
    		// With animation on, only the flag changes here, and the FlipAnimation, started after
    		// the table's delay, shows the new face. Otherwise the texture is switched at once and
    		// the animation's own face flag is kept in step.
    		if (table.animationOn)
    		{
        		animation.setStartOffset(table.animationDelay);
        		
        		view.startAnimation(animation);
    		}
    		else
    		{
    			this.faceUp = faceUp;
    			
				updatePosition();
				
				animation.faceUp = faceUp;
				
    			view.invalidate();
    		}
    	}
    }
    
    public void setPosition(int x, int y)
    {
        final GameView view = this.view;
        final AbsoluteLayout.LayoutParams params = view.layoutParams;
    	
        params.x = x;
        params.y = y;
        // Assigning the params again makes the layout pick up the new x and y.
        view.setLayoutParams(params);
    }
}
