package com.torvovik.blecore;

public final class R {

	private R() {}

	public static final class id {
		private id() {}

		public static final int center_vertical = 0x7f09008c;
		public static final int top = 0x7f09026e;
		public static final int bottom = 0x7f09005f;
		public static final int cover = 0x7f0900a8;
		public static final int clear = 0x7f090097;
	}

	public static final class attr {
		private attr() {}

		public static final int ecg_lineColor = 0x7f0400ff;
		public static final int ecg_dotColor = 0x7f0400f7;
		public static final int ecg_lineWidth = 0x7f040100;
		public static final int ecg_animationType = 0x7f0400f4;
		public static final int ecg_adUnit = 0x7f0400f3;
		public static final int ecg_coverInterval = 0x7f0400f6;
		public static final int ecg_sampling = 0x7f04010f;
		public static final int ecg_gain = 0x7f0400f9;
		public static final int ecg_chartSpeed = 0x7f0400f5;
		public static final int ecg_outerBorderColor = 0x7f040104;
		public static final int ecg_outerBorderWidth = 0x7f040106;
		public static final int ecg_outerBorderRadius = 0x7f040105;
		public static final int ecg_innerBorderColor = 0x7f0400fd;
		public static final int ecg_innerBorderWidth = 0x7f0400fe;
		public static final int ecg_middleBorderColor = 0x7f040101;
		public static final int ecg_middleBorderWidth = 0x7f040102;
		public static final int ecg_showGridDot = 0x7f040114;
		public static final int ecg_showDot = 0x7f040112;
		public static final int ecg_dotRadius = 0x7f0400f8;
		public static final int ecg_showOuterBorder = 0x7f040117;
		public static final int ecg_showInnerBorder = 0x7f040115;
		public static final int ecg_showMiddleBorder = 0x7f040116;
		public static final int ecg_showGrid = 0x7f040113;
		public static final int ecg_gridFixHeight = 0x7f0400fa;
		public static final int ecg_passagePadding = 0x7f040107;
		public static final int ecg_passagePaddingLeft = 0x7f04010a;
		public static final int ecg_passagePaddingTop = 0x7f04010c;
		public static final int ecg_passagePaddingRight = 0x7f04010b;
		public static final int ecg_passagePaddingBottom = 0x7f040108;
		public static final int ecg_passagePaddingHorizontal = 0x7f040109;
		public static final int ecg_passagePaddingVertical = 0x7f04010d;
		public static final int ecg_horizontalGridSize = 0x7f0400fc;
		public static final int ecg_showPassgaeNumbers = 0x7f040118;
		public static final int ecg_reverse = 0x7f04010e;
		public static final int ecg_gridGravity = 0x7f0400fb;
		public static final int ecg_scrollBarColor = 0x7f040110;
		public static final int ecg_scrollBarHeight = 0x7f040111;
		public static final int ecg_offlineMode = 0x7f040103;
	}

	public static final class string {
		private string() {}

		public static final int pdf_patient_info = 0x7f10021a;
		public static final int pdf_patient_name = 0x7f10021c;
		public static final int pdf_patient_sex = 0x7f10021e;
		public static final int pdf_patient_age = 0x7f100217;
		public static final int pdf_patient_medication = 0x7f10021b;
		public static final int pdf_patient_device = 0x7f100218;
		public static final int pdf_patient_idcard = 0x7f100219;
		public static final int pdf_patient_address = 0x7f100216;
		public static final int pdf_test_time = 0x7f100221;
		public static final int pdf_check_result = 0x7f100213;
		public static final int pdf_reference_format = 0x7f100220;
		public static final int pdf_unit_bpm = 0x7f100224;
		public static final int pdf_unit_cm = 0x7f100225;
		public static final int pdf_unit_kg = 0x7f100226;
		public static final int pdf_patient_phone = 0x7f10021d;
		public static final int pdf_title = 0x7f100223;
		public static final int pdf_generate_error = 0x7f100215;
		public static final int pdf_unit_percent = 0x7f100229;
		public static final int pdf_unit_mmhg = 0x7f100227;
		public static final int pdf_unit_mmol = 0x7f100228;
		public static final int pdf_time_format = 0x7f100222;
		public static final int pdf_ecg_fragment_map = 0x7f100214;
		public static final int pdf_unit_ummol = 0x7f10022a;

