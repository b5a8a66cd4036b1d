package com.torvovik.widget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 心电图视图更新方式
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ECGAnimationType {
    /** 清屏滚动 */
    int CLEAR_SCREEN = 1;
    /** 覆盖式 */
    int COVER = 1 << 1;
}
