package com.obvifen.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BottomDialog;

/**
 * Base of the three test pages of HomeFragment (real-time, quick, offline). activity and
 * homeFragment are filled when the page resumes. stopTest releases the app-wide lock, stops the
 * page's timer and resets its UI.
 */
public abstract class BaseTestFragment extends BaseFragment {
    public static final String TAG = "BaseTestFragment";
    public static final int SLEEP_QUALITY_REQUEST_CODE = 1;

    /** Unfinished record handed over by HomeFragment before it calls start(). */
    public static EcgDataModel ecgDataModel;

    public Activity activity;
    /**
     * Null until the page first resumes.
     */
    public HomeFragment homeFragment;

    public abstract void startTimer();

    public abstract void stopTimer();

    public abstract void resetUI();

    public void startTest() {
    }

    /** Starts the page's test; HomeFragment calls it after handing over ecgDataModel. */
    public void start() {
        startTest();
    }

    public void stopTest() {
        // Releases the app-wide lock before stopping the timer and resetting the UI.
        LienBaseApplication.getInstance().setLock(false);
        stopTimer();
        resetUI();
    }

    @Override
    public void onResume() {
        // Set before super.onResume, which may call onLazyLoad, so that code can already use
        // activity and homeFragment.
        activity = getActivity();
        // Null when there is no parent fragment. A parent of another type throws
        // ClassCastException.
        homeFragment = (HomeFragment) getParentFragment();
        super.onResume();
    }

    /**
     * When GPS is off, a bottom dialog offers the system location settings page.
     */
    public void checkGPSState() {
        if (!isGPSEnable()) {
            // Both buttons take View listeners, so BottomDialog dismisses after each. Cancel only
            // closes the dialog.
            new BottomDialog.Builder(getActivity())
                    .setTitle(R.string.remind)
                    .setTipMessage(R.string.open_gps_dialog_msg)
                    .setConfirmClickListener(R.string.set_button_text, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setCancelClickListener(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Checks only the GPS provider.
     */
    public boolean isGPSEnable() {
        LocationManager locationManager = (LocationManager)
                LienBaseApplication.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location alone reads as off.
        boolean result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(TAG, "GPS on: " + result);
        return result;
    }

    /**
     * Explains that a permission is needed and offers this app's settings page, where it can be
     * granted.
     */
    public void showTipsDialog() {
        // The cancel button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.remind_str))
                .setMessage(getResources().getString(R.string.need_authority))
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                })
                .show();
    }

    final void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI picks this app's details page in the system settings.
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        startActivity(intent);
    }
}
