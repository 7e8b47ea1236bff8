/*
 * Holds 256 verdict flags, one byte per bit holding 0 or 1, decoded from a cloud-returned number
 * and read or written at fixed bit positions. Index k of mBitsArray is bit k of the number, least
 * significant first. The string constructor parses the number into a BigInteger, pads it to 32
 * bytes, expands it most significant bit first and reverses it. getHexStr and getAdHexStr run the
 * same steps backwards to produce 64 hex digits; the ad slice covers bits 128 to 191.
 */
package com.drarivik.cloudsdk;

import java.math.BigInteger;

public class CloudBehaviorDecoder {

	/**
	 * Both constructors allocate exactly 256 entries, so every index constant below must stay
	 * under 256.
	 */
	private byte[] mBitsArray;
	/**
	 * Layout used by the accessors: bit 127 privacy verdict, 128 scan-valid, 129 to 134 SDK count,
	 * 135 to 139 verdict flags, 160 to 176 ad behaviour types; all but bit 127 fall in the 128 to
	 * 191 window that fromAdCode and getAdHexStr exchange.
	 */
	public static final int BITS_MALWARE_BEGIN = 0;
	public static final int BITS_PRIVACY_BEGIN = 64;
	public static final int BITS_ADWARE_DEFINE_BEGIN = 135;
	public static final int BITS_ADWARE_DEFINE_RISK = BITS_ADWARE_DEFINE_BEGIN + 0;
	
	
	/**
	 * Evaluates to 127, the top bit of the lower 128-bit half.
	 */
	public static final int	IS_MAL_PRIVACY = BITS_MALWARE_BEGIN + 127; 

	public static final int BITS_ADWARE_DEFINE_RES_VALID = 128;
	public static final int BITS_ADWARE_NUMBER_BEGIN = 129;
	public static final int BITS_ADWARE_DEFINE_EVIL = BITS_ADWARE_DEFINE_BEGIN + 1;
	public static final int BITS_ADWARE_DEFINE_PIRACY = BITS_ADWARE_DEFINE_BEGIN + 2;
	public static final int BITS_ADWARE_DEFINE_WHITE = BITS_ADWARE_DEFINE_BEGIN + 3;
	public static final int BITS_ADWARE_DEFINE_POWER = BITS_ADWARE_DEFINE_BEGIN + 4;
	
	/**
	 * Type flags start at 160, so none of these constants use positions 140 to 159.
	 */
	public static final int BITS_ADWARE_TYPE_BEGIN = BITS_ADWARE_DEFINE_BEGIN + 25;
	public static final int BITS_ADWARE_TYPE_NOTIFY = BITS_ADWARE_TYPE_BEGIN + 0;
	public static final int BITS_ADWARE_TYPE_ADBAR = BITS_ADWARE_TYPE_BEGIN + 1;
	public static final int BITS_ADWARE_TYPE_ADWALL = BITS_ADWARE_TYPE_BEGIN + 2;
	public static final int BITS_ADWARE_TYPE_GET_IMEI = BITS_ADWARE_TYPE_BEGIN + 3;
	public static final int BITS_ADWARE_TYPE_PHONE_NUM = BITS_ADWARE_TYPE_BEGIN + 4;
	public static final int BITS_ADWARE_TYPE_APP_LIST = BITS_ADWARE_TYPE_BEGIN + 5;
	public static final int BITS_ADWARE_TYPE_READ_CONTACT = BITS_ADWARE_TYPE_BEGIN + 6;
	public static final int BITS_ADWARE_TYPE_GET_GPS = BITS_ADWARE_TYPE_BEGIN + 7;
	public static final int BITS_ADWARE_TYPE_LOAD_DEX = BITS_ADWARE_TYPE_BEGIN + 8;
	public static final int BITS_ADWARE_TYPE_SERVICE = BITS_ADWARE_TYPE_BEGIN + 9;
	public static final int BITS_ADWARE_TYPE_VIDEO = BITS_ADWARE_TYPE_BEGIN + 10;
	public static final int BITS_ADWARE_TYPE_SPRITE = BITS_ADWARE_TYPE_BEGIN + 11;
	public static final int BITS_ADWARE_TYPE_WRITE_SMS = BITS_ADWARE_TYPE_BEGIN + 12;
	public static final int BITS_ADWARE_TYPE_READ_ACCOUNT = BITS_ADWARE_TYPE_BEGIN + 13;
	public static final int BITS_ADWARE_TYPE_AUTO_START = BITS_ADWARE_TYPE_BEGIN + 14;
	public static final int BITS_ADWARE_TYPE_WAKE_LOCK = BITS_ADWARE_TYPE_BEGIN + 15;
	public static final int BITS_ADWARE_TYPE_POP_WIN = BITS_ADWARE_TYPE_BEGIN + 16;
	
