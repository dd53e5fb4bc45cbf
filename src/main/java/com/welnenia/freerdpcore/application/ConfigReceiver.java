package com.welnenia.freerdpcore.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.symbol.remotedesktop.GlobalApp;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ConfigReceiver extends BroadcastReceiver {

	private void importConfiguration(Context context, String file) {
		try {

			int thresponse = GlobalApp.importConfig(file);
			// Only a zero result deletes the XML file, but every result is broadcast below.
			if (thresponse == 0) {
				//Delete MotoRDP.xml file from Folder "/enterprise/usr"
				File XMLFile = new File("/enterprise/usr/MotoRDP.xml");
				try {
					if (XMLFile.exists()) {
						if (XMLFile.delete()) {
							GlobalApp.getLogger().log("SessionActivity", "importConfigData - MotoRDP.xml deleted from /enterprise/usr on successful configuration received by broadcast receiver.");
						} else {
							GlobalApp.getLogger().log("SessionActivity", "importConfigData - MotoRDP.xml deletion failed from /enterprise/usr on successful configuration received by broadcast receiver.");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Broadcast the result
			Intent intent = new Intent("com.symbol.remotedesktop.REFRESH_CONFIG");
			intent.putExtra("result", thresponse);
			// The result goes out as a local broadcast, so only receivers in this app get it.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (Exception e) {
			GlobalApp.getLogger().log("SessionActivity", "ConfigReceiver - Error importing configuration data: " + e.getMessage());
			sendErrorResult(context, e.getMessage());
		}
	}

	private void sendErrorResult(Context context, String err_message) {
		// Notify result to the caller
		Intent intent = new Intent("com.symbol.remotedesktop.REFRESH_CONFIG");
		// -44 marks the exception path. errmsg carries the exception message, which may be null.
		intent.putExtra("result", -44);
		intent.putExtra("errmsg",err_message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		GlobalApp.getLogger().log("SessionActivity", "ConfigReceiver:onReceive");
		if(intent == null) return;
		if (intent.getAction().equals("com.symbol.remotedesktop.ACTION_CONFIG_CHANGE")) {
			/* Configuration sent as a set of key value pairs */
			try
			{
				Bundle config = intent.getExtras(); // iterate through the configuration params in this bundle
				if(config != null) {
					StringBuilder completeString = new StringBuilder();
					ArrayList<String> listOfValues = new ArrayList<String>();
					for(String key: config.keySet()) {
						if(key.startsWith("Value")) {
							GlobalApp.getLogger().log("SessionActivity", "ConfigReceiver - Key = " + key);
							int indxOfOf = key.indexOf("of");
							// "Value" is five characters, so the part number sits between it and
							// "of". For example, "Value3of5" gives part 3 of 5. A key without "of"
							// makes substring throw, which ends in the -44 error result.
							int keyNo = Integer.decode(key.substring(5,indxOfOf));
							int totalNoOfKeys = 0;
							//Keys look like "ValueXXofYY" where XX is the number of the current part and YY the total number of parts.
							//The first key seen sets up a list of the right size.
							if(listOfValues.isEmpty()) {
								// Only the first matching key sets the part count; totals in later
								// keys are ignored.
								totalNoOfKeys = Integer.decode(key.substring(indxOfOf+2));
								for(int i = 0; i < totalNoOfKeys; ++i) {
									listOfValues.add(""); //create empty slots to be replaced by the actual values when received
								}
							}    	                            
							// Parts numbered above the count are dropped. Part 0 makes set()
							// throw, which reports an error. Parts never received stay empty and
							// are still joined.
							if(keyNo <= listOfValues.size()) {
								//Parts may arrive in any order; the part number places each one.
								listOfValues.set(keyNo-1, config.getString(key));
							}
						}
					}
					//here listOfValues should have the correct order of strings. Concatenate them to get the complete configuration back.
					for(String stringPart : listOfValues) {
						completeString.append(stringPart);
					}

					// Flag 0 is Base64.DEFAULT. Bad Base64 throws here, and the catch below
					// reports it.
					String decodedConfig = new String(Base64.decode(completeString.toString().getBytes(StandardCharsets.UTF_8), 0));
					importConfiguration(context,decodedConfig);
				}
			} catch(Exception e){
				GlobalApp.getLogger().log("SessionActivity", "ConfigReceiver - Error in configuration file or use the updated configuration: " + e.getMessage());
				sendErrorResult(context,e.getMessage());
			}
		} else if (intent.getAction().equals("com.symbol.remotedesktop.CONFIGURATION")) {
			/* Configuration sent as a single Base64 encoded string */
			try {
				// A missing extra gives null, which throws below and is reported as an error.
				String configuration = intent.getStringExtra("com.symbol.remotedesktop.CONFIGURATION");

				String decodedConfig = new String(Base64.decode(configuration.getBytes(StandardCharsets.UTF_8), 0));
				importConfiguration(context,decodedConfig);
			} catch (Exception e) {
				GlobalApp.getLogger().log("SessionActivity", "ConfigurationReceiver - Error in configuration file or use the updated configuration: " + e.getMessage());
				sendErrorResult(context,e.getMessage());
			}
		}
	}
}
