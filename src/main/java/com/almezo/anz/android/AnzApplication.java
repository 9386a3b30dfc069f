/*
 * Sets up the application process: at startup it stores itself in a static field, copies the
 * device ID into Utils.terminalIMEI and starts JPush. It also opens the local userdata.db database
 * through xUtils on first request and keeps a cart item count in memory for the life of the
 * process.
 */
package com.almezo.anz.android;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.DbUtils;
import com.almezo.android.library.BaseApplication;
import com.almezo.anz.android.tools.Utils;

public class AnzApplication extends BaseApplication{
	private static AnzApplication mInstance;
	private DbUtils db;
	private int cart_count;
	@Override
	public void onCreate() {
		super.onCreate();
		// Until this line runs, getInstance returns null.
		mInstance = this;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Utils.terminalIMEI = tm.getDeviceId();
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}

	public static AnzApplication getInstance(){
		return mInstance;
	}
	//获取数据库userdata.db
	public DbUtils getDb() {
		// The database is created on the first call and the same instance is returned afterwards;
		// the database name and version 1 come from this config.
		if (db == null) {
			DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(this);
			daoConfig.setDbName("userdata.db");
			daoConfig.setDbVersion(1);
			db = DbUtils.create(daoConfig);
		}
		return db;
	}

	public int getCart_count() {
		return cart_count;
	}

	public void setCart_count(int cart_count) {
		this.cart_count = cart_count;
	}
}
