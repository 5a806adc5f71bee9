/*
 * Maps integer color codes to java.awt.Color values and formats colors as "#rrggbb" strings.
 * getColor reduces a code modulo COLOR_COUNT and returns a standard AWT constant where one exists.
 * It creates the other colors on first request and stores them in the public static s_ fields, so
 * later calls return the same instance.
 */
package com.renrevia.workbench.gui;

import java.awt.Color;

public final class Palette {
	/**
	 * Codes run from 0 to 22 with no gaps, so COLOR_COUNT is both the number of colors and the
	 * modulus used by getColor.
	 */
	public static final int RED = 0;
	public static final int GREEN = 1;
	public static final int PURPLE = 2;
	public static final int BLUE = 3;

	public static final int DARK_GREEN = 4;
	public static final int TOMATO = 5;
	public static final int GRAY_GREEN = 6;
	public static final int NAVY = 7;
	public static final int CHOCOLATE = 8;
	public static final int VIOLET = 9;
	public static final int ORANGE = 10;
	public static final int CYAN = 11;
	public static final int TURQUOISE = 12;
	public static final int BROWN = 13;
	public static final int GOLD = 14;
	public static final int MAROON = 15;
	public static final int MEDIUM_BLUE = 16;
	public static final int PINK = 17;
	public static final int WHEAT = 18;
	public static final int MAGENTA = 19;
	public static final int KHAKI = 20;
	public static final int MEDIUM_GREEN = 21;
	public static final int YELLOW = 22;
	/**
	 * Must stay equal to the highest code plus one: a new color needs a new case and a larger
	 * count, or its code wraps onto an existing color.
	 */
	public static final int COLOR_COUNT = 23;

	/**
	 * Lies outside 0 to 22, and getColor tests for it before wrapping; otherwise 99 % 23 would be
	 * 7 (NAVY), so the test keeps it on the default white branch.
	 */
	public static final int WHITE = 99;
	/**
	 * Each field is null until getColor first returns that color, then holds the instance reused
	 * by later calls.
	 */
	public static Color s_tomato;
	public static Color s_grayGreen;
	public static Color s_navy;
	public static Color s_chocolate;
	public static Color s_violet;
	public static Color s_darkGreen;
	public static Color s_maroon;
	public static Color s_gold;
	public static Color s_brown;
	public static Color s_mediumBlue;
	public static Color s_pink;
	public static Color s_purple;
	public static Color s_turquoise;
	public static Color s_khaki;
	public static Color s_mediumGreen;
	public static Color s_wheat;

	public static Color getColor(int colorCode) {
		// Codes at or above COLOR_COUNT wrap around, so 23 yields RED and 25 yields PURPLE. A
		// negative code leaves a negative remainder and falls to the default white; WHITE (99)
		// is not wrapped and also falls to the default white.
		int validColorCode = colorCode == WHITE ? WHITE : colorCode % COLOR_COUNT;
		Color color;
		switch (validColorCode) {
		case RED:
			color = Color.red;
			break;
		case GREEN:
			color = Color.green;
			break;
		case PURPLE:
			// Created on the first request for this code; later requests return the same Color
			// object.
			if (s_purple == null) {
				s_purple = new Color(160, 32, 240);
			}
			color = s_purple;
			break;
		case BLUE:
			color = Color.blue;
			break;
		case DARK_GREEN:
			if (s_darkGreen == null) {
				s_darkGreen = new Color(0, 128, 0);
			}
			color = s_darkGreen;
			break;
		case TOMATO:
			if (s_tomato == null) {
				s_tomato = new Color(255, 99, 71);
			}
			color = s_tomato;
			break;
		case GRAY_GREEN:
			if (s_grayGreen == null) {
				s_grayGreen = new Color(0, 102, 102);
			}
			color = s_grayGreen;
			break;
		case NAVY:
			if (s_navy == null) {
				s_navy = new Color(0, 0, 128);
			}
			color = s_navy;
			break;
		case CHOCOLATE:
			if (s_chocolate == null) {
				s_chocolate = new Color(210, 105, 30);
			}
			color = s_chocolate;
			break;
		case VIOLET:
			if (s_violet == null) {
				s_violet = new Color(238, 128, 238);
			}
			color = s_violet;
			break;
		case ORANGE:
			color = Color.orange;
			break;
		case CYAN:
			color = Color.cyan;
			break;
		case TURQUOISE:
			if (s_turquoise == null) {
				s_turquoise = new Color(64, 224, 208);
			}
			color = s_turquoise;
			break;
		case BROWN:
			if (s_brown == null) {
				s_brown = new Color(165, 42, 42);
			}
			color = s_brown;
			break;
		case GOLD:
			if (s_gold == null) {
				s_gold = new Color(255, 215, 0);
			}
			color = s_gold;
			break;
		case MAROON:
			if (s_maroon == null) {
				s_maroon = new Color(176, 48, 96);
			}
			color = s_maroon;
			break;
		case MEDIUM_BLUE:
			if (s_mediumBlue == null) {
				s_mediumBlue = new Color(0, 128, 255);
			}
			color = s_mediumBlue;
			break;
		case PINK:
			if (s_pink == null) {
				s_pink = new Color(255, 192, 203);
			}
			color = s_pink;
			break;
		case WHEAT:
			if (s_wheat == null) {
				s_wheat = new Color(245, 222, 179);
			}
			color = s_wheat;
			break;
		case MAGENTA:
			color = Color.magenta;
			break;
		case KHAKI:
			if (s_khaki == null) {
				s_khaki = new Color(240, 230, 140);
			}
			color = s_khaki;
			break;
		case MEDIUM_GREEN:
			if (s_mediumGreen == null) {
				s_mediumGreen = new Color(0, 192, 0);
			}
			color = s_mediumGreen;
			break;
		case YELLOW:
			color = Color.yellow;
			break;
		default:
			color = Color.white;
			break;
		}
		return color;
	}

	public static String getRGBString(Color pColor) {
		// A null color yields black, "#000000".
		String rgbColor = "#000000";
		if (pColor != null) {
			// Integer.toHexString gives lowercase digits with no leading zero, so one-digit
			// channels are padded to two: Color(0, 128, 255) gives "00", "80", "ff". The alpha
			// channel is not included.
			String red = Integer.toHexString(pColor.getRed());
			String green = Integer.toHexString(pColor.getGreen());
			String blue = Integer.toHexString(pColor.getBlue());

			if (red.length() == 1)
				red = "0" + red;
			if (green.length() == 1)
				green = "0" + green;
			if (blue.length() == 1)
				blue = "0" + blue;

			// The channels are joined in red, green, blue order after "#", always seven
			// characters, as in "#0080ff".
			rgbColor = new StringBuffer("#").append(red).append(green).append(
					blue).toString();
		}
		return rgbColor;
	}

}
