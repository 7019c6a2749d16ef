/*
 * Expands %-delimited macros in strings such as report file names. Each macro is replaced by a
 * date or time token read from a Calendar, by the service name, or by a value looked up in
 * event-record XML. The two public evaluate methods scan the text character by character, collect
 * each name between a pair of % signs, and pass it to resolveMacro. resolveMacro tries the fixed
 * date, time and service tokens first, and only then parses the XML details and matches its keys
 * case-insensitively, using tweakBuffer for the in-place text swap of fixed tokens.
 * substituteEnvironment is a separate map-driven replacement of %KEY% text that does not use the
 * macro table.
 */
package com.obs.desktopclient.utils;

import com.obs.utils.Logger;
import com.obs.utils.StringUtils;
import com.obs.utils.XMLUtil;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only utility; the private constructor prevents instances, and the logger is its only
 * state, so calls need no order.
 */
public final class DesktopMacros {

	/**
	 * Shared logger, used only for debug output during the XML key lookup in resolveMacro.
	 */
	private static Logger LOG = new Logger(DesktopMacros.class.getName());


	/**
	 * Replaces every literal %KEY% in str with the text of its map value, one entry at a time in
	 * the map's iteration order. Keys must be Strings or the cast throws ClassCastException; a
	 * null value becomes an empty string. Replaced text is scanned again by later entries, so a
	 * value holding another entry's %KEY% may be expanded too, depending on iteration order.
	 * Example: with {NAME=a b}, "x%NAME%y" becomes "xa by".
	 */
	public static String substituteEnvironment(String str, Map subst) {
		// A null string or a null map returns the input unchanged instead of throwing.
		if (str == null || subst == null) {
			return str; // safety
		}

		String env;
		Object val;
		String valStr;

		Iterator i = subst.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			env = (String) me.getKey();
			val = me.getValue();
			valStr = ((val != null) ? String.valueOf(val) : "");

			// value substitution
			env = Pattern.quote("%" + env + "%");
			// Pattern.quote makes the key match literally even if it holds regex characters, and
			// quoteReplacement stops a $ or backslash in the value from being read as a group
			// reference.
			str = str.replaceAll(env, Matcher.quoteReplacement(valStr));
		}

