package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's social entity: what one action of the social service did, handed to its
 * listeners (the service's descriptor, the platform, and for a share the text posted).
 */
public class SocializeEntity {
	public final String descriptor;
	public final SHARE_MEDIA platform;
	public final String content;

	public SocializeEntity(String descriptor, SHARE_MEDIA platform, String content) {
		this.descriptor = descriptor;
		this.platform = platform;
		this.content = content;
	}
}
