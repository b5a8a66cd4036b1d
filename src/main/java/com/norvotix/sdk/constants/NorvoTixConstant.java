/*
 * Holds compile-time settings for the SDK: title bar colors, the style code the title uses, the
 * run-environment switch, the back-icon drawable, and the source tag and default password that the
 * login service applies.
 */
package com.norvotix.sdk.constants;

import androidx.annotation.DrawableRes;

import com.obvifen.R;

public class NorvoTixConstant {

    /**最外侧（title左右）背景颜色*/
    public static final String TITLE_BG_COLOR = "#008dec";

    /**中间文字颜色(灰度白)*/
    public static final String TITLE_CENTER_TXT_COLOR = "#ffffff";

    public static final int TITLE_BLUEBG_WHITETEXT = 100001;
    public static final int TITLE_WHITEBG_BLACKTEXT = 100002;
    /**
     * Selects the white-background style; both style codes are plain int tags, so switching style
     * means pointing this at the other constant.
     */
    public static final int TITLE_TYPE = TITLE_WHITEBG_BLACKTEXT;
    /**区分运行环境*/
    public static final int LIEN_SDK_TYPE = 1;
    /**是否为自身演示环境*/
    public static final Boolean LIEN_SELF_DEMO = false;

    @DrawableRes
    public final static int TITLE_BLUE_BG_BACK_RES_WHITE = R.mipmap.cancel_img;//箭头颜色为灰度白

    /**
     * Reuses the drawable of the blue-background icon, so both title styles show the same back
     * image.
     */
    @DrawableRes
    public final static int TITLE_WHITE_BG_BACK_RES_BLACK = TITLE_BLUE_BG_BACK_RES_WHITE;

    public static final String USER_INFO_SOURCE = "ANDROIDSDK";//用户信息来源
    public static final String TITLE_CENTER_TXT_COLOR_WHITE = "#ffffff";//标题颜色为白色

    public static final String USER_INFO_PWD = "123456";//默认密码

}
