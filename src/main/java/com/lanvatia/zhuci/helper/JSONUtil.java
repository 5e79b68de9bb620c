/*
 * Turns JSON text and org.json objects from the server into the app's data objects: member and
 * rank records, competitions with their schedule stages, topics, favourites, topic id sets, word
 * lists and dictionary word entries. Every method is static, and the class keeps no state besides
 * its log tag. List and map parsers hand each element to a single-item parser: parseTopicInfoMap
 * uses parseTopicInfo, parseFavouriteInfoMap uses parseFavouriteInfo, and the competition list
 * uses getCompetitionScheduleInfo. Where a JSONException can arise it is caught and printed inside
 * the method, so callers get null, an empty result or a partly filled object, depending on the
 * method. Relative image and audio paths are made into full URLs by prepending fixed API base
 * strings.
 */
package com.lanvatia.zhuci.helper;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.lanvatia.zhuci.data.CompetitionInfo;
import com.lanvatia.zhuci.data.CompetitionScheduleInfo;
import com.lanvatia.zhuci.data.FavouriteInfo;
import com.lanvatia.zhuci.data.MemberInfo;
import com.lanvatia.zhuci.data.SimpleTopicInfo;
import com.lanvatia.zhuci.data.TopicInfo;
import com.lanvatia.zhuci.data.WordInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the many HashMap<Integer, ...> maps built below, for which Android
 * lint would otherwise suggest SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class JSONUtil {
    /**
     * Log tag used only by parseWordList and parseTopicInfo for their error lines.
     */
    private static String TAG = "JSONUtil";

    /**
     * Converts an object whose keys and values are decimal integers into an Integer-to-Integer
     * map, e.g. {"12":3} gives {12=3}, since getString turns the number 3 into "3". Returns null
     * only for a null argument; an object with no keys gives an empty map. A key or value that is
     * not a decimal integer makes Integer.parseInt throw NumberFormatException, which is not
     * caught here and leaves the method.
     */
    public static Map<Integer, Integer> parseJoinedMatchesStatus(
            JSONObject joinedMatchStatus) {
        if (joinedMatchStatus == null) {
            return null;
        }
        Map<Integer, Integer> maps = new HashMap<Integer, Integer>();
        Iterator<String> it = joinedMatchStatus.keys();
        String value = null;
        while (it.hasNext()) {
            String key = it.next();
            try {
                value = joinedMatchStatus.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty value string adds no entry for that key.
            if (!TextUtils.isEmpty(value)) {
                maps.put(Integer.parseInt(key), Integer.parseInt(value));
            }
        }
        return maps;
    }

    /**
     * Parses a rank response of the form {status, json:[...]} into a map keyed by each entry's
     * position in the json array, so the first ranked member is at key 0. Returns null only for
     * null or empty text; a missing status, a false status or a missing json array gives an empty
     * map. Missing nickname, avatar or score fall back to "" and 0 through the opt getters. If the
     * text is malformed or an element is not an object, the error is caught and the map keeps the
     * entries added before it.
     */
    public static Map<Integer, MemberInfo> parseRankList(String rankInfos) {
        if (TextUtils.isEmpty(rankInfos)) {
            return null;
        }
        Map<Integer, MemberInfo> mRanks = new HashMap<Integer, MemberInfo>();
        try {
            JSONObject object = new JSONObject(rankInfos);
            // A status key that is present but JSON null counts as missing here.
            if (object.isNull("status")) {
                return mRanks;
            }
            // A status that cannot be read as a boolean throws JSONException, which is caught
            // below and yields the empty map.
            boolean status = object.getBoolean("status");
            if (status) {
                if (object.isNull("json")) {
                    return mRanks;
                }
                JSONArray json = object.getJSONArray("json");
                int length = json.length();
                for (int i = 0; i < length; i++) {
                    JSONObject tmp = json.getJSONObject(i);
                    if (tmp != null) {
                        MemberInfo info = new MemberInfo();
                        info.setName(tmp.optString("nickname"));
                        info.setIconUrl(tmp.optString("avatar"));
                        info.setScores(tmp.optInt("score"));
                        mRanks.put(i, info);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mRanks;
    }

    /**
     * Parses one member record from {status, json:{...}}. Returns null for empty input, malformed
     * JSON, a missing or false status, or a missing json object. On success every field is set,
     * and absent ones default to "", 0 or 0L. The mapping is not one-to-one by name: latest_score
     * goes to the scores, score goes to the top record and rank to the current rank.
     */
    public static MemberInfo parseMemberInfo(String topInfos) {
        if (TextUtils.isEmpty(topInfos)) {
            return null;
        }
        // The object is filled only on the success path; every failure path returns null instead
        // of this partly built object.
        MemberInfo info = new MemberInfo();
        try {
            JSONObject object = new JSONObject(topInfos);
            if (object.isNull("status")) {
                return null;
            }
            boolean status = object.getBoolean("status");
            if (status) {
                if (object.isNull("json")) {
                    return null;
                }
                JSONObject json = object.getJSONObject("json");
                info.setName(json.optString("nickname"));
                info.setIconUrl(json.optString("avatar"));
                info.setScores(json.optInt("latest_score"));
                info.setTopRecord(json.optInt("score"));
                info.setCurrentRank(json.optInt("rank"));
                // The timestamp is read as a long, so values beyond the int range are kept intact.
                info.setTimeStamp(json.optLong("latest_score_timestamp"));
                return info;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one CompetitionInfo per array element, in array order. Each field is set only when
     * its key is present and not JSON null, so absent keys leave the object's own defaults.
     * Returns null for a null array and also on any JSONException, such as a non-object element,
     * so one bad competition discards the whole list.
     */
    public static List<CompetitionInfo> parseJSONCompetitionInfoList(
            JSONArray arr) {
        try {
            if (arr != null) {
                CompetitionInfo mCompetitionInfo = null;
                JSONObject json = null;
                List<CompetitionInfo> list = new ArrayList<CompetitionInfo>();
                for (int m = 0; m < arr.length(); m++) {
                    mCompetitionInfo = new CompetitionInfo();
                    json = arr.getJSONObject(m);
                    if (!json.isNull("id")) {
                        mCompetitionInfo.setCompetitionId(json.optInt("id"));
                    }
                    if (!json.isNull("title")) {
                        mCompetitionInfo.setTitle(json.optString("title"));
                    }
                    if (!json.isNull("poster_thumbnail")) {
                        mCompetitionInfo
                                .setPosterThumbnailUrl(new StringBuilder(
                                        "http://api.example/api/").append(
                                        json.optString("poster_thumbnail"))
                                        .toString());
                    }
                    if (!json.isNull("poster")) {
                        mCompetitionInfo.setPosterUrl(new StringBuilder(
                                "http://api.example/api/").append(
                                json.optString("poster")).toString());
                    }

                    if (!json.isNull("brief")) {
                        mCompetitionInfo.setBrief(json.optString("brief"));
                    }
                    if (!json.isNull("detail")) {
                        mCompetitionInfo.setDetail(json.optString("detail"));
                    }
                    if (!json.isNull("limited")) {
                        mCompetitionInfo.setLimitedNum(json.optInt("limited"));
                    }

                    // contestant_property_info is an array of {key, name} pairs stored as key to
                    // name. The LinkedHashMap keeps server order, pairs with an empty key or name
                    // are dropped, and a repeated key keeps its first position but takes the later
                    // name.
                    if (!json.isNull("contestant_property_info")) {
                        JSONArray contestantInfo = json
                                .getJSONArray("contestant_property_info");
                        if (contestantInfo != null) {
                            Map<String, String> mSupplementaryItems = new LinkedHashMap<String, String>();
                            int length1 = contestantInfo.length();
                            JSONObject tmp = null;
                            for (int i = 0; i < length1; i++) {
                                tmp = contestantInfo.getJSONObject(i);
                                if (tmp != null) {
                                    String key = tmp.optString("key");
                                    String value = tmp.optString("name");
                                    if (!TextUtils.isEmpty(key)
                                            && !TextUtils.isEmpty(value)) {
                                        mSupplementaryItems.put(key, value);
                                    }
                                }
                            }
                            mCompetitionInfo
                                    .setContestantPropertyInfo(mSupplementaryItems);
                        }
                    }

                    // competition_schedule is an object keyed by stage number. Only the keys "0"
                    // to "3" are read, each becoming a CompetitionScheduleInfo under the same
                    // integer id; any other stage keys are ignored, and a missing stage has no map
                    // entry.
                    if (!json.isNull("competition_schedule")) {
                        Map<Integer, CompetitionScheduleInfo> map = new HashMap<Integer, CompetitionScheduleInfo>();
                        JSONObject obj = json
                                .getJSONObject("competition_schedule");
                        if (!obj.isNull("0")) {
                            int scheduleId = 0;
                            JSONObject tmp = obj.getJSONObject("0");
                            CompetitionScheduleInfo mCompetitionScheduleInfo = getCompetitionScheduleInfo(
                                    scheduleId, tmp);
                            if (mCompetitionScheduleInfo != null) {
                                map.put(scheduleId, mCompetitionScheduleInfo);
                            }

                        }
                        if (!obj.isNull("1")) {
                            int scheduleId = 1;
                            JSONObject tmp = obj.getJSONObject("1");
                            CompetitionScheduleInfo mCompetitionScheduleInfo = getCompetitionScheduleInfo(
                                    scheduleId, tmp);
                            if (mCompetitionScheduleInfo != null) {
                                map.put(scheduleId, mCompetitionScheduleInfo);
                            }
                        }
                        if (!obj.isNull("2")) {
                            int scheduleId = 2;
                            JSONObject tmp = obj.getJSONObject("2");
                            CompetitionScheduleInfo mCompetitionScheduleInfo = getCompetitionScheduleInfo(
                                    scheduleId, tmp);
                            if (mCompetitionScheduleInfo != null) {
                                map.put(scheduleId, mCompetitionScheduleInfo);
                            }
                        }
                        if (!obj.isNull("3")) {
                            int scheduleId = 3;
                            JSONObject tmp = obj.getJSONObject("3");
                            CompetitionScheduleInfo mCompetitionScheduleInfo = getCompetitionScheduleInfo(
                                    scheduleId, tmp);
                            if (mCompetitionScheduleInfo != null) {
                                map.put(scheduleId, mCompetitionScheduleInfo);
                            }
                        }
                        // The joined count is read from inside competition_schedule, not from the
                        // competition object, so it stays unset whenever competition_schedule is
                        // absent.
                        if (!obj.isNull("joined_number")) {
                            mCompetitionInfo.setJoinedNum(obj.optInt("joined_number"));
                        }
                        // The schedule map is set even when empty, i.e. when none of the four
                        // stage keys exist.
                        mCompetitionInfo.setCompetitionSchedule(map);
                    }
                    // Every element is added, even one carrying none of the known keys.
                    list.add(mCompetitionInfo);
                }
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached both for a null array and after a caught JSONException.
        return null;
    }

    /**
     * Builds one schedule stage from its JSON object, giving it the id chosen by the caller rather
     * than one read from the JSON. Returns null for a negative id or a null object. Missing title,
     * start and end times or highlight default to "", 0L, 0L and 0.
     */
    public static CompetitionScheduleInfo getCompetitionScheduleInfo(
            int scheduleId, JSONObject tmp) {
        if (scheduleId < 0 || tmp == null) {
            return null;
        }
        CompetitionScheduleInfo mCompetitionScheduleInfo = new CompetitionScheduleInfo();
        mCompetitionScheduleInfo.setScheduleId(scheduleId);
        mCompetitionScheduleInfo.setTitle(tmp.optString("title"));
        mCompetitionScheduleInfo.setStartTime(tmp.optLong("start_time"));
        mCompetitionScheduleInfo.setEndTime(tmp.optLong("end_time"));
        mCompetitionScheduleInfo.setHighlight(tmp.optInt("highlight"));
        return mCompetitionScheduleInfo;
    }

    /**
     * Reads topic id, praise and favourite counts from the Topic object of a response. Returns
     * null only for null or empty text; unparseable text or a missing Topic gives an empty
     * SimpleTopicInfo. A value that getInt cannot read as an int stops the remaining fields but
     * keeps those already set.
     */
    public static SimpleTopicInfo parseSimpleInfo(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        SimpleTopicInfo info = new SimpleTopicInfo();
        // newJSONObject yields null for malformed text, which falls through to the empty result.
        JSONObject obj = newJSONObject(response);
        if (obj != null) {
            if (!obj.isNull("Topic")) {
                try {
                    JSONObject sub_obj = obj.getJSONObject("Topic");
                    if (!sub_obj.isNull("id")) {
                        info.setTopicId(sub_obj.getInt("id"));
                    }
                    if (!sub_obj.isNull("praise")) {
                        info.setPraise(sub_obj.getInt("praise"));
                    }
                    if (!sub_obj.isNull("favorite")) {
                        info.setFavourite(sub_obj.getInt("favorite"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    /**
     * Parses a JSON array of numeric strings into a set of ids, so ["3","7","3"] gives {3, 7},
     * duplicates collapsing. Null, empty or malformed text gives an empty set, never null. An
     * element whose text is not an integer is skipped after its NumberFormatException is printed.
     * The UseValueOf suppression covers the new Integer call below.
     */
    @SuppressLint("UseValueOf")
    public static Set<Integer> parseTopicIds(String response) {
        JSONArray array = newJSONArray(response);
        Set<Integer> temp = new HashSet<Integer>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Each element is cast to String before conversion, so the ids must arrive as
                    // JSON strings.
                    Integer object = new Integer((String) array.get(i));
                    temp.add(object);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return temp;
        } else {
            return temp;
        }
    }

    /**
     * Appends one map per element of message to the caller's list and returns that same list. Each
     * map has the single key "word", holding the element's key field, so message [{"key":"go"}]
     * adds {word=go}. Nothing is added unless status is the int 1, and a null object returns the
     * list unchanged. On a JSONException the error is logged, and entries appended before it stay
     * in the list.
     */
    public static List<HashMap<String, String>> parseWordList(JSONObject object,
            List<HashMap<String, String>> mwordList) {
        try {
            if (object != null && object.getInt("status") == 1) {
                JSONArray jsArr = (JSONArray) object.get("message");
                for (int i = 0; i < jsArr.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("word", ((JSONObject) jsArr.get(i)).getString("key"));
                    mwordList.add(map);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseWordList()-->error:" + e.getMessage());
            e.printStackTrace();
        }
        return mwordList;
    }

    /**
     * Removes every '[', ']' and double quote from the text, which flattens the text of a JSON
     * string array into comma-separated words, e.g. ["went","gone"] becomes went,gone.
     */
    public static String clearDirtyChar(String src) {
        Pattern pattern = Pattern.compile("\\[|\\]|\"");
        Matcher matcher = pattern.matcher(src);
        return matcher.replaceAll("");
    }

    /**
     * Parses each element with parseTopicInfo and stores it under its array index, so keys run
     * from 0 to length - 1 in array order. Returns null for a null or empty array. An element that
     * cannot be read is printed and skipped, leaving a gap in the keys.
     */
    public static HashMap<Integer, TopicInfo> parseTopicInfoMap(JSONArray arrs) {
        if (arrs == null || arrs.length() < 1) {
            return null;
        }
        HashMap<Integer, TopicInfo> map = new HashMap<Integer, TopicInfo>();
        TopicInfo temp = null;
        for (int i = 0; i < arrs.length(); i++) {
            try {
                temp = parseTopicInfo(arrs.get(i));
                if (temp != null) {
                    map.put(i, temp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Same index-keyed scheme as parseTopicInfoMap, with parseFavouriteInfo for each element; null
     * for a null or empty array.
     */
    public static HashMap<Integer, FavouriteInfo> parseFavouriteInfoMap(
            JSONArray arrs) {
        if (arrs == null || arrs.length() < 1) {
            return null;
        }
        HashMap<Integer, FavouriteInfo> map = new HashMap<Integer, FavouriteInfo>();
        FavouriteInfo temp = null;
        for (int i = 0; i < arrs.length(); i++) {
            try {
                temp = parseFavouriteInfo(arrs.get(i));
                if (temp != null) {
                    map.put(i, temp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Builds a WordInfo from a topic word payload. Topic supplies the topic title; TopicWord
     * supplies the image, the isFromIciba flag and an optional embedded JSON string. The
     * dictionary body under message then supplies translations, related word forms, meanings by
     * part of speech, phonetics and example sentences. It follows the same steps as parseWordInfo,
     * except that here the flag changes how meanings are joined and how unnamed parts are keyed.
     * Returns null only for a null object; a JSONException ends parsing early and returns the
     * fields filled so far.
     */
    public static WordInfo parseTopicWordInfo(JSONObject object) {

        if (object == null) {
            return null;
        }
        WordInfo mWordInfo = new WordInfo();
        JSONObject subJSON = null;
        try {
            JSONObject topicObject;
            JSONObject wordObj;
            String image;
            // Defaults to false, so a payload without the flag, or with no TopicWord, uses the
            // newline-joined meaning format.
            boolean isFromIciba = false;
            
            if (!object.isNull("Topic")) {
                topicObject = object.getJSONObject("Topic");
                if (!topicObject.isNull("title")) {
                    mWordInfo.setTopicTitle(topicObject.getString("title"));
                }
            }

            if (!object.isNull("TopicWord")) {
                wordObj = object.getJSONObject("TopicWord");
                if (!wordObj.isNull("image")) {
                    image = wordObj.getString("image");
                    if (!TextUtils.isEmpty(image)) {
                        mWordInfo.setImage(new StringBuilder("https://api.example/api/topic_res/")
                                .append(image).toString());
                    }
                }
                if (!wordObj.isNull("isFromIciba")) {
                    isFromIciba = wordObj.getBoolean("isFromIciba");
                    mWordInfo.setIsFromIciba(isFromIciba);
                }
                // json holds a whole dictionary response as a string, which is parsed here;
                // malformed text throws and ends parsing with only the topic fields set.
                if (!wordObj.isNull("json")) {
                    subJSON = new JSONObject(wordObj.getString("json"));
                }
            }
            // The dictionary body comes from the embedded json when present, otherwise from a
            // message object at the top level. If the chosen message is missing, JSONException is
            // thrown and caught at the end, leaving only the topic title, image and flag set.
            JSONObject messageObj = null;
            if (subJSON == null) {
                messageObj = (JSONObject) object.get("message");
            } else {
                messageObj = subJSON.getJSONObject("message");
            }
            if (messageObj != null) {
                JSONObject baseInfo = null;
                // Translation texts, related forms and symbols all sit under baesInfo; without
                // that object only example sentences are read.
                if (!messageObj.isNull("baesInfo")) {
                    baseInfo = messageObj.getJSONObject("baesInfo");
                }
                if (baseInfo != null) {
                    if (!baseInfo.isNull("translate_result")) {
                        mWordInfo.setTranslateResult(baseInfo
                                .getString("translate_result"));
                    }
                    if (!baseInfo.isNull("translate_msg")) {
                        mWordInfo.setTranslateMsg(baseInfo
                                .getString("translate_msg"));
                    }
                    if (!baseInfo.isNull("word_name")) {
                        mWordInfo.setTitle(baseInfo.getString("word_name"));
                    }
                    JSONObject exchange = null;
                    if (!baseInfo.isNull("exchange")) {
                        exchange = baseInfo.getJSONObject("exchange");
                    }
                    // Each exchange value is read as text and stripped by clearDirtyChar, so an
                    // array value ["went"] is stored as went and an empty array [] adds no entry;
                    // keys are kept as given.
                    if (exchange != null) {
                        for (Iterator<String> iterator = exchange.keys(); iterator
                                .hasNext();) {
                            String key = iterator.next();
                            String value = exchange.getString(key);
                            if (value != null) {
                                value = clearDirtyChar(value);
                                if (!value.isEmpty())
                                    mWordInfo.putRelated(key,
                                            clearDirtyChar(value));
                            }
                        }
                    }
                    // Each symbols element must hold parts and all six phonetic keys; getString
                    // throws on a missing one, which ends parsing for this symbol and every later
                    // step, the example sentences included.
                    if (!baseInfo.isNull("symbols")) {
                        JSONArray symbols = baseInfo.getJSONArray("symbols");
                        JSONObject element_obj;
                        for (int k = 0; k < symbols.length(); k++) {
                            element_obj = symbols.getJSONObject(k);
                            if (element_obj != null) {
                                JSONArray parts = element_obj
                                        .getJSONArray("parts");
                                if (parts != null) {
                                    for (int m = 0; m < parts.length(); m++) {
                                        JSONObject partsElement = parts
                                                .getJSONObject(m);
                                        // Each part must carry a part string and a means array.
                                        // The meanings are joined into one string and stored under
                                        // the part name.
                                        String part = (String) partsElement.get("part");
                                        JSONArray means = partsElement.getJSONArray("means");
                                        StringBuilder sb = new StringBuilder();
                                        if(isFromIciba) {
                                            for (int n = 0; n < means.length(); n++) {
                                                sb.append(means.getString(n)).append("；");
                                            }
                                            // Iciba meanings are joined with "；" and the trailing
                                            // separator is dropped, so ["a","b"] gives "a；b" with
                                            // no line breaks. No meanings give "".
                                            if (sb.length() > 0)
                                                sb.deleteCharAt(sb.length() - 1);
                                        } else {
                                            for (int n = 0; n < means.length(); n++) {
                                                sb.append(means.getString(n)).append("；\n");
                                            }
                                            // Other meanings are joined with "；\n". Deleting at
                                            // length - 2 removes only the last "；" and keeps the
                                            // final newline, so ["a","b"] gives "a；\nb\n". No
                                            // meanings give "".
                                            if (sb.length() > 0)
                                                sb.deleteCharAt(sb.length() - 2);
                                            // An empty part name is replaced by the part's index,
                                            // so unnamed parts get distinct keys "0", "1" and so
                                            // on; in the isFromIciba branch they keep the empty
                                            // name.
                                            if(TextUtils.isEmpty(part)) {
                                                part = String.valueOf(m);
                                            }
                                        }
                                        mWordInfo.putExplanation(part,sb.toString());
                                    }
                                }
                                // Phonetic text is stored as given; only the three mp3 entries get
                                // rewritten into full URLs.
                                String ph_en = element_obj.getString("ph_en");
                                mWordInfo.putPhonetic("ph_en", ph_en);

                                String ph_en_mp3 = element_obj.getString("ph_en_mp3");
                                // Relative audio paths get the topic_res base prepended, so
                                // "x.mp3" becomes ".../topic_res/x.mp3". Values starting with
                                // "http:" or "https:" and empty values are stored unchanged.
                                if(!TextUtils.isEmpty(ph_en_mp3) && !ph_en_mp3.startsWith("http:") && !ph_en_mp3.startsWith("https:")) {
                                    mWordInfo.putPhonetic("ph_en_mp3", new StringBuilder("https://api.example/api/topic_res/").append(ph_en_mp3).toString());
                                } else {
                                    mWordInfo.putPhonetic("ph_en_mp3", ph_en_mp3);
                                }
                                
                                String ph_other = element_obj.getString("ph_other");
                                mWordInfo.putPhonetic("ph_other", ph_other);
                                
                                String ph_tts_mp3 = element_obj.getString("ph_tts_mp3");
                                // Same prefixing rule as ph_en_mp3: "t.mp3" becomes
                                // ".../topic_res/t.mp3", while full URLs and empty values pass
                                // through.
                                if(!TextUtils.isEmpty(ph_tts_mp3) && !ph_tts_mp3.startsWith("http:") && !ph_tts_mp3.startsWith("https:")) {
                                    mWordInfo.putPhonetic("ph_tts_mp3", new StringBuilder("https://api.example/api/topic_res/").append(ph_tts_mp3).toString());
                                } else {
                                    mWordInfo.putPhonetic("ph_tts_mp3", ph_tts_mp3);
                                }
                                
                                String ph_am = element_obj.getString("ph_am");
                                mWordInfo.putPhonetic("ph_am", ph_am);
                                
                                String ph_am_mp3 = element_obj.getString("ph_am_mp3");
                                if(!TextUtils.isEmpty(ph_am_mp3) && !ph_am_mp3.startsWith("http:") && !ph_am_mp3.startsWith("https:")) {
                                    mWordInfo.putPhonetic("ph_am_mp3", new StringBuilder("https://api.example/api/topic_res/").append(ph_am_mp3).toString());
                                } else {
                                    mWordInfo.putPhonetic("ph_am_mp3", ph_am_mp3);
                                }
                                
                            }
                        }
                    }
                }
                // Each sentence must carry tts_mp3, Network_en and Network_cn, or get throws and
                // stops the loop. Unlike the phonetic audio, tts_mp3 is passed on without any base
                // URL.
                if (!messageObj.isNull("sentence")) {
                    JSONArray sentence = messageObj.getJSONArray("sentence");
                    JSONObject subSentence;
                    for (int j = 0; j < sentence.length(); j++) {
                        subSentence = sentence.getJSONObject(j);
                        if (subSentence != null) {
                            mWordInfo.addSingleExample((String) subSentence.get("tts_mp3"),
                                    (String) subSentence.get("Network_en"),
                                    (String) subSentence.get("Network_cn"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after a caught exception, so a partly parsed entry looks the same to
        // callers as a complete one.
        return mWordInfo;
    }

    /**
     * Parses a word payload with the same sources, steps and failure behaviour as
     * parseTopicWordInfo. The difference is in meanings: they are always joined with "；" whatever
     * the isFromIciba flag says, and an empty part name is stored as it is rather than replaced by
     * an index.
     */
    public static WordInfo parseWordInfo(JSONObject object) {

        if (object == null) {
            return null;
        }
        WordInfo mWordInfo = new WordInfo();
        JSONObject subJSON = null;
        try {
            JSONObject topicObject;
            JSONObject wordObj;
            String image;
            if (!object.isNull("Topic")) {
                topicObject = object.getJSONObject("Topic");
                if (!topicObject.isNull("title")) {
                    mWordInfo.setTopicTitle(topicObject.getString("title"));
                }
            }
            if (!object.isNull("TopicWord")) {
                wordObj = object.getJSONObject("TopicWord");
                if (!wordObj.isNull("image")) {
                    image = wordObj.getString("image");
                    if (!TextUtils.isEmpty(image)) {
                        mWordInfo.setImage(new StringBuilder("https://api.example/api/topic_res/")
                                .append(image).toString());
                    }
                }
                if (!wordObj.isNull("isFromIciba")) {
                    // The flag is stored on the result but has no effect on how this method
                    // formats meanings.
                    mWordInfo.setIsFromIciba(wordObj.getBoolean("isFromIciba"));
                }
                if (!wordObj.isNull("json")) {
                    subJSON = new JSONObject(wordObj.getString("json"));
                }
            }
            // Uses the embedded json's message when present, else the top-level message; a missing
            // one throws and ends parsing with only topic fields set.
            JSONObject messageObj = null;
            if (subJSON == null) {
                messageObj = (JSONObject) object.get("message");
            } else {
                messageObj = subJSON.getJSONObject("message");
            }
            if (messageObj != null) {
                JSONObject baseInfo = null;
                if (!messageObj.isNull("baesInfo")) {
                    baseInfo = messageObj.getJSONObject("baesInfo");
                }
                if (baseInfo != null) {
                    if (!baseInfo.isNull("translate_result")) {
                        mWordInfo.setTranslateResult(baseInfo
                                .getString("translate_result"));
                    }
                    if (!baseInfo.isNull("translate_msg")) {
                        mWordInfo.setTranslateMsg(baseInfo
                                .getString("translate_msg"));
                    }
                    if (!baseInfo.isNull("word_name")) {
                        mWordInfo.setTitle(baseInfo.getString("word_name"));
                    }
                    JSONObject exchange = null;
                    if (!baseInfo.isNull("exchange")) {
                        exchange = baseInfo.getJSONObject("exchange");
                    }
                    if (exchange != null) {
                        for (Iterator<String> iterator = exchange.keys(); iterator
                                .hasNext();) {
                            String key = iterator.next();
                            String value = exchange.getString(key);
                            if (value != null) {
                                value = clearDirtyChar(value);
                                if (!value.isEmpty())
                                    mWordInfo.putRelated(key,
                                            clearDirtyChar(value));
                            }
                        }
                    }
                    if (!baseInfo.isNull("symbols")) {
                        JSONArray symbols = baseInfo.getJSONArray("symbols");
                        JSONObject element_obj;
                        for (int k = 0; k < symbols.length(); k++) {
                            element_obj = symbols.getJSONObject(k);
                            if (element_obj != null) {
                                JSONArray parts = element_obj
                                        .getJSONArray("parts");
                                if (parts != null) {
                                    for (int m = 0; m < parts.length(); m++) {
                                        JSONObject partsElement = parts
                                                .getJSONObject(m);
                                        String part = (String) partsElement.get("part");
                                        JSONArray means = partsElement.getJSONArray("means");
                                        StringBuilder sb = new StringBuilder();
                                        for (int n = 0; n < means.length(); n++) {
                                            sb.append(means.getString(n)).append("；");
                                        }
                                        // Drops the trailing "；", so ["a","b"] gives "a；b", and
                                        // no meanings give "".
                                        if (sb.length() > 0)
                                            sb.deleteCharAt(sb.length() - 1);
                                        mWordInfo.putExplanation(part,sb.toString());
                                    }
                                }
                                // The six phonetic keys are required on each symbol. The three mp3
                                // values get the topic_res base unless they are empty or already
                                // start with http: or https:.
                                String ph_en = element_obj.getString("ph_en");
                                mWordInfo.putPhonetic("ph_en", ph_en);

                                String ph_en_mp3 = element_obj.getString("ph_en_mp3");
                                if(!TextUtils.isEmpty(ph_en_mp3) && !ph_en_mp3.startsWith("http:") && !ph_en_mp3.startsWith("https:")) {
                                    mWordInfo.putPhonetic("ph_en_mp3", new StringBuilder("https://api.example/api/topic_res/").append(ph_en_mp3).toString());
                                } else {
                                    mWordInfo.putPhonetic("ph_en_mp3", ph_en_mp3);
                                }
                                
                                String ph_other = element_obj.getString("ph_other");
                                mWordInfo.putPhonetic("ph_other", ph_other);
                                
                                String ph_tts_mp3 = element_obj.getString("ph_tts_mp3");
                                if(!TextUtils.isEmpty(ph_tts_mp3) && !ph_tts_mp3.startsWith("http:") && !ph_tts_mp3.startsWith("https:")) {
                                    mWordInfo.putPhonetic("ph_tts_mp3", new StringBuilder("https://api.example/api/topic_res/").append(ph_tts_mp3).toString());
                                } else {
                                    mWordInfo.putPhonetic("ph_tts_mp3", ph_tts_mp3);
                                }
                                
                                String ph_am = element_obj.getString("ph_am");
                                mWordInfo.putPhonetic("ph_am", ph_am);
                                
                                String ph_am_mp3 = element_obj.getString("ph_am_mp3");
                                if(!TextUtils.isEmpty(ph_am_mp3) && !ph_am_mp3.startsWith("http:") && !ph_am_mp3.startsWith("https:")) {
                                    mWordInfo.putPhonetic("ph_am_mp3", new StringBuilder("https://api.example/api/topic_res/").append(ph_am_mp3).toString());
                                } else {
                                    mWordInfo.putPhonetic("ph_am_mp3", ph_am_mp3);
                                }
                                
                            }
                        }
                    }
                }
                // Example sentences are read after the symbols, so an exception while reading
                // symbols leaves them out.
                if (!messageObj.isNull("sentence")) {
                    JSONArray sentence = messageObj.getJSONArray("sentence");
                    JSONObject subSentence;
                    for (int j = 0; j < sentence.length(); j++) {
                        subSentence = sentence.getJSONObject(j);
                        if (subSentence != null) {
                            mWordInfo.addSingleExample((String) subSentence.get("tts_mp3"),
                                    (String) subSentence.get("Network_en"),
                                    (String) subSentence.get("Network_cn"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mWordInfo;
    }

    /**
     * Builds a FavouriteInfo from an element holding an optional UserTopicRelation and a required
     * Topic; the argument must be a JSONObject. Returns null only for null. A missing Topic or an
     * unreadable field stops parsing and returns what was set so far, e.g. only the favourite
     * time.
     */
    public static FavouriteInfo parseFavouriteInfo(Object object) {
        if (object == null) {
            return null;
        }
        FavouriteInfo info = new FavouriteInfo();
        try {
            String favouriteTime;
            JSONObject userRelationObj;
            if (!((JSONObject) object).isNull("UserTopicRelation")) {
                userRelationObj = ((JSONObject) object)
                        .getJSONObject("UserTopicRelation");
                // fts is stored as the raw string, with no date parsing.
                if (!userRelationObj.isNull("fts")) {
                    favouriteTime = userRelationObj.getString("fts");
                    info.setFavouriteTime(favouriteTime);
                }
            }
            JSONObject favouriteObj = ((JSONObject) object).getJSONObject("Topic");
            if (!favouriteObj.isNull("id")) {
                info.setTopicId(favouriteObj.getInt("id"));
            }
            if (!favouriteObj.isNull("title")) {
                info.setTitle(favouriteObj.getString("title"));
            }
            if (!favouriteObj.isNull("intro")) {
                info.setIntroduction(favouriteObj.getString("intro"));
            }
            // image_a is appended through get, so a non-string value such as a number is added as
            // its text form after the topic_res base.
            if (!favouriteObj.isNull("image_a")) {
                info.setImageA(new StringBuilder(
                        "https://api.example/api/topic_res/").append(
                        favouriteObj.get("image_a")).toString());
            }
            if (!favouriteObj.isNull("owner")) {
                info.setOwner(favouriteObj.getString("owner"));
            }
            if (!favouriteObj.isNull("praise")) {
                info.setPraise(favouriteObj.getInt("praise"));
            }
            if (!favouriteObj.isNull("favorite")) {
                info.setFavourite(favouriteObj.getInt("favorite"));
            }
            // orderBy must be readable as an int, or parsing stops here.
            if (!favouriteObj.isNull("orderBy")) {
                info.setOrder(favouriteObj.getInt("orderBy"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Builds a TopicInfo from an element holding a User object and a Topic object; both are
     * required. A missing User throws before Topic is read, leaving an empty TopicInfo. The error
     * is logged and the object returned rather than null, so null comes back only for a null
     * argument. The avatar is stored as given, without the base prefix that image_a gets.
     */
    public static TopicInfo parseTopicInfo(Object object) {
        if (object == null) {
            return null;
        }
        TopicInfo info = new TopicInfo();
        try {
            String createTime;
            JSONObject userObj = ((JSONObject) object).getJSONObject("User");
            if (!userObj.isNull("avatar")) {
                info.setAvatar(userObj.getString("avatar"));
            }
            if (!userObj.isNull("nickname")) {
                info.setNickName(userObj.getString("nickname"));
            }

            JSONObject topicObj = ((JSONObject) object).getJSONObject("Topic");
            if (!topicObj.isNull("id")) {
                info.setTopicId(topicObj.getInt("id"));
            }
            if (!topicObj.isNull("title")) {
                info.setTitle(topicObj.getString("title"));
            }
            if (!topicObj.isNull("intro")) {
                info.setIntroduction(topicObj.getString("intro"));
            }
            if (!topicObj.isNull("image_a")) {
                info.setImageA(new StringBuilder(
                        "https://api.example/api/topic_res/").append(
                        topicObj.get("image_a")).toString());
            }
            // ts is stored as the raw string, with no date parsing.
            if (!topicObj.isNull("ts")) {
                createTime = topicObj.getString("ts");
                info.setCreateTime(createTime);
            }
            if (!topicObj.isNull("owner")) {
                info.setOwner(topicObj.getString("owner"));
            }
            if (!topicObj.isNull("praise")) {
                info.setPraise(topicObj.getInt("praise"));
            }
            if (!topicObj.isNull("favorite")) {
                info.setFavourite(topicObj.getInt("favorite"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseTopicInfo()-->error:" + e.toString());
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns null for null or empty text and for text that is not a JSON object, printing the
     * parse error, so callers must check for null.
     */
    public static JSONObject newJSONObject(String response) {
        JSONObject object = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                object = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Array counterpart of newJSONObject with the same null-on-failure rule; parseTopicIds depends
     * on it returning null rather than throwing.
     */
    public static JSONArray newJSONArray(String response) {
        JSONArray arr = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                arr = new JSONArray(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }
}