	/**
	 * Packs one-byte-per-bit input into bytes, least significant bit first, rounding the length
	 * up: 6 bits give one byte, 9 give two. For bits {1,0,1,1,0,0} the byte is 1 + 4 + 8 = 13.
	 */
	public static byte[] ConvertBitsArrayToByteArray(byte[] bitsArray)
	{
		byte [] hexArray = new byte[bitsArray.length / 8
				+ (bitsArray.length % 8 == 0 ? 0 : 1)];
		for (int i = 0; i < bitsArray.length; i++) {
			int hexi = i / 8;
			int hexj = i % 8;
			
			if (hexj == 0) {
				hexArray[hexi] = 0;
			}
			
			if (bitsArray[i] != 0) {
				hexArray[hexi] |= (1 << hexj);
			}
		}
		
		return hexArray;
		
	}
	
	/**
	 * Same packing for exactly 256 bits into 32 bytes; an input shorter than 256 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] ConvertBitsArrayToByteArray256(byte[] bitsArray) {
		byte[] hexArray = new byte[32];

		for (int i = 0; i < 256; i++) {
			int hexi = i / 8;
			int hexj = i % 8;

			if (hexj == 0) {
				hexArray[hexi] = 0;
			}

			if (bitsArray[i] != 0) {
				hexArray[hexi] |= (1 << hexj);
			}
		}

		return hexArray;
	}
	
	/**
	 * Packs bits most significant first: the first entry of each group of eight becomes 0x80, so
	 * {1,0,0,0,0,0,0,1} packs to 0x81.
	 */
	public static byte[] ConvertBitsArrayToByteArrayBigEndian(byte[] bitsArray)
	{
		byte [] hexArray = new byte[bitsArray.length / 8
				+ (bitsArray.length % 8 == 0 ? 0 : 1)];
		for (int i = 0; i < bitsArray.length; i++) {
			int hexi = i / 8;
			int hexj = i % 8;
			
			if (hexj == 0) {
				hexArray[hexi] = 0;
			}
			
			if (bitsArray[i] != 0) {
				hexArray[hexi] |= (1 << (7 - hexj));
			}
		}
		
		return hexArray;
	}
	
	/**
	 * Inverse of the big-endian packing: bit j of each byte goes to slot 7 - j, so 0x81 expands to
	 * 1,0,0,0,0,0,0,1.
	 */
	public static byte[] ConvertByteArrayToBitsArrayBigEndian(byte[] byteArray)
	{
		byte [] bitsArray = new byte[byteArray.length * 8];

		for (int i = 0; i < byteArray.length; i++) {
			for (int j = 0; j < 8; j++) {
				int ByIdx = 7 - j;
				byte byteData = (byte)((byteArray[i] >> j) & 1);
				bitsArray[i * 8 + ByIdx] = byteData;
			}
		}
		return bitsArray;
	}
		
	private void Sync(BigInteger val, byte[] bits)
	{//将数值按位展开（低位在前）写入bits数组
		// Worked case: hex "1" gives toByteArray [0x01], padded to 31 zero bytes then 0x01,
		// expanded to 256 bits with the 1 last, then reversed so bits[0] = 1.
		byte[] valBits = ConvertByteArrayToBitsArrayBigEndian(paddingByteArray(val.toByteArray()));	
		// Reversal turns most-significant-first order into index equals bit weight, the order the
		// index constants assume.
		valBits = reverse(valBits);
		
		
		for (int i = 0; i < bits.length; i++) {
			if (i < valBits.length) {
				bits[i] = valBits[i];
			} else {
				bits[i] = 0;
			}
		}
	}
	
	public CloudBehaviorDecoder(byte[] bitsArray)
	{
		mBitsArray = new byte[256];
		// Copies the first 256 entries, so the input must hold at least 256; later changes to the
		// caller's array do not reach this decoder.
		System.arraycopy(bitsArray, 0, mBitsArray, 0, 256);
	}
	
	//获取云端数据
	public CloudBehaviorDecoder(String dataIn, int radix)
	{
		mBitsArray = new byte[256];
		// Throws NumberFormatException on an empty or malformed string.
		BigInteger temp = new BigInteger(dataIn, radix);
		Sync(temp, mBitsArray);
	}
	