		public static final int blood_pressure_insufficient_pressure = 0x7f100075;
		public static final int blood_pressure_interference_toomuch = 0x7f100076;
		public static final int blood_pressure_not_measure = 0x7f100077;
		public static final int blood_pressure_over_pressure = 0x7f100078;
		public static final int blood_pressure_rusult_error = 0x7f100079;
		public static final int blood_pressure_unkown_error = 0x7f10007a;

		public static final int pdf_bfs_report = 0x7f1001ee;
		public static final int pdf_bfs_project = 0x7f1001ec;
		public static final int pdf_bfs_result = 0x7f1001ef;
		public static final int pdf_bfs_reference = 0x7f1001ed;
		public static final int pdf_bfs_unit = 0x7f1001f1;
		public static final int pdf_bfs_time = 0x7f1001f0;
		public static final int pdf_bfs_history = 0x7f1001eb;
		public static final int pdf_bfs_weight = 0x7f1001f2;
		public static final int pdf_bfs_height = 0x7f1001ea;
		public static final int pdf_bfs_bmi = 0x7f1001e9;


		public static final int pdf_blood_pressure = 0x7f1001fc;
		public static final int pdf_blood_pressure_diastolic = 0x7f1001fd;
		public static final int pdf_blood_pressure_report = 0x7f100204;
		public static final int pdf_blood_pressure_project = 0x7f100201;
		public static final int pdf_blood_pressure_systolic = 0x7f100205;
		public static final int pdf_blood_pressure_pulse = 0x7f100202;
		public static final int pdf_blood_pressure_reference = 0x7f100203;
		public static final int pdf_blood_pressure_unit = 0x7f100209;
		public static final int pdf_blood_pressure_time = 0x7f100207;
		public static final int pdf_blood_pressure_history = 0x7f1001ff;
		public static final int pdf_blood_pressure_trend_in_month = 0x7f100208;
		public static final int pdf_blood_pressure_systolic_frequency = 0x7f100206;
		public static final int pdf_blood_pressure_diastolic_frequency = 0x7f1001fe;
		public static final int pdf_blood_pressure_pressure_pulse_trend = 0x7f100200;


		public static final int pdf_blood_oxygen_report = 0x7f1001f8;
		public static final int pdf_blood_oxygen_project = 0x7f1001f5;
		public static final int pdf_blood_oxygen_result = 0x7f1001f9;
		public static final int pdf_blood_oxygen_reference = 0x7f1001f7;
		public static final int pdf_blood_oxygen_unit = 0x7f1001fb;
		public static final int pdf_blood_oxygen_time = 0x7f1001fa;
		public static final int pdf_blood_oxygen = 0x7f1001f3;
		public static final int pdf_blood_oxygen_pulse = 0x7f1001f6;
		public static final int pdf_blood_oxygen_history = 0x7f1001f4;


		public static final int pdf_blood_sugar_chol_report = 0x7f10020a;
		public static final int pdf_blood_sugar_glu_report = 0x7f10020b;
		public static final int pdf_blood_sugar_ua_report = 0x7f100211;
		public static final int pdf_blood_sugar_result = 0x7f10020e;
		public static final int pdf_blood_sugar_reference = 0x7f10020d;
		public static final int pdf_blood_sugar_unit = 0x7f100212;
		public static final int pdf_blood_sugar_time = 0x7f10020f;
		public static final int pdf_blood_sugar_type = 0x7f100210;
		public static final int pdf_blood_sugar_history = 0x7f10020c;

	}

	public static final class drawable {
		private drawable() {}

