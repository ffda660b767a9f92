/*
 * Stand-in for the ad banner. Ad services are not rebuilt here: this places an empty view of its
 * own where the banner goes and shows nothing else.
 */
package eu.cyvevan.matyibase;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class MAD extends View {

	public MAD(Activity p_activity, int p_adUnitIdStringRes, ViewGroup p_parent, int p_index,
			ViewGroup.LayoutParams p_layoutParams, int p_bgColor) {
		super(p_activity);
		p_parent.addView(this, p_index, p_layoutParams);
	}

	// takes no room but its padding, and draws nothing
	@Override
	protected void onMeasure(int p_widthSpec, int p_heightSpec) {
		setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
	}

	public void refreshAd() {
	}

	public void onDestroy() {
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
	}
}
