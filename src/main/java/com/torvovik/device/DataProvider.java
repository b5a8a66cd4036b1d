/*
 * Holds one device's measurement state: raw byte chunks, point arrays and numbered parts, each
 * grouped by an integer mode, plus one optional record buffer. Incoming points are stored unless
 * the caller passes save as false, and are then forwarded value by value to the point listener.
 * The post methods pass device events to the listener of the matching kind and do nothing when
 * that listener is null. The getters hand out the live collections, so readers see later additions
 * and see clearData empty them in place. The constructor is package-private, and
 * DataProviderManager hands out one instance per device hash code.
 */
package com.torvovik.device;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvovik.device.callback.BloodOxygenListener;
import com.torvovik.device.callback.BloodPressureListener;
import com.torvovik.device.callback.BloodSugarListener;
import com.torvovik.device.callback.BodyFatScaleListener;
import com.torvovik.device.callback.DataPartTwoListener;
import com.torvovik.device.callback.OfflineECGListener;
import com.torvovik.device.callback.OnAddPointListener;
import com.torvovik.device.data.BloodOxygenData;
import com.torvovik.device.data.BloodPressureData;
import com.torvovik.device.data.BloodPressureError;
import com.torvovik.device.data.BloodSugarData;

import java.util.ArrayList;
import java.util.List;

public class DataProvider {
    /**
     * Initial capacity for each new per-mode list, so long recordings grow without repeated
     * resizing; it is not a limit, and lists can grow past it.
     */
    private final int LIST_SIZE = 150000;
    /**
     * Point arrays per mode, in arrival order; each element is the array as passed in, or a
     * one-element array for a single saved point.
     */
    private final SparseArray<List<int[]>> points = new SparseArray<>();
    /**
     * Raw chunks per mode in arrival order; the arrays are stored by reference, not copied.
     */
    private final SparseArray<List<byte[]>> datas = new SparseArray<>();//第一块，第二块数据
    /**
     * Keyed by mode, then by part number; storing the same part number twice keeps only the later
     * array.
     */
    private final SparseArray<SparseArray<byte[]>> mDatasForPart = new SparseArray<>();//分块数据
    @Nullable
    private byte[] recordData;
    private OnAddPointListener mOnAddPointListener;
    private BodyFatScaleListener mBodyFatScaleListener;
    private BloodPressureListener mBloodPressureListener;
    private BloodSugarListener mBloodSugarListener;
    private BloodOxygenListener mBloodOxygenListener;
    private OfflineECGListener mOfflineECGListener;
    private DataPartTwoListener mDataPartTwoListener;

    DataProvider() {
    }

    /**
     * Appends the chunk to this mode's list, creating the list on first use; identical chunks are
     * kept as separate entries.
     */
    void addData(@NonNull byte[] ints, int mode) {
        List<byte[]> byteList = datas.get(mode);
        if (byteList == null) {
            byteList = new ArrayList<>(LIST_SIZE);
            datas.put(mode, byteList);
        }
        byteList.add(ints);
    }

    /**
     * Parts are addressed by number, so their arrival order does not matter, and a repeated part
     * number replaces the earlier bytes.
     */
    void addDataForPart(int part, @NonNull byte[] ints, int mode) {
        SparseArray<byte[]> sparseArray = mDatasForPart.get(mode);
        if (sparseArray == null) {
            sparseArray = new SparseArray<>();
            mDatasForPart.put(mode, sparseArray);
        }
        sparseArray.put(part, ints);
    }

    /**
     * Forwards one value to the point listener without storing it, because save is false here.
     */
    void addPoint(int point, int mode) {
        addPoints(point, mode, false);
    }

    /**
     * Stores the whole array as one list entry, then forwards each value.
     */
    void addPoints(@NonNull int[] points, int mode) {
        addPoints(points, mode, true);
    }

    /**
     * With save false nothing is stored, only forwarded. The listener is called once per element
     * in array order, after the array has been stored, so a listener reading getPoints already
     * sees it. An empty array is stored but triggers no callback.
     */
    void addPoints(@NonNull int[] points, int mode, boolean save) {
        List<int[]> intList;
        if (save) {
            intList = this.points.get(mode);
            if (intList == null) {
                intList = new ArrayList<>(LIST_SIZE);
                this.points.put(mode, intList);
            }
            intList.add(points);
        }
        if (mOnAddPointListener != null) {
            for (int point : points) {
                mOnAddPointListener.onAddPoint(point, mode);
            }
        }
    }

    /**
     * Wraps the value in a new one-element array so the stored list keeps a single element type.
     */
    void addPoints(int point, int mode, boolean save) {
        List<int[]> intList;
        if (save) {
            intList = this.points.get(mode);
            if (intList == null) {
                intList = new ArrayList<>(LIST_SIZE);
                this.points.put(mode, intList);
            }
            intList.add(new int[]{point});
        }
        if (mOnAddPointListener != null) {
            mOnAddPointListener.onAddPoint(point, mode);
        }
    }

    void addPoints(@NonNull int[][] points, int mode, boolean save) {
    }

    /**
     * Empties the collections in place rather than replacing them, so references taken from the
     * getters stay valid but become empty. Listeners are kept.
     */
    void clearData() {
        datas.clear();
        points.clear();
        recordData = null;
        mDatasForPart.clear();
    }

