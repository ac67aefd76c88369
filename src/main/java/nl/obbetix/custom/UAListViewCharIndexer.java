/*
 * Vertical column of large black letters, with one TextView for each string of the given sorted
 * set, added in set order. init stores the strings and the list and builds the children. A click
 * on a letter only logs its index.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TreeSet;

import nl.obbetix.logging.UALogger;

public class UAListViewCharIndexer extends LinearLayout {
	
	private static final String TAG = UAListViewCharIndexer.class.getName();
	
	private Context context;
	private TreeSet<String> characters;
	private ListView list;

	public UAListViewCharIndexer(Context context) {
		this(context, null);
	}
	
	public UAListViewCharIndexer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public UAListViewCharIndexer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setOrientation(VERTICAL);
	}
	
	public void init(TreeSet<String> characters, ListView list) {
		this.characters = characters;
		this.list = list;
		
		initChildren();
	}
	
	private void initChildren() {
		UALogger.log(TAG, "indexer items: " + getCount());
		// A null or empty set adds no children.
		if (getCount() > 0) {
			int index = 0;
			// TreeSet iterates in ascending order, so {"C","A","B"} yields A at index 0, B at 1
			// and C at 2. That index is stored as the view's tag.
			for (final String s : characters) {
				final int i = index;
				TextView charView = new TextView(context);
				
				charView.setText(s);
				charView.setTextColor(Color.BLACK);
				charView.setTag(i);
				// The size is in scale-independent pixels, as TextView.setTextSize(float) uses sp.
				charView.setTextSize(28);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT);
				charView.setLayoutParams(params);
				
				charView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						UALogger.log(TAG, "View clicked position: " + i);
					}
				});
				
				addView(charView);
				index++;
			}
		}
	}
	
	private int getCount() {
		// Returns zero while init has not supplied a set.
		return (characters != null ? characters.size() : 0);
	}
	
}
