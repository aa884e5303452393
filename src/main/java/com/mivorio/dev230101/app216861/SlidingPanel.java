/*
 * A LinearLayout that, when inflated from XML, reads an animation duration attribute and loads a
 * fade animation, and offers a listener that hides the panel once an animation it is attached to
 * ends. A nested saved-state type carries a single int through a Parcel after the superclass
 * state.
 */
package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int _duration = 300;
	private boolean _isExpanded = false;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the attribute the duration stays at 300.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		_duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// The TypedArray must be recycled once read, so both reads happen before this call.
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Field initializers run after super() but before the rest of the constructor body, so this
	 * null is set first and the animation loaded in the constructor replaces it.
	 */
	private Animation fadeAnimation = null;

	// Hides the panel once the animation has finished
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation anim) {
			// GONE also gives up the panel's layout space, unlike INVISIBLE.
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation anim) {}

		@Override
		public final void onAnimationStart(Animation anim) {}
	};

	static class SavedState extends BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			// The superclass state is read before the int, the same order writeToParcel writes
			// them; changing one order without the other mixes up the values.
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
