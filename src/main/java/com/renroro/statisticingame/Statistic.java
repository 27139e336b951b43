package com.renroro.statisticingame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lazily created singleton that ties the charge counter and a daily login report to one Activity.
 * attachActivity must run first: it creates the ChargeUtils that statisticInAppPurchase uses,
 * triggers a pending charge report and sends the login log. The login log is posted at most once
 * per calendar day, tracked in the "login_log" preferences.
 */
public class Statistic {
	
	private static Statistic instance;
	private Activity activity;
	private ChargeUtils chargeUtils;
	
	private Statistic(){		
	}
	
	public static Statistic getInstance(){
		if(instance == null){
			instance = new Statistic();
		}
		return instance;
	}

	/**
	 * Each call replaces the stored Activity and builds a fresh ChargeUtils bound to it.
	 */
	public void attachActivity(Activity activity){
		this.activity = activity;
		chargeUtils = new ChargeUtils(activity, Config.GPID);
		chargeUtils.sendChargeInfo();
		loginRequetLog(Config.GPID);
	}

	public void statisticInAppPurchase(String chargeId){
		// Relies on attachActivity having set chargeUtils.
		chargeUtils.addChargeCountByChargeId(chargeId);
	}
	
	// 实现统计日登陆量
	public void loginRequetLog(final String gpid) {
		// 获取保存统计内容的SharedPreferences  
	    SharedPreferences spf = activity.getSharedPreferences("login_log", Context.MODE_PRIVATE);  
	    SharedPreferences.Editor se = spf.edit();  
	    // 格式化时间  
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");  
	    String sToday = sdf.format(new Date());  
	    // The key is today's yyyyMMdd string and the value its integer form. Only the key's
	    // presence is checked below.
	    int iToday = Integer.parseInt(sToday);  
	    // 读取SharedPreferences，取出最后一次提交的记录  
	    int loggedDay = spf.getInt(sToday, -1);  
		// normal request
		if (loggedDay == -1) {
			// 本地保存
			se.putInt(sToday, iToday).commit();
			// 然后直接提交
			final AndroidHttpClient client = AndroidHttpClient.newInstance("", activity);
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpPost hpost = new HttpPost(
							"http://stats.example/dcp/userInfoLog/receiver");
					// Form fields are imsi, imei, gpid, app version and phone type, encoded as
					// UTF-8.
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("imsi", Config
							.getImsi(activity)));
					list.add(new BasicNameValuePair("imei", Config
							.getImei(activity)));
					list.add(new BasicNameValuePair("gpid", gpid));
					list.add(new BasicNameValuePair("version", Config
							.getVersionName(activity)));
					list.add(new BasicNameValuePair("phoneType", Config
							.getPhoneInfo()));
					try {
						// 设置 httppost将要发送的信息
						hpost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
						// 向服务器发送一个经过编码的表单数据
						client.execute(hpost);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// 关闭连接
						if (client != null) {
							client.close();
						}
					}
				}
			}).start();
		}
	}
}
