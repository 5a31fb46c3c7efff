/*
 * Callbacks SearchText fires for taps, focus loss, back key, item choice and clearing.
 */
package com.welreria.library.view;

import android.view.View;

public interface SearchTextListener {

	public void onClick(View view);
	public void onLostFocus(View view);
	public void onBackClick(View view);
	public void OnItemSelected(View view, int index);
	public void onClearClick (View view);
}
