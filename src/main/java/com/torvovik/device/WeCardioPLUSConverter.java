/*
 * Turns 20-byte device packets into raw three-byte samples and decoded points on a DataProvider,
 * in two phases. Phase-one packets (which == 1) carry a big-endian packet number and three pairs
 * of samples for channels 1 and 2. Those samples are stored raw and also decoded as live points,
 * optionally through the WeCardioPlusFilter. Phase-two packets (which == 2) carry six channel-3
 * samples and are accepted only after a packet number below the last phase-one number arrives.
 * Progress is reported against the phase-one count until the counts meet or too many packets are
 * rejected, and getRecordData interleaves the three raw lists into one cached array.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.Arrays;
import java.util.List;

class WeCardioPLUSConverter implements IConverter{

	/**
	 * Number of rejected phase-two packets after which phase two is reported as failed;
	 * waitPartTwoLength is compared with it and counts packets, one per call.
	 */
	private final int WAIT_PART_TWO_POINTS = 480;

	/**
	 * Set by the first accepted phase-two packet; until then each phase-two packet is tested
	 * against serial.
	 */
	private boolean startPartTwo;
	/**
	 * Set on success or on giving up; once true, convert drops every packet, whichever phase it
	 * belongs to.
	 */
	private boolean end;
	/**
	 * Number of raw channel-1 samples held when phase two started, used as the target for
	 * partTwoLength.
	 */
	private int partOneLength;

	/**
	 * Channel-3 samples added so far, six per accepted packet.
	 */
	private int partTwoLength;
	/** 第一部分最后收到的数据包编号 */
	private int serial;
	/**记录等待第二部分数据包的数量*/
	private int waitPartTwoLength;
	/**
	 * When true, live phase-one points pass through mPlusFilter.rtFilter instead of going straight
	 * to the provider.
	 */
	private boolean filter;

	private WeCardioPlusFilter mPlusFilter;


	public WeCardioPLUSConverter() {
		mPlusFilter = new WeCardioPlusFilter();
	}

	@Override
	public void convert(@NonNull DataProvider provider,@NonNull byte[] values,int which,boolean isBleAdjustAverage) {
		if(end) return;

		// Short packets are zero-padded to 20 bytes so the fixed 2 + 18 byte layout below can
		// always be indexed; longer packets keep their extra bytes, which are never read.
		if(values.length < 20){
			values = Arrays.copyOf(values,20);
		}
		// Any which other than 1 or 2 is ignored.
		if(which == 1){
			convertDataPartOne(provider,values);

		}else if(which == 2){
			convertDataPartTwo(provider,values);
		}

	}

	@Override
	public void convert(@NonNull DataProvider provider, @NonNull int[] values, int which, boolean isBleAdjustAverage) {

	}

	@Override
	public void convert(@NonNull DataProvider provider, @NonNull int[][] values, int which, boolean isBleAdjustAverage) {

	}

    @Override
	public int[] ecgFragmentFilter(int[] datas) {
		// Whole-recording filtering; blFilterPlus skips the first 200 samples and returns an empty
		// array for short input.
		return mPlusFilter.blFilterPlus(datas);
	}

	/**
	 * 转换数据获取第一部分数据，
	 * 6个点为一个完整包
	 *
	 * @param datas 20bytes 原始数据
	 */
	private void convertDataPartOne(DataProvider provider, byte[] datas) {
		//2个字节数据包编号
		//第一部分数据18个字节6个点
		serial = ByteUtil.getPointForBE(datas[0], datas[1]);
		byte[] data = new byte[18];

		// Bytes 2..19 hold three 6-byte groups, each 3 bytes for channel 1 followed by 3 for
		// channel 2.
		System.arraycopy(datas, 2, data, 0, data.length);

		for (int i = 0; i < 3; i++) {
			byte[] p1 = new byte[3];
			byte[] p2 = new byte[3];

			int ind = i * 6;

			p1[0] = data[ind];
			p1[1] = data[ind + 1];
			p1[2] = data[ind + 2];

			p2[0] = data[ind + 3];
			p2[1] = data[ind + 4];
			p2[2] = data[ind + 5];

			// Raw bytes are stored per sample; getRecordData later pairs entry i of lists 1, 2 and
			// 3.
			provider.addData(p1, 1);
			provider.addData(p2, 2);
		}
		sendPointsPartOne(provider,data);
	}

	/**
	 * 转换第二部分ecg数据，
	 * 18个字节数据6个点为一组，
	 * @param datas 20bytes 原始数据
	 */
	private void convertDataPartTwo(DataProvider provider, byte[] datas) {
		int sn = ByteUtil.getPointForBE(datas[0], datas[1]);
		byte[] data = new byte[18];
		System.arraycopy(datas, 2, data, 0, data.length);

		// A packet number in [0, serial) starts phase two, e.g. serial 500 and sn 0; the accepting
		// packet then falls through and is decoded, not dropped.
		if (!startPartTwo) {
			if (sn >= 0 && sn < serial) {
				//开始读取第二部数据
				startPartTwo = true;
				// The target is fixed here, so phase-one packets that arrive later do not change
				// it.
				partOneLength = provider.getDatas().get(1).size();
				provider.postDataPartTwoStart();
			}else {
				// Rejected packets add no samples and only count toward the give-up limit.
				waitPartTwoLength++;
				if(waitPartTwoLength >= WAIT_PART_TWO_POINTS){
					end = true;
					provider.postDataPartTwoEnd(false);
				}
				return;
			}
		}

		for (int i = 0; i < 6; i++) {
			byte[] p1 = new byte[3];

			int ind = i * 3;

			p1[0] = data[ind];
			p1[1] = data[ind + 1];
			p1[2] = data[ind + 2];

			provider.addData(p1, 3);
			partTwoLength ++;
		}

		// Float ratio, e.g. 600 of 1200 samples reports 0.5.
		provider.postDataPartTwoProgress(partTwoLength * 1F / partOneLength);


		// Success when the counts differ by 50 or less in either direction, e.g. 1200 and 1152
		// gives 48.
		int count = Math.abs(partOneLength - partTwoLength);
		if(count <= 50){//允许50个点丢失或者未保存
			end = true;
			provider.postDataPartTwoEnd(true);
		}

	}

	/**
	 * Decodes each 3-byte big-endian sample with ByteUtil, three per channel, then hands them on;
	 * the filter uses one delay cache for both calls, so channel 1 values always enter it before
	 * channel 2 values of the same packet.
	 */
	public void sendPointsPartOne(DataProvider provider,byte[] datas){
		int[] zcg = new int[3];
		int[] ecg = new int[3];

		for (int i = 0; i < 3; i++) {
			int idx = i * 6;
			zcg[i] = (int) ByteUtil.getPointForBE(datas[idx], datas[idx + 1], datas[idx + 2]);
			ecg[i] = (int) ByteUtil.getPointForBE(datas[idx + 3], datas[idx + 4], datas[idx + 5]);
		}
		if (filter){
			mPlusFilter.rtFilter(zcg,provider,1);
			mPlusFilter.rtFilter(ecg,provider,2);
		}else {
			provider.addPoints(zcg,1);
			provider.addPoints(ecg,2);
		}
	}


	@Override
	public byte[] getRecordData(DataProvider mProvider) {
		// Built once and cached on the provider; later calls return the cached array even if more
		// samples have arrived.
		if(mProvider.getRecordData() == null) {
			boolean isExp = ExperimentUtils.isStraightForPlus(mProvider);
			List<byte[]> monitors = mProvider.getDatas().get(1);
			List<byte[]> records = mProvider.getDatas().get(2);
			List<byte[]> originalDisplays = mProvider.getDatas().get(3);

			// Nine bytes per channel-3 entry: monitor, record, then original; e.g. 2 entries give
			// 18 bytes with entry 1 at offsets 9..17. Lists 1 and 2 need at least as many entries
			// as list 3, since get(i) is called for each index of list 3.
			byte[] recordData = new byte[originalDisplays.size() * 3 * 3];

			for (int i = 0; i < originalDisplays.size(); i++) {
				byte[] monitor = monitors.get(i);
				byte[] record = records.get(i);
				byte[] original = originalDisplays.get(i);

				// Missing samples fall back in a chain: monitor to a 3-byte array from ByteUtil,
				// record to monitor, original to record.
				if (monitor == null) {
					monitor = ByteUtil.completeByteArray(3, null);
				}

				if (record == null) {
					record = Arrays.copyOf(monitor, monitor.length);
				}

				if (original == null) {
					original = Arrays.copyOf(record, record.length);
				}

				int copyIndex = 0;

				System.arraycopy(monitor, 0, recordData, i * 9 + copyIndex, 3);

				copyIndex = 3;

				System.arraycopy(record, 0, recordData, i * 9 + copyIndex, 3);

				copyIndex = 6;

				// On the experiment path the record sample is written again in place of the
				// channel-3 sample.
				if (ExperimentUtils.isEXPERIMENT() && isExp) {
					System.arraycopy(record, 0, recordData, i * 9 + copyIndex, 3);
				} else {
					System.arraycopy(original, 0, recordData, i * 9 + copyIndex, 3);
				}
			}
			mProvider.setRecordData(recordData);
		}

		return mProvider.getRecordData();
	}

	@Override
	public void openFilter(boolean open) {
		filter = open;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		// Values are read back by position, so this order must match the Parcel constructor
		// exactly.
		dest.writeByte(this.startPartTwo ? (byte) 1 : (byte) 0);
		dest.writeByte(this.end ? (byte) 1 : (byte) 0);
		dest.writeInt(this.partOneLength);
		dest.writeInt(this.partTwoLength);
		dest.writeInt(this.serial);
		dest.writeInt(this.waitPartTwoLength);
		dest.writeByte(this.filter ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mPlusFilter,flags);
	}

	protected WeCardioPLUSConverter(Parcel in) {
		this.startPartTwo = in.readByte() != 0;
		this.end = in.readByte() != 0;
		this.partOneLength = in.readInt();
		this.partTwoLength = in.readInt();
		this.serial = in.readInt();
		this.waitPartTwoLength = in.readInt();
		this.filter = in.readByte() != 0;
        this.mPlusFilter = in.readParcelable(WeCardioPlusFilter.class.getClassLoader());
	}

	public static final Parcelable.Creator<WeCardioPLUSConverter> CREATOR = new Parcelable.Creator<WeCardioPLUSConverter>() {
		@Override
		public WeCardioPLUSConverter createFromParcel(Parcel source) {
			return new WeCardioPLUSConverter(source);
		}

		@Override
		public WeCardioPLUSConverter[] newArray(int size) {
			return new WeCardioPLUSConverter[size];
		}
	};
}
