package com.lanvatia.zhuci.data;

/**
 * the resource of topics
 */
public class SquareTopicData {
	
	/**
	 * Empty, so it holds no image resource ids.
	 */
	public static final int[] SQUARE_TOPIC_IMAGES = new int[] {
	};
}
