/*
 * Shows the settings screen for one game, chosen by the PREFIX intent extra. onCreate loads the
 * shared preference XML, then filterPreferences walks the tree recursively. It gives template keys
 * game-specific names and drops entries meant for other games. Clicking resetStats clears that
 * game's high scores, and clicking cardsBack opens Grid with the card size, card set and prefix.
 */
package com.quameto.android.solitaires;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class Preferences extends PreferenceActivity {

	String prefix;
	String keyPrefix;

	// Keys starting with "_" are per-game templates: rename those meant for this game, drop the rest
	void filterPreferences(PreferenceGroup pg) {
		for (int i = 0; i < pg.getPreferenceCount(); i++) {
			Preference p = pg.getPreference(i);
			String key = p.getKey();
			if (key == null)
				key = "";
			String newKey = null;
			if (key.startsWith("_")) {
				// "__all" is tested first because it also starts with "_". With prefix "Yukon",
				// "__allSound" becomes "YukonSound" and "_YukonDraw" becomes "YukonDraw".
				if (key.startsWith("__all"))
					newKey = key.replace("__all", prefix);
				else if (key.startsWith(keyPrefix))
					newKey = key.replace(keyPrefix, prefix);
				else {
					key = null;
				}
			} else {
				if (key.equals("cardsBack")){
					// The card-back entry is dropped unless the launching intent sets
					// BACKS_PRESENT to true.
					if(!getIntent().getBooleanExtra("BACKS_PRESENT", false)){
						newKey = null;
						key = null;
					}
				}
			}
			if (
					key == null || 
					newKey != null) {
				// An entry being renamed is removed here and added back under its new key below.
				pg.removePreference(p);
			}
			if (key != null) {
				String dependency = p.getDependency();
				// A dependency on a shared template is renamed the same way, so it names a key
				// that still exists.
				if (dependency != null && dependency.startsWith("__all"))
					p.setDependency(dependency.replace("__all", prefix));
				if (newKey != null) {
					p.setKey(newKey);
					pg.addPreference(p);
				}
				if (p instanceof PreferenceGroup)
					filterPreferences((PreferenceGroup) p);
			} else {
				// Steps back so the entry that moved into this slot after the removal is not
				// skipped.
				i--;
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.new_prefs);
		prefix = getIntent().getStringExtra("PREFIX");
		// Without a PREFIX extra, keys are built from the "EMPTY" prefix.
		if (prefix == null)
			prefix = "EMPTY";
		keyPrefix = "_" + prefix;
		PreferenceScreen ps = getPreferenceScreen();
		filterPreferences(ps);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference p) {
		boolean handled = false;
		String key = p.getKey();
		if (key == null) {
			return false;
		}
		if (key.equals("resetStats")) {
			SolitaireGame.clearHiScores(this, prefix);
			handled = true;
			Toast.makeText(this, "All game statistics has been reset", Toast.LENGTH_SHORT).show();
		}
		if(key.equals("cardsBack")){
			handled = true;
			// The size defaults of 60 by 80 apply only when the launching intent lacks those
			// extras.
			Intent i = new Intent(this, Grid.class);
			Intent input = getIntent();
			i
			.putExtra("CARD_WIDTH", input.getIntExtra("CARD_WIDTH", 60))
			.putExtra("CARD_HEIGHT", input.getIntExtra("CARD_HEIGHT", 80))
			.putExtra("CARDSET", input.getIntExtra("CARDSET", R.drawable.back))
			.putExtra("PREFIX", prefix);
			startActivity(i);
		}
		
		return handled;
	}
}
