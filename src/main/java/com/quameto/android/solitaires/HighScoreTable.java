/*
 * Builds a table of recorded high scores for every game in Startup.games, reading them from the
 * default shared preferences. For each game, its "HiScoreMetod" meta-data decides which preference
 * keys to try. Scores that are found collect in the shared scores vector, become rows, and the
 * vector is emptied before the next game. The game name appears only on its first row, and a blank
 * row separates games. If no game has a score, a toast is shown and the activity finishes.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

public class HighScoreTable extends Activity
{
	SharedPreferences prefs;
	
	TableLayout table;
	
	LayoutParams optionsParams;
	LayoutParams scoreParams;
	LayoutParams nameParams;
	
	Vector<String[]> scores;
	
	TextView createCell(String text)
	{
		final TextView cell = new TextView(this);
		
		cell.setText(text);
		cell.setTextColor(Color.WHITE);
		cell.setTextSize(16);
		
		return cell;
	}
	
	/**
	 * Null cells are skipped, so passing only a name cell makes a spacer row.
	 */
	void addRow(TextView name, TextView score, TextView options)
	{
		final TableRow row = new TableRow(this);
		
		if (name != null) row.addView(name, nameParams);
		if (score != null)
		{
			score.setGravity(Gravity.RIGHT);
			score.setTypeface(Typeface.DEFAULT_BOLD);
			
			row.addView(score, scoreParams);
		}
		if (options != null) row.addView(options, optionsParams);
		
		table.addView(row);
	}
	
	
	
	void addScoreEntry(String name, String baseId, String scorePrefix, String keySuffix, String labelSuffix)
	{
		// The key joins the game key, the variant id and the suffix, for example "X" +
		// "HiScoreStandardBy2" + "Timed". Integer.MIN_VALUE marks a missing entry, which is
		// skipped.
		final int score = prefs.getInt(name + baseId + keySuffix, Integer.MIN_VALUE);
		
		if (score != Integer.MIN_VALUE)
		{
			final String[] scoreStrings = new String[2];
			
			scoreStrings[0] = Integer.toString(score);
			// The options label is the variant prefix followed by the label suffix, such as "Deal
			// by: 2 (Timed)".
			scoreStrings[1] = scorePrefix + labelSuffix;

    		scores.add(scoreStrings);
		}
	}
	
	void addScoresForVariant(String name, String baseId, String scorePrefix)
	{
		// For each variant, the timed entry is listed before the untimed one.
		addScoreEntry(name, baseId, scorePrefix, "Timed", "(Timed)");
		addScoreEntry(name, baseId, scorePrefix, "", "");
	}
	
	
	void addScoresForMethod(String name, String method)
	{
		// An unrecognized method name adds nothing, so that game shows no rows.
		if (method.equals("HiScoreCommon"))
		{
			addScoresForVariant(name, "HiScoreStandardBy1", "");
		}
		else if (method.equals("HiScoreKlondike"))
		{
			// Tries deal counts 1 to 4, each as standard and as Vegas, timed and untimed, which
			// gives up to 16 entries.
			for (int i = 1; i <= 4; i++)
			{
				addScoresForVariant(name, "HiScoreStandardBy" + Integer.toString(i), String.format("Deal by: %d ", i));
				addScoresForVariant(name, "HiScoreVegasBy" + Integer.toString(i), String.format("Deal by: %d, Vegas ", i));
			}
		}
		else if (method.equals("HiScoreSpiderette"))
		{
			for (int i = 1; i <= 4; i++)
			{
				addScoresForVariant(name, "HiScoreStandardBy" + Integer.toString(i), String.format("Suits: %d ", i));
			}
		}
		else if (method.equals("HiScoreGladiator"))
		{
			for (int i = 1; i <= 4; i++)
			{
				addScoresForVariant(name, "HiScoreStandardBy" + Integer.toString(i), String.format("Deal by: %d ", i));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hiscoretable);
		
		// Row cells reuse the layout params of the header cells so the columns line up.
		nameParams = findViewById(R.id.tableName).getLayoutParams();
		scoreParams = findViewById(R.id.tableScore).getLayoutParams();
		optionsParams = findViewById(R.id.tableOptions).getLayoutParams();
		
		table = (TableLayout)findViewById(R.id.tableContent);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		scores = new Vector<String[]>();
		
		boolean noScores = true;
		
		int n = Startup.games.size();
		
		for (int i = 0; i < n; i++)
		{
			final Startup.GameInfo gameInfo = Startup.games.elementAt(i);
			final String gameName = gameInfo.title;

			final Bundle metaData = gameInfo.activityInfo.metaData;

			final String method = metaData.getString("HiScoreMetod"); 
			addScoresForMethod(gameInfo.prefKey, method);
			
			final int c = scores.size();
			
			for (int j = 0; j < c; j++)
			{
				final String[] scoreStrings = scores.elementAt(j);
				
				addRow(createCell(j > 0 ? "" : gameName), createCell(scoreStrings[0]), createCell(scoreStrings[1]));
			}
			
			if (c > 0)
			{
				noScores = false;
				
				addRow(createCell(""), null, null);
				
				scores.clear();
			} 
		}
		
		if (noScores)
		{
			Toast.makeText(this, "Heh, still no high scores recorded :(", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
