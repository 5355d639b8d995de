/*
 * Holds one application's names and AID; toString shows the first non-empty of preferred name,
 * label and AID, else content.
 */
package com.symevan.emv;

public class AppBean implements Comparable{

	public String content;
	
    private int priority;
    private String appPreName;   // Application Preferred Name
    private String appLabel; // Application Label
    private String AID;
    
    /**
     * Orders by the low four bits of priority only, e.g. 0x81 (1) sorts before 0x02 (2).
     */
    public int compareTo(AppBean another) {
		return Integer.valueOf(this.priority & 15).compareTo(
				Integer.valueOf(another.priority & 15));
	}
    
	@Override
	public int compareTo(Object o) {
		return compareTo((AppBean)o);
	}
    
	public String toString(){
		if(appPreName != null && !"".equals(appPreName))return "appPreName: " + appPreName;
		if(appLabel != null && !"".equals(appLabel))return "appLabel: " + appLabel;
		if(AID != null && !"".equals(AID))return "AID: " + AID;
		return content;
	}
}
