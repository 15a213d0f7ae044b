package com.quameto.android.solitaires;

public class GladiatorActivity extends BaseGameActivity {
}
