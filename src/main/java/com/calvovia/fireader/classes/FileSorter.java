/*
 * Sorts File objects by path depth first and then by locale collation of the absolute path. sort
 * returns a sorted copy of a list, so the caller's list keeps its order.
 */
package com.calvovia.fireader.classes;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class FileSorter implements Comparator {
	
	Pattern p = null;
	Collator collator = null;
	
	public FileSorter() {
		String s = File.separator;
		// The separator is used as a regex, so a Windows backslash is escaped to match one literal
		// backslash.
		if(s.equals("\\")) s="\\\\";	
		p = Pattern.compile(s, Pattern.UNICODE_CASE|Pattern.CASE_INSENSITIVE);
		collator = Collator.getInstance();
	}
	
    /**
     * A null or non-File argument compares as equal. Depth is the part count: "/a/b" splits into
     * "", "a", "b", which is 3 parts against 2 for "/a", so "/a/b" sorts after "/a".
     */
    public int compare(Object o1, Object o2) 
    {
    	if(o1 == null) return 0;
    	if(o2 == null) return 0;    	
    	if(!(o1 instanceof File)) return 0;
    	if(!(o2 instanceof File)) return 0;
    	File fO1 = (File)o1;
    	File fO2 = (File)o2;
    	String s1=fO1.getAbsolutePath();
    	String s2=fO2.getAbsolutePath();
    	if(s1.equals(s2)) return 0;
    	String[] tO1 = p.split(s1);
    	String[] tO2 = p.split(s2);
    	if(tO1.length > tO2.length)
    		return 1;
    	if(tO1.length < tO2.length)
    		return -1;    	
    	if(tO1.length == tO2.length)    		
    		return collator.compare(s1, s2);    	
    	return 0;
    }
	
   public List sort(List fileList){
	   ArrayList<File> sortedList = new ArrayList<File>(fileList.size());
	   sortedList.addAll(fileList);
	   Collections.sort(sortedList,this);
	   return(sortedList);
   }
	
};