	public static CloudBehaviorDecoder fromAdCode(String adCode) {
		StringBuilder sb = new StringBuilder();
		// The 32 trailing zero digits fill bits 0 to 127, so the ad code always starts at bit 128;
		// a 16-digit code ends at bit 191, the slice getAdHexStr returns, while a shorter or
		// longer code ends below or above it.
		sb.append("0000000000000000").append(adCode)
				.append("00000000000000000000000000000000");
		return new CloudBehaviorDecoder(sb.toString(), 16);
	}
	
	/**
	 * Right-aligns big-endian bytes in 32: [0x01] becomes 31 zeros then 0x01. A 33-byte input,
	 * which toByteArray gives when the top bit of a 256-bit value is set and a sign byte is added,
	 * keeps its last 32 bytes: the start index goes negative and every slot copies array[length -
	 * 32 + i].
	 */
	private byte[] paddingByteArray(byte[] array) {
		if (array.length == 32) {
			return array;
		}
		
		byte[] value = new byte[32];
		for (int i = 0; i < 32; ++i) {
			if (i >= 32 - array.length) {
				value[i] = array[array.length - 32 + i]; 
			} else {
				value[i] = 0;
			}
		}
		
		return value;
	}
	
	private byte[] reverse(byte[] array) {
		byte[] value = new byte[array.length];
		for (int i = 0; i < array.length; ++i) {
			value[i] = array[array.length - 1 - i];
		}
		
		return value;
	}
	
	public int GetADSDKNumber()
	{
		// Six bits, 129 to 134, packed least significant first into one byte, so the count ranges
		// 0 to 63; bits 129 and 131 set give 1 + 4 = 5.
		byte[] bitsArray = new byte[BITS_ADWARE_DEFINE_BEGIN - BITS_ADWARE_NUMBER_BEGIN];
		System.arraycopy(mBitsArray, BITS_ADWARE_NUMBER_BEGIN, bitsArray, 0, BITS_ADWARE_DEFINE_BEGIN - BITS_ADWARE_NUMBER_BEGIN);
		byte[] hexArray = ConvertBitsArrayToByteArray(bitsArray);
		
		return hexArray[0];
	}
	
	public boolean GetAdResEvil()
	{
		return (mBitsArray[BITS_ADWARE_DEFINE_EVIL]) != 0;
	}
	
	public boolean GetAdResPiracy()
	{
		return (mBitsArray[BITS_ADWARE_DEFINE_PIRACY]) != 0;
	}
	
	public boolean	GetAdResPower()
	{
		return (mBitsArray[BITS_ADWARE_DEFINE_POWER]) != 0;
	}
	public boolean GetAdResWhite(){
		
		return (mBitsArray[BITS_ADWARE_DEFINE_WHITE]) != 0;
	}
	public boolean GetAdScanValid()
	{
		return (mBitsArray[BITS_ADWARE_DEFINE_RES_VALID]) != 0;
	}
	
