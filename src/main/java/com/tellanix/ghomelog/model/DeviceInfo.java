/*
 * Builds the hashed device-identifier part of a log record from a weakly held Context, using
 * IMEIUtil for the IMEI and Android ID plus the OAID and server device ID set by callers. The
 * no-argument toKvList always passes true.
 */
package com.tellanix.ghomelog.model;

import android.content.Context;

import com.tellanix.ghomelog.GHomeSDKLogConfig;
import com.tellanix.ghomelog.Kv;
import com.tellanix.ghomelog.Kvable;
import com.tellanix.ghomelog.util.MD5;
import com.tellanix.ghomelog.util.ToString;
import com.tellanix.ghomelog.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** 设备信息 */
public class DeviceInfo implements Kvable
{
	/**
	 * Held weakly so this object does not keep the Context from being collected; context.get()
	 * then yields null.
	 */
	private final WeakReference<Context> context;
	public String android_oaid = "";
	public String device_id_server = "";//服务器DeviceId

	public DeviceInfo(Context context)
	{
		this.context = new WeakReference<Context>(context);
	}

	public void setOaidKey(String oaid) {
		android_oaid = oaid;
	}

	public void setDeviceIdServer(String deviceId) {
		device_id_server = deviceId;
	}
	

	public List<Kv> toKvList(boolean canGetDeviceIdInfo)
	{
		ArrayList<Kv> kvs = new ArrayList<Kv>();
		// With canGetDeviceIdInfo false the list is empty.
		if (canGetDeviceIdInfo)
		{
			// device_id is the MD5 of IMEIUtil's "imei-androidId" string, not of either value
			// alone.
			kvs.add(new Kv("device_id", MD5.digest(IMEIUtil.getDeviceIdAndroidId(context.get(),false))));
			kvs.add(new Kv("android_id", MD5.digest(IMEIUtil.getAndroidId(context.get()))));
			// Copies the OAID into the static GHomeSDKLogConfig.OAID_STR, which
			// PhoneInfoUtil.getInfo reads, so that value is only filled once this has run.
			GHomeSDKLogConfig.OAID_STR = android_oaid;
			kvs.add(new Kv("android_oaid", MD5.digest(Utils.getStringDefaultEmpty(android_oaid))));
			kvs.add(new Kv("device_imei", MD5.digest(IMEIUtil.getImei(context.get()))));
			// Unlike the other identifiers, the server device ID is sent unhashed.
			kvs.add(new Kv("device_id_server", Utils.getStringDefaultEmpty(device_id_server)));
		}
		return kvs;
	}

	@Override
	public List<Kv> toKvList()
	{
		return toKvList(true);
	}

	@Override
	public String toString()
	{
		return ToString.of(this);
	}
	


}
