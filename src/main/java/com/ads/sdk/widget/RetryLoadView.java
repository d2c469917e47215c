/*
 * Builds a full-size panel in code with a notice text near the top and a gradient retry button
 * pinned to the bottom center. A click on the button is passed to the VideoPlayerCallback
 * registered through setOnVideoViewListener. The notice text is set later through setNoticeText.
 * Sizes are converted from dp to pixels with the context's display metrics.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ads.sdk.video.VideoPlayerCallback;

public class RetryLoadView extends RelativeLayout {
	Context context;
	VideoPlayerCallback videoViewListener;

	private TextView noticeView;
	/**
	 * Fixed view id, so the notice text's layout rule can refer to the retry button.
	 */
	final int BUTTON_ID = 5638;

	public RetryLoadView(Context context) {
		super(context);
		this.context = context;
		// The notice is added before the button even though its rule names BUTTON_ID;
		// RelativeLayout resolves such rules at layout time, when both children exist.
		setupLayout();
		addNoticeText();
		addRetryButton();
	}

	private void setupLayout() {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		setBackgroundColor(Color.parseColor("#CBCBDA"));
	}

	private void addRetryButton() {
		int[] colors = new int[] { Color.parseColor("#E02926"), Color.parseColor("#C81C1F") };

		Button retry = new Button(context);
		retry.setText("重试");
		retry.setId(BUTTON_ID);
		retry.setTextSize(16f);
		retry.setTextColor(Color.WHITE);
		applyGradient(retry, colors);
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks before a listener is registered, or after it is set to null, are ignored.
				if (videoViewListener != null) {
					videoViewListener.onRetry();
				}
			}
		});

		LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(40));
		retryLp.bottomMargin = dpToPx(20);
		retry.setLayoutParams(retryLp);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Anchored to the bottom edge and centered, 30dp above the bottom.
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		lp.bottomMargin = dpToPx(30);
		addView(retry, lp);
	}

	private void addNoticeText() {
		int textColor = Color.parseColor("#646472");
		noticeView = new TextView(context);
		noticeView.setTextSize(18f);
		noticeView.setTextColor(textColor);
		noticeView.setEms(11);
		noticeView.setLineSpacing(0f, 1.5f);
		noticeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		int padding = dpToPx(4);
		noticeView.setPadding(padding, padding, padding, padding);
		ViewGroup.LayoutParams noticeLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		noticeView.setLayoutParams(noticeLp);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = dpToPx(30);
		lp.bottomMargin = dpToPx(20);
		// Aligns the notice with the button's top and the parent's top; with the 30dp top margin,
		// this keeps it near the top of the panel.
		lp.addRule(ALIGN_TOP, BUTTON_ID);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(CENTER_HORIZONTAL);
		addView(noticeView, lp);
	}

	/**
	 * Gives the button a top-to-bottom linear gradient from the given colors, rounded corners with
	 * a 10px radius, and 40dp side padding. setBackground needs API 16, so older versions fall
	 * back to the deprecated setBackgroundDrawable. Exceptions are caught and not rethrown.
	 */
	@SuppressWarnings("deprecation")
	public void applyGradient(Button btn, int[] gradientColor) {
		try {
			float radius = 10;
			float[] radii = { radius, radius, radius, radius, radius, radius, radius, radius };
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColor);
			gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			gd.setCornerRadii(radii);
			btn.setPadding(dpToPx(40), 0, dpToPx(40), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				btn.setBackground(gd);
			} else {
				btn.setBackgroundDrawable(gd);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Converts dp to pixels and truncates the result; for example, 30dp at density 2.0 gives 60px.
	 */
	private int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public void setOnVideoViewListener(VideoPlayerCallback listener) {
		videoViewListener = listener;
	}

	public void setNoticeText(String text) {
		// noticeView is created in the constructor, so this check only matters if the field is
		// cleared later.
		if (noticeView != null) {
			noticeView.setText(text);
		}
	}

}
