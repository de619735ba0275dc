/*
 * Hands out one of nine fixed color values at random, never repeating the previous pick.
 */
package com.arcsoft.show.display;

public class ColorRandom
{
	private final int[] color =
		{0xFFBCDFB7, 0xFFC1E4E8, 0xFFE8C4C4, 0xFFE2BDA2, 0xFFD6DDA6,
			0xFFAFE0CF, 0xFFE2ADDA, 0xFFCCB6E1, 0xFFABBEE4,};
	private int lastRandom = -1;
	
	public int getColor()
	{
		// Rounding a value in [0,8) yields 0 to 8, matching the nine entries.
		int randomNum = (int)Math.round(Math.random() * 8);
		
		// never return the same color twice in a row
		while(randomNum == lastRandom)
		{
			randomNum = (int)Math.round(Math.random() * 8);
		}
		
		lastRandom = randomNum;
		
		return color[randomNum];
	}
}
