package com.obvifen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvotix.sdk.constants.NorvoTixConstant;
import com.obvifen.event.MeasureEvent;
import com.obvifen.ui.component.LienBaseApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * Gives the shared title bar and main buttons the colours of NorvoTixConstant.TITLE_TYPE, and
 * carries the title-bar events of the screens.
 */
public class TitleBarUtils {

    /**
     * Read at each call, so a change of TITLE_TYPE shows at the next setup.
     */
    private static boolean blueTitle() {
        return NorvoTixConstant.TITLE_TYPE == NorvoTixConstant.TITLE_BLUEBG_WHITETEXT;
    }

    public static void setupTitleBar(View titleLayout, ImageView left, TextView title) {
        // For bars without a right-hand text.
        setupTitleBar(titleLayout, left, title, null);
    }

    /**
     * Any view may be null and is then left alone.
     */
    public static void setupTitleBar(View titleLayout, ImageView left, TextView title, TextView right) {
        // Color.parseColor throws IllegalArgumentException for colour text it can't read.
        int background = blueTitle() ? Color.parseColor(NorvoTixConstant.TITLE_BG_COLOR) : Color.WHITE;
        int text = blueTitle() ? Color.parseColor(NorvoTixConstant.TITLE_CENTER_TXT_COLOR) : Color.BLACK;
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(background);
        }
        if (left != null) {
            // Back icon to match the background: white on the title colour, black on white.
            left.setImageResource(blueTitle() ? NorvoTixConstant.TITLE_BLUE_BG_BACK_RES_WHITE
                    : NorvoTixConstant.TITLE_WHITE_BG_BACK_RES_BLACK);
        }
        if (title != null) {
            title.setTextColor(text);
        }
        if (right != null) {
            right.setTextColor(text);
        }
    }

    /** The main button of a screen: title colour behind white text. */
    public static void styleButton(Button button) {
        // Tinting recolours the button's background drawable but keeps it.
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(NorvoTixConstant.TITLE_BG_COLOR)));
        // Uses the white text constant, not the centre text colour used by setupTitleBar.
        button.setTextColor(Color.parseColor(NorvoTixConstant.TITLE_CENTER_TXT_COLOR_WHITE));
    }

    /** Tells the screens which page to show next (MeasureEvent): 1 after the main button, 3 after back. */
    public static void reportEvent(Context context, int page) {
        // Posted on the default EventBus; its subscribers get the page number.
        EventBus.getDefault().post(new MeasureEvent(page));
    }

    /** Tells the receivers of the test state that a record's measurement has been closed. */
    public static void notifyRecordClosed(int ecgId) {
        // The record id goes under the state key to every receiver of this action.
        Intent intent = new Intent(com.obvifen.ble2.UploadState.ACTION_TEST_STATE);
        intent.putExtra(com.obvifen.ble2.UploadState.EXTRA_DATA_KEY, ecgId);
        LienBaseApplication.getApplicationContext().sendBroadcast(intent);
    }
}
