/*
 * Declares an activity that adds nothing to BaseGameActivity's inherited behavior.
 */
package com.quameto.android.solitaires;

public class YukonActivity extends BaseGameActivity
{
}
