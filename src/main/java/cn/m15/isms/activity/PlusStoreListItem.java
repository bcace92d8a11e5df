/*
 * Builds one store list row by inflating plus_list_item into this RelativeLayout and caching its
 * child views. The button's tag is the row itself and setOnClickListener is routed to that button,
 * so a click handler that receives the button can recover the row and the entry fields it carries.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m15.isms.R;

public class PlusStoreListItem extends RelativeLayout {

	private LayoutInflater inflater;

	ImageView iconView;
	TextView titleView;
	TextView detailView;
	Button actionButton;
	ProgressBar progressBar;

	// other parameter
	String name;
	String packageName;

	long fileSize;
	int status;
	String version;
	String detailText;
	String author;
	String iconUrl;
	String previewPicLeft;
	String previewPicRight;
	String downloadUrl;
	int position;
	long id;
	String versionCode;

	public PlusStoreListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	public PlusStoreListItem(Context context) {
		super(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initViews();
	}

	private void initViews() {
		// attachToRoot is true, so the layout's views become children of this row and the returned
		// view is this row itself.
		View view = inflater.inflate(R.layout.plus_list_item, this, true);

		iconView = (ImageView) view.findViewById(R.id.plus_store_item_icon);
		titleView = (TextView) view.findViewById(R.id.plus_store_item_title);
		detailView = (TextView) view.findViewById(R.id.plus_store_item_detail);
		actionButton = (Button) view.findViewById(R.id.plus_store_item_btn);
		progressBar = (ProgressBar) view
				.findViewById(R.id.plus_store_item_progressBar);

		actionButton.setTag(this);

	}

	/**
	 * Only the button gets the listener, so touches elsewhere on the row stay with the ListView's
	 * item click.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		actionButton.setOnClickListener(l);
	}
}
