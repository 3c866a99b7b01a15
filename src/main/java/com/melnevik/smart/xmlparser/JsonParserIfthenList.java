/*
 * Converts if-then rules between Java objects and the JSON arrays exchanged with a device. Static
 * builders produce request strings of the form [cmdid, [params]], and parserJson reads a paged
 * list reply into Ifthen objects while recording the paging header for the getters.
 * buildActiveTime and getActiveTime translate three active-time windows between minute counts and
 * hour/minute pairs. buildAddOrSetIfthen writes rules in the same field order that parserJson
 * reads. An instance keeps its list across calls, so one parser object accumulates every page it
 * parses.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.Ifthen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserIfthenList {
	 int ifthenCount;
	 int ifthenIndex;
	 int ifthenSumCount;
	 /**
	  * Filled by parserJson and never cleared, so parsing two pages with one instance yields both
	  * pages in one list.
	  */
	 List<Ifthen> ifthenList = new ArrayList<Ifthen>();
	 private List<AlarmCenterConfig.Timeralm> timers = null; 
     public JsonParserIfthenList()
    { 

	 }
	
	
	public List<Ifthen> parserJson(String jsonString)throws Exception{	
	     // Expected reply is [anything, [[sum, start, count], rule1, ..., ruleN]]; element 0 of
	     // the outer array is not read.
	     JSONArray  jsonParent = new JSONArray (jsonString);	 
		 JSONArray  jsonObjs = jsonParent.getJSONArray(1);
	     JSONArray  jsonObj = jsonObjs.getJSONArray(0);
	     Log.i("json",jsonString);
	     ifthenSumCount = jsonObj.getInt(0);
	     ifthenIndex    = jsonObj.getInt(1);
	     ifthenCount    = jsonObj.getInt(2);
	     // Rules are read from positions 1 to count of the inner array. If the header count is
	     // larger than the number of rule arrays, getJSONArray throws JSONException and parsing
	     // ends with that exception.
	     for(int i=0;i<ifthenCount;i++)
		 {
		   JSONArray  item = jsonObjs.getJSONArray(i+1);
		   Ifthen rule = new Ifthen();
		   rule.name = item.getString(0);
		   rule.index = item.getInt(1);
		   rule.ifType  = item.getInt(2);		  
		   rule.ifSensorId = item.getInt(3);
		   rule.ifData     = item.getInt(4);		 
		   rule.thenType     = item.getInt(5);	
		   rule.thenDevId     = item.getInt(6);
		   rule.thenDevNodeId     = item.getInt(7);		   
		   rule.thenCmdId     = item.getInt(8);
		   rule.thenTimeout     = item.getInt(9);
		   rule.thenTimeoutCmdId     = item.getInt(10);
		   rule.timerFlag     = item.getInt(11);
		   rule.timerHour     = item.getInt(12);
		   rule.timerMinute     = item.getInt(13);
            rule.enable = item.getInt(14);
		   // The active-time array at index 15 is optional; without it the rule keeps whatever
		   // default Ifthen gives that field.
		   if(item.length()>15)
		    rule.activeTimeJsonArray     = item.getJSONArray(15);

			 ifthenList.add(rule);
		 }
	    return ifthenList;
	}
	
	public List<Ifthen> getifthenList(){
		return ifthenList;	
	} 
	

	/**
	 * Example: cmdid 5, startNumber 0 and endNumber 9 give "[5,[0,9]]".
	 */
	public static String buildGetifthenListJson(int cmdid,int startNumber, int endNumber){
		JSONArray threejson = new JSONArray ();
		threejson.put(cmdid); 
		JSONArray subjson = new JSONArray ();
		subjson.put(startNumber);
		subjson.put(endNumber);
		threejson.put(subjson);	
		return threejson.toString();
	}	
	
	/**
	 * The field order must match the indices read in parserJson, 0 to 15; 15 is left out when the
	 * rule has no active time.
	 */
	public static String buildAddOrSetIfthen(int cmdid,Ifthen rule){	
         
                JSONArray threejson = new JSONArray ();
                threejson.put(cmdid);           
                JSONArray subjson = new JSONArray ();
                
            subjson.put(rule.name);
            subjson.put(rule.index);
            subjson.put(rule.ifType);		
            subjson.put(rule.ifSensorId);	
            subjson.put(rule.ifData);								
            subjson.put(rule.thenType); 	
            subjson.put(rule.thenDevId); 
            subjson.put(rule.thenDevNodeId); 
            subjson.put(rule.thenCmdId); 
            subjson.put(rule.thenTimeout);		
            subjson.put(rule.thenTimeoutCmdId); 	
            subjson.put(rule.timerFlag); 
            subjson.put(rule.timerHour); 
            subjson.put(rule.timerMinute); 
            subjson.put(rule.enable); 
            if (rule.activeTimeJsonArray != null)
                subjson.put(rule.activeTimeJsonArray);		 
            threejson.put(subjson);                                   
                return threejson.toString();
        }      
        
	
        
	/**
	 * Only the rule index is sent, so index 3 gives "[cmdid,[3]]".
	 */
	public static String buildDelIfthen(int cmdid,Ifthen rule){	
		 JSONArray threejson = new JSONArray ();
        	 threejson.put(cmdid);           
        	 JSONArray subjson = new JSONArray ();
     	 subjson.put(rule.index);		
     	 threejson.put(subjson);	
	    return threejson.toString();
	}
	
	 /**
	  * Reads exactly the first three entries, so a list with fewer throws
	  * IndexOutOfBoundsException; any extra entries are ignored.
	  */
	 public static String buildActiveTime(List<AlarmCenterConfig.Timeralm> activeTimes)
	    {
		
		JSONArray threejson = new JSONArray();
		int hour1 = 0;
		int min1 = 0;
		int hour2 = 0;
		int min2 = 0;
		for(int i=0;i<3;i++){
		    JSONArray subjson = new JSONArray();
		    subjson.put(activeTimes.get(i).flag); 	
		    // Minute counts are split into hour and minute, e.g. time1 = 90 gives 1 and 30, and
		    // time2 = 600 gives 10 and 0.
		    hour1 = activeTimes.get(i).time1/60;
		    min1  = activeTimes.get(i).time1%60;
		    hour2 = activeTimes.get(i).time2/60;
		    min2  = activeTimes.get(i).time2%60;
		    // A window whose start is not strictly before its end, including equal times, returns
		    // the marker string instead of JSON, so callers must check for it before sending.
		    if(hour1>hour2 || (hour1==hour2&&min1>=min2))
		    {
			  return "ERROR_START_END";
		     }
		    
		    subjson.put(hour1); 	
		    subjson.put(min1); 	
		    subjson.put(hour2); 	
		    subjson.put(min2); 
		    threejson.put(subjson);	
            
		}			
		   JsonParserCenterConfig.log("buildActiveTime:"+threejson.toString()); 			  
	   	       return threejson.toString();
    }	
	
	 /*
	  一个时间段包括三项数据（flag、time1，time2），总共有3个时间段。
	 time1（开始时间点）、time2（结束时间点）：由小时和分钟化成分钟数。
	 */
	 public List<AlarmCenterConfig.Timeralm> getActiveTime(String str) throws Exception
	 {
		 JSONArray  jsonParent = new JSONArray (str);	 
		 // Replaced on every call, so the field keeps only the last parsed result.
		 timers = new ArrayList<AlarmCenterConfig.Timeralm>();
		 for(int i=0;i<3;i++)
		 {
		    AlarmCenterConfig.Timeralm stime = new 	AlarmCenterConfig.Timeralm();
		    JSONArray  jsonObjt = jsonParent.getJSONArray(i);
			stime.flag = jsonObjt.getInt(0);
			// Inverse of buildActiveTime: hour 1 and minute 30 give 90.
			stime.time1 = jsonObjt.getInt(1)*60+jsonObjt.getInt(2);
			stime.time2 = jsonObjt.getInt(3)*60+jsonObjt.getInt(4);
		   timers.add(stime);
		 }

		 return timers;
	 } 
	
	 public int getSumCount(){		
         return ifthenSumCount;		
	 }	
	 public int getStartIndex(){		
         return ifthenIndex;		
	 }	
	public int getCount(){		
         return ifthenCount;		
    }
}
