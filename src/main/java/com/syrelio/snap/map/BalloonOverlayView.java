/*
 * Map balloon view: a padded FrameLayout holding a LinearLayout into which
 * R.layout.balloon_overlay is inflated, showing an item's title and snippet and passing taps on
 * its next image to an optional listener. The constructor builds the views through setupView,
 * which keeps the two text views that setData later fills through setBalloonData. The inflated
 * layout must therefore contain the title, snippet and next-image ids, or the casts and click
 * setup fail during construction.
 */
package com.syrelio.snap.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.syrelio.snap.R;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout
{
	private LinearLayout layout;
	private TextView title;
	private TextView snippet;

	/**
	 * Null until set; while null, taps on the next image are ignored.
	 */
	private OnItemSelectedListener onItemSelectedListener;

	public BalloonOverlayView(
			Context context,
			int balloonBottomOffset) {
		super(context);

		// Padding is in raw pixels; the bottom value raises the content by the given offset.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(View.VISIBLE);

		// A subclass that overrides setupView has it run inside this constructor, before the
		// subclass's own field initializers.
		setupView(context, layout);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	protected void setupView(Context context, final ViewGroup parent) {
		LayoutInflater inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the views to parent and returns parent, so the
		// lookups below search the whole layout.
		View v = inflater.inflate(R.layout.balloon_overlay, parent);

		title = (TextView)v.findViewById(R.id.balloon_item_title);
		snippet = (TextView)v.findViewById(R.id.balloon_item_snippet);

		ImageView img = (ImageView) v.findViewById(R.id.iv_balloon_next);
		img.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onItemSelectedListener != null)
				{
					onItemSelectedListener.onItemSelected();
				}
			}
		});
	}

	public void setData(Item item) {
		layout.setVisibility(View.VISIBLE);
		setBalloonData(item, layout);
	}

	 /**
	  * Each text view is set in both branches, so a reused balloon never keeps the previous item's
	  * title or snippet; INVISIBLE, unlike GONE, still takes layout space.
	  */
	 protected void setBalloonData(Item item, ViewGroup parent) {
		 	if (item.getTitle() != null) {
				title.setVisibility(View.VISIBLE);
				title.setText(item.getTitle());
			}
			else
			{
				title.setText("");
				title.setVisibility(View.INVISIBLE);
			}
		 	if (item.getSnippet() != null) {
				snippet.setVisibility(View.VISIBLE);
				snippet.setText(item.getSnippet());
			}
			else
			{
				snippet.setText("");
				snippet.setVisibility(View.INVISIBLE);
			}
	 }

	 public interface OnItemSelectedListener
	 {
		 public void onItemSelected();
	 }

	public OnItemSelectedListener getOnItemSelectedListener()
	{
		return onItemSelectedListener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener)
	{
		this.onItemSelectedListener = onItemSelectedListener;
	}
}
