/*
 * Converts received samples, given as bytes, a point array or a two-dimensional array, into a
 * DataProvider, rebuilds recorded bytes from it, and switches or applies a filter; implementations
 * are Parcelable.
 */
package com.torvovik.device;

import android.os.Parcelable;

import androidx.annotation.NonNull;

interface IConverter extends Parcelable{

    void convert(@NonNull DataProvider dataProvider, @NonNull byte[] bytes, int mode, boolean keepData);

    void convert(@NonNull DataProvider dataProvider, @NonNull int[] arr, int mode, boolean keepData);

    void convert(@NonNull DataProvider dataProvider, @NonNull int[][] arr, int mode, boolean keepData);

    byte[] getRecordData(DataProvider dataProvider);

    void openFilter(boolean isOpen);

    int[] ecgFragmentFilter(int[] arr);
}
