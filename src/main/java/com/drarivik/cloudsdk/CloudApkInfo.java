/*
 * Wraps one cloud scan result and answers verdict questions about it. Virus status and battery
 * data come straight from the model. Adware and privacy answers come from a CloudBehaviorDecoder
 * that the constructor builds once from the model's hex desc field. Adware answers depend on the
 * decoder's scan-valid flag: without it, no adware is reported, whatever the other bits say.
 */
package com.drarivik.cloudsdk;

import android.text.TextUtils;

import com.drarivik.duba.ibattery.data.IBatteryCode;

public class CloudApkInfo {
	public MalwareModel mModel;
	public CloudBehaviorDecoder mDecoder ;
	
	
	public CloudApkInfo(MalwareModel model)
	{
		mModel = model;
		// TextUtils.isEmpty treats null or empty desc as empty, and "0" is used instead because
		// BigInteger rejects an empty string; "0" clears all 256 flags, so every decoder answer is
		// false or zero.
		mDecoder = new CloudBehaviorDecoder(TextUtils.isEmpty(mModel.desc) ? "0" : mModel.desc, 16);
	}
	/**
     * 广告包中SDK数目
     * @return 
     */
	public int GetAdwareSdkNum()
	{
		return mDecoder.GetADSDKNumber();
	}
	
	/**
	 * 是否有广告插件（可疑）
	 * @return
	 */
	public boolean IsAdResEvil()
	{
		// The evil flag counts only when IsAdware holds, which needs both the scan-valid flag and
		// a nonzero SDK count.
		if (IsAdware() ) {
			return mDecoder.GetAdResEvil();
		}
		return false;
	}
	
	/**
     * 是否是广告插件
     * @return true 是广告软件，false 不是广告软件
     */
    public boolean IsAdware()
    {
    	if(! mDecoder.GetAdScanValid()  )
    	{
    		return false;
    	}
    	
    	int nSdks = mDecoder.GetADSDKNumber();
    	return (nSdks > 0);
    }
    
    
    /**
     * 判断是否是有危险行为的广告插件（具体行为可以调用GetHasAdTypeXXX API获取）
     * @return  true 是广告软件, false 不是广告软件
     */
    public boolean IsEvilPower()
    {
    	if ( IsVirus() ) {
			  return true;
		}
    	
    	// Unlike IsAdResEvil, this path needs only the valid flag, not a nonzero SDK count, before
    	// the power or evil flag can make it true.
    	if ( !mDecoder.GetAdScanValid())
    	{
    		return false;
    	}
    	
        if ( mDecoder.GetAdResPower() ) {
        	return true;
 		}
		
		if( mDecoder.GetAdResEvil() )
		{
			return true;
		}
    	
		return false;
    }
    
    /**
     * 云查杀中里面返回是否有病毒
     * @return
     */
    public boolean IsVirus()
    {
    	return mModel.isBlack();
    }

    /**
     * 获取云查杀中返回的耗电信息
     * @return
     */
    public IBatteryCode getBatteryCode() {
    	return mModel.getBatteryCode();
    }
    
    /**
     * 根据云端本次返回的扫描结果，产生的耗电数据
     * @return
     */
    public String getBatteryCodeString() {
    	return mModel.getBatteryString();
    }
    
    /**
     * 是否属于自启动类型的耗电应用
     * 
     * @return
     */
    public boolean isAutoRunBatteryApp() {
    	IBatteryCode batteryCode = mModel.getBatteryCode(); 
    	// A model with no battery code counts as not a battery app; isFastBatteryApp follows the
    	// same rule.
    	if (batteryCode == null) {
    		return false;
    	}
    	
    	return batteryCode.isRiskBattery();
    }
    
    /**
     * 是否属于快耗类型的耗电应用
     * 
     * @return
     */
    public boolean isFastBatteryApp() {
    	IBatteryCode batteryCode = mModel.getBatteryCode(); 
    	if (batteryCode == null) {
    		return false;
    	}
    	
    	return batteryCode.isStaticAbnormalBattery();
    }
    
    /**
     * 判断隐私插件有恶意提取隐私数据的权限
     * @return  true 是隐私插件，false 不是隐私插件
     */
    public boolean isMalPrivacy(){
    	return mDecoder.isMalPrivacy();
    }
}
