/*
 * Persists a list of up to 100 JSON messages to a file in the app's files directory so they
 * survive restarts. The constructor loads the file into memory, and each mutating call (add,
 * clear, release) rewrites the whole file afterwards, so the file mirrors the in-memory list after
 * each of them. load parses the stored JSON array with Jackson and turns each object into a
 * JSONObject; save writes the list back out as a JSONArray.
 */
package com.miledor.minerva.client.android.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miledor.minerva.client.android.MinervaManager;
import com.miledor.minerva.client.android.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache unhandled messages in a file.
 *
 */
public class UnHandledMsgCache {

	private static final String TAG = "UnHandledMsgCache";
	private ObjectMapper mMapper = new ObjectMapper();
	
	public static final String MSG_FILE = "unhandled_msg.dat";
	
	/**
	 * In-memory copy of the cached messages with the newest batch first; getUnhandledMsgs hands
	 * out this same list, not a copy.
	 */
	private ArrayList<JSONObject> mJsonMsgs = new ArrayList<JSONObject>();

	public UnHandledMsgCache() {
		super();
		load();
	}
	
	public void release() {
		mJsonMsgs.clear();
		save();
	}
	
	/**
	 * New messages go in front of the existing ones and only the first 100 are kept, so the oldest
	 * entries are dropped first: with 80 cached and 30 new, the total is 110 and the last 10 old
	 * ones are cut. The caller's list is modified, and when the total is 100 or fewer it becomes
	 * the cached list itself.
	 */
	public void addUnhandledMsgs(ArrayList<JSONObject> msgs) {
		Logger.debug(TAG, "addUnhandledMsgs enter");
		
		// Add existing unhandled msgs.
		msgs.addAll(mJsonMsgs);
		
		if (msgs.size() > 100) {
			mJsonMsgs = new ArrayList<JSONObject>(msgs.subList(0, 100));
		} else {
			mJsonMsgs = msgs;
		}
		
		save();
	}
	
	public void clearUnhandledMsgs() {
		Logger.debug(TAG, "clearUnhandledMsgs enter");
		mJsonMsgs.clear();
		save();
	}
	
	private void load() {
		Logger.debug(TAG, "load enter");
		
		try {		
			File dir = MinervaManager.getContext().getFilesDir();
			File file = new File(dir, MSG_FILE);
			
			if (!file.exists()) {
				boolean created = file.createNewFile();
				Logger.debug(TAG, created + "");
			}
			
			// The file length in bytes sizes the char buffer; an empty file, including one just
			// created, skips parsing and is rewritten as an empty JSON array.
			final long len = file.length();
			if (len > 0) {
				final FileReader fRreader = new FileReader(file);
				final BufferedReader reader = new BufferedReader(fRreader);
				
				int readLen = 0;
				int offset = 0;
				char[] buf = new char[1024 * 1024];
				char[] jsonChars = new char[(int) len];
				
				while ((readLen = reader.read(buf)) != -1) {
					System.arraycopy(buf, 0, jsonChars, offset, readLen);
					offset += readLen;
					
					if (offset > len) {
						Logger.debug(TAG, "loadData error");
					}
				}
				
				if (offset != len) {
					Logger.debug(TAG, "loadData error 2");
				}
				
				reader.close();
				fRreader.close();
				
				// Generate unhandled msg json object array.
				final String bookTitlesJsonString = new String(jsonChars);
				Logger.error(TAG, "load " + bookTitlesJsonString);
				
				// Jackson parse errors are IOExceptions, so a malformed file is caught below and
				// the cache stays empty.
				ArrayList<Map<String, Object>> mapList = mMapper.readValue(bookTitlesJsonString, new TypeReference<ArrayList<Map<String, Object>>>(){});
				
				int size = mapList.size();
				for (int i = 0; i < size; i++) {
					Map<String, Object> map = mapList.get(i);
					JSONObject json = new JSONObject();
					
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						String key = entry.getKey();
						Object value = entry.getValue();
						
						try {
							// wrap turns the nested maps and lists from Jackson into JSONObject
							// and JSONArray, so the stored structure is kept.
							json.put(key, JSONObject.wrap(value));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					Logger.debug(TAG, "load2 " + json);
					
					mJsonMsgs.add(json);
				}
			} else {
				mJsonMsgs = new ArrayList<JSONObject>();
				save();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void save() {
		Logger.debug(TAG, "save enter");
		
		try {
			int size = mJsonMsgs.size();
			JSONArray array = new JSONArray();
			
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = mJsonMsgs.get(i);
				array.put(jsonObject);
			}
			
			String content = array.toString().trim();
			Logger.debug(TAG, "save 1 " + content);
			
			File dir = MinervaManager.getContext().getFilesDir();
			File file = new File(dir, MSG_FILE);
			
			// false opens the file for overwrite, so it holds only the current list.
			FileWriter fileWriter = new FileWriter(file, false);
			BufferedWriter bw = new BufferedWriter(fileWriter);
	        bw.write(content);
	        bw.flush();
			bw.close();
			
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<JSONObject> getUnhandledMsgs() {
		return mJsonMsgs;
	}
}
