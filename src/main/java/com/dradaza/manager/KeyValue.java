/*
 * Holds a string key paired with a display string, used as spinner items whose shown text is the
 * value. Static helpers turn the members of a JSON object into lists of pairs, either in the
 * object's own key order or sorted by value. Further helpers look a pair up by key, or keep only
 * the pairs whose keys appear in a comma-separated list. Pairs can also be written to and rebuilt
 * from an Android Parcel, key first and then value.
 */
package com.dradaza.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The natural ordering (compareTo) compares values case-sensitively, while the Comparator method
 * ignores case; Collections.sort in sort uses the former, so "b" sorts after "Z".
 */
public class KeyValue implements Comparator<KeyValue>, Comparable<KeyValue>, Parcelable {
    
	String sKey;
    String sValue;
	
	public KeyValue(String sKey, String sValue) {
		this.sKey = sKey;
		this.sValue = sValue;
	}
	
	public String getKey() {
        return this.sKey;
    }
	
	 public String getValue() {
        return this.sValue;
    }
	 
	 public void setValue(String sValue) {
	        this.sValue = sValue;
	    }
    
    /**
     * Returns only the value, which is the text an ArrayAdapter shows for the item.
     */
    public String toString() {
      return sValue;
    }
    
    public int compareTo(KeyValue kv) {
        return sValue.compareTo(kv.getValue());
    }
      
    public int compare(KeyValue kv1, KeyValue kv2) {
        return kv1.getValue().compareToIgnoreCase(kv2.getValue());
    }
    
    /**
     * Builds one pair per member of the JSON object and sorts the pairs by value. If a
     * JSONException is thrown, the pairs read before it are still sorted and returned, so the
     * result may be empty.
     */
    public static List<KeyValue> sort(String sJsonObject) {
    	
    	List<KeyValue> lList;
        JSONObject joList;
        String sKey;
        String sValue;
        Iterator<String> iIter;
        
    	lList = new ArrayList<KeyValue>();
    	
    	try {
    		joList = new JSONObject(sJsonObject);
    		iIter = joList.keys();
    		while (iIter.hasNext()) {
    			sKey = iIter.next();
    			sValue = joList.getString(sKey);
    			try {
                	// If re-decoding the bytes throws, the value read from the JSON is kept as it
                	// is.
                	sValue = new String(sValue.getBytes(), "UTF-8");
                } catch (Exception e1) {
                }
    			lList.add(new KeyValue(sKey, sValue));
    		}
		} catch (JSONException e) {
        }
		Collections.sort(lList);
		return lList;
    }

    /**
     * Works like sort but keeps the pairs in the order the JSONObject key iterator yields them.
     */
    public static List<KeyValue> list(String sJsonObject) {
    	
    	List<KeyValue> lList;
        JSONObject joList;
        String sKey;
        String sValue;
        Iterator<String> iIter;
        
    	lList = new ArrayList<KeyValue>();
    	
    	try {
    		joList = new JSONObject(sJsonObject);
    		iIter = joList.keys();
    		while (iIter.hasNext()) {
    			sKey = iIter.next();
    			sValue = joList.getString(sKey);
    			try {
                	sValue = new String(sValue.getBytes(), "UTF-8");
                } catch (Exception e1) {
                }
    			lList.add(new KeyValue(sKey, sValue));
    		}
		} catch (JSONException e) {
        }
		return lList;
    }
    
    /**
     * Returns the first pair whose key equals sKey ignoring case, or null when none matches; a
     * null list, or a pair with a null key, throws inside the try and also yields null.
     */
    public static KeyValue findByKey(String sKey, ArrayList<KeyValue> alList) {
    	
    	try {
	    	for (int iI = 0; iI < alList.size(); iI ++) {
	    		if (alList.get(iI).getKey().equalsIgnoreCase(sKey))
	    			return alList.get(iI);
	    	}
    	} catch (Exception e) {}
    	return null;
    }
    
    /**
     * The List overload runs the same search.
     */
    public static KeyValue findByKey(String sKey, List<KeyValue> lList) {
    	
    	try {
	    	for (int iI = 0; iI < lList.size(); iI ++) {
	    		if (lList.get(iI).getKey().equalsIgnoreCase(sKey))
	    			return lList.get(iI);
	    	}
    	} catch (Exception e) {}
    	return null;
    }
    
    /**
     * Keeps the pairs, in their original order, whose key exactly matches (case-sensitive) one
     * entry of sList split on commas, with whitespace around each comma dropped; for example "A ,
     * B" gives A and B, so a pair with key "a" is left out.
     */
    public static List<KeyValue> filter(List<KeyValue> alList, String sList) {
    	
    	List<String> lList;
    	List<KeyValue> lTemp;
    	
    	lList = Arrays.asList(sList.split("\\s*,\\s*"));
    	lTemp = new ArrayList<KeyValue>();
    	
    	for (int iI = 0; iI < alList.size(); iI ++) {
    		if (lList.contains(alList.get(iI).getKey())) lTemp.add(alList.get(iI));
    	}
    	return lTemp;
    }
    
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the key and then the value; the Parcel constructor reads them back in this same
     * order, so both must change together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sKey);
        out.writeString(sValue);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KeyValue createFromParcel(Parcel in) {
            return new KeyValue(in);
        }

        public KeyValue[] newArray(int size) {
            return new KeyValue[size];
        }
    };

    public KeyValue(Parcel in) {
    	sKey = in.readString();
    	sValue = in.readString();
    }
}
