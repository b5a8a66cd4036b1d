/*
 * Turns notification packets from a blood-oxygen device into posts on a DataProvider. convert
 * rejects packets of two bytes or fewer, and parserData routes the rest by the type byte at index
 * 1. Type 0x02 packets refresh the vital-sign object held in mBloodOxygenData. Type 0x03 packets
 * carry waveform points, which are forwarded at once and also buffered into 50-byte blocks. A
 * block is posted with that vital-sign object only once a 0x02 packet has been seen, so the two
 * packet types share state through that field.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.device.data.BloodOxygenData;

import java.util.Arrays;

/**
 * Blood Oxygen converter.
 */

public class BloodOxygenKSConverter extends SampleConverter {

    /**
     * Accumulates waveform points between block posts; only the first pointsNum bytes hold points.
     */
    private byte[] mBloodOxyPoints = new byte[50];
    /**
     * Number of points currently stored at the start of mBloodOxyPoints.
     */
    private int pointsNum;
    /**
     * Latest vital-sign reading from a 0x02 packet, reused as the carrier for every posted
     * 50-point block; null until the first such packet.
     */
    BloodOxygenData mBloodOxygenData;
    /**
     * Copy of the last accepted 0x03 packet, compared against each new one to drop exact repeats.
     */
    private byte[] mBakBytes;

    public BloodOxygenKSConverter() {
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] ints, int i, boolean flag) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] ints, int i, boolean flag) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] datas, int i, boolean flag) {
        // At least three bytes are needed because the type byte sits at index 1 and 0x03 points
        // begin at index 3.
        if (2 >= datas.length)
            return;
        parserData(dataProvider, datas);
    }


    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // Nothing is kept for recording, so an empty array is returned.
        return new byte[0];
    }

    private void parserData(DataProvider dataProvider, byte[] datas) {
        // Byte 1 selects the packet type; any other value is ignored without a post.
        switch (datas[1]) {
            case 0x02:
                parserPhySign(dataProvider, datas);
                break;
            case 0x03:
                parserBloodO(dataProvider, datas);
                break;
        }
    }

    private void parserBloodO(DataProvider dataProvider, byte[] datas) {
        // Skip packets identical to the previous one
        if (mBakBytes == null) {
            // The packet is copied rather than referenced, so later changes to the caller's array
            // cannot affect the repeat check.
            mBakBytes = Arrays.copyOf(datas, datas.length);
        } else if (Arrays.equals(mBakBytes, datas)) {
            return;
        } else {
            mBakBytes = Arrays.copyOf(datas, datas.length);
        }
        test(datas);
        // Byte 0 minus 2 gives the number of points starting at index 3; for example, datas[0] = 7
        // yields 5 points at indexes 3 to 7. A count that is negative or runs past the array end
        // drops the packet.
        int pointCount = datas[0] - 2;
        if (pointCount < 0 || pointCount > datas.length - 3)
            return;
        byte[] points = new byte[pointCount];
        System.arraycopy(datas, 3, points, 0, points.length);
        // Collect points until a full block of 50 can be posted; the overflow is kept for the next block
        if (pointsNum + points.length >= 50) {
            // Worked case: with 45 points buffered and 8 arriving, the block takes the 45 plus the
            // first 5 new points. The buffer is cleared, the last 3 points move to its start, and
            // pointsNum becomes 3.
            byte[] data = new byte[50];
            System.arraycopy(mBloodOxyPoints, 0, data, 0, pointsNum);
            Arrays.fill(mBloodOxyPoints, (byte) 0);
            if (pointsNum != 50) {
                System.arraycopy(points, 0, data, pointsNum, 50 - pointsNum);
                System.arraycopy(points, 50 - pointsNum, mBloodOxyPoints, 0, pointsNum + points.length - 50);
                pointsNum = pointsNum + points.length - 50;
            }

            // Until a 0x02 packet has created mBloodOxygenData, full blocks are assembled but not
            // posted.
            if (mBloodOxygenData != null) {
                mBloodOxygenData.setData(data);
                dataProvider.postBloodOxygenData(mBloodOxygenData);
            }
        } else {
            System.arraycopy(points, 0, mBloodOxyPoints, pointsNum, points.length);
            pointsNum = pointsNum + points.length;

        }
        // Every accepted 0x03 packet also posts its own points right away, whether or not a block
        // was completed.
        dataProvider.postBloodOxygenData(points,null);
    }

    private void parserPhySign(DataProvider dataProvider, byte[] datas) {
        // Eight bytes are required because the fields run from index 0 to index 7; only indexes 3
        // to 5 are stored.
        if (datas.length < 8)
            return;
        byte frameHead = datas[0];
        byte type = datas[1];
        byte tag = datas[2];
        byte bloodOxygen = datas[3];
        byte pvi = datas[4];
        byte pi = datas[5];
        byte quality = datas[6];
        byte chechsum = datas[7];
        // A new object is made for each 0x02 packet, so an object already posted with a block
        // keeps its own reading.
        mBloodOxygenData = new BloodOxygenData();
        mBloodOxygenData.setBloodOxygen(bloodOxygen);
        // PI arrives in tenths, so a byte of 25 becomes 2.5.
        mBloodOxygenData.setPi(pi / 10.0f);
        // Byte 4, held in pvi, is what is stored as the pulse rate.
        mBloodOxygenData.setPulseRate(pvi);
    }

    private void test(byte[] datas) {
        if (datas.length <= 2)
            return;
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (byte i : datas) {
            sb.append(i);
            sb.append(" ");
        }
        sb.append("]");
        switch (datas[1]) {
            case 0x02:
                break;
            case 0x03:
                break;
        }
    }
    /*-------------------Parcel--------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These fields are written in the order the Parcel constructor reads them;
        // mBloodOxygenData is not written.
        dest.writeInt(this.pointsNum);
        dest.writeByteArray(this.mBloodOxyPoints);
        dest.writeByteArray(this.mBakBytes);
    }

    protected BloodOxygenKSConverter(Parcel in) {
        this.pointsNum = in.readInt();
        this.mBloodOxyPoints = in.createByteArray();
        this.mBakBytes = in.createByteArray();
    }

    public static final Parcelable.Creator<BloodOxygenKSConverter> CREATOR = new Parcelable.Creator<BloodOxygenKSConverter>() {
        @Override
        public BloodOxygenKSConverter createFromParcel(Parcel source) {
            return new BloodOxygenKSConverter(source);
        }

        @Override
        public BloodOxygenKSConverter[] newArray(int size) {
            return new BloodOxygenKSConverter[size];
        }
    };
}
