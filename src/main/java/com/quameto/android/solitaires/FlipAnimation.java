/*
 * Animates a card from where it last rested to its current layout position, turning it over if its
 * face changed in the meantime. Position and face are recorded at construction and after each run.
 * At time 0, applyTransformation compares them with the card and locks the table until the run
 * ends.
 */
package com.quameto.android.solitaires;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class FlipAnimation extends Animation {
    boolean							animating;
    float 								fromX, fromY;
    boolean								faceUp;
    private Card 						card;

    private SolitaireGame				activity;
    private final float					centerX, centerY, depth = -50.0f;
    private float						offsetX, offsetY;
    private boolean						flipping, flipped;

    private Camera						camera;

    public FlipAnimation(Card card) {
        super();
        this.card = card;
        AbsoluteLayout.LayoutParams o = this.card.view.layoutParams;
        this.fromX = o.x;
        this.fromY = o.y;
        faceUp = card.faceUp;
        activity = card.table;
        centerX = activity.cardWidth/2;
        centerY = activity.cardHeight/2;
        camera = new Camera();
    }

    /**
     * Ignored during a run; otherwise it fixes the start point and marks a run as begun.
     */
    public void setStartPosition(int x, int y) {
        if (animating) return;
        fromX = x;
        fromY = y;
        animating = true;
    }

    protected void applyTransformation(float time, Transformation t) {
        float timeInv;
        if (time == 0) {
            flipped = false;
            AbsoluteLayout.LayoutParams p = card.view.layoutParams;
            offsetX = fromX - p.x;
            // Reversed because Camera's y axis points up while layout y points down.
            offsetY = p.y - fromY;
            flipping = faceUp != card.faceUp;
            activity.locked = true;
        }

        float centerX = this.centerX, centerY = this.centerY;
        timeInv = 1.0f - time;
        
        Camera camera = this.camera;
        Matrix matrix = t.getMatrix();
        boolean flipping = this.flipping;

        // First half: the card slides toward its new spot and its z offset reaches -25 at the
        // midpoint. When flipping, it also turns to 90 degrees, edge-on.
        if (time < 0.5f) {
            camera.save();
            camera.translate(offsetX*timeInv, offsetY*timeInv, depth*time);
            if (flipping) {
                camera.rotateY(180.0f*time);
            }
            camera.getMatrix(matrix);
            camera.restore();

            // Shifting to the card centre and back makes the camera transform pivot on the card's
            // middle, not its corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        } else {
            // updatePosition runs once, while the card is edge-on; the turn then goes from 270 to
            // 360 degrees, ending flat.
            if (!flipped && flipping) {
                flipped = true;
                card.updatePosition();
            }
            camera.save();
            camera.translate(offsetX*timeInv, offsetY*timeInv, depth*timeInv);
            if (flipping) {
                camera.rotateY(180.0f*time + 180.0f);
            }
            camera.getMatrix(matrix);
            camera.restore();

            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);

            if (time == 1.0f) {
                AbsoluteLayout.LayoutParams o = card.view.layoutParams;
                fromX = o.x;
                fromY = o.y;
                faceUp = card.faceUp;
                animating = false;
                activity.locked = false;
            }
        }
    }
}
