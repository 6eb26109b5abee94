/*
 * Serializable record of one listening section; ExamTabsFragment passes it between fragments in a
 * Bundle under the "section" key.
 */
package com.norvotia.ieltslisteningtest.model;

import java.io.Serializable;

public class ListeningSection implements Serializable
{
	public int id, listPosition;
	public String title, subtitle, fileName, group;
	public int sectionNumber;
	/**
	 * isPassed, hasAudioFile and audioFileChecked all start false, and note starts empty.
	 */
	public boolean isPassed, hasAudioFile = false, audioFileChecked = false;
	public String note = "";

	public ListeningSection(int id, String title, String subTitle, String group, String fileName)
	{
		this.id = id;
		this.title = title;
		this.subtitle = subTitle;
		this.group = group;
		this.fileName = fileName;
		this.isPassed = false;
	}
}
