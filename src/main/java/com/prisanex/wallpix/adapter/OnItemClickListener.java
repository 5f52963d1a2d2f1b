/*
 * Callback the adapters' view holders use to forward row taps with positions.
 */
package com.prisanex.wallpix.adapter;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View view, int position);
}
