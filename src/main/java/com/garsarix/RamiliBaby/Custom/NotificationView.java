/*
 * Shows a horizontal banner with an icon in front of a text line; it starts hidden and hides again
 * when tapped. The overridden setVisibility plays the in or out animation loaded in init on each
 * real visibility change, and setText updates the label that init builds. In layout editor
 * previews init is skipped, so the animations and label stay null and the null checks skip those
 * calls.
 */
package com.garsarix.RamiliBaby.Custom;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsarix.RamiliBaby.R;

public class NotificationView extends LinearLayout {
	private Context _mContext;
	private TextView _mText;
	private Animation _mInAnimation, _mOutAnimation;

	public NotificationView(Context context) {
		super(context);

		this._mContext = context;

		if (!this.isInEditMode())
			init();
	}

	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this._mContext = context;

		if (!this.isInEditMode())
			init();
	}

	public NotificationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this._mContext = context;

		if (!this.isInEditMode())
			init();
	}

	private void init(){
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		_mInAnimation = AnimationUtils.loadAnimation(_mContext, R.anim.in_anim);
		_mOutAnimation = AnimationUtils.loadAnimation(_mContext, R.anim.out_anim);

		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


		Resources resources = _mContext.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		setBackgroundColor(resources.getColor(R.color.bg_btn_del));

		_mText = new TextView(_mContext);
		_mText.setTextColor(resources.getColor(R.color.text_title));
		// getDimension returns pixels and setTextSize takes scaled pixels, so the value is divided
		// by the density factor; for example, 32 px at 320 dpi becomes 32 / (320 / 160) = 16.
		_mText.setTextSize(resources.getDimension(R.dimen.text_size_main) / (metrics.densityDpi / 160f));
		addView(_mText, textViewParams);

		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageParams.rightMargin = (int)resources.getDimension(R.dimen.spacing_screen);

		ImageView image = new ImageView(_mContext);
		image.setImageResource(R.drawable.info_alert);
		// Index 0 puts the icon before the text already added, and its right margin spaces the two
		// apart.
		addView(image, 0, imageParams);

		// Starts hidden; if the view was visible until now, the overridden setVisibility also
		// plays the out animation here.
		setVisibility(GONE);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// INVISIBLE keeps the banner's space in the layout, unlike the GONE used at start.
				setVisibility(INVISIBLE);
			}
		});
	}


	@Override
	public void setVisibility(int visibility){

		if(getVisibility() != visibility) {
			if (visibility == VISIBLE) {
				if (_mInAnimation != null) {
					startAnimation(_mInAnimation);
				}
			} else if (visibility == INVISIBLE || visibility == GONE) {
				if (_mOutAnimation != null) {
					startAnimation(_mOutAnimation);
				}
			}
		}

		super.setVisibility(visibility);
	}

	public void setText(String text){
		if(_mText != null){
			_mText.setText(text);
		}
	}
}
