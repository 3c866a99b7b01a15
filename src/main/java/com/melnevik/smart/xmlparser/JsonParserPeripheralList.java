/*
 * Builds request strings and parses replies for peripheral devices, using the same [cmdid,
 * [params]] array format. The builders cover listing, adding, setting, deleting and controlling
 * devices and infrared remotes. The parsers read the paged device list, checksum strings and a
 * device status reply. parserPeripheralList is the only stateful method: it appends to the
 * instance's list and stores the paging header read by getSumCount, getStartIndex and getCount.
 * The other parsers catch JSONException, print its stack trace and return a default instead of
 * throwing.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceSensor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonParserPeripheralList {

	 int sumNumber=0;
	 int startNumber=0;
	 int count=0;
	 /**
	  * Appended to by parserPeripheralList and never cleared, so one instance gathers every page
	  * it parses.
	  */
	 List<DeviceSensor> mdevicelist = new ArrayList<DeviceSensor>();
     public JsonParserPeripheralList()
    { 

	 }
	
	
	public List<DeviceSensor> parserPeripheralList(String jsonString)throws Exception{
         Log.i("json","getAreaList "+jsonString);
	     JSONArray  jsonParent = new JSONArray (jsonString);	 
	     // Reply shape is [anything, [[sum, start, count], dev1, ..., devN]]; the header sits at
	     // inner index 0, so devices occupy indices 1 to count.
	     JSONArray  jsonObjs = jsonParent.getJSONArray(1);
	     sumNumber = jsonObjs.getJSONArray(0).getInt(0);
		 startNumber = jsonObjs.getJSONArray(0).getInt(1);
		 count = jsonObjs.getJSONArray(0).getInt(2);
		
		 for(int i=1;i<count+1;i++)
		 {
		   JSONArray  jsonObj3 = jsonObjs.getJSONArray(i);
		   DeviceSensor retdev = new DeviceSensor();
		   retdev.name = jsonObj3.getString(0);
		   retdev.index = jsonObj3.getInt(1);
		   retdev.RoomID    = jsonObj3.getInt(2);		  
		   retdev.type = jsonObj3.getInt(3);
		   retdev.subType     = jsonObj3.getInt(4);		 
		   retdev.timeout     = jsonObj3.getInt(5);	
		   retdev.userFlag     = jsonObj3.getInt(6);
		   retdev.baudrate     = jsonObj3.getInt(7);		   
		   retdev.protocol     = jsonObj3.getInt(8);
		   retdev.reserv     = jsonObj3.getInt(9);
		   retdev.node     = jsonObj3.getInt(10);
		   // mask and priv are optional trailing fields, and a shorter device array leaves them at
		   // DeviceSensor's defaults; a 12-element array sets mask but not priv.
		   if(jsonObj3.length()>11)
		   retdev.mask     = jsonObj3.getInt(11);
		   if(jsonObj3.length()>12)
		   retdev.priv     = jsonObj3.getString(12);
         	 mdevicelist.add(retdev);		
		 }	
	    return mdevicelist;
	}	
	
	/**
	 * type selects a position in the reply's second element, so type 2 on [x, ["a","b","c"]]
	 * returns "c". A malformed reply or an out-of-range type returns null.
	 */
	public String parserCrc(String jsonString,int type){	
        Log.i("json",jsonString);
	    String res=null;
	    try
	    {
	     JSONArray  jsonParent = new JSONArray (jsonString);	 	   
	     JSONArray  jsonObj = jsonParent.getJSONArray(1);		  
	    
	     // getString converts a numeric element to its string form rather than failing.
	     res = jsonObj.getString(type);
	    }
	     catch(JSONException e){
            e.printStackTrace();
        }
		 
		  
	   return res;
	}
	 
	/**
	 * Reads the first five entries of the reply's second element in order. If a JSONException
	 * occurs, the remaining slots stay null and the partly filled array is still returned.
	 */
	public String[] parserCrcs(String jsonString){	
	       Log.i("json",jsonString);
	       String res[]=new String[5];
		   try
		   {	    
		     JSONArray  jsonParent = new JSONArray (jsonString);
		     JSONArray  jsonObj = jsonParent.getJSONArray(1);	

		     res[0] = jsonObj.getString(0);
		     res[1] = jsonObj.getString(1);	
		     res[2] = jsonObj.getString(2);	
		     res[3] = jsonObj.getString(3);	
             res[4] = jsonObj.getString(4);			 
		   }
		     catch(JSONException e){
	            e.printStackTrace();
	        }		 
		  
	    return res;
    }
	
	
	/**
	 * Expected shape is [anything, type, subType, [deviceId, status, ...]]. Type, subtype and id
	 * are only logged; the status is the result.
	 */
	public static int  getDeviceStatus(String jsonString){	
		   // Stays 0 when parsing fails, so a caller cannot tell a zero status from a malformed
		   // reply.
		   int status=0;
		   Log.i("control","getDeviceStatus ");
		   int deviceType;
		   int deviceSubType;	
		   int deviceId;	 
			   try
			   {	    
			     JSONArray  jsonParent = new JSONArray (jsonString);
				 JSONArray  jsonObj = jsonParent.getJSONArray(3);	
				 deviceType = jsonParent.getInt(1);	
				 deviceSubType = jsonParent.getInt(2); 	
			     deviceId = jsonObj.getInt(0);
			     status = jsonObj.getInt(1);		
				 Log.i("control","deviceType="+deviceType+" deviceSubType="+deviceSubType+" deviceId="+deviceId+" status="+status);
			   }
			     catch(JSONException e){
		            e.printStackTrace();
		        }	
			   
	      return status;
      }
		   
	 
	
	
	public int getSumCount(){		
         return sumNumber;		
	}		
	public int getCount(){		
         return count;		
	}		
	public int getStartIndex(){		
         return startNumber;		
	}
	 
	 public static String buildControlDevice(int cmdid,int devNo,int devIndex,int control)
	    {
		        JSONArray threejson = new JSONArray ();
			threejson.put(cmdid);

			JSONArray subjson = new JSONArray ();			
			// The wire order is devNo, control, devIndex, which is not the parameter order.
			subjson.put(devNo);
			subjson.put(control);
			subjson.put(devIndex);
			threejson.put(subjson);			
		
	    	     return threejson.toString();
	    }  
	 
	    public static String buildGetDeviceStatus(int cmdid,int deviceId){
		      JSONArray threejson = new JSONArray();
			threejson.put(cmdid);
		
			JSONArray subjson = new JSONArray ();
		
			subjson.put(deviceId);
			threejson.put(subjson);		        		
	
		    return threejson.toString();
	   }
		   
   
	 /**
	  * Example: cmdid 7 with the range 0 to 19 gives "[7,[0,19]]".
	  */
	 public static String buildAskPeripheralList(int cmdid,int startNumber, int endNumber){
		    JSONArray threejson = new JSONArray ();
			threejson.put(cmdid);

			JSONArray subjson = new JSONArray ();			
			subjson.put(startNumber);
			subjson.put(endNumber);
			threejson.put(subjson);	
			
		
			
			
	     return threejson.toString();
	   } 
	 
	 /**
	  * Same as the peripheral list request but with the device number before the range, giving
	  * "[cmdid,[devNo,start,end]]".
	  */
	 public static String buildAskInfraredRemoteList(int cmdid, int devNo,int startNumber, int endNumber){
		    JSONArray threejson = new JSONArray ();
			threejson.put(cmdid);

			JSONArray subjson = new JSONArray ();	
			subjson.put(devNo);
			subjson.put(startNumber);
			subjson.put(endNumber);
			threejson.put(subjson);	
			
			
			
	     return threejson.toString();
	   } 

	/**
	 * Sends fourteen fields. Unlike the list reply, which carries mask at 11 and priv at 12, this
	 * payload places rx and tx at 11 and 12 and priv at 13.
	 */
	public static String buildAddDeviceJson(int cmdid, DeviceSensor localDev) {
		  {	
			        JSONArray threejson = new JSONArray ();
					threejson.put(cmdid);

					JSONArray subjson = new JSONArray ();			
					subjson.put(localDev.name);
					subjson.put(localDev.index);					
					subjson.put(localDev.RoomID);				
					subjson.put(localDev.type);
					subjson.put(localDev.subType);
					subjson.put(localDev.timeout);
					subjson.put(localDev.userFlag);
					subjson.put(localDev.baudrate);
					subjson.put(localDev.protocol);
					subjson.put(localDev.reserv);	
					subjson.put(localDev.node);	
					subjson.put(localDev.rx);	
					subjson.put(localDev.tx);	
					subjson.put(localDev.priv);		
					threejson.put(subjson);	
					
				
					
					  
			   return threejson.toString();
			} 	
    }
	/**
	 * Only name, index, type and subType come from localDev; the last two positions are the fixed
	 * values 0 and "12".
	 */
	public static String buildAddInfraredRemoteJson(int cmdid, DeviceSensor localDev) {
		{	
			        JSONArray threejson = new JSONArray ();
					threejson.put(cmdid);

					JSONArray subjson = new JSONArray ();			
					subjson.put(localDev.name);
					subjson.put(localDev.index);					
					subjson.put(localDev.type);				
					subjson.put(localDev.subType);
					subjson.put(0);
					subjson.put("12");					
					threejson.put(subjson);	
					
				
					
					  
			   return threejson.toString();
			} 	
		}
	/**
	 * Writes the same fourteen fields in the same order as buildAddDeviceJson, so only the command
	 * id separates add from set.
	 */
	public static String buildSetSingleDeviceJson(int cmdid, DeviceSensor localDev) {
		{	
			        JSONArray threejson = new JSONArray ();
					threejson.put(cmdid);

					JSONArray subjson = new JSONArray ();			
					subjson.put(localDev.name);
					subjson.put(localDev.index);					
					subjson.put(localDev.RoomID);				
					subjson.put(localDev.type);
					subjson.put(localDev.subType);
					subjson.put(localDev.timeout);
					subjson.put(localDev.userFlag);
					subjson.put(localDev.baudrate);
					subjson.put(localDev.protocol);
					subjson.put(localDev.reserv);	
					subjson.put(localDev.node);	
					subjson.put(localDev.rx);	
					subjson.put(localDev.tx);	
					subjson.put(localDev.priv);		
					threejson.put(subjson);	
					
				
					
					  
			   return threejson.toString();
			} 	
	}

	/**
	 * Wraps a single result code, so cmdid 9 with result 1 gives "[9,[1]]".
	 */
	public static String buildRegisterDeviceResult(int cmdid,int result) {
		{	
			        JSONArray threejson = new JSONArray ();
					threejson.put(cmdid);

					JSONArray subjson = new JSONArray ();			
					subjson.put(result);
																	
					threejson.put(subjson);	
					
				
					
					  
			   return threejson.toString();
			} 	
	}

    /**
     * Only localDev.index is sent; all other fields of localDev are ignored.
     */
    public static String buildDelSingleDeviceJson(int cmdid, DeviceSensor localDev) {
		{	
					JSONArray threejson = new JSONArray ();
					threejson.put(cmdid);

					JSONArray subjson = new JSONArray ();	
					subjson.put(localDev.index);
					threejson.put(subjson);	
					
					
					return threejson.toString();
				
		}
    }
	/**
	 * Identifies the target by device number alone, giving "[cmdid,[devNo]]".
	 */
	public static String buildDelAllRemoteJson(int cmdid,int devNo) {
		{		
					JSONArray threejson = new JSONArray ();
					threejson.put(cmdid);

					JSONArray subjson = new JSONArray ();	
					subjson.put(devNo);
					threejson.put(subjson);	
					
					return threejson.toString();
				
		}
	}
	
	
}
