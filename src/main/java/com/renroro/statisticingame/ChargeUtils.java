/*
 * Counts in-app charges per charge item and reports the counts to a statistics server at most once
 * a day. The counts live as name-to-count entries in charge.properties under the app's files
 * directory, which the constructor creates if it is absent. addChargeCountByChargeId increments an
 * entry. sendChargeInfo reads every entry, compares today's date with the "date" value in the
 * "settings" preferences, and posts a JSON body on an AsyncTask. Only when the server answers "ok"
 * does the task store today's date and empty the file, so an unanswered or failed report is tried
 * again on the next call.
 */
package com.renroro.statisticingame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 关于IMSI:获取不到的用"000000"
 * 
 * 计费项保存在应用files目录下的charge.properties
 */
public class ChargeUtils {

	// 上报用户对应的计费信息
	private String url = "http://stats.example/dcp/userInfoLog/receiverProps";
	/**
	 * Sent with each report as gpid, alongside the device identifiers read in the constructor.
	 */
	private String gpid = null;
	private String imei = null;
	private String imsi = null;
	
	private String appPath = null;
	private SharedPreferences settings = null;

	/**
	 * Creating the empty file here means later reads find an existing file instead of failing to
	 * open it.
	 */
	public ChargeUtils(Context context,String gpid) {
		this.gpid = gpid;
		appPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
		File file = new File(appPath,"charge.properties");
		if (!file.exists()) {
			System.out.println("----file not exist!----");
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		imsi = Config.getImsi(context);
		imei = Config.getImei(context);
		settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE); 
	}

	/**
	 *  计费数量自增一
	 * @param chargeId 计费项
	 */
	public void addChargeCountByChargeId(String chargeId) {

		// A null or empty id is ignored and the file is left untouched.
		if(null != chargeId && !chargeId.equals("")) {
			try {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(appPath + "/charge.properties");
				p.load(in);
				String value = p.getProperty(chargeId);
				// A missing or empty entry starts at "1", and an existing one is parsed and
				// incremented, so "4" becomes "5".
				if(null != value && !value.equals("")) {
					int intValue = Integer.valueOf(value);
					value = String.valueOf(++intValue);
					p.setProperty(chargeId, value);
				} else {
					p.setProperty(chargeId, "1");
				}
				// The whole property set is written back, so every other entry is kept alongside
				// the changed one.
				FileOutputStream out = new FileOutputStream(appPath + "/charge.properties");
				p.store(out, null);
				out.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 清空计费信息
	 */
	private void clearAllChargeInfo() {
		try {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(appPath + "/charge.properties");
			p.load(in);
			// Storing an empty set leaves the file with no entries, which the next query reads as
			// an empty list.
			p.clear();
			FileOutputStream out = new FileOutputStream(appPath + "/charge.properties");
			p.store(out, null);
			out.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * 查询所有计费信息
	 */
	private List<SubitemBean> queryAllChargeInfo() {
		List<SubitemBean> list = new ArrayList<SubitemBean>();
		try {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(appPath + "/charge.properties");
			p.load(in);
			// 得到所有的名字
			Enumeration<String> e = (Enumeration<String>)p.propertyNames();
			// 遍历
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				System.out.println("name:" + name + ",count:" + p.getProperty(name));
				SubitemBean subBean = new SubitemBean();
				subBean.setName(name);
				subBean.setCount(Integer.parseInt(p.getProperty(name)));
				list.add(subBean);
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		// On an I/O error, whatever entries were added before the failure are returned, which may
		// be none.
		return list;
	}
	
	/**
	 * 获取yyyy-MM-dd格式的当前日期
	 */
	private String getCurrentDateFormatByYYYYMMDD(){
		// Today's date in this format serves as the once-per-day key and is compared with the
		// stored "date".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		String currentDateStr = formatter.format(curDate);
		return currentDateStr;
	}
	
	/**
	 * 获取上次上传的时间
	 */
	private String getDateFromSharedPreference(){
		// The "" default never equals a formatted date, so a device that has never reported sends
		// on its first call.
		return settings.getString("date", "");
	}
	
	/**
	 * 存储这次上传的时间
	 */
	private void saveDateToSharedPreference(){
		SharedPreferences.Editor sharedata = settings.edit();
		sharedata.putString("date", getCurrentDateFormatByYYYYMMDD());
		sharedata.commit();
	}
	
	/**
	 * 上报计费信息,每天只上报一次
	 */
	public void sendChargeInfo() {
		List<SubitemBean> list = queryAllChargeInfo();
		System.out.println("list.size---->" + list.size());
		// With no entries, nothing is sent and the stored date is left unchanged.
		if (list.size() != 0) {
			System.out.println("getCurrentDateFormatByYYYYMMDD---->"+getCurrentDateFormatByYYYYMMDD());
			System.out.println("getDateFromSharedPreference---->"+getDateFromSharedPreference());
			// 当文件长度不为0，判断是否这次是否上报过，否则提交
			if (!getCurrentDateFormatByYYYYMMDD().equals(getDateFromSharedPreference())) {
				Bean bean = new Bean();
				bean.setImei(imei);
				bean.setImsi(imsi);
				bean.setGpid(gpid);// 把渠道号加在这里!!!
				bean.setProps(list);
				// fastjson serialises the bean through its getters into imei, imsi, gpid and a
				// props array of name/count objects.
				String jsonString = JSON.toJSONString(bean);
				System.out.println("jsonString---->" + jsonString);
				// 异步任务上报
				new SendJsonTask().execute(jsonString);
			}
		}
	}

	public class Bean {
		private String imei;
		private String imsi;
		private String gpid;
		private List<SubitemBean> props;
		public String getImei() {
			return imei;
		}
		public void setImei(String imei) {
			this.imei = imei;
		}
		public String getImsi() {
			return imsi;
		}
		public void setImsi(String imsi) {
			this.imsi = imsi;
		}
		public String getGpid() {
			return gpid;
		}
		public void setGpid(String gpid) {
			this.gpid = gpid;
		}
		public List<SubitemBean> getProps() {
			return props;
		}
		public void setProps(List<SubitemBean> props) {
			this.props = props;
		}
	}
	
	public class SubitemBean{
		private String name;
		private Integer count;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Integer getCount() {
			return count;
		}
		public void setCount(Integer count) {
			this.count = count;
		}
	}
	
	/**
	 * 异步任务：上报计费信息
	 */
	private class SendJsonTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// params[0] 是要上报的JSON
			String result = null;
			// result stays null when the JSON is empty or the request throws, which onPostExecute
			// treats as not sent.
			String jsonString = params[0];
			if (jsonString != null && !jsonString.equals("")) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(url);
				request.addHeader("Content-Type", "application/json; charset=UTF-8");
				try {
					StringEntity entity = new StringEntity(jsonString, "utf-8");
					request.setEntity(entity);
					HttpResponse response = httpClient.execute(request);
					String responseString = EntityUtils
							.toString(response.getEntity(), "utf-8");
					// The response body is parsed as a JSON object, and its "result" field becomes
					// the task's result.
					result = JSON.parseObject(responseString).getString("result");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		// 上报成功后记录日期并清空计费信息
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			System.out.println("result---->" + result);
			// Only the exact string "ok" marks today as reported and clears the counts. Any other
			// result keeps both, so a later call retries.
			if ("ok".equals(result)) {
				saveDateToSharedPreference();
				// 清除以前的计费信息
				clearAllChargeInfo();
			}
		}
	}
}
