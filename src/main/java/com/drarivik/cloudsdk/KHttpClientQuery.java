/*
 * Sends a raw byte body to a URL by HTTP POST and returns the status and a decoded text reply in a
 * QueryResult. postTimeOut opens the connection, writes the body and reads the reply on status
 * 200. It rejects replies containing an html tag and XORs the rest with a fixed repeating key.
 * Exceptions become numeric codes in BAD_NET_CODE.
 */
package com.drarivik.cloudsdk;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class KHttpClientQuery {

	public static class QueryResult {
		/**
		 * Outcome code: the HTTP status after a completed exchange, 1 for an html reply, 4 for an
		 * unknown host, 2 for any other exception.
		 */
		public int BAD_NET_CODE = 0;
		public int mnHttpCode = 0;
		public String mstrResult = null;
	}
	
	//xor混淆
	private static void xorWithKey(StringBuilder sb) {
		// xor key is hCZHGrLSqVZLWvNN
		final String KEY = "hCZHGrLSqVZLWvNN";
		// Each char is XORed with the key char at position i modulo the key length, so running
		// this twice restores the text.
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			c ^= KEY.charAt(i % KEY.length());
			sb.setCharAt(i, c);
		}
	}
	
	public static QueryResult post(final String strBaseUrl, final byte[] msg) {
		// Uses 5000 ms for both the connect and the read timeout.
		return postTimeOut(strBaseUrl, msg, 5000);
	}
	
	public static QueryResult postTimeOut(final String strBaseUrl, final byte[] msg, final int timeoutMs) {
		QueryResult oResult = new QueryResult();
	
		try{
			// Build.VERSION.SDK is a string; below API level 8 keep-alive is turned off for the
			// whole process, and a parse failure leaves the setting unchanged.
			if (Integer.parseInt(Build.VERSION.SDK) < 8) {
				System.setProperty("http.keepAlive", "false");
			}
		}catch (Exception ex) {

		}
		
		DataOutputStream out = null;
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(strBaseUrl);
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			
			conn.setRequestMethod("POST");// 设置请求技术： post
			
			// 设置通用的请求属性
			conn.setRequestProperty("Charset", "UTF-8");
			
			String BOUNDARY = "----------------------------7d92221b604bc"; // 边界标识
			conn.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + BOUNDARY);
			
			// 设置输出流
			out = new DataOutputStream(conn.getOutputStream());
			// A null body closes the stream and returns null instead of a QueryResult, so callers
			// must check for null.
			if (msg == null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				conn.disconnect();
				return null;
			}
			
			// 输出文件内容
			out.write(msg, 0, msg.length);
			
			out.flush();
			
			// 取得返回值
			int httpCode = conn.getResponseCode();
			oResult.mnHttpCode = httpCode;
			if (httpCode == HttpURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();
				int ch;
				in  = conn.getInputStream();// 获得返回的输入流
				// Each response byte becomes one char from 0 to 255, so the XOR below works on raw
				// byte values, not decoded UTF-8 text.
				while( (ch = in.read()) != -1) {
					sb.append((char)ch);
				}
				
				// 设置内容
				String result = sb.toString();
				// An html page in place of the expected reply gets code 1, and mstrResult stays
				// null.
				if (result.contains("<html>")) {
					oResult.BAD_NET_CODE = 1;
					return oResult;
				}
				xorWithKey(sb);
				oResult.mstrResult = sb.toString();
			}
			oResult.BAD_NET_CODE = httpCode;
		} catch (java.net.UnknownHostException e) {
			// UnknownHostException is an IOException, so it has to be caught first to get its own
			// code.
			oResult.BAD_NET_CODE = 4;	//4无网络
		} catch (java.io.IOException e) {
			oResult.BAD_NET_CODE = 2;	//2超时
		} catch (Exception e) {
		    oResult.BAD_NET_CODE = 2;
		}
		
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return oResult;

	}
}
