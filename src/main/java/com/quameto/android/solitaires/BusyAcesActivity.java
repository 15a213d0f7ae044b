/*
 * Another game screen that adds nothing to BaseGameActivity's behaviour.
 */
package com.quameto.android.solitaires;

public class BusyAcesActivity extends BaseGameActivity {
}
