/*
 * Callback with no arguments; the implementer recomputes the topic total itself.
 */
package com.lanvatia.zhuci.helper;

/**
 * Told when a word of a topic has a new score, so the topic's total can be refreshed.
 */
public interface ITopicScoreListener {

	void updateTopicScore();
}
