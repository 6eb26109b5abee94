/*
 * Mutable pair of an integer index and a text string.
 */
package com.norvotia.ieltslisteningtest.model;

public class IndexedText
{
	public int index;
	public String text;

	public IndexedText(int index, String text)
	{
		super();
		this.index = index;
		this.text = text;
	}
}
