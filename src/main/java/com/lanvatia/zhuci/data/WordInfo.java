package com.lanvatia.zhuci.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * hold all the information of a word 记住一个单词的所有信息
 * 
 */
public class WordInfo implements Serializable {
	/**
	 * serial number 序列号
	 */
	private static final long serialVersionUID = 4329427999052564417L;

	/**
	 * English phonetic字段名
	 */
	public static final String KEY_PHONETIC_EN = "ph_en";
	/**
	 * US phonetic字段名
	 */
	public static final String KEY_PHONETIC_US = "ph_am";
	/**
	 * Other phonetic 字段名
	 */
	public static final String KEY_PHONETIC_OTHER = "ph_other";
	/**
	 * US Sound字段名
	 */
	public static final String KEY_SOUND_US = "ph_am_mp3";
	/**
	 * English Sound字段名
	 */
	public static final String KEY_SOUND_EN = "ph_en_mp3";
	/**
	 * Other (TTS) Sound字段名
	 */
	public static final String KEY_SOUND_OTHER = "ph_tts_mp3";

	/**
	 * Explanation noun 字段名
	 */
	public static final String KEY_EXPLANATION_N = "explanation_n";
	/**
	 * Explanation adj 字段名
	 */
	public static final String KEY_EXPLANATION_ADJ = "explanation_adj";
	/**
	 * Explanation 及物动词释义 字段名
	 */
	public static final String KEY_EXPLANATION_VT = "explanation_vt";
	/**
	 * Explanation 不及物动词释义 字段名
	 */
	public static final String KEY_EXPLANATION_VI = "explanation_vi";

	/**
	 * Related basic explanation value字段名
	 */
	public static final String KEY_RELATED_BASIC = "basic_explonation";
	/**
	 * Related The verb of 字段名
	 */
	public static final String KEY_RELATED_WORD_VERB = "word_verb";
	/**
	 * related preposition值字段名
	 */
	public static final String KEY_RELATED_WORD_PREP = "word_prep";
	/**
	 * related conn值字段名
	 */
	public static final String KEY_RELATED_WORD_CONN = "word_conn";
	/**
	 * related plural of value字段名
	 */
	public static final String KEY_RELATED_NUM = "word_pl";
	/**
	 * Related complete value字段名
	 */
	public static final String KEY_RELATED_WORD_DONE = "word_done";
	/**
	 * Related past tense值字段名
	 */
	public static final String KEY_RELATED_WORD_ED = "word_past";
	/**
	 * Related comparison grade value字段名
	 */
	public static final String KEY_RELATED_WORD_ER = "word_er";
	/**
	 * Related the highest level of value字段名
	 */
	public static final String KEY_RELATED_WORD_EST = "word_est";
	/**
	 * Related present participle value字段名
	 */
	public static final String KEY_RELATED_WORD_ING = "word_ing";
	/**
	 * Related third person singular value字段名
	 */
	public static final String KEY_RELATED_WORD_THIRD = "word_third";

	/**
	 * word title
	 */
	private String title = "";
	/**
	 * topic title
	 */
	private String topicTitle = "";

	/**
	 * Image path. It defaults to empty, like the other strings, so the getter returns null only if
	 * null is set.
	 */
	private String image = "";

	/**
	 * translation message
	 */
	private String translateMsg = "";

	/**
	 * translation result
	 */
	private String translateResult = "";

	/**
	 * Whether the data came from iCiba
	 */
	private boolean isFromIciba;

	/**
	 * 音标的key-value存储
	 */
	private Map<String, String> phonetic = new HashMap<String, String>();

	/**
	 * 例句的key-value存储
	 */
	private Map<String, HashMap<String/* EnExampleSentence */, String/* CnExampleSentence */>> examples = new HashMap<String, HashMap<String, String>>();

	/**
	 * 词的释义明细
	 */
	private Map<String, String> explanations = new HashMap<String, String>();

	/**
	 * 实际相关联的词，动词，副词，形容词的key-value存储
	 */
	private Map<String, String> related = new HashMap<String, String>();

	public void setTopicTitle(String title) {
		topicTitle = title;
	}

	public String getTopicTitle() {
		return topicTitle;
	}

	/**
	 * Set the translation message
	 */
	public void setTranslateMsg(String msg) {
		translateMsg = msg;
	}

	/**
	 * Get the translation message
	 */
	public String getTranslateMsg() {
		return translateMsg;
	}

	/**
	 * Set the translation result
	 */
	public void setTranslateResult(String result) {
		translateResult = result;
	}

	/**
	 * Get the translation result
	 */
	public String getTranslateResult() {
		return translateResult;
	}

	/**
	 * Set the word title
	 */
	public void setTitle(String stringValue) {
		title = stringValue;
	}

	/**
	 * Get the word title
	 */
	public String getTitle() {
		return title;
	}

	public void setImage(String path) {
		image = path;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Whether from iCiba interface
	 */
	public void setIsFromIciba(boolean fromIciba) {
		// False unless it is set.
		isFromIciba = fromIciba;
	}

	/**
	 * Whether from iCiba interface
	 */
	public boolean getIsFromIciba() {
		return isFromIciba;
	}

	public void putPhonetic(String key, String value) {
		// Null or empty values are ignored and leave any existing entry in place.
		if (value != null && !"".equals(value)) {
			if (phonetic == null) {
				phonetic = new HashMap<String, String>();
			}
			phonetic.put(key, value);
		}
	}

	public String getPhonetic(String key) {
		// A null or empty key returns null, the same as a missing key.
		if (key != null && !"".equals(key)) {
			return phonetic.get(key);
		}
		return null;
	}

	/**
	 * Returns the map itself, not a copy, so changes made by callers affect this word.
	 */
	public Map<String, String> getAllPhonetic() {
		return phonetic;
	}

	/**
	 * Add single example sentences
	 */
	public void addSingleExample(String mp3Url, String EnExample,
			String CnExample) {
		// Stored only when all three strings are non-empty. One sentence is kept per audio URL,
		// and a later one with the same URL replaces it.
		if (mp3Url != null && EnExample != null && CnExample != null
				&& !"".equals(mp3Url) && !"".equals(EnExample)
				&& !"".equals(CnExample)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(EnExample, CnExample);
			// WordDetailSentenceAdapter reads only the first entry of this inner map.
			examples.put(mp3Url, map);
		}
	}

	/**
	 * Obtain all the examples
	 */
	public Map<String, HashMap<String, String>> getAllExamples() {
		return examples;
	}

	/**
	 * 存入解释
	 */
	public void putExplanation(String key, String value) {
		// TextUtils.isEmpty covers both null and "".
		if (!TextUtils.isEmpty(value)) {
			if (explanations == null) {
				explanations = new HashMap<String, String>();
			}
			// WordDetailExplanationAdapter sorts these keys and shows numeric keys without their
			// name.
			explanations.put(key, value);
		}
	}

	public Map<String, String> getAllExplanations() {
		return explanations;
	}

	public void putRelated(String key, String value) {
		// Null or empty values are ignored.
		if (value != null && !"".equals(value)) {
			if (related == null) {
				related = new HashMap<String, String>();
			}
			// Keys matching KEY_RELATED_* get a label in WordDetailExplanationAdapter. Other keys
			// show with an empty label.
			related.put(key, value);
		}
	}

	public String getRelatedValue(String key) {
		if (key != null && !"".equals(key)) {
			return related.get(key);
		}
		return null;
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<String, String> getAllRelated() {
		return related;
	}

}
