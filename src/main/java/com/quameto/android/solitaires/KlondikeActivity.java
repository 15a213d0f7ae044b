/*
 * Game screen with all behavior inherited unchanged from BaseGameActivity.
 */
package com.quameto.android.solitaires;

public class KlondikeActivity extends BaseGameActivity
{
}