		public static final int ic_body_fat_scale = 0x7f0800ab;
		public static final int ic_device_blood_oxygen = 0x7f0800ad;
		public static final int ic_device_blood_pressure = 0x7f0800ae;
		public static final int ic_device_blood_sugar = 0x7f0800af;
		public static final int ic_device_wecardio_3g = 0x7f0800b0;
		public static final int ic_device_wecardio_un = 0x7f0800b1;
		public static final int ic_device_wecardio_x3 = 0x7f0800b2;
		public static final int ic_unknown_device = 0x7f0800c2;
	}
	public static final class styleable {
		private styleable() {}

		public static final int[] ECGView = {
				0x010100d4, 0x7f0400f3, 0x7f0400f4, 0x7f0400f5,
				0x7f0400f6, 0x7f0400f7, 0x7f0400f8, 0x7f0400f9,
				0x7f0400fa, 0x7f0400fb, 0x7f0400fc, 0x7f0400fd,
				0x7f0400fe, 0x7f0400ff, 0x7f040100, 0x7f040101,
				0x7f040102, 0x7f040103, 0x7f040104, 0x7f040105,
				0x7f040106, 0x7f040107, 0x7f040108, 0x7f040109,
				0x7f04010a, 0x7f04010b, 0x7f04010c, 0x7f04010d,
				0x7f04010e, 0x7f04010f, 0x7f040110, 0x7f040111,
				0x7f040112, 0x7f040113, 0x7f040114, 0x7f040115,
				0x7f040116, 0x7f040117, 0x7f040118
		};

		public static final int ECGView_android_background = 0;

		public static final int ECGView_ecg_adUnit = 1;

		public static final int ECGView_ecg_animationType = 2;

		public static final int ECGView_ecg_chartSpeed = 3;

		public static final int ECGView_ecg_coverInterval = 4;

		public static final int ECGView_ecg_dotColor = 5;

		public static final int ECGView_ecg_dotRadius = 6;

		public static final int ECGView_ecg_gain = 7;

		public static final int ECGView_ecg_gridFixHeight = 8;

		public static final int ECGView_ecg_gridGravity = 9;

		public static final int ECGView_ecg_horizontalGridSize = 10;

		public static final int ECGView_ecg_innerBorderColor = 11;

		public static final int ECGView_ecg_innerBorderWidth = 12;

		public static final int ECGView_ecg_lineColor = 13;

		public static final int ECGView_ecg_lineWidth = 14;

		public static final int ECGView_ecg_middleBorderColor = 15;

		public static final int ECGView_ecg_middleBorderWidth = 16;

		public static final int ECGView_ecg_offlineMode = 17;

		public static final int ECGView_ecg_outerBorderColor = 18;

		public static final int ECGView_ecg_outerBorderRadius = 19;

		public static final int ECGView_ecg_outerBorderWidth = 20;

		public static final int ECGView_ecg_passagePadding = 21;

		public static final int ECGView_ecg_passagePaddingBottom = 22;

		public static final int ECGView_ecg_passagePaddingHorizontal = 23;

		public static final int ECGView_ecg_passagePaddingLeft = 24;

		public static final int ECGView_ecg_passagePaddingRight = 25;

		public static final int ECGView_ecg_passagePaddingTop = 26;

		public static final int ECGView_ecg_passagePaddingVertical = 27;

		public static final int ECGView_ecg_reverse = 28;

		public static final int ECGView_ecg_sampling = 29;

		public static final int ECGView_ecg_scrollBarColor = 30;

		public static final int ECGView_ecg_scrollBarHeight = 31;

		public static final int ECGView_ecg_showDot = 32;

		public static final int ECGView_ecg_showGrid = 33;

		public static final int ECGView_ecg_showGridDot = 34;

		public static final int ECGView_ecg_showInnerBorder = 35;

		public static final int ECGView_ecg_showMiddleBorder = 36;

		public static final int ECGView_ecg_showOuterBorder = 37;

		public static final int ECGView_ecg_showPassgaeNumbers = 38;

	}
}
