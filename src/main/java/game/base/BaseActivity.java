/*
 * Gives each game activity one setup hook that runs as part of every creation.
 */
package game.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the game's activities: each one sets itself up in init(), once it is created.
 */
public abstract class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so setup can already set content. It runs again on every
		// recreation.
		init();
	}

	protected abstract void init();
}
