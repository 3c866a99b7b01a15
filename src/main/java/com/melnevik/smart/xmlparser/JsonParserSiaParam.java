/*
 * Converts SIA parameters between a SiaParam object and the [cmdid, [fields]] array format.
 * getSiaParam reads a reply's second element by position, and buildSiaParamJson writes the same
 * positions back.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.SiaParam;

import org.json.JSONArray;

public class JsonParserSiaParam {

	  SiaParam siaParam;
      public JsonParserSiaParam()
    { 

	 }
	 
     /**
      * Creates a new SiaParam on every call and stores it in the field. Any nonzero integer at
      * positions 6 and 7 becomes true. Position 9 is optional, so a nine-field reply leaves heart
      * at SiaParam's default.
      */
     public SiaParam getSiaParam(String retString) throws Exception{	     
    	  siaParam = new SiaParam();
	     JSONArray  jsonParent = new JSONArray (retString);	 

		 JSONArray  jsonObjs = jsonParent.getJSONArray(1);	   
		 siaParam.CSR_IP_Addr = jsonObjs.getString(0);
		 siaParam.CSR_port = jsonObjs.getInt(1);
		 siaParam.account =  jsonObjs.getString(2);		
		 siaParam.receiver =  jsonObjs.getString(3);	
		 siaParam.prefix =  jsonObjs.getString(4);		 
		 siaParam.aeskey =  jsonObjs.getString(5);	
		 siaParam.enableEncryption = (jsonObjs.getInt(6)==0)?false:true;		 
		 siaParam.enable =  (jsonObjs.getInt(7)==0)?false:true;	
		 siaParam.eventFlag =  jsonObjs.getString(8);	

		 if(jsonObjs.length()>9)  siaParam.heart=jsonObjs.getInt(9);		 
		
	     return siaParam;
	 }	
	  
	 /**
	  * Always writes heart at position 9 and encodes the two flags as 1 or 0, so its output parses
	  * back through getSiaParam to the same values.
	  */
	 public static String buildSiaParamJson(int cmdid,SiaParam localSiaParam){
		    JSONArray threejson = new JSONArray ();
			threejson.put(cmdid);
			
			JSONArray subjson = new JSONArray ();	
			subjson.put(localSiaParam.CSR_IP_Addr);	
			subjson.put(localSiaParam.CSR_port);	
			subjson.put(localSiaParam.account);	
			subjson.put(localSiaParam.receiver);
			subjson.put(localSiaParam.prefix);	
			subjson.put(localSiaParam.aeskey);	
			subjson.put(localSiaParam.enableEncryption==true?1:0);
			subjson.put(localSiaParam.enable==true?1:0);	
			subjson.put(localSiaParam.eventFlag);
			subjson.put(localSiaParam.heart);
			threejson.put(subjson);		
			
			
	     return threejson.toString();
	   } 
	 
	 
}
