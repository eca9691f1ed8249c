/*
 * Holds the app and SDK identity values for a log record and flattens them into Kv pairs for
 * upload. The constructor fills most fields from a string-keyed map, setPhoneMd5 adds three
 * already-hashed user identifiers later, and toKvList emits everything under snake_case keys,
 * turning null strings into empty ones through Utils.getStringDefaultEmpty. productId and
 * file_uuid appear in the list only when they are non-empty.
 */
package com.tellanix.ghomelog.model;

import android.text.TextUtils;

import com.tellanix.ghomelog.Kv;
import com.tellanix.ghomelog.Kvable;
import com.tellanix.ghomelog.util.ToString;
import com.tellanix.ghomelog.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 应用信息 */
public class AppInfo implements Kvable
{

	public String phoneMd5;
	public String midMd5;
	public String sndaIdMd5;

	/** 游戏ID(gid) */
	public int gameId;
	public int sdkAppId;
	/**
	 * sdk 版本号
	 */
	public String sdkVersion;
	/** 渠道号 */
	public String channelId;
	/** 子渠道号 */
	public String subChannelId;
	public String appVersion;
	public String channehId;
	public String subChannehId;
	/**
	 * 产品id
	 */
	public String productId;
	/**
	 * 包名
	 */
	public String packageName;
	public String file_uuid = "";


	/**
	 * A null map leaves every field at its default. Entries are read in order inside one try, so a
	 * missing or non-Integer gameId or sdkAppId throws on unboxing, is only printed, and every
	 * field after it keeps its default.
	 */
	public AppInfo(Map<String,?> param)
	{
		if(param!=null) {
			try {
				gameId = (int) param.get("gameId");
				sdkAppId = (int) param.get("sdkAppId");
				sdkVersion = (String) param.get("sdkVersion");
				channelId = (String) param.get("channelId");
				subChannelId = (String) param.get("subChannelId");
				appVersion = (String) param.get("appVersion");
				channehId = (String) param.get("channehId");
				subChannehId = (String) param.get("subChannehId");
				// These three keys are read only when present, so without the key file_uuid keeps
				// its "" default; a present key with a null value stores null, which toKvList also
				// skips.
				if (param.containsKey("productId")) {
					productId = (String) param.get("productId");
				}
				if (param.containsKey("file_uuid")) {
					file_uuid = (String) param.get("file_uuid");
				}
				if (param.containsKey("packageName")) {
					packageName = (String) param.get("packageName");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置已加密手机号等信息
	 *
	 * @param phoneMd5
	 */
	public void setPhoneMd5(String phoneMd5, String midMd5, String sndaIdMd5)
	{
		this.phoneMd5 = phoneMd5;
		this.midMd5 = midMd5;
		this.sndaIdMd5 = sndaIdMd5;
	}

	@Override
	public List<Kv> toKvList()
	{
		ArrayList<Kv> kvs = new ArrayList<Kv>();
		kvs.add(new Kv("game_id", gameId));
		kvs.add(new Kv("sdk_appid", sdkAppId));
		kvs.add(new Kv("sdk_version", Utils.getStringDefaultEmpty(sdkVersion)));
		kvs.add(new Kv("app_version", Utils.getStringDefaultEmpty(appVersion)));
		kvs.add(new Kv("phone_md5", Utils.getStringDefaultEmpty(phoneMd5)));
		kvs.add(new Kv("mid_md5", Utils.getStringDefaultEmpty(midMd5)));
		kvs.add(new Kv("sndaid_md5", Utils.getStringDefaultEmpty(sndaIdMd5)));
		kvs.add(new Kv("package_name", Utils.getStringDefaultEmpty(packageName)));
		kvs.add(new Kv("channel_id", Utils.getStringDefaultEmpty(channelId)));
		kvs.add(new Kv("sub_channel_id", Utils.getStringDefaultEmpty(subChannelId)));
		kvs.add(new Kv("channeh_id", Utils.getStringDefaultEmpty(channehId)));
		kvs.add(new Kv("sub_channeh_id", Utils.getStringDefaultEmpty(subChannehId)));

		// Every list carries platform = 1 whatever the field values are.
		kvs.add(new Kv("platform", 1));

		if(!TextUtils.isEmpty(productId)){
			kvs.add(new Kv("product_id", productId));
		}

		// file_uuid is sent under the name gpop_guid, and only when it is neither null nor empty.
		if (!TextUtils.isEmpty(file_uuid)) {
			kvs.add(new Kv("gpop_guid", file_uuid));
		}

		return kvs;
	}

	@Override
	public String toString()
	{
		return ToString.of(this);
	}

}
