/*
 * Keeps one in-memory MobileImageInfo, with colors and images each keyed by useCode, parsed from a
 * JSON string that NAProperties stores. Callers persist the string with saveMobileImageInfo, build
 * the parsed copy with loadMobileImageInfo, and then look up entries by useCode. The find methods
 * return null until a load has produced an object. removeMobileImageInfo clears both the stored
 * string and the in-memory copy.
 */
package com.cyvotec.gwoneui.datastore.mobileImage;

import com.cyvotec.gwoneui.datastore.ColorInfo;
import com.cyvotec.gwoneui.datastore.NAMobileLogo;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.helper.LogKt;

import java.util.Map;

import kr.co.cyvotec.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileImageInfoMaganger {

    /**
     * The single instance returned by getInstance, created on its first call.
     */
    private static MobileImageInfoMaganger mMobileImageInfoMaganger;
    /**
     * Parsed copy; null before any load, after loading a null or empty string, and after
     * removeMobileImageInfo.
     */
    private MobileImageInfo mobileImageInfo;

    public static MobileImageInfoMaganger getInstance(){

        if(mMobileImageInfoMaganger == null) {
            mMobileImageInfoMaganger = new MobileImageInfoMaganger();
        }

        return mMobileImageInfoMaganger;
    }

    /**
     * Returns null for a null or empty string, otherwise a new MobileImageInfo filled from the
     * "colors" and "images" arrays. A later entry with the same useCode replaces an earlier one:
     * two colors both with useCode "a" leave only the second. If parsing fails partway, the error
     * is logged and the object comes back holding whatever entries were added before the failure.
     */
    private MobileImageInfo parseMobileImageInfo(String mobileImageInfoStr){
        MobileImageInfo mobileImageInfo = null;
        if(mobileImageInfoStr != null && !mobileImageInfoStr.isEmpty()) {
            mobileImageInfo = new MobileImageInfo();
            try {

                JSONObject jObject = new JSONObject(mobileImageInfoStr);

                JSONArray colorArray = CommonUtil.getJsonArray(jObject, "colors");
                JSONArray imageArray = CommonUtil.getJsonArray(jObject, "images");

                Map<String, ColorInfo> colorInfoList = mobileImageInfo.getColorInfoList();
                Map<String, NAMobileLogo> imageInfoList = mobileImageInfo.getImageInfoList();

                for(int i=0; i<colorArray.length(); i++){
                    JSONObject colorInfo = colorArray.getJSONObject(i);

                    String useCode = CommonUtil.getString(colorInfo, "useCode");
                    String color = CommonUtil.getString(colorInfo, "color");

                    ColorInfo colorInfor = new ColorInfo();
                    colorInfor.setUseCode(useCode);
                    colorInfor.setColor(color);

                    colorInfoList.put(useCode, colorInfor);

                }

                for(int i=0; i<imageArray.length(); i++){
                    JSONObject imageInfo = imageArray.getJSONObject(i);

                    String useCode = CommonUtil.getString(imageInfo, "useCode");
                    String url = CommonUtil.getString(imageInfo, "url");
                    String screenSize = CommonUtil.getString(imageInfo, "screenSize");
                    String hash = CommonUtil.getString(imageInfo, "hash");

                    NAMobileLogo imageInfos = new NAMobileLogo();
                    imageInfos.setUseCode(useCode);
                    imageInfos.setUrl(url);
                    imageInfos.setScreenSize(screenSize);
                    imageInfos.setHash(hash);

                    imageInfoList.put(useCode, imageInfos);
                }


            } catch (JSONException e) {
                LogKt.writeLog(31, e.toString());
            }
        }

        return mobileImageInfo;
    }

    /**
     * Null both when nothing is loaded and when useCode has no color entry.
     */
    public String findColor(String useCode){
        if(mobileImageInfo == null) return null;

        ColorInfo colorInfo = mobileImageInfo.getColorInfoList().get(useCode);

        String color = null;
        if(colorInfo != null) {
            color = colorInfo.getColor();
        }

        return color;
    }

    public ColorInfo findColorInfo(String useCode) {
        if(mobileImageInfo == null) return null;

        return mobileImageInfo.getColorInfoList().get(useCode);
    }

    public NAMobileLogo findImageInfo(String useCode) {
        if(mobileImageInfo == null) return null;

        return mobileImageInfo.getImageInfoList().get(useCode);
    }

    public MobileImageInfo getMobileImageInfo(){

        return mobileImageInfo;
    }

    /**
     * Checks the stored string, not the parsed copy, so it can be true before loadMobileImageInfo
     * has run.
     */
    public boolean isMobileImageInfoExsit() {
        return !NAProperties.getMobileImageInfo().isEmpty();
    }

    public void loadMobileImageInfo() {
        String mobileImageInfoStr = NAProperties.getMobileImageInfo();
        mobileImageInfo = parseMobileImageInfo(mobileImageInfoStr);
    }

    /**
     * Parses the given string without storing it; persisting it is the separate
     * saveMobileImageInfo call.
     */
    public void loadMobileImageInfo(String mobileImageInfoStr) {
        mobileImageInfo = parseMobileImageInfo(mobileImageInfoStr);
    }

    public void removeMobileImageInfo() {
        // The stored string is reset to empty, which isMobileImageInfoExsit reads as absent, even
        // when nothing was loaded in memory.
        NAProperties.setMobileImageInfo("");
        if(mobileImageInfo != null) {
            mobileImageInfo.getColorInfoList().clear();
            mobileImageInfo.getImageInfoList().clear();
            mobileImageInfo = null;

            System.gc();
        }
    }

    public void saveMobileImageInfo(String imageStr) {
        NAProperties.setMobileImageInfo(imageStr);
    }

    /**
     * Replaces the parsed copy directly, without touching the stored string.
     */
    public void setMobileImageInfo(MobileImageInfo mobileImageInfo) {
        this.mobileImageInfo = mobileImageInfo;
    }
}
