package com.quameto.android.solitaires;

public class GolfActivity extends BaseGameActivity {
}
