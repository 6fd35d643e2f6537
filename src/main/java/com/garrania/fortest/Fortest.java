/*
 * Holds a test-mode configuration parsed from a JSON string through one shared instance. It
 * records whether testing is on, whether the device ID appears in the name list, and a test URL
 * and tag. Null or empty input, or any JSON error, restores the defaults. The URL is reported
 * usable only when both flags hold and it is non-empty.
 */
package com.garrania.fortest;

import com.hireal.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Fortest {
    public static Fortest fortest=new Fortest();
    
    public static String configURL=System.getProperty("sanguo.server", "http://203.0.113.10")+"/sanguoUpgrade/cn/xml/config.data";
    private boolean isTest = false;
    private boolean isWhiteName =false;
    private String tag="test";
    private String testURL="";
    
    private String  logTag = getClass().getSimpleName();
    public void setDefault(){
        isTest = false;
        isWhiteName =false;
        testURL="";
        tag="test";
    }
    public void setConfig(String str,String deviceID){
        try {
            Util.logI(logTag, str+"  "+deviceID);
            if(checkStringValid(str)){
                JSONObject jsObject = new JSONObject(str);
                isTest = jsObject.getBoolean("isTest");
                // Substring match on the whole nameList text, so an ID contained inside a longer
                // entry also counts as listed.
                isWhiteName = jsObject.getString("nameList").contains(deviceID);
                testURL = jsObject.getString("testURL");
                // A missing key throws before later fields are set, and the catch then resets
                // everything, so partial updates never persist.
                tag = jsObject.getString("tag");
            }else{
                setDefault();
            }
        } catch (JSONException e) {
            setDefault();
            e.printStackTrace();
        }
    }
    
   
    public static  boolean checkStringValid(String s){
        // "".endsWith(s) is true only for an empty s, so this rejects null and empty strings.
        return s!=null&&!"".endsWith(s);
    } 
    public  String getTag(){
        return tag;
    }
    public  boolean isValid(){
        return isTest&&isWhiteName;
    }
    public  boolean urlIsValid(){
        if(isValid()){
            return checkStringValid(testURL);
        }else{
            return false;
        }
    }
    public  String getURL(){
        return testURL;
    }
}
