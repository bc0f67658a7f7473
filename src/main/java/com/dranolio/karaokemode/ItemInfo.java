/*
 * Holds a list entry's title together with its selected flag.
 */
package com.dranolio.karaokemode;

public class ItemInfo{
	public String title;
	public boolean selected;
}
