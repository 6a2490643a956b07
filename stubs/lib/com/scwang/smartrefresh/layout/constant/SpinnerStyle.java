// Stand-in for SmartRefreshLayout 1.x (not served here): how a footer appears while pulled.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Translate, Scale
}
