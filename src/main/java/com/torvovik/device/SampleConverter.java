/*
 * Abstract converter base whose filter calls are no-ops, with filtering returning an empty array.
 */
package com.torvovik.device;

public abstract class SampleConverter implements IConverter{

    @Override
    public int[] ecgFragmentFilter(int[] arr) {

        return new int[0];
    }

    @Override
    public void openFilter(boolean isOpen) {

    }

}
