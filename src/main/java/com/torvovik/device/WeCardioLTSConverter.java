/*
 * Turns raw BLE notification packets from an LTS-type ECG device into stored per-part payloads and
 * plotted points, and on request into one interleaved recording buffer. convert dispatches on
 * part. Part 1 packets are stored and decoded into six points each, optionally through the filter.
 * Part 2 packets are stored only once a packet with index 0 has arrived. Part 3 packets accumulate
 * offline bytes until the end marker. The flags end, startPartTwo and offLineStart carry state
 * across calls, and getRecordData later merges parts 1 and 2 from the DataProvider and caches the
 * result there.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.Arrays;

class WeCardioLTSConverter implements IConverter {


    private final int POINTS_EACH_RECEIVED_OFFLINE = 2;

    /**
     * Used for real-time filtering of part-one points when filtering is on, and for
     * ecgFragmentFilter; it is parceled so its state survives a round trip.
     */
    private WeCardioLTSFilter mLTSFilter;


    public WeCardioLTSConverter() {

        mLTSFilter = new WeCardioLTSFilter();
    }

    /**
     * Set by openFilter; when true, part-one points go through mLTSFilter.rtFilter instead of
     * straight to dataProvider.addPoints.
     */
    private boolean filter;

    /**
     * Becomes true on the first part-two packet whose index is 0; until then every part-two packet
     * is dropped, so stored part-two data always begins at index 0.
     */
    private boolean startPartTwo;
    /**
     * Once the end marker arrives on part 1 or 2 this stays true and every later non-offline
     * packet is ignored; nothing in this class sets it back to false.
     */
    private boolean end;

    private boolean offLineStart;
    private float offLineSecond;
    /**
     * Compared byte for byte against 10-byte packets to detect the end of a live or offline
     * transfer.
     */
    private final byte[] END_SYMBOL = new byte[]{
            0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, (byte) 0xFE, (byte) 0xFF, 0, 0
    };
    /**
     * Snapshot of the number of stored part-one packets, taken when part two starts; with
     * partTwoLength it gives progress, e.g. 100 part-one packets and 50 part-two packets give 50 /
     * 200 = 0.25.
     */
    private int partOneLength;
    private int partTwoLength;

    /**
     * Null outside an offline transfer; grows by 18 bytes for each offline data packet.
     */
    private byte[] offlineData;


    /**
     * Bytes 0–1 are a big-endian packet index and bytes 2–19 the payload; raw is at least 20 bytes
     * because convert pads it. The payload is stored under that index for part 1 and also decoded
     * into six points.
     */
    private void convertDataPartOne(DataProvider dataProvider, byte[] raw) {
        // 分包序号
        int index = ByteUtil.getPointForBE(raw[0], raw[1]);
        byte[] tmp = new byte[18];
        System.arraycopy(raw, 2, tmp, 0, tmp.length);
        dataProvider.addDataForPart(index, tmp, 1);
        int[] points = getPointsPartOne(tmp);
        if (filter) {
            mLTSFilter.rtFilter(points, dataProvider, 1);
        } else {
            dataProvider.addPoints(points, 1);
        }
    }


    /**
     * Uses the same packet layout as part one, but the payload is only stored and counted for
     * progress, never decoded into points here.
     */
    private void convertDataPartTwo(DataProvider dataProvider, byte[] raw) {
        // 分包序号
        int index = ByteUtil.getPointForBE(raw[0], raw[1]);
        byte[] tmp = new byte[18];
        System.arraycopy(raw, 2, tmp, 0, tmp.length);


        if (startPartTwo) {
            dataProvider.addDataForPart(index, tmp, 2);
            partTwoLength++;
            dataProvider.postDataPartTwoProgress(partTwoLength * 1.0f / (partOneLength * 2));
        } else {
            // Packets that arrive before index 0 are discarded; the index-0 packet starts part
            // two, fixes the progress denominator and counts as the first stored packet.
            if (index == 0) {
                startPartTwo = true;
                dataProvider.postDataPartTwoStart();
                dataProvider.addDataForPart(index, tmp, 2);
                partOneLength = dataProvider.getDatasForPart().get(1).size();
                partTwoLength++;
            }
        }
    }

    private void convertOfflineData(DataProvider dataProvider, byte[] data) {

        // A one-byte packet carries no payload; its single byte is forwarded as the offline
        // number.
        if (data.length == 1) {
            dataProvider.postOfflineNumber(data[0]);
            return;
        }
        // The end marker resets offline state and delivers the collected bytes with the current
        // time, but only if at least one data packet started a transfer.
        if (data.length == 10 && Arrays.equals(data, END_SYMBOL)) {
            offLineStart = false;
            offLineSecond = 0;
            if (offlineData != null) {
                dataProvider.postOfflineEnd(System.currentTimeMillis(), offlineData);
            }
            offlineData = null;
            return;
        }

        // Short packets are zero-padded to 20 bytes so the 18-byte copy from offset 2 stays in
        // bounds.
        if (data.length < 20) {
            data = Arrays.copyOf(data, 20);
        }

        // The first data packet after an end marker (or ever) opens a new transfer with an empty
        // buffer.
        if (!offLineStart) {
            offLineStart = true;
            dataProvider.postOfflineStart();
            offlineData = new byte[0];
        }

        // append the 18 payload bytes after the 2-byte packet index
        offlineData = Arrays.copyOf(offlineData, offlineData.length + 18);
        System.arraycopy(data, 2, offlineData, offlineData.length - 18, 18);
        // Adds a fixed step per packet to the reported offline progress: 160 packets sum to about
        // 1.0, up to float rounding.
        offLineSecond += 0.00625f;
        dataProvider.postOfflineProgress(offLineSecond);
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] raw, int part, boolean isRecording) {
        // Offline data bypasses the end flag, so it is still handled after a live transfer has
        // ended.
        if (part == 3) {
            convertOfflineData(dataProvider, raw);
        } else {
            if (end) {
                return;
            }
            // 0000FFFF0100FEFF0000
            if (raw.length == 10 && Arrays.equals(raw, END_SYMBOL)) {
                end = true;
                dataProvider.postDataPartTwoEnd(true);
                return;
            }
            if (raw.length < 20) {
                raw = Arrays.copyOf(raw, 20);
            }
            // Any part other than 1 or 2 is padded and then ignored.
            if (part == 1) {
                convertDataPartOne(dataProvider, raw);
            } else if (part == 2) {
                convertDataPartTwo(dataProvider, raw);
            }

        }
    }

    /**
     * Only byte packets are converted for this device; this and the int[][] form do nothing.
     */
    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] datas, int part, boolean isRecording) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] datas, int part, boolean isRecording) {

    }

    /**
     * Reads six consecutive 3-byte big-endian values from the 18-byte payload; for example point 2
     * comes from bytes 6, 7 and 8.
     */
    public int[] getPointsPartOne(byte[] raw) {
        int[] points = new int[6];
        for (int i = 0; i < points.length; i++) {
            int tmp = i * 3;
            points[i] = ByteUtil.getPointForBE(raw[tmp], raw[tmp + 1], raw[tmp + 2]);
        }
        return points;
    }

    @Override
    public int[] ecgFragmentFilter(int[] data) {
        return mLTSFilter.blFilterLTS(data);
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // The buffer is built once and cached in the provider; later calls return the cached array
        // without rebuilding.
        if (dataProvider.getRecordData() == null) {
            SparseArray<byte[]> partOneDatas = dataProvider.getDatasForPart().get(1);
            SparseArray<byte[]> PartTwoDatas = dataProvider.getDatasForPart().get(2);

            boolean straightForLTS = ExperimentUtils.isStraightForLTS(PartTwoDatas);

            // Part two holds two packets for each part-one packet, so the group count is
            // min(part-one count, part-two count / 2) minus 20, clamped at 0; e.g. 500 and 960
            // packets give 480 − 20 = 460 groups, or 460 × 54 = 24840 bytes.
            int limit = Math.min(partOneDatas.size(), PartTwoDatas.size() / 2);

            limit -= 20;
            limit = limit < 0 ? 0 : limit;


            byte[] data = new byte[6 * 3 * 3 * limit];

            for (int i = 0; i < limit; i++) {
                // Takes the i-th stored part-one key in ascending key order; the same key selects
                // the matching part-two packets below.
                int partOnePos = partOneDatas.keyAt(i);

                // A missing entry is replaced by the nearest earlier part-one index that has one,
                // or by ByteUtil.completeByteArray(18, null) once the search passes index 0.
                byte[] one = partOneDatas.get(partOnePos);
                if (one == null) {
                    int first = partOnePos;
                    while (one == null) {
                        first -= 1;
                        if (first < 0) {
                            one = ByteUtil.completeByteArray(18, null);
                        } else {
                            one = partOneDatas.get(first);
                        }
                    }
                }

                // The first half of the part-two data comes from the packet with the same key.
                // Gaps are filled by stepping back two indices at a time, so the substitute packet
                // keeps the same parity.
                byte[] two = PartTwoDatas.get(partOnePos);
                if (two == null) {
                    int first = partOnePos;
                    while (two == null) {
                        first -= 2;
                        if (first < 0) {
                            two = ByteUtil.completeByteArray(18, null);
                        } else {
                            two = PartTwoDatas.get(first);
                        }
                    }
                }

                // The next part-two packet supplies the second half; its gaps are filled the same
                // way, using odd offsets from the stepped-back index.
                byte[] tree = PartTwoDatas.get(partOnePos + 1);

                if (tree == null) {
                    int first = partOnePos;
                    while (tree == null) {
                        first -= 2;
                        if (first < 0) {
                            tree = ByteUtil.completeByteArray(18, null);
                        } else {
                            tree = PartTwoDatas.get(first + 1);
                        }
                    }
                }
                byte[] tmp;

                // One 54-byte block per group: six 9-byte slots, each holding one part-one point
                // followed by two part-two points.
                byte[] children = new byte[6 * 3 * 3];

                // interleave one channel-one point with two channel-two points per 9-byte group
                for (int j = 0, first = 0, twoFirst, treeFirst; j < children.length; j += 9, first++) {
                    // Slot first takes part-one bytes first*3 to first*3+2. Slots 0–2 read two
                    // points from two, and slots 3–5 read from tree; e.g. slot 4 takes part-one
                    // bytes 12–14 and tree bytes 6–11.
                    int Ix1 = first * 3;
                    children[j] = one[Ix1];
                    children[j + 1] = one[Ix1 + 1];
                    children[j + 2] = one[Ix1 + 2];
                    if (first < 3) {
                        tmp = two;
                        twoFirst = first * 6;
                        children[j + 3] = tmp[twoFirst];
                        children[j + 4] = tmp[twoFirst + 1];
                        children[j + 5] = tmp[twoFirst + 2];
                        // In experiment mode with straightForLTS set, the first part-two point is
                        // written into both slots instead of two different points.
                        if (ExperimentUtils.isEXPERIMENT() && straightForLTS) {
                            children[j + 6] = tmp[twoFirst];
                            children[j + 7] = tmp[twoFirst + 1];
                            children[j + 8] = tmp[twoFirst + 2];
                        } else {
                            children[j + 6] = tmp[twoFirst + 3];
                            children[j + 7] = tmp[twoFirst + 4];
                            children[j + 8] = tmp[twoFirst + 5];
                        }
                    } else {
                        tmp = tree;
                        treeFirst = (first - 3) * 6;
                        children[j + 3] = tmp[treeFirst];
                        children[j + 4] = tmp[treeFirst + 1];
                        children[j + 5] = tmp[treeFirst + 2];
                        if (ExperimentUtils.isEXPERIMENT() && straightForLTS) {
                            children[j + 6] = tmp[treeFirst];
                            children[j + 7] = tmp[treeFirst + 1];
                            children[j + 8] = tmp[treeFirst + 2];
                        } else {
                            children[j + 6] = tmp[treeFirst + 3];
                            children[j + 7] = tmp[treeFirst + 4];
                            children[j + 8] = tmp[treeFirst + 5];
                        }
                    }
                }
                // Group i lands at byte offset 54 × i, so the blocks stay in key order.
                System.arraycopy(children, 0, data, children.length * i, children.length);
            }
            dataProvider.setRecordData(data);
        }
        return dataProvider.getRecordData();
    }

    @Override
    public void openFilter(boolean open) {
        this.filter = open;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, since fields are read
        // back positionally.
        dest.writeByte(this.startPartTwo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.end ? (byte) 1 : (byte) 0);
        dest.writeByte(this.offLineStart ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.offLineSecond);
        dest.writeInt(this.partOneLength);
        dest.writeInt(this.partTwoLength);
        dest.writeByteArray(this.offlineData);
        dest.writeByte(this.filter ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mLTSFilter, flags);
    }

    /**
     * Restores state in the order writeToParcel wrote it; the filter is rebuilt from its own
     * parceled form.
     */
    protected WeCardioLTSConverter(Parcel in) {
        this.startPartTwo = in.readByte() != 0;
        this.end = in.readByte() != 0;
        this.offLineStart = in.readByte() != 0;
        this.offLineSecond = in.readFloat();
        this.partOneLength = in.readInt();
        this.partTwoLength = in.readInt();
        this.offlineData = in.createByteArray();
        this.filter = in.readByte() != 0;
        this.mLTSFilter = in.readParcelable(WeCardioLTSFilter.class.getClassLoader());
    }

    public static final Parcelable.Creator<WeCardioLTSConverter> CREATOR = new Parcelable.Creator<WeCardioLTSConverter>() {
        @Override
        public WeCardioLTSConverter createFromParcel(Parcel source) {
            return new WeCardioLTSConverter(source);
        }

        @Override
        public WeCardioLTSConverter[] newArray(int size) {
            return new WeCardioLTSConverter[size];
        }
    };
}
