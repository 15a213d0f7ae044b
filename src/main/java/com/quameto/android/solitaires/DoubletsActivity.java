package com.quameto.android.solitaires;

public class DoubletsActivity extends BaseGameActivity {
}
