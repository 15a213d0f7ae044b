package com.quameto.android.solitaires;

import android.view.animation.Interpolator;

public class SineInterpolator implements Interpolator {

  @Override
  public float getInterpolation(float input) {
    return (float) (0.5 + 0.5 * Math.sin(2 * Math.PI * input));
  }
}
