/*
 * Maps named character references, such as "&lt;", to Character values through one static sorted
 * map that is filled when the class loads. getCharacter cuts a candidate reference out of a
 * StringBuffer, from a given offset up to the next ';' within ten characters. getCharFromMap looks
 * a string up and returns null when it is not a key. A caller can pass the result of the first
 * method straight to the second to turn the found text into a character.
 */
package com.renrevia.request;

import java.util.Map;
import java.util.TreeMap;

public class HTMLCharacterHelper
{
	/**
	 * Some keys are put twice. The later put replaces the earlier value, so for example "&euro;"
	 * ends up mapped to 8364, not 128.
	 */
	private static Map charMap= new TreeMap();
	/**
	 * At most 10 characters are scanned from the offset, so a reference longer than 10 characters,
	 * ';' included, is never found. The longest key, "&thetasym;", is exactly 10.
	 */
	private static final int MAX_OFFSET = 10;
	
	// Static Block to load the map up
	static
	{
		// Every key includes the leading '&' and the trailing ';', so a lookup must pass the whole
		// reference, as getCharacter returns it.
		charMap.put("&apos;", new Character( (char) 39)			);
		charMap.put("&quot;", new Character( (char) 34)			);
		charMap.put("&amp;", new Character( (char) 38)			);
		charMap.put("&lt;", new Character( (char) 60)			);
		charMap.put("&gt;", new Character( (char) 62)			);
		// The puts from here to "&Yuml;" pair names with codes 128 to 159. Every name in this run
		// except the two "&#x" keys is put again further down with a larger code. A map keeps one
		// value per key, so the later code is the one getCharFromMap returns; for example,
		// "&trade;" yields 8482, not 153.
		charMap.put("&euro;", new Character( (char) 128)		);
		charMap.put("&sbquo;", new Character( (char) 130)		);
		charMap.put("&fnof;", new Character( (char) 131)		);
		charMap.put("&bdquo;", new Character( (char) 132)		);
		charMap.put("&hellip;", new Character( (char) 133)		);
		charMap.put("&dagger;", new Character( (char) 134)		);
		charMap.put("&Dagger;", new Character( (char) 135)		);
		charMap.put("&circ;", new Character( (char) 136)		);
		charMap.put("&permil;", new Character( (char) 137)		);
		charMap.put("&Scaron;", new Character( (char) 138)		);
		charMap.put("&lsaquo;", new Character( (char) 139)		);
		charMap.put("&OElig;", new Character( (char) 140)		);
		// This key and "&#x017E;" are the only keys that begin with "&#", and neither is put
		// again, so they keep 142 and 158. Lookup is by exact string, so the lower-case
		// "&#x017d;", or the same code written in decimal, finds nothing.
		charMap.put("&#x017D;", new Character( (char) 142)		);
		charMap.put("&lsquo;", new Character( (char) 145)		);
		charMap.put("&rsquo;", new Character( (char) 146)		);
		charMap.put("&ldquo;", new Character( (char) 147)		);
		charMap.put("&rdquo;", new Character( (char) 148)		);
		charMap.put("&bull;", new Character( (char) 149)		);
		charMap.put("&ndash;", new Character( (char) 150)		);
		charMap.put("&mdash;", new Character( (char) 151)		);
		charMap.put("&tilde;", new Character( (char) 152)		);
		charMap.put("&trade;", new Character( (char) 153)		);
		charMap.put("&scaron;", new Character( (char) 154)		);
		charMap.put("&rsaquo;", new Character( (char) 155)		);
		charMap.put("&oelig;", new Character( (char) 156)		);
		charMap.put("&#x017E;", new Character( (char) 158)		);
		charMap.put("&Yuml;", new Character( (char) 159)		);
		// From "&nbsp;" to "&yuml;", each code from 160 to 255 gets exactly one name, and none of
		// these names is put again later.
		charMap.put("&nbsp;", new Character( (char) 160)		);
		charMap.put("&iexcl;", new Character( (char) 161)		);
		charMap.put("&cent;", new Character( (char) 162)		);
		charMap.put("&pound;", new Character( (char) 163)		);
		charMap.put("&curren;", new Character( (char) 164)		);
		charMap.put("&yen;", new Character( (char) 165)			);
		charMap.put("&brvbar;", new Character( (char) 166)		);
		charMap.put("&sect;", new Character( (char) 167)		);
		charMap.put("&uml;", new Character( (char) 168)			);
		charMap.put("&copy;", new Character( (char) 169)		);
		charMap.put("&ordf;", new Character( (char) 170)		);
		charMap.put("&laquo;", new Character( (char) 171)		);
		charMap.put("&not;", new Character( (char) 172)			);
		charMap.put("&shy;", new Character( (char) 173)			);
		charMap.put("&reg;", new Character( (char) 174)			);
		charMap.put("&macr;", new Character( (char) 175)		);
		charMap.put("&deg;", new Character( (char) 176)			);
		charMap.put("&plusmn;", new Character( (char) 177)		);
		charMap.put("&sup2;", new Character( (char) 178)		);
		charMap.put("&sup3;", new Character( (char) 179)		);
		charMap.put("&acute;", new Character( (char) 180)		);
		charMap.put("&micro;", new Character( (char) 181)		);
		charMap.put("&para;", new Character( (char) 182)		);
		charMap.put("&middot;", new Character( (char) 183)		);
		charMap.put("&cedil;", new Character( (char) 184)		);
		charMap.put("&sup1;", new Character( (char) 185)		);
		charMap.put("&ordm;", new Character( (char) 186)		);
		charMap.put("&raquo;", new Character( (char) 187)		);
		charMap.put("&frac14;", new Character( (char) 188)		);
		charMap.put("&frac12;", new Character( (char) 189)		);
		charMap.put("&frac34;", new Character( (char) 190)		);
		charMap.put("&iquest;", new Character( (char) 191)		);
		// Upper-case and lower-case names are separate keys, because String ordering is
		// case-sensitive: "&Agrave;" gives 192, "&agrave;" gives 224, and "&AGRAVE;" finds
		// nothing.
		charMap.put("&Agrave;", new Character( (char) 192)		);
		charMap.put("&Aacute;", new Character( (char) 193)		);
		charMap.put("&Acirc;", new Character( (char) 194)		);
		charMap.put("&Atilde;", new Character( (char) 195)		);
		charMap.put("&Auml;", new Character( (char) 196)		);
		charMap.put("&Aring;", new Character( (char) 197)		);
		charMap.put("&AElig;", new Character( (char) 198)		);
		charMap.put("&Ccedil;", new Character( (char) 199)		);
		charMap.put("&Egrave;", new Character( (char) 200)		);
		charMap.put("&Eacute;", new Character( (char) 201)		);
		charMap.put("&Ecirc;", new Character( (char) 202)		);
		charMap.put("&Euml;", new Character( (char) 203)		);
		charMap.put("&Igrave;", new Character( (char) 204)		);
		charMap.put("&Iacute;", new Character( (char) 205)		);
		charMap.put("&Icirc;", new Character( (char) 206)		);
		charMap.put("&Iuml;", new Character( (char) 207)		);
		charMap.put("&ETH;", new Character( (char) 208)			);
		charMap.put("&Ntilde;", new Character( (char) 209)		);
		charMap.put("&Ograve;", new Character( (char) 210)		);
		charMap.put("&Oacute;", new Character( (char) 211)		);
		charMap.put("&Ocirc;", new Character( (char) 212)		);
		charMap.put("&Otilde;", new Character( (char) 213)		);
		charMap.put("&Ouml;", new Character( (char) 214)		);
		charMap.put("&times;", new Character( (char) 215)		);
		charMap.put("&Oslash;", new Character( (char) 216)		);
		charMap.put("&Ugrave;", new Character( (char) 217)		);
		charMap.put("&Uacute;", new Character( (char) 218)		);
		charMap.put("&Ucirc;", new Character( (char) 219)		);
		charMap.put("&Uuml;", new Character( (char) 220)		);
		charMap.put("&Yacute;", new Character( (char) 221)		);
		charMap.put("&THORN;", new Character( (char) 222)		);
		charMap.put("&szlig;", new Character( (char) 223)		);
		charMap.put("&agrave;", new Character( (char) 224)		);
		charMap.put("&aacute;", new Character( (char) 225)		);
		charMap.put("&acirc;", new Character( (char) 226)		);
		charMap.put("&atilde;", new Character( (char) 227)		);
		charMap.put("&auml;", new Character( (char) 228)		);
		charMap.put("&aring;", new Character( (char) 229)		);
		charMap.put("&aelig;", new Character( (char) 230)		);
		charMap.put("&ccedil;", new Character( (char) 231)		);
		charMap.put("&egrave;", new Character( (char) 232)		);
		charMap.put("&eacute;", new Character( (char) 233)		);
		charMap.put("&ecirc;", new Character( (char) 234)		);
		charMap.put("&euml;", new Character( (char) 235)		);
		charMap.put("&igrave;", new Character( (char) 236)		);
		charMap.put("&iacute;", new Character( (char) 237)		);
		charMap.put("&icirc;", new Character( (char) 238)		);
		charMap.put("&iuml;", new Character( (char) 239)		);
		charMap.put("&eth;", new Character( (char) 240)			);
		charMap.put("&ntilde;", new Character( (char) 241)		);
		charMap.put("&ograve;", new Character( (char) 242)		);
		charMap.put("&oacute;", new Character( (char) 243)		);
		charMap.put("&ocirc;", new Character( (char) 244)		);
		charMap.put("&otilde;", new Character( (char) 245)		);
		charMap.put("&ouml;", new Character( (char) 246)		);
		charMap.put("&divide;", new Character( (char) 247)		);
		charMap.put("&oslash;", new Character( (char) 248)		);
		charMap.put("&ugrave;", new Character( (char) 249)		);
		charMap.put("&uacute;", new Character( (char) 250)		);
		charMap.put("&ucirc;", new Character( (char) 251)		);
		charMap.put("&uuml;", new Character( (char) 252)		);
		charMap.put("&yacute;", new Character( (char) 253)		);
		charMap.put("&thorn;", new Character( (char) 254)		);
		charMap.put("&yuml;", new Character( (char) 255)		);
		// Each put from here down to "&tilde;" replaces a value set in the 128 to 159 run above;
		// for example, "&OElig;" moves from 140 to 338.
		charMap.put("&OElig;", new Character( (char) 338)		);
		charMap.put("&oelig;", new Character( (char) 339)		);
		charMap.put("&Scaron;", new Character( (char) 352)		);
		charMap.put("&scaron;", new Character( (char) 353)		);
		charMap.put("&Yuml;", new Character( (char) 376)		);
		charMap.put("&fnof;", new Character( (char) 402)		);
		charMap.put("&circ;", new Character( (char) 710)		);
		charMap.put("&tilde;", new Character( (char) 732)		);
		// From here on, the codes rise steadily and are all larger than 255. The largest, 9830,
		// still fits in a char, so no cast in this block loses bits. The order of puts matters
		// only for repeated keys, because a TreeMap sorts by key whatever the insertion order.
		charMap.put("&Gamma;", new Character( (char) 915)		);
		charMap.put("&Delta;", new Character( (char) 916)		);
		charMap.put("&Theta;", new Character( (char) 920)		);
		charMap.put("&Lambda;", new Character( (char) 923)		);
		charMap.put("&Xi;", new Character( (char) 926)			);
		charMap.put("&Pi;", new Character( (char) 928)			);
		charMap.put("&Sigma;", new Character( (char) 931)		);
		charMap.put("&Upsilon;", new Character( (char) 933)		);
		charMap.put("&Phi;", new Character( (char) 934)			);
		charMap.put("&Psi;", new Character( (char) 936)			);
		charMap.put("&Omega;", new Character( (char) 937)		);
		charMap.put("&alpha;", new Character( (char) 945)		);
		charMap.put("&beta;", new Character( (char) 946)		);
		charMap.put("&gamma;", new Character( (char) 947)		);
		charMap.put("&delta;", new Character( (char) 948)		);
		charMap.put("&epsilon;", new Character( (char) 949)		);
		charMap.put("&zeta;", new Character( (char) 950)		);
		charMap.put("&eta;", new Character( (char) 951)			);
		charMap.put("&theta;", new Character( (char) 952)		);
		charMap.put("&iota;", new Character( (char) 953)		);
		charMap.put("&kappa;", new Character( (char) 954)		);
		charMap.put("&lambda;", new Character( (char) 955)		);
		charMap.put("&mu;", new Character( (char) 956)			);
		charMap.put("&nu;", new Character( (char) 957)			);
		charMap.put("&xi;", new Character( (char) 958)			);
		charMap.put("&omicron;", new Character( (char) 959)		);
		charMap.put("&pi;", new Character( (char) 960)			);
		charMap.put("&rho;", new Character( (char) 961)			);
		charMap.put("&sigmaf;", new Character( (char) 962)		);
		charMap.put("&sigma;", new Character( (char) 963)		);
		charMap.put("&tau;", new Character( (char) 964)			);
		charMap.put("&upsilon;", new Character( (char) 965)		);
		charMap.put("&phi;", new Character( (char) 966)			);
		charMap.put("&chi;", new Character( (char) 967)			);
		charMap.put("&psi;", new Character( (char) 968)			);
		charMap.put("&omega;", new Character( (char) 969)		);
		// A key longer than ten characters added to this block would need MAX_OFFSET raised, or
		// getCharacter could never return it.
		charMap.put("&thetasym;", new Character( (char) 977)	);
		charMap.put("&upsih;", new Character( (char) 978)		);
		charMap.put("&piv;", new Character( (char) 982)			);
		// Keys such as "&zwnj;" and "&zwj;" share a prefix, yet they never collide. getCharacter
		// always cuts at the first ';' and the map matches whole strings.
		charMap.put("&ensp;", new Character( (char) 8194)		);
		charMap.put("&emsp;", new Character( (char) 8195)		);
		charMap.put("&thinsp;", new Character( (char) 8201)		);
		charMap.put("&zwnj;", new Character( (char) 8204)		);
		charMap.put("&zwj;", new Character( (char) 8205)		);
		charMap.put("&lrm;", new Character( (char) 8206)		);
		charMap.put("&rlm;", new Character( (char) 8207)		);
		// Each of these names was first put in the 128 to 159 run, and each put here replaces that
		// value; "&ndash;" ends up as 8211 rather than 150.
		charMap.put("&ndash;", new Character( (char) 8211)		);
		charMap.put("&mdash;", new Character( (char) 8212)		);
		charMap.put("&lsquo;", new Character( (char) 8216)		);
		charMap.put("&rsquo;", new Character( (char) 8217)		);
		charMap.put("&sbquo;", new Character( (char) 8218)		);
		charMap.put("&ldquo;", new Character( (char) 8220)		);
		charMap.put("&rdquo;", new Character( (char) 8221)		);
		charMap.put("&bdquo;", new Character( (char) 8222)		);
		charMap.put("&dagger;", new Character( (char) 8224)		);
		charMap.put("&Dagger;", new Character( (char) 8225)		);
		charMap.put("&bull;", new Character( (char) 8226)		);
		charMap.put("&hellip;", new Character( (char) 8230)		);
		charMap.put("&permil;", new Character( (char) 8240)		);
		charMap.put("&prime;", new Character( (char) 8242)		);
		charMap.put("&Prime;", new Character( (char) 8243)		);
		charMap.put("&lsaquo;", new Character( (char) 8249)		);
		charMap.put("&rsaquo;", new Character( (char) 8250)		);
		charMap.put("&oline;", new Character( (char) 8254)		);
		charMap.put("&frasl;", new Character( (char) 8260)		);
		charMap.put("&euro;", new Character( (char) 8364)		);
		charMap.put("&image;", new Character( (char) 8465)		);
		charMap.put("&weierp;", new Character( (char) 8472)		);
		charMap.put("&real;", new Character( (char) 8476)		);
		charMap.put("&trade;", new Character( (char) 8482)		);
		charMap.put("&alefsym;", new Character( (char) 8501)	);
		// "&larr;" (8592) and "&lArr;" (8656) differ only in the case of one letter, and they stay
		// separate keys.
		charMap.put("&larr;", new Character( (char) 8592)		);
		charMap.put("&rarr;", new Character( (char) 8594)		);
		charMap.put("&darr;", new Character( (char) 8595)		);
		charMap.put("&harr;", new Character( (char) 8596)		);
		charMap.put("&crarr;", new Character( (char) 8629)		);
		charMap.put("&lArr;", new Character( (char) 8656)		);
		charMap.put("&uArr;", new Character( (char) 8657)		);
		charMap.put("&rArr;", new Character( (char) 8658)		);
		charMap.put("&dArr;", new Character( (char) 8659)		);
		charMap.put("&hArr;", new Character( (char) 8660)		);
		charMap.put("&forall;", new Character( (char) 8704)		);
		charMap.put("&part;", new Character( (char) 8706)		);
		charMap.put("&exist;", new Character( (char) 8707)		);
		charMap.put("&empty;", new Character( (char) 8709)		);
		charMap.put("&nabla;", new Character( (char) 8711)		);
		charMap.put("&isin;", new Character( (char) 8712)		);
		charMap.put("&notin;", new Character( (char) 8713)		);
		charMap.put("&ni;", new Character( (char) 8715)			);
		charMap.put("&prod;", new Character( (char) 8719)		);
		charMap.put("&sum;", new Character( (char) 8721)		);
		charMap.put("&minus;", new Character( (char) 8722)		);
		charMap.put("&lowast;", new Character( (char) 8727)		);
		charMap.put("&radic;", new Character( (char) 8730)		);
		charMap.put("&prop;", new Character( (char) 8733)		);
		charMap.put("&infin;", new Character( (char) 8734)		);
		charMap.put("&ang;", new Character( (char) 8736)		);
		charMap.put("&and;", new Character( (char) 8743)		);
		charMap.put("&or;", new Character( (char) 8744)			);
		charMap.put("&cap;", new Character( (char) 8745)		);
		charMap.put("&cup;", new Character( (char) 8746)		);
		charMap.put("&int;", new Character( (char) 8747)		);
		charMap.put("&there4;", new Character( (char) 8756)		);
		charMap.put("&sim;", new Character( (char) 8764)		);
		charMap.put("&cong;", new Character( (char) 8773)		);
		charMap.put("&asymp;", new Character( (char) 8776)		);
		charMap.put("&ne;", new Character( (char) 8800)			);
		charMap.put("&equiv;", new Character( (char) 8801)		);
		charMap.put("&le;", new Character( (char) 8804)			);
		charMap.put("&ge;", new Character( (char) 8805)			);
		charMap.put("&sub;", new Character( (char) 8834)		);
		charMap.put("&sup;", new Character( (char) 8835)		);
		charMap.put("&nsub;", new Character( (char) 8836)		);
		charMap.put("&sube;", new Character( (char) 8838)		);
		charMap.put("&supe;", new Character( (char) 8839)		);
		charMap.put("&oplus;", new Character( (char) 8853)		);
		charMap.put("&otimes;", new Character( (char) 8855)		);
		charMap.put("&perp;", new Character( (char) 8869)		);
		charMap.put("&sdot;", new Character( (char) 8901)		);
		charMap.put("&lceil;", new Character( (char) 8968)		);
		charMap.put("&rceil;", new Character( (char) 8969)		);
		charMap.put("&lfloor;", new Character( (char) 8970)		);
		charMap.put("&rfloor;", new Character( (char) 8971)		);
		charMap.put("&lang;", new Character( (char) 9001)		);
		charMap.put("&rang;", new Character( (char) 9002)		);
		charMap.put("&loz;", new Character( (char) 9674)		);
		charMap.put("&spades;", new Character( (char) 9824)		);
		charMap.put("&clubs;", new Character( (char) 9827)		);
		charMap.put("&hearts;", new Character( (char) 9829)		);
		// The block ends here. getCharFromMap only reads the map, so after class loading its
		// contents stay as built above.
		charMap.put("&diams;", new Character( (char) 9830)		);
	}

