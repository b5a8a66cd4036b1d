/*
 * Abstract base for measurement fragments that adds dialogs and settings shortcuts on top of
 * NorvoTixBaseFragment. It can check the GPS provider and show a dialog that leads to the system
 * location settings. It can also show a permission dialog that opens this app's details page.
 * Subclasses supply startTimer, stopTimer and resetUI, which stopTest calls in a fixed order. The
 * fragment keeps references to its activity and to its parent NorvoTixHomeFragment, both set in
 * onResume.
 */
package com.norvotix.sdk.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obvifen.R;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BottomDialog;

public abstract class NorvoTixBaseTestFragment extends NorvoTixBaseFragment {
    public static final String TAG = "BaseTestFragment" ;
    public static final int REQUEST_OPEN_GPS = 4 ;

    public static final int SLEEP_QUALITY_REQUEST_CODE = 1 ;
    public Activity activity ;
    public NorvoTixHomeFragment homeFragment ;

    /**
     * When GPS is off, shows a bottom dialog whose confirm button opens the system location settings
     * page. Cancel only dismisses it.
     */
    public void checkGPSState() {
        // Does nothing when GPS is on. Otherwise the dialog is created and shown on each call,
        // with no check for a dialog already open.
        if (!isGPSEnable()) {
            BottomDialog gpsDialog = new BottomDialog.Builder(getActivity())
                    .setTitle(R.string.remind)
                    .setTipMessage(R.string.open_gps_dialog_msg)
                    .setConfirmClickListener(R.string.set_button_text, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) ;
                        }
                    })
                    .setCancelClickListener(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .create();
            gpsDialog.show() ;

        }
    }

    /**
     * Only the GPS provider is checked, so a device using network-based location alone still
     * counts as disabled. The LocationManager comes from the application context rather than the
     * fragment's activity.
     */
    public boolean isGPSEnable() {
        // 判断gps是否开启
        LocationManager locationManager = (LocationManager)
                LienBaseApplication.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(TAG, "GPS 开？" + result);
        return result;
    }

    public abstract void startTimer() ;
    public abstract void stopTimer() ;

    /**
     * Opens the system details page for this app, built from a "package:" URI of the host
     * activity's package. getActivity() must not be null, so the fragment has to be attached.
     */
    final void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        startActivity(intent);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLazyLoad() {
        Log.i(TAG, "测量模块onLazyLoad");
    }

    @Override
    public void initEvent() {

    }

    /**
     * The default start does nothing; subclasses can override it.
     */
    public void startTest()
    {

    }

    public abstract void resetUI() ;

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {

        return null;
    }

    /**
     * Cancel only dismisses the dialog. Confirm opens the same app-details settings page that
     * startAppSettings opens.
     */
    public void showTipsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.remind_str))
                .setMessage(getResources().getString(R.string.need_authority))
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })

                .setPositiveButton(getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri packageURI = Uri.parse("package:"
                                        + getActivity().getPackageName());
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        packageURI);
                                startActivity(intent);
                            }
                        }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // activity and homeFragment are filled only from onResume onward. Before that they are
        // null, and homeFragment requires the parent fragment to be a NorvoTixHomeFragment
        // or the cast throws.
        activity = getActivity();
        homeFragment = (NorvoTixHomeFragment) getParentFragment();
    }

    /**
     * Clears the application-wide lock first, then stops the subclass timer, then resets its UI.
     */
    public void stopTest() {
        LienBaseApplication.getInstance().setLock(false);
        stopTimer();
        resetUI() ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