	public boolean	GetHasAdTypeAdBar()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_ADBAR]) != 0;
	}
	
	public boolean	GetHasAdTypeAdWall()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_ADWALL]) != 0;
	}
	
	public boolean	GetHasAdTypeAutoStart()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_AUTO_START]) != 0;
	}
	
	public boolean	GetHasAdTypeGetAppList()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_APP_LIST]) != 0;
	}
	
	public boolean	GetHasAdTypeGetContacts()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_READ_CONTACT]) != 0;
	}
	
	public boolean	GetHasAdTypeGetGPS()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_GET_GPS]) != 0;
	}
	
	public boolean	GetHasAdTypeGetImei()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_GET_IMEI]) != 0;
		
	}
	
	public boolean	GetHasAdTypeGetPhoneNumber()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_PHONE_NUM]) != 0;
	}
	
	public boolean	GetHasAdTypeLoadDex()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_LOAD_DEX]) != 0;
	}

	public boolean	GetHasAdTypeNotify()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_NOTIFY]) != 0;
	}
	
	public boolean	GetHasAdTypePopWin()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_POP_WIN]) != 0;
	}
	
	public boolean	GetHasAdTypeReadAccount()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_READ_ACCOUNT]) != 0;
	}
	
	public boolean	GetHasAdTypeSprite()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_SPRITE]) != 0;
	}
	
	public boolean	GetHasAdTypeStartService()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_SERVICE]) != 0;
	}
	
	public boolean	GetHasAdTypeVideo()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_VIDEO]) != 0;
	}
	
	public boolean	GetHasAdTypeWakeLock()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_WAKE_LOCK]) != 0;
	}
	
	public boolean	GetHasAdTypeWriteSMS()
	{
		return (mBitsArray[BITS_ADWARE_TYPE_WRITE_SMS]) != 0;
	}
	
	
	/**
	 * Each setter writes 1 or 0 at a single index and leaves all other bits unchanged.
	 */
	public void	SetAdResEvil(boolean bySet){
		 mBitsArray[BITS_ADWARE_DEFINE_EVIL] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetAdResPiracy(boolean bySet){
		 mBitsArray[BITS_ADWARE_DEFINE_PIRACY] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetAdResPower(boolean bySet){
		 mBitsArray[BITS_ADWARE_DEFINE_POWER] = (byte)(bySet ? 1 : 0);
	}
	
	public void SetAdResWhite(boolean bySet){
		 mBitsArray[BITS_ADWARE_DEFINE_WHITE] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetAdSDKNumber(int sdkNum){
		// Counts of 63 and over are stored as 63, the largest six-bit value; bits go in low first,
		// matching GetADSDKNumber, so SetAdSDKNumber(5) then GetADSDKNumber() returns 5.
		if (sdkNum >= 63)
		{
			sdkNum = 63;
		}
		
		byte [] temp = new byte[BITS_ADWARE_DEFINE_BEGIN - BITS_ADWARE_NUMBER_BEGIN];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = (byte)((sdkNum >> i) & 1);
		}
		
		System.arraycopy(temp, 0, mBitsArray, BITS_ADWARE_NUMBER_BEGIN, temp.length);
		
	}
	
	public void	SetAdScanValid(boolean bySet){
		mBitsArray[BITS_ADWARE_DEFINE_RES_VALID] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeAdBar(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_ADBAR] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeAdWall(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_ADWALL] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeAutoStart(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_AUTO_START] = (byte)(bySet ? 1 : 0);
	
	}
	
	public void	SetHasAdTypeGetAppList(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_APP_LIST] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeGetContacts(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_READ_CONTACT] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeGetGPS(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_GET_GPS] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeGetImei(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_GET_IMEI] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeGetPhoneNumber(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_PHONE_NUM] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeLoadDex(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_LOAD_DEX] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeNotify(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_NOTIFY] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypePopWin(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_POP_WIN] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeReadAccount(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_READ_ACCOUNT] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeSprite(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_SPRITE] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeStartService(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_SERVICE] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeVideo(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_VIDEO] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeWakeLock(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_WAKE_LOCK] = (byte)(bySet ? 1 : 0);
	}
	
	public void	SetHasAdTypeWriteSMS(boolean bySet){
		 mBitsArray[BITS_ADWARE_TYPE_WRITE_SMS] = (byte)(bySet ? 1 : 0);

	}
	
	//返回广告相关的16进制字符串
	public String getAdHexStr(){
		StringBuilder sb = new StringBuilder();
		// reverse puts the most significant bit first, and big-endian packing turns that into the
		// 32 bytes of the number in normal order, the same value the constructor parsed.
		byte [] hexArray = ConvertBitsArrayToByteArrayBigEndian(reverse(mBitsArray));
		for (int i = 0; i < hexArray.length; i++) {
			// %02x gives two lowercase digits per byte, printing a negative byte as its unsigned
			// value, so the string is always 64 characters.
			sb.append(String.format("%02x", hexArray[i]));
		}
		// Characters 16 to 31 are bytes 8 to 15, which hold bits 191 down to 128, the ad section.
		return sb.toString().substring(16, 32);
	}
	
	//返回接口数据的16进制字符串
	public String getHexStr(){
		StringBuilder sb = new StringBuilder();
		byte [] hexArray = ConvertBitsArrayToByteArrayBigEndian(reverse(mBitsArray));
		for (int i = 0; i < hexArray.length; i++) {
			sb.append(String.format("%02x", hexArray[i]));
		}
			return sb.toString();
	}
	
	//判断是否是隐私插件有恶意提取隐私数据的能力
	public boolean isMalPrivacy(){
		// BITS_MALWARE_BEGIN is 0, so this reads index 127.
		return (mBitsArray[IS_MAL_PRIVACY - BITS_MALWARE_BEGIN]) != 0;
	}
}