    /**
     * Clears five of the seven listeners; the body fat scale and offline ECG listeners remain set.
     */
    void clearListener() {
        mBloodOxygenListener = null;
        mOnAddPointListener = null;
        mDataPartTwoListener = null;
        mBloodPressureListener = null;
        mBloodSugarListener = null;
    }

    void postBodyFatScaleChecking() {
        if (mBodyFatScaleListener != null) {
            mBodyFatScaleListener.onChecking();
        }
    }

    void postBodyFatScaleResult(float weight) {
        if (mBodyFatScaleListener != null) {
            mBodyFatScaleListener.onResult(weight);
        }
    }

    void postOfflineEnd(long startTime, @Nullable byte[] data) {
        if (mOfflineECGListener != null) {
            mOfflineECGListener.onDataEnd(startTime, data);
        }
    }

    void postOfflineNumber(int count) {
        if (mOfflineECGListener != null) {
            mOfflineECGListener.onOfflineNumber(count);
        }
    }

    void postOfflineProgress(float progress) {
        if (mOfflineECGListener != null) {
            mOfflineECGListener.onDataProgress(progress);
        }
    }

    void postOfflineStart() {
        if (mOfflineECGListener != null) {
            mOfflineECGListener.onDataStart();
        }
    }

    void postDataPartTwoEnd(boolean choose) {
        if (mDataPartTwoListener != null) {
            mDataPartTwoListener.onDataEnd(choose);
        }
    }

    void postDataPartTwoProgress(float progress) {
        if (mDataPartTwoListener != null) {
            mDataPartTwoListener.onDataProgress(progress);
        }
    }

    void postDataPartTwoStart() {
        if (mDataPartTwoListener != null) {
            mDataPartTwoListener.onDataStart();
        }
    }

    /**
     * The listener receives lowPressure first and highPressure second, the reverse of this
     * method's parameter order.
     */
    void postBloodPressureBloodPressureChanged(int highPressure, int lowPressure) {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onBloodPressureChanged(lowPressure, highPressure);
        }
    }

    void postBloodPressureBloodPressureResult(BloodPressureData bloodPressureData) {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onBloodPressureResult(bloodPressureData);
        }
    }

    void postBloodPressureDeviceReady() {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onDeviceReady();
        }
    }

    void postBloodPressureDeviceRequestStart() {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onDeviceRequestStart();
        }
    }

    void postBloodPressureDeviceStart() {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onDeviceStart();
        }
    }

    void postBloodPressureDeviceStop() {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onDeviceStop();
        }
    }

    void postBloodPressureError(BloodPressureError errorType) {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onError(errorType);
        }
    }

    void postBloodSugarError(int errorCode) {
        if (mBloodSugarListener != null) {
            mBloodSugarListener.onError(errorCode);
        }
    }

    void postBloodSugarSuccess(BloodSugarData bloodSugarData) {
        if (mBloodSugarListener != null) {
            mBloodSugarListener.onSuccess(bloodSugarData);
        }
    }

    void setBloodOxygenListener(BloodOxygenListener bloodOxygenListener) {
        mBloodOxygenListener = bloodOxygenListener;
    }

    void setBloodPressureListener(BloodPressureListener bloodPressureListener) {
        mBloodPressureListener = bloodPressureListener;
    }

    void setBloodSugarListener(BloodSugarListener bloodSugarListener) {
        mBloodSugarListener = bloodSugarListener;
    }

    void setBodyFatScaleListener(BodyFatScaleListener bodyFatScaleListener) {
        mBodyFatScaleListener = bodyFatScaleListener;
    }

    void setOnAddPointListener(OnAddPointListener onAddPointListener) {
        mOnAddPointListener = onAddPointListener;
    }

    void setOfflineECGListener(OfflineECGListener offlineECGListener) {
        mOfflineECGListener = offlineECGListener;
    }

    void setDataPartTwoListener(DataPartTwoListener dataPartTwoListener) {
        mDataPartTwoListener = dataPartTwoListener;
    }

    void setRecordData(@Nullable byte[] recordData) {
        this.recordData = recordData;
    }

    /**
     * Returns the live map, not a copy; changes made through it alter this provider's state.
     */
    @NonNull
    SparseArray<List<int[]>> getPoints() {
        return points;
    }

    @NonNull
    SparseArray<List<byte[]>> getDatas() {
        return datas;
    }

    @NonNull
    SparseArray<SparseArray<byte[]>> getDatasForPart() {
        return mDatasForPart;
    }

    @Nullable
    byte[] getRecordData() {
        return recordData;
    }

    void postBloodOxygenData(BloodOxygenData bloodOxygenData) {
        if (mBloodOxygenListener != null) {
            mBloodOxygenListener.onBloodOxygenDataChanged(bloodOxygenData);
        }
    }

    /**
     * Forwards the two raw arrays as received, next to the parsed BloodOxygenData variant above.
     */
    void postBloodOxygenData(byte[] bloodOxygenData, byte[] bloodOxygenContent) {
        if (mBloodOxygenListener != null) {
            mBloodOxygenListener.onBloodOxygenDataChanged(bloodOxygenData, bloodOxygenContent);
        }
    }

}
