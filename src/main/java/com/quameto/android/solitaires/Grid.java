/*
 * Shows every cell in the top row of a sheet bitmap as a grid item and saves the one the user
 * taps. The caller passes the sheet drawable id, the cell size and a preference prefix as intent
 * extras. For each item, the adapter cuts the cell at that position out of the sheet. A tap stores
 * the position under prefix + "backIndex" in the default shared preferences and closes the
 * activity, and the same key selects the grid item when the screen opens.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class Grid extends Activity
{
	public class CardImageAdapter extends BaseAdapter
	{
		private Context context;

		public CardImageAdapter(Context context)
	    {
	    	this.context = context;
	    }
		
	    public int getCount()
	    {
	    	// One item per full cell across the sheet's width; for example, a 600 px sheet with 60
	    	// px cells gives 10 items, and a partial cell at the end is dropped.
	    	return cardSheet.getWidth() / cardWidth;
	    }

	    public Object getItem(int position)
	    {
	    	return position;
	    }

	    public long getItemId(int position)
	    {
	    	return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	ImageView imageView;
	    	
	    	// New views are set up once; recycled views only get their bitmap replaced.
	    	if (convertView == null)
	    	{
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(cardWidth, cardHeight));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setPadding(8, 8, 8, 8);
			}
			else
			{
				imageView = (ImageView)convertView;
			}
	    	
	    	// A new bitmap is cut on every call, recycled views included.
	    	final Bitmap bitmap = Bitmap.createBitmap(cardSheet, position * cardWidth, 0, cardWidth, cardHeight);
	    	
	    	imageView.setImageBitmap(bitmap);
	    	
	    	return imageView;
	    }
	    
	    
	}

	Bitmap cardSheet;
	Activity activity;
	int cardWidth;
	int cardHeight;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        activity = this;
        
        Intent intent = getIntent();
        
        // Falls back to R.drawable.back and a 60x80 cell when the extras are absent.
        int cardsetId = intent.getIntExtra("CARDSET", R.drawable.back);

        cardSheet = ((BitmapDrawable)getResources().getDrawable(cardsetId)).getBitmap();
        
        cardWidth = intent.getIntExtra("CARD_WIDTH", 60);
        cardHeight = intent.getIntExtra("CARD_HEIGHT", 80);

        final String prefix = intent.getStringExtra("PREFIX");
        
        setContentView(R.layout.grid);
        GridView gridview = (GridView) findViewById(R.id.grid);
        gridview.setAdapter(new CardImageAdapter(this));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	// Nothing is saved when no prefix was passed; the activity closes either way.
            	if (prefix != null)
            	{
                	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                	
                    editor.putInt(prefix + "backIndex", position);
                    
            		editor.commit();
            	}
            	
            	finish();
            }
        });
        
        gridview.setSelection(PreferenceManager.getDefaultSharedPreferences(this).getInt(prefix + "backIndex", 0));
     }
}
