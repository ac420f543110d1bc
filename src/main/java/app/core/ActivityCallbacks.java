/*
 * Declares hooks named after Activity lifecycle, key, menu, search, context menu, navigation,
 * action mode and intent events, for an object that an activity forwards these events to. Several
 * take no event argument, such as onTouchEvent, onSaveState and onBackPressedFallback. The boolean
 * results let the implementer return a result for the event to the caller.
 */
package app.core;

import android.content.Intent;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface ActivityCallbacks {
	void onPostResume();
	boolean onKeyDown(int keyCode, KeyEvent event);
	boolean onKeyLongPress(int keyCode);
	boolean onKeyUp(int keyCode, KeyEvent event);
	void onRestart();
	void onSaveState();
	boolean onCreateOptionsMenu(Menu menu);
	boolean onPrepareOptionsMenu(Menu menu);
	boolean onOptionsItemSelected(MenuItem item);
	void onActivityResult(int requestCode, int resultCode, Intent intent);
	boolean onSearchRequested();
	boolean onSearch();
	void onCreateContextMenu(ContextMenu menu, View v);
	boolean onContextItemSelected(MenuItem item);
	void onDestroyView();
	void onNewIntent(Intent intent);
	boolean onUserInteraction();
	void onPause();
	boolean onTouchEvent();
	boolean onNavigateUp();
	boolean onSupportNavigateUp();
	void onActionModeStarted(ActionMode mode);
	void onStop();
	void onStart();
	boolean onBackPressedFallback();
	void onResume();
	void onDestroy();
	void startActivityFromIntent(Intent intent);
}
