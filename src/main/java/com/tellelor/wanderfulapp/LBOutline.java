/*
 * Reads the OUTLINE.TXT asset as key=value lines into a map, skipping blank lines, lines starting
 * with '[' and lines without '='. Each line is split at its first '=', every double quote is
 * removed from the value, and a repeated key overwrites the earlier one. On a read error it logs
 * and returns what was parsed so far.
 */
package com.tellelor.wanderfulapp;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class LBOutline {
	

	public static HashMap<String, String> Load(Resources res) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		InputStream instream = null;
		try{
		    instream = res.getAssets().open("OUTLINE.TXT");
		    DataInputStream inStream = new DataInputStream(instream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
		    String str;
		    String[] terms;
		    while ((str = br.readLine()) != null)       {

		    	if(str.isEmpty())
		    		continue;
		    	
		    	if(str.charAt(0) == '[') {
		    		str.replace("[]", "");
		    		continue;
		    	}
		    	
		    	if(!str.contains("="))
		    		continue;
		    	
		    		// Example: 'title="A=B"' gives key 'title' and value 'A=B'.
		    		terms = str.split("=", 2);	
		    		data.put(terms[0], terms[1].replace("\"", ""));	
		    }
		    br.close();
		    inStream.close();
		    instream.close();

		}
		catch (Exception e){//catches exception if any
		    Log.e("lblog", "LBOutline exception", e);
		}	
		finally {
			try {
				if(instream != null)
					instream.close();
			}
			catch (Exception e) {}
		}
		return data;
	}
	

}
