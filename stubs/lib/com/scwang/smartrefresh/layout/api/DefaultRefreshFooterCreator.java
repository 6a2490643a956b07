// Stand-in for SmartRefreshLayout 1.x (not served here): builds the default footer of every layout.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

public interface DefaultRefreshFooterCreator {
    RefreshInternal createRefreshFooter(Context context, RefreshLayout layout);
}