		return str;
	}
	/**
	 * Given a string that may contain macros, this method evaluates
	 * them into useable settings that will work within DTS. This method
	 * expects a file name, report file type (extension), the service name,
	 * the event record XML and the time zone as inputs. It returns a resolved file name.
	 * There is really only one hard rule with macros. They must be
	 * enclosed in % characters in order to be properly evaluated.
	 * @param def - The string containing the placeholder macro values
	 * @param type - the type parameter (i.e. pdf, html, etc) that is appended to the sample after a period
	 * @return The evaluated sample name.
	 * @param service - The service name to be used in place of 
	 * any %SERVICE% or %service% macros in the string def
	 * @param details - The event record XML data optimized for maps.
	 * @param tz a TimeZone.
	 */

	public static String evaluateMacrosString(final String def, final String type,final String service,final String details, final TimeZone tz) {

		// buf collects the output text; macro collects the name between the current pair of %
		// signs.
		final StringBuffer buf = new StringBuffer();
		final StringBuffer macro = new StringBuffer();

		// True while the scan is between an opening % and its closing %.
		boolean inQuotes = false;


		// def must be non-null; trimming first means leading and trailing spaces never reach the
		// output or a macro name.
		final String temp = def.trim();
		final char[] data = temp.toCharArray();

		for (int i = 0; i < data.length; i++) {



			// The first % opens a macro, and the next % closes it and sends the collected name to
			// resolveMacro, so "%SERVICE%_x" with service "My Svc" yields "My_Svc_x". Text after
			// an unmatched final % stays in macro and is dropped, so "a%b" yields "a"; "%%"
			// resolves an empty name.
			if (data[i] == '%' && !inQuotes)
				inQuotes = true;
			else
				if (data[i] == '%' && inQuotes) {
					buf.append(resolveMacro(macro,service,details,tz));
					// Cleared after each macro because resolveMacro edits this buffer in place for
					// the fixed tokens, and the next name must start empty.
					macro.delete(0, macro.length());
					inQuotes = false;
				} else
					if (inQuotes)
						macro.append(data[i]);
					else
						buf.append(data[i]);
		}
		// A non-empty type is trimmed and appended after a dot, so "report" with type " pdf "
		// gives "report.pdf"; a null or empty type leaves the name without an extension.
		if (type != null && type.length() > 0)
			return buf.toString().trim() + "." + type.trim();
		else
			return buf.toString().trim();

	}


	/**
	 * Given a string that may contain macros, this method evaluates
	 * them into useable settings that will work within DTS. This method
	 * expects a string, the service name, the event record XML
	 * and the time zone as inputs. It returns the resolved string.
	 * There is really only one hard rule with macros. They must be
	 * enclosed in % characters in order to be properly evaluated.
	 * @param str - The string containing the placeholder macro values
	 * @return The evaluated string.
	 */

	public static String evaluateMacros(final String str,final String service,final String details, final TimeZone tz) {

		final StringBuffer buf = new StringBuffer();
		final StringBuffer macro = new StringBuffer();

		boolean inQuotes = false;

		final String temp = str.trim();
		final char[] data = temp.toCharArray();

		for (int i = 0; i < data.length; i++) {
			final char ch = data[i];

			// Same % state machine as evaluateMacrosString, with the same dropping of text after
			// an unmatched %, but no extension is appended.
			if (ch == '%' && !inQuotes)
				inQuotes = true;
			else
				if (ch == '%' && inQuotes) {
					buf.append(resolveMacro(macro,service,details,tz));
					macro.delete(0, macro.length());
					inQuotes = false;
				} else
					if (inQuotes)
						macro.append(ch);
					else
						buf.append(ch);
		}
		// Trimmed again, so spaces at either end that come from resolved values are removed.
		return buf.toString().trim();

	}

	/* this class can only have static members */
	private DesktopMacros() {
		/* donothing */
	}

	/**
	 * Turns one macro name into its text. Exact, case-sensitive names are checked first: service,
	 * day, year, weekday, month, minute, previous-month, hour and second tokens, mostly in a
	 * lower- and an upper-case spelling. Any other name is looked up in the details XML; if
	 * nothing matches, the bare name is returned without its % signs.
	 */
	private static String resolveMacro(StringBuffer sb,String service,String details,TimeZone tz) {

		// A fresh Calendar is built for every macro, so several date macros in one string each
		// read the clock separately; a null tz uses the default time zone.
		Calendar c = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
		String tname="";
		String tyear="";
		String input = sb.toString();


		// Spaces in the service name become underscores, so "My Svc" gives "My_Svc".
		if(input.equals("SERVICE"))
		{
			tname=StringUtils.replaceString(service," ","_");
			sb = tweakBuffer(sb,"SERVICE",tname);
			return sb.toString();
		}

		if(input.equals("service"))
		{
			tname=StringUtils.replaceString(service," ","_");
			sb = tweakBuffer(sb,"service",tname);
			return sb.toString();
		}

		// Day of month padded to two digits, so the 7th becomes "07".
		if(input.equals("dd"))
		{
			String d = "" + c.get(Calendar.DATE);
			if(d.length() < 2)
				d = "0" + d;
			sb = tweakBuffer(sb,"dd",""+d);
			return sb.toString();
		}

		if(input.equals("DD"))
		{
			String d = "" + c.get(Calendar.DATE);
			if(d.length() < 2)
				d = "0" + d;
			sb = tweakBuffer(sb,"DD",""+d);
			return sb.toString();
		}

		if(input.equals("yyyy"))
		{	
			sb = tweakBuffer(sb,"yyyy",""+c.get(Calendar.YEAR));
			return sb.toString();
		}

		if(input.equals("YYYY"))
		{	
			sb = tweakBuffer(sb,"YYYY",""+c.get(Calendar.YEAR));
			return sb.toString();
		}

		// Takes the year string from its third character on, so a four-digit year gives its final
		// two digits.
		if(input.equals("yy"))
		{
			tyear = ""+c.get(Calendar.YEAR);
			sb = tweakBuffer(sb,"yy",tyear.substring(2));
			return sb.toString();
		}

		if(input.equals("YY"))
		{
			tyear = ""+c.get(Calendar.YEAR);
			sb = tweakBuffer(sb,"YY",tyear.substring(2));
			return sb.toString();
		}

		// Three-letter English weekday abbreviation, spelled the same whatever the default Locale.
		if(input.equals("dow"))
		{
			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			{
				sb = tweakBuffer(sb,"dow","SUN");
				return sb.toString();
			}

			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
			{
				sb = tweakBuffer(sb,"dow","MON");
				return sb.toString();
			}

			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)

			{
				sb = tweakBuffer(sb,"dow","TUE");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
			{
				sb = tweakBuffer(sb,"dow","WED");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
			{
				sb = tweakBuffer(sb,"dow","THU");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
			{
				sb = tweakBuffer(sb,"dow","FRI");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
			{
				sb = tweakBuffer(sb,"dow","SAT");
				return sb.toString();
			}
		}

		if(input.equals("DOW"))
		{
			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			{
				sb = tweakBuffer(sb,"DOW","SUN");
				return sb.toString();
			}

			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
			{
				sb = tweakBuffer(sb,"DOW","MON");
				return sb.toString();
			}

			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY)

			{
				sb = tweakBuffer(sb,"DOW","TUE");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY)
			{
				sb = tweakBuffer(sb,"DOW","WED");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY)
			{
				sb = tweakBuffer(sb,"DOW","THU");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY)
			{
				sb = tweakBuffer(sb,"DOW","FRI");
				return sb.toString();
			}


			if(c.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
			{
				sb = tweakBuffer(sb,"DOW","SAT");
				return sb.toString();
			}
		}

		// Lower-case mm is the month, one-based and padded; Calendar.MONTH is zero-based, so MONTH
		// 8 gives "09".
		if(input.equals("mm"))
		{		
			String m = "" + (c.get(Calendar.MONTH) + 1);
			if(m.length() < 2)
				m = "0" + m;
			sb = tweakBuffer(sb,"mm",""+m);
			return sb.toString();

		}
		// Upper-case MM is the minute of the hour, not the month, padded to two digits.
		if(input.equals("MM"))
		{
			String m = "" + c.get(Calendar.MINUTE);
			if(m.length() < 2)
				m = "0" + m;
			sb = tweakBuffer(sb,"MM",""+m);
			return sb.toString();

		}

		// Three-letter upper-case month abbreviation; mmm and MMM give the same text.
		if(input.equals("mmm"))
		{
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"mmm","JAN");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"mmm","FEB");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"mmm","MAR");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"mmm","APR");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"mmm","MAY");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"mmm","JUN");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"mmm","JUL");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"mmm","AUG");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"mmm","SEP");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"mmm","OCT");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"mmm","NOV");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"mmm","DEC");
				break;
			}
			return sb.toString();
		}

		if(input.equals("MMM"))
		{
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"MMM","JAN");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"MMM","FEB");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"MMM","MAR");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"MMM","APR");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"MMM","MAY");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"MMM","JUN");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"MMM","JUL");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"MMM","AUG");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"MMM","SEP");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"MMM","OCT");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"MMM","NOV");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"MMM","DEC");
				break;
			}
			return sb.toString();
		}

		// Full month name in mixed case, while MMMM below gives the same name in upper case.
		if(input.equals("mmmm"))
		{
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"mmmm","January");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"mmmm","February");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"mmmm","March");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"mmmm","April");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"mmmm","May");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"mmmm","June");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"mmmm","July");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"mmmm","August");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"mmmm","September");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"mmmm","October");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"mmmm","November");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"mmmm","December");
				break;
			}
			return sb.toString();
		}

		if(input.equals("MMMM"))
		{
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"MMMM","JANUARY");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"MMMM","FEBRUARY");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"MMMM","MARCH");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"MMMM","APRIL");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"MMMM","MAY");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"MMMM","JUNE");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"MMMM","JULY");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"MMMM","AUGUST");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"MMMM","SEPTEMBER");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"MMMM","OCTOBER");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"MMMM","NOVEMBER");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"MMMM","DECEMBER");
				break;
			}
			return sb.toString();
		}

		// Previous month as a padded number. MONTH is zero-based, so its value already equals the
		// previous month's one-based number, and January (0) wraps to 12. Example: March is MONTH
		// 2, giving "02".
		if(input.equals("pp"))
		{
			String m = "" + (c.get(Calendar.MONTH) == 0 ? 12 : c.get(Calendar.MONTH));
			if(m.length() < 2)
				m = "0" + m;
			sb = tweakBuffer(sb,"pp",""+m);
			return sb.toString();
		}


		// Previous month abbreviation, with January wrapping to DEC; ppp and PPP give the same
		// text.
		if(input.equals("ppp"))
		{	
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"ppp","DEC");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"ppp","JAN");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"ppp","FEB");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"ppp","MAR");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"ppp","APR");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"ppp","MAY");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"ppp","JUN");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"ppp","JUL");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"ppp","AUG");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"ppp","SEP");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"ppp","OCT");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"ppp","NOV");
				break;
			}
			return sb.toString();
		}

		if(input.equals("PPP"))
		{	
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"PPP","DEC");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"PPP","JAN");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"PPP","FEB");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"PPP","MAR");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"PPP","APR");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"PPP","MAY");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"PPP","JUN");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"PPP","JUL");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"PPP","AUG");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"PPP","SEP");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"PPP","OCT");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"PPP","NOV");
				break;
			}
			return sb.toString();
		}

		// Previous month's full name in mixed case; PPPP gives it in upper case, with the same
		// January-to-December wrap.
		if(input.equals("pppp"))
		{	
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"pppp","December");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"pppp","January");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"pppp","February");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"pppp","March");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"pppp","April");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"pppp","May");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"pppp","June");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"pppp","July");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"pppp","August");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"pppp","September");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"pppp","October");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"pppp","November");
				break;
			}
			return sb.toString();
		}

		if(input.equals("PPPP"))
		{	
			switch (c.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				sb = tweakBuffer(sb,"PPPP","DECEMBER");
				break;

			case Calendar.FEBRUARY:
				sb = tweakBuffer(sb,"PPPP","JANUARY");
				break;

			case Calendar.MARCH:
				sb = tweakBuffer(sb,"PPPP","FEBRUARY");
				break;

			case Calendar.APRIL:
				sb = tweakBuffer(sb,"PPPP","MARCH");
				break;

			case Calendar.MAY:
				sb = tweakBuffer(sb,"PPPP","APRIL");
				break;

			case Calendar.JUNE:
				sb = tweakBuffer(sb,"PPPP","MAY");
				break;

			case Calendar.JULY:
				sb = tweakBuffer(sb,"PPPP","JUNE");
				break;

			case Calendar.AUGUST:
				sb = tweakBuffer(sb,"PPPP","JULY");
				break;

			case Calendar.SEPTEMBER:
				sb = tweakBuffer(sb,"PPPP","AUGUST");
				break;

			case Calendar.OCTOBER:
				sb = tweakBuffer(sb,"PPPP","SEPTEMBER");
				break;

			case Calendar.NOVEMBER:
				sb = tweakBuffer(sb,"PPPP","OCTOBER");
				break;

			case Calendar.DECEMBER:
				sb = tweakBuffer(sb,"PPPP","NOVEMBER");
				break;
			}
			return sb.toString();
		}


		// Both hh and HH give the 24-hour clock hour, padded, so 3 PM gives "15".
		if(input.equals("hh"))
		{
			String m = "" + c.get(Calendar.HOUR_OF_DAY);
			if(m.length() < 2)
				m = "0" + m;

			sb = tweakBuffer(sb,"hh",""+m);
			return sb.toString();
		}

		if(input.equals("HH"))
		{
			String m = "" + c.get(Calendar.HOUR_OF_DAY);
			if(m.length() < 2)
				m = "0" + m;

			sb = tweakBuffer(sb,"HH",""+m);
			return sb.toString();
		}

		// Seconds, padded to two digits; ss and SS give the same text.
		if(input.equals("ss"))
		{
			String m = "" + c.get(Calendar.SECOND);
			if(m.length() < 2)
				m = "0" + m;

			sb = tweakBuffer(sb,"ss",""+m);
			return sb.toString();
		}

		if(input.equals("SS"))
		{
			String m = "" + c.get(Calendar.SECOND);
			if(m.length() < 2)
				m = "0" + m;

			sb = tweakBuffer(sb,"SS",""+m);
			return sb.toString();
		}

		// We have yet to find a macro, must not be a standard one.
		// Search the user table to see if its there
		String key;
		// Reached only when no fixed token matched; the details XML is parsed again on every such
		// call into a map of keys to values.
		HashMap map = XMLUtil.parseXml(details);

		final Iterator i = map.keySet().iterator();

		if(map.size() > 0)
		{
			// Both sides are upper-cased with Locale.ENGLISH, so the lookup ignores case and does
			// not depend on the default locale; the first matching key in the map's iteration
			// order wins.
			String macro = sb.toString().toUpperCase(Locale.ENGLISH);

			while(i.hasNext())
			{
				try
				{
					key = (String)i.next();
					LOG.debug("The key = "+key);
					if(macro.equals(key.toUpperCase(Locale.ENGLISH)))
					{	
						// A matching key with a non-null value replaces the result with that
						// value.
						if (map.get(key) != null)
						{
							LOG.debug("The Map has a match  value = " + (String)map.get(key));
							sb = new StringBuffer((String)map.get(key));
							break;
						}

						else
						{
							LOG.debug("The Map doesn't have a match");
							// A matching key whose value is null yields the key in braces with its
							// original spelling, such as "{pdfpassword}".
							sb = new StringBuffer("{" + key + "}");
							break;
						}
					}
				}

				catch(Exception e){e.printStackTrace();}
			}
		}

		// With no match or an empty map this is still the bare macro name, so an unknown %abc%
		// comes out as "abc".
		return sb.toString();

	}

	/**
	 * Replaces the first occurrence of macro in sb with newValue, editing sb in place and
	 * returning the same object. Callers pass a buffer whose whole content equals macro, so the
	 * result is just newValue. If macro were absent, indexOf would give -1 and
	 * StringBuffer.replace would throw.
	 */
	private static StringBuffer tweakBuffer(StringBuffer sb, String macro, String newValue)
	{
		sb.replace(sb.indexOf(macro), sb.indexOf(macro) + macro.length(), newValue);
		return sb;
	}

	/**
	 * @param args: command line args. ignored
	 */
	public static void main(String[] args) {
		// not used
		String xmlPath = "/tmp/macros1.xml";

		// we just need to test the evaluateMacro function
		FileInputStream in = null;
		String xml;
		try {
			in = new FileInputStream("/tmp/macros1.xml");
			// Sizes the array from available() and reads once, then decodes the bytes with the
			// platform default charset.
			byte[] b = new byte[in.available()];
			in.read(b);
			in.close();
			xml = new String(b);
		} catch (Exception e) {
			System.err.println("read of event file: " + "/tmp/macros1.xml" + " failed");
			return;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
		}



		// Expands a single XML-backed name with the txt extension and the default time zone, then
		// prints the result.
		String out = DesktopMacros.evaluateMacrosString("%pdfpassword%","txt","ServiceName",xml, null);
		System.out.println(out);
	}
}
