/*
 * Placeholder shown when a list is empty. The constructor inflates view_empty into this
 * RelativeLayout and keeps its icon, title, hint and button. The setContext overloads fill these
 * from resource ids and hide the parts each overload does not use.
 */
package com.synodor.library.view.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synodor.library.R;

/**
 *  空视图
 */

public class EmptyView extends RelativeLayout {

	private ImageView emptyIcon;
	private TextView emptyTitle;
	private TextView emptyHint;
	private Button emptyButton;

	public EmptyView(Context context) {
		this(context, null);
	}

	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_empty, this);
		emptyIcon = (ImageView) findViewById(R.id.emptyIcon);
		emptyTitle = (TextView) findViewById(R.id.emptyTitle);
		emptyHint = (TextView) findViewById(R.id.emptyHint);
		emptyButton = (Button) findViewById(R.id.emptyButton);
	}

	/**
	 * Title only: the icon, hint and button are set GONE, so the title stands alone.
	 */
	public void setContext(int title) {
		emptyIcon.setVisibility(GONE);
		emptyTitle.setText(title);
		emptyHint.setVisibility(GONE);
		emptyButton.setVisibility(GONE);
	}

	public void setContext(int icon, int title, int hint) {
		emptyIcon.setImageResource(icon);
		emptyTitle.setText(title);
		emptyHint.setText(hint);
		emptyButton.setVisibility(GONE);
	}

	/**
	 * The only overload that shows the button and wires its click listener.
	 */
	public void setContext(int icon, int title, int hint, int button, View.OnClickListener listener) {
		emptyIcon.setImageResource(icon);
		emptyTitle.setText(title);
		emptyHint.setText(hint);
		emptyButton.setVisibility(VISIBLE);
		emptyButton.setText(button);
		emptyButton.setOnClickListener(listener);
	}

	/**
	 * True maps to VISIBLE and false to GONE, so a hidden empty view takes no layout space.
	 */
	public void setVisibility(boolean isVisibility) {
		setVisibility(isVisibility ? VISIBLE : GONE);
	}
}
