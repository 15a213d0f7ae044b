/*
 * Runs one of the games, with all behaviour inherited from BaseGameActivity.
 */
package com.quameto.android.solitaires;

public class AllInRowActivity extends BaseGameActivity {
}
