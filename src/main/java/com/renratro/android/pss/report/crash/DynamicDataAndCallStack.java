/*
 * Serializable pair of a dynamic-data string and its call stack text.
 */
package com.renratro.android.pss.report.crash;

import java.io.Serializable;

public class DynamicDataAndCallStack implements Serializable{
	public String DynamicData;
	public String CallStack;
}
