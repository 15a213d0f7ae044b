package com.quameto.android.solitaires;

public class FifteenPuzzleActivity extends BaseGameActivity {
}
