/*
 * Callback that hands a row's clicked view and adapter position to the adapter.
 */
package com.prisanex.wallpix.adapter2;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
