/*
 * A game screen whose whole behaviour comes from BaseGameActivity.
 */
package com.quameto.android.solitaires;

public class CheopsActivity extends BaseGameActivity {
}
