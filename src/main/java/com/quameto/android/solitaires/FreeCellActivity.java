package com.quameto.android.solitaires;

public class FreeCellActivity extends BaseGameActivity {
}
