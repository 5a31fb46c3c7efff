/*
 * Receives remove taps from an ImagesAdapter along with the position.
 */
package com.welreria.library.view;

public interface ImagesListener
{
    void onRemoveClick(ImagesAdapter adapter, int position);
}
