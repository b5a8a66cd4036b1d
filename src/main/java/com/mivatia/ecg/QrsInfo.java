/*
 * Holds one detected beat: a fixed header followed by a variable list of per-channel measurements.
 * The byte constructor and toBytes read and write the same fields in the same order, header first
 * and then nSQA, qrsAmp and stAmp for each channel, so a change to one must be mirrored in the
 * other. toJson and fromJson use Gson, and the Jackson annotation exposes public fields only, not
 * getters.
 */
package com.mivatia.ecg;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import utils.BytesReader;
import utils.BytesWriter;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class QrsInfo {
	public int offset; // 偏移
	public byte type; // 节拍类型
	public short QTValue; // QT间期值(毫秒)
	public short QTcValue; // QT间期校正值(毫秒)
	public byte primaryTemplateSEQ; // 归属主模板编号
	public byte minorTemplateSEQ; // 归属副模板编号
	public byte status; // 心搏状态

	public QrsMeasureInfo[] dataChannel; // 所有导联的数据

	/**
	 * 将byte类型的数组转换为QrsInfo类型
	 */
	public QrsInfo(byte[] bytes) {
		BytesReader reader = new BytesReader(bytes);
		
		offset = reader.readInt();
		type = reader.readByte();
		QTValue = reader.readShort();
		QTcValue = reader.readShort();
		primaryTemplateSEQ = reader.readByte();
		minorTemplateSEQ = reader.readByte();
		status = reader.readByte();
		
		List<QrsMeasureInfo> mQrsMeasureInfo = new ArrayList<>();
		
		// Keeps reading channel triplets while the reader reports room for an Integer, so the
		// channel count comes from the remaining length rather than from a stored count.
		while (reader.readAvailable(Integer.class)) {
			QrsMeasureInfo info = new QrsMeasureInfo();
			info.nSQA = reader.readByte();
			info.qrsAmp = reader.readShort();
			info.stAmp = reader.readShort();
			mQrsMeasureInfo.add(info);
		}
		dataChannel = mQrsMeasureInfo.toArray(new QrsMeasureInfo[0]);
	}

	public QrsInfo() {
	}

	public byte[] toBytes() {
		BytesWriter w = new BytesWriter();
		w.writeInt(offset);
		w.writeByte(type);
		w.writeShort(QTValue);
		w.writeShort(QTcValue);
		w.writeByte(primaryTemplateSEQ);
		w.writeByte(minorTemplateSEQ);
		w.writeByte(status);
		// A null dataChannel writes only the header.
		for (int i = 0; dataChannel != null && i < dataChannel.length; i++) {
			w.writeByte(dataChannel[i].nSQA);
			w.writeShort(dataChannel[i].qrsAmp);
			w.writeShort(dataChannel[i].stAmp);
		}

		return w.toBytes();
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static QrsInfo fromJson(String json) {
		Gson gson = new Gson();
		QrsInfo obj = gson.fromJson(json, QrsInfo.class);
		return obj;
	}

}
