package com.dranevex.share.entities;

/**
 * The account a social login returned.
 */
public class ThirdInfoEntity {
	private final WXInfoEntity wxInfo;

	public ThirdInfoEntity(WXInfoEntity wxInfo) {
		this.wxInfo = wxInfo;
	}

	public WXInfoEntity getWxInfo() {
		return wxInfo;
	}
}