	// Static method to search inside of the StringBuffer to find a Character
	// Expression
	public static String getCharacter(StringBuffer sb, int offset)
	{
		// keyString is assigned only on the path that returns it; any other way out of the loop
		// returns an empty string.
		String keyString = "";
		
		// The scan stops at ten characters from offset or at the end of the buffer, whichever
		// comes first. For "x&amp;" with offset 1, cursor runs from 0 to 4 and finds ';' at 4. For
		// "&amp" with no ';', the loop ends after cursor 3 and the empty string is returned. An
		// offset at or past the end skips the loop entirely. Nothing checks that the character at
		// offset is '&', so "ab;c" at offset 0 gives "ab;", and getCharFromMap then returns null
		// for it.
		for (int cursor = 0; cursor < MAX_OFFSET && offset + cursor < sb.length() ; cursor++)
		{
			// Only the first ';' counts. In "&lt;&gt;" from offset 0 the result is "&lt;", and
			// "&gt;" is left for a later call at offset 4.
			if (sb.charAt(offset + cursor) == ';')
			{ 
				// Example: for sb "a&lt;b" and offset 1, ';' is at cursor 3, so the result is
				// "&lt;".
				keyString = sb.substring(offset, offset + cursor) + ';';				 
				// The returned string ends in ';' and is cursor + 1 characters long, so a caller
				// can add that length to offset to step past it.
				return keyString;
			}
		}
		// return empty string if no match
		return "";		
	}
	
	// Static method to return a mapped Character from the Map
	public static Character getCharFromMap(String s)
	{
		Character character = null;
		// TreeMap.get compares the argument with the stored keys, so a null s throws
		// NullPointerException instead of returning null. Any other string that is not a key gives
		// null.
		Object charObj = charMap.get(s);
			
		// The cast cannot fail, because every value the static block puts is a Character and the
		// private map is written nowhere else.
		if (charObj != null)
			character = (Character)charObj;

		// null means s is not a known name, for example "&foo;" or a getCharacter result that does
		// not start with '&'.
		return character;
	}
}
