// Stand-in for SmartRefreshLayout 1.x (not served here): builds the default header of every layout.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

public interface DefaultRefreshHeaderCreator {
    RefreshInternal createRefreshHeader(Context context, RefreshLayout layout);
}
