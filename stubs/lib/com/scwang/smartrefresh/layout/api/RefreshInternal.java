// Stand-in for SmartRefreshLayout 1.x (not served here): what the layout needs from a header or footer.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshInternal {
    View getView();

    void setPrimaryColors(int... colors);
}
