/*
 * Builds QQ or QZone share parameters: each factory fills the inherited Bundle with req_type and
 * the fields of one share kind. The QZone factory also sets the flag SocialHelper reads to pick
 * shareToQzone over shareToQQ.
 */
package com.dranevex.share.entities;

import java.util.ArrayList;

/**
 * A share to QQ or QZone, with the QQ SDK's parameter keys.
 */
public class QQShareEntity extends ShareEntity {

	/** QQ share types: text with image and link, or a local image. QZone: text with images. */
	static final int QQ_TYPE_DEFAULT = 1;
	static final int QQ_TYPE_IMAGE = 5;
	/**
	 * Equal in value to QQ_TYPE_DEFAULT; toQZone decides which API reads it.
	 */
	static final int QZONE_TYPE_IMAGE_TEXT = 1;

	private boolean toQZone;

	public boolean isToQZone() {
		return toQZone;
	}

	public static QQShareEntity createImageTextInfoToQZone(String title, String link, ArrayList<String> imgs,
			String desc, String appName) {
		QQShareEntity entity = new QQShareEntity();
		entity.toQZone = true;
		entity.params.putInt("req_type", QZONE_TYPE_IMAGE_TEXT);
		entity.params.putString("title", title);
		entity.params.putString("targetUrl", link);
		// QZone takes a list of image urls under imageUrl, while the QQ form takes one string
		// under the same key.
		entity.params.putStringArrayList("imageUrl", imgs);
		entity.params.putString("summary", desc);
		entity.params.putString("appName", appName);
		return entity;
	}

	public static QQShareEntity createImageTextInfo(String title, String link, String img, String desc,
			String appName) {
		QQShareEntity entity = new QQShareEntity();
		entity.params.putInt("req_type", QQ_TYPE_DEFAULT);
		entity.params.putString("title", title);
		entity.params.putString("targetUrl", link);
		entity.params.putString("imageUrl", img);
		entity.params.putString("summary", desc);
		entity.params.putString("appName", appName);
		return entity;
	}

	public static QQShareEntity createImageInfo(String path, String appName) {
		QQShareEntity entity = new QQShareEntity();
		entity.params.putInt("req_type", QQ_TYPE_IMAGE);
		// A local file path; this kind sets no title, link or summary.
		entity.params.putString("imageLocalUrl", path);
		entity.params.putString("appName", appName);
		return entity;
	}
}
