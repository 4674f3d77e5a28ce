/*
 * Holds the running game activity in a static field, for code that has no Context of its own.
 */
package cclua;

import android.widget.FrameLayout;

import game.base.BaseActivity;

/**
 * The game's main activity and its start. The engine draws the game into its content; Java code
 * that Lua calls reaches the running instance through getContext().
 */
public class AppContext extends BaseActivity {

	private static AppContext context;

	public static AppContext getContext() {
		return context;
	}

	@Override
	protected void init() {
		context = this;
		setContentView(new FrameLayout(this));
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the field, so only this instance's own entry
		// is cleared.
		if (context == this) {
			context = null;
		}
		super.onDestroy();
	}
}
