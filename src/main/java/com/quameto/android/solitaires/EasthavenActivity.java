package com.quameto.android.solitaires;

public class EasthavenActivity extends BaseGameActivity {
}
