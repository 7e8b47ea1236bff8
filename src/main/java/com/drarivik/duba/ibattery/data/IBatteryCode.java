package com.drarivik.duba.ibattery.data;

public interface IBatteryCode {
	boolean isRiskBattery();

	boolean isStaticAbnormalBattery();
}
