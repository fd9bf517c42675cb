package com.zenrivio.cloudscan.mc20;

import java.util.LinkedList;
import java.util.List;

public class RiskyLib
{
	/**
	 * package name for the library
	 */
	public String pkgName;
	/**
	 * Library name
	 */
	public String name;
	
	/**
	 * rating for this library, risky, or normal
	 */
	public int rating;
	
	
	/**
	 * score of this library
	 */
	public int score;
	
	/**
	 * a list of descriptions about this library
	 */
	public List<String> descList;
	
	/**
	 * A list of urls which is related to this library
	 */
	public List<String> urlList;
	
	public RiskyLib() {};
	
	/**
	 * The lists are copied into new LinkedLists, so later changes to the source's lists do not
	 * show here; the strings themselves are shared. A null list stays null.
	 */
	public RiskyLib(RiskyLib riskylib){
		this.pkgName = riskylib.pkgName;
		this.name = riskylib.name;
		this.rating = riskylib.rating;
		this.score = riskylib.score;
		if (riskylib.descList != null){
			this.descList = new LinkedList<String>();
			for(String desc:riskylib.descList)
				this.descList.add(desc);
		}
		if (riskylib.urlList != null){
			this.urlList = new LinkedList<String>();
			for(String url:riskylib.urlList)
				this.urlList.add(url);
		}
	}
}
