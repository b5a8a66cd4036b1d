/*
 * Rebuilds packets framed by the header bytes 0xFF 0xFE from notification chunks of any size and
 * decodes them for the DataProvider. handleData cuts each chunk into whole packets and keeps the
 * unfinished tail in mCache. handleStruct then dispatches on the type byte. Each 0x96 packet posts
 * ten waveform points at once and is buffered. The next 0x95 packet combines that buffer with its
 * own fields into one BloodOxygenData summary, then empties both buffers.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.device.data.BloodOxygenData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BloodOxygenConverter extends SampleConverter {
    private final byte PACKAGE_HEAD_1 = (byte) 0xff;
    private final byte PACKAGE_HEAD_2 = (byte) 0xfe;
    private final byte STRUCT_TYPE_1 = (byte) 0x95;
    private final byte STRUCT_TYPE_2 = (byte) 0x96;
    /**
     * Bytes from the last header onward that are not yet handled as a packet; null or empty when
     * nothing is pending.
     */
    private byte[] mCache;
    /**
     * Whole 0x96 packets since the last summary; only the newest is read, for the pulse-rate bit.
     */
    private List<byte[]> mStruct2 = new ArrayList<>();
    private List<byte[]> mBloodOxygenData = new ArrayList<>();

    public BloodOxygenConverter() {
    }

    private void handleData(@NonNull DataProvider dataProvider, @NonNull byte[] data) {
        // Index of the first 0xFF 0xFE pair in this chunk, or -1; a header split across two chunks
        // is not found here.
        int index = -1;
        for (int i = 0; i < (data.length); i++) {
            if (data[i] == PACKAGE_HEAD_1) {
                if (i + 1 < data.length && data[i + 1] == PACKAGE_HEAD_2) {
                    index = i;
                    break;
                }
            }
        }
        if (mCache != null && mCache.length != 0) {
            if (index == -1) {
                // Header split across chunks: the cache ends in 0xFF and this chunk starts with
                // 0xFE. Everything before that 0xFF is a finished packet, and the cache restarts
                // from the lone 0xFF.
                if (mCache[(mCache.length - 1)] == PACKAGE_HEAD_1 && data[0] == PACKAGE_HEAD_2) {
                    if (mCache.length > 1) {
                        byte[] temp = new byte[mCache.length - 1];
                        System.arraycopy(mCache, 0, temp, 0, temp.length);
                        handleStruct(dataProvider, temp);
                        mCache = new byte[]{PACKAGE_HEAD_1};
                    }
                }
                int length = mCache.length;
                mCache = Arrays.copyOf(mCache, mCache.length + data.length);
                System.arraycopy(data, 0, mCache, length, data.length);
                return;
            }
            // A header at index 0 means the cache ends exactly at a packet boundary; otherwise the
            // bytes before the header complete the cached packet.
            if (index == 0) {
                handleStruct(dataProvider, Arrays.copyOf(mCache, mCache.length));
            } else {
                byte[] bytes = Arrays.copyOf(mCache, mCache.length + index);
                System.arraycopy(data, 0, bytes, mCache.length, index);
                handleStruct(dataProvider, bytes);
            }
        }
        if (index != -1) {
            // A packet spans packageLength + 2 bytes from its header, so the length byte counts
            // itself onward. The >= test keeps even an exactly fitting packet in the cache. For FF
            // FE 04 a b c, 0 + 4 + 2 = 6 breaks the loop, and all six bytes wait for the next
            // header.
            while (index + 2 < data.length) {
                int packageLength = (data[index + 2]) & 0xff;
                if (index + packageLength + 2 >= data.length) {
                    break;
                }
                byte[] package_ = new byte[packageLength + 2];
                System.arraycopy(data, index, package_, 0, package_.length);
                handleStruct(dataProvider, package_);
                index = index + packageLength + 2;
            }
            mCache = new byte[data.length - index];
            System.arraycopy(data, index, mCache, 0, mCache.length);
        }
    }

    private void handleStruct(@NonNull DataProvider dataProvider, byte[] data) {
        if (data.length < 3) return;
        if (data[0] != PACKAGE_HEAD_1 || data[1] != PACKAGE_HEAD_2) {
            return;
        }
        int packageLength = (data[2]) & 0xff;
        if (packageLength + 2 < data.length) data = Arrays.copyOf(data, 2 + packageLength);//去除垃圾数据
        if (data.length < 6) return;
        // The type byte sits at index 5; packets of any other type are ignored.
        if (data[5] == STRUCT_TYPE_2) {
            byte[] spo2 = new byte[10];
            byte[] pi = new byte[10];
            //第7、9、11、13……位取低7位作为波形值，第8、10、12、14……位取低4位
            for (int i = 0; i < spo2.length; i++) {
                try {
                    // Point i uses bytes 6 + 2i and 7 + 2i. A packet shorter than 26 bytes ends
                    // the loop early and leaves the remaining points zero.
                    spo2[i] = (byte) (data[6 + i * 2] & 0x7f);
                    pi[i] = (byte) (data[6 + i * 2 + 1] & 0x0f);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    break;
                }
            }
            dataProvider.postBloodOxygenData(spo2, pi);
            mBloodOxygenData.add(spo2);
            mStruct2.add(data);
        } else if (data[5] == STRUCT_TYPE_1) {
            // A 0x95 packet with no 0x96 packet since the previous summary is skipped.
            if (!mStruct2.isEmpty()) {
                setBloodOxygenData(dataProvider, data);
                mStruct2.clear();
                mBloodOxygenData.clear();
            }
        }
    }

    private void setBloodOxygenData(DataProvider dataProvider, byte[] data) {
        if (data.length < 13) return;
        BloodOxygenData bloodOxygenData = new BloodOxygenData();
        // Blood oxygen is the low 7 bits of byte 8. PI takes byte 11, clamped to 0..20, as the
        // whole part and byte 12, clamped to 0..100, as hundredths: 3 and 25 give 3.25. Both bytes
        // are signed, so values from 0x80 up clamp to 0.
        bloodOxygenData.setBloodOxygen((byte) (data[8] & 0x7f));
        byte byteTemp = (byte) (data[11] & 0xff);
        byteTemp = byteTemp > 20 ? 20 : (byteTemp < 0 ? 0 : byteTemp);
        byte byteTemp1 = (byte) (data[12] & 0xff);
        byteTemp1 = byteTemp1 > 100 ? 100 : (byteTemp1 < 0 ? 0 : byteTemp1);
        bloodOxygenData.setPi(byteTemp + byteTemp1 / 100f);
        byte[] struct2data = mStruct2.get(mStruct2.size() - 1);
        // Since + binds tighter than &, the mask is 127 when bit 6 of the newest 0x96 packet's
        // last byte is clear and 255 when it is set; that bit supplies the pulse rate's top bit.
        bloodOxygenData.setPulseRate((byte) (data[7] & ((struct2data[struct2data.length - 1] >> 6 & 0x1) << 7) + 127));
        byte[] spo2 = new byte[50];
        // With no blocks stored, five zero blocks are used. With fewer than five, the last block
        // repeats, so three blocks become 1, 2, 3, 3, 3. Only the first five blocks are copied.
        if (mBloodOxygenData.size() < 5) {//一个波形要50个数据点来画
            if (mBloodOxygenData.isEmpty()) {
                for (int i = 0; i < 5; i++) {
                    mBloodOxygenData.add(new byte[10]);
                }
            } else {
                byte[] b = mBloodOxygenData.get(mBloodOxygenData.size() - 1);
                int size = 5 - mBloodOxygenData.size();
                for (int i = 0; i < size; i++) {
                    mBloodOxygenData.add(b);
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            System.arraycopy(mBloodOxygenData.get(i), 0, spo2, i * 10, 10);
        }
        bloodOxygenData.setData(spo2);
        dataProvider.postBloodOxygenData(bloodOxygenData);
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] data, int doc, boolean keepData) {
        // Empty chunks stop here, so handleData can read data[0].
        if (data.length == 0) {
            return;
        }
        handleData(dataProvider, data);
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] data, int doc, boolean keepData) {
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] data, int doc, boolean keepData) {
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: cache, then the 0x96 packets, then the waveform
        // blocks.
        dest.writeByteArray(this.mCache);
        dest.writeList(this.mStruct2);
        dest.writeList(this.mBloodOxygenData);
    }

    protected BloodOxygenConverter(Parcel in) {
        this.mCache = in.createByteArray();
        this.mStruct2 = new ArrayList<byte[]>();
        in.readList(this.mStruct2, byte[].class.getClassLoader());
        this.mBloodOxygenData = new ArrayList<byte[]>();
        in.readList(this.mBloodOxygenData, Byte.class.getClassLoader());
    }

    public static final Parcelable.Creator<BloodOxygenConverter> CREATOR = new Parcelable.Creator<BloodOxygenConverter>() {
        @Override
        public BloodOxygenConverter createFromParcel(Parcel source) {
            return new BloodOxygenConverter(source);
        }

        @Override
        public BloodOxygenConverter[] newArray(int size) {
            return new BloodOxygenConverter[size];
        }
    };
}
