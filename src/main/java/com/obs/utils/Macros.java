package com.obs.utils;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

/**
 @ * This class is used to evaluate token marks within a string or path.
 When the results string is returned
 @ * from the evaluateMacros method, the variables (strings surrounded by percent
 @ * signs, ie: %dd%) within the file names are translated into actual values for
 the current date and time, such as %dd% evaluating to the day of the month, e.g. 01.
 @ *
 @ *
 */

public final class Macros {

    private static Logger LOG = new Logger(Macros.class.getName());

    /**
     * The method evaluates the source string for the environment variables as represented by the parameters.
     * <code>%ENV%</code> would be substituted with the value corresponding to ENV in the parameters map
     *
     * @param source - input string
     * @param parameters - map object containing key-value pairs.
     * @return The substituted string
     */

    public static String substituteEnvironment(String source, Map parameters) {
        if (source == null || parameters == null) return source;
        // Entries are applied one after another to the running result. A value that contains
        // another %KEY% may therefore be replaced by a later entry, depending on the map's
        // iteration order.
        Iterator i = parameters.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String pattern = (String) entry.getKey();
            Object replacement = entry.getValue();
            // A null value removes the token, since it is replaced by an empty string.
            String replacementString = (replacement != null) ? String.valueOf(replacement) : "";
            // the key surrounded by percent signs, as a regular expression
            pattern = ("\\%" + pattern + "\\%");

            // The key is placed into the pattern as is, so regex metacharacters in a key keep
            // their regex meaning. The value is quoted, so '$' and '\' in it come out literally.
            source = source.replaceAll(pattern, Matcher.quoteReplacement(replacementString));
        }

        return source;
    }

    /**
     @ * This method evaluates strings with macros
     @ * @param fileName - the string to be evaluated
     @ * @param fileExt - the file extension to be used in conjunction with the
     string
     @ * @param serviceName - the input serviceName string - used to replace
     %SERVICE% or %service% in resulting string
     @ * @param details - the XML Metadata used to translate the marked string
     @ * @param tz - the time zone for date and time macros
     @ * @param c - the calendar to be used
     @ * @return - The translated string as a string of characters, The resolved
     string
     @ */

    public static String evaluateMacrosString(String fileName,
                                              String fileExt, String serviceName, String details, TimeZone tz,
                                              Calendar c) {

        StringBuffer sampleBuffer = new StringBuffer();
        StringBuffer macrosBuffer = new StringBuffer();
        boolean buffer = false;

        // fileName must not be null. Leading and trailing blanks are removed before scanning, and
        // the result is trimmed again after substitution, so a substituted value at either end
        // loses its edge whitespace.
        String temp = fileName.trim();
        char[] chars = temp.toCharArray();

        // Each '%' toggles between copying literal characters and collecting a macro name, so a
        // '%' never appears literally in the output. Text after an unmatched final '%' is
        // collected but never appended, so "a%b" gives "a".
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '%' && !buffer) {
                buffer = true;
            } else if (chars[i] == '%' && buffer) {
                sampleBuffer.append(resolveMacro(macrosBuffer, serviceName,
                        details, tz, c));
                // resolveMacro rewrites macrosBuffer in place through tweakBuffer, but its result
                // was already copied by toString. Clearing it here is needed before the next name
                // is collected.
                macrosBuffer.delete(0, macrosBuffer.length());
                buffer = false;
            } else if (buffer == true) {
                macrosBuffer.append(chars[i]);
            } else {
                sampleBuffer.append(chars[i]);
            }
        }
        // The extension is added only when it is non-empty, with its own blanks trimmed:
        // "rpt_%dd%" with " csv " on day 5 gives "rpt_05.csv".
        if (fileExt != null && fileExt.length() > 0) {
            return sampleBuffer.toString().trim() + "." + fileExt.trim();
        } else {
            return sampleBuffer.toString().trim();
        }
    }

    /**
     @ * This method evaluates strings with macros
     @ * @param fileName - the string to be evaluated
     @ * @param fileExt - the file extension to be used in conjunction with the
     string
     @ * @param serviceName - the input serviceName string - used to replace
     %SERVICE% or %service% in resulting string
     @ * @param details - the XML Metadata used to translate the marked string
     @ * @return - The translated string as a string of characters, The resolved
     string
     @ *
     */

    public static String evaluateMacrosString(String fileName,
                                              String fileExt, String serviceName, String details, TimeZone tz) {

        // One Calendar is made per call and shared by all macros in the string. %hh% and %MM%
        // therefore read the same instant and cannot straddle a minute boundary.
        return evaluateMacrosString(fileName, fileExt, serviceName, details,
                tz, Calendar.getInstance());
    }

    /**
     @ * This method evaluates strings with macros
     @ *
     @ * @param str string of text (must contain proper macros)
     @ * @param details - the XML Metadata used to translate the marked string
     @ * @param tz - the time zone for date and time macros
     @ * @param c - the calendar to be used
     @ * @return - The translated string of characters, The resolved string
     @ *
     */

    public static String evaluateMacros(String str, String serviceName,
                                        String details, TimeZone tz, Calendar c) {

        StringBuffer sampleBuffer = new StringBuffer();
        StringBuffer macrosBuffer = new StringBuffer();
        boolean buffer = false;

        // The scan is the same as in evaluateMacrosString; this variant never appends a file
        // extension. str must not be null.
        String temp = str.trim();
        char[] chars = temp.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '%' && buffer == false) {
                buffer = true;
            } else if (chars[i] == '%' && buffer == true) {
                sampleBuffer.append(resolveMacro(macrosBuffer, serviceName,
                        details, tz, c));
                macrosBuffer.delete(0, macrosBuffer.length());
                buffer = false;
            } else if (buffer == true) {
                macrosBuffer.append(chars[i]);
            } else {
                sampleBuffer.append(chars[i]);
            }
        }

        return sampleBuffer.toString().trim();
    }

    /**
     @ * This method evaluates strings with macros
     @ *
     @ * @param str string of text (must contain proper macros)
     @ * @param details - the XML Metadata used to translate the marked string
     @ * @param tz - the time zone for date and time macros
     @ * @return - The translated string of characters, The resolved string
     @ */

    public static String evaluateMacros(String str, String serviceName,
                                        String details, TimeZone tz) {

        // One Calendar is made per call and shared by all macros in the string, so every date and
        // time field comes from the same instant.
        return evaluateMacros(str, serviceName, details, tz, Calendar
                .getInstance());
    }

    /**
     @ * There is no reason to instantiate this class
     */

    private Macros() {
    };

    /**
     @ * The calling method for the Resolve Macro Function
     @ * @param sb - The StringBuffer to be Translated
     @ * @param serviceName - the input serviceName string - used to replace
     %SERVICE% or %service% in resulting string
     @ * @param details - the XML Metadata used to translate the marked string
     @ * @param tz - the time zone for date and time macros
     @ * @return The translated value of the passed string
     @ */

    private static String resolveMacro(StringBuffer sb, String serviceName,
                                       String details, TimeZone tz) {
        Calendar c = Calendar.getInstance();
        return resolveMacro(sb, serviceName, details, tz, c);
    }

    /**
     @ * The macro resolving function
     @ * @param sb - The StringBuffer to be translated
     @ * @param serviceName - the input serviceName string - used to replace
     %SERVICE% or %service% in resulting string
     @ * @param details - the XML Metadata used to translate the marked string
     @ * @param tz - the time zone for date and time macros
     @ * @param c - the calendar to be used
     @ * @return The translated value of the passed string
     @ */

    private static String resolveMacro(StringBuffer sb, String serviceName,
                                       String details, TimeZone tz, Calendar c) {
        if (tz != null) {
            // work on a copy so the caller's calendar keeps its own zone
            c = (Calendar) c.clone();
            // The instant is kept and the fields are read in tz, so they show tz wall time
            // whatever c's own zone is: at 10:00 UTC with tz at +2 hours, %hh% gives 12.
            long millis = c.getTimeInMillis();
            c.setTimeZone(tz);
            c.setTimeInMillis(millis);
        }
        String input = sb.toString();
        String temp = new String();
        // Names are matched exactly and case-sensitively in this chain. A name that matches none
        // falls through to the details lookup at the end.
        if (input.equals("SERVICE")) {
            String tname = serviceName;
            // Blanks in the service name become underscores, e.g. "Order Feed" becomes
            // "Order_Feed". "SERVICE" and "service" give the same result.
            tname = StringUtils.replaceString(tname, " ", "_");
            sb = tweakBuffer(sb, "SERVICE", tname);
            return sb.toString();
        } else if (input.equals("service")) {
            String tname = serviceName;
            tname = StringUtils.replaceString(tname, " ", "_");
            sb = tweakBuffer(sb, "service", tname);
            return sb.toString();
        } else if (input.equals("dd")) {
            // The day of the month is padded to two digits, so 5 gives "05". "DD" below is
            // identical.
            temp = "" + c.get(Calendar.DAY_OF_MONTH);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "dd", "" + temp);
            return sb.toString();
        } else if (input.equals("DD")) {
            temp = "" + c.get(Calendar.DAY_OF_MONTH);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "DD", "" + temp);
            return sb.toString();
        } else if (input.equals("yyyy")) {
            sb = tweakBuffer(sb, "yyyy", "" + c.get(Calendar.YEAR));
            return sb.toString();
        } else if (input.equals("YYYY")) {
            sb = tweakBuffer(sb, "YYYY", "" + c.get(Calendar.YEAR));
            return sb.toString();
        } else if (input.equals("yy")) {
            temp = "" + c.get(Calendar.YEAR);
            // This drops the first two digits of the year, so 2024 gives "24"; it assumes a
            // four-digit year.
            sb = tweakBuffer(sb, "yy", temp.substring(2));
            return sb.toString();
        } else if (input.equals("YY")) {
            temp = "" + c.get(Calendar.YEAR);
            sb = tweakBuffer(sb, "YY", temp.substring(2));
            return sb.toString();
        } else if (input.equals("dow")) {
            // Both "dow" and "DOW" give an uppercase three-letter day name.
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                sb = tweakBuffer(sb, "dow", "SUN");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                sb = tweakBuffer(sb, "dow", "MON");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                sb = tweakBuffer(sb, "dow", "TUE");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                sb = tweakBuffer(sb, "dow", "WED");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                sb = tweakBuffer(sb, "dow", "THU");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                sb = tweakBuffer(sb, "dow", "FRI");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                sb = tweakBuffer(sb, "dow", "SAT");
                return sb.toString();
            }
        } else if (input.equals("DOW")) {
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                sb = tweakBuffer(sb, "DOW", "SUN");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                sb = tweakBuffer(sb, "DOW", "MON");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                sb = tweakBuffer(sb, "DOW", "TUE");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                sb = tweakBuffer(sb, "DOW", "WED");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                sb = tweakBuffer(sb, "DOW", "THU");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                sb = tweakBuffer(sb, "DOW", "FRI");
                return sb.toString();
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                sb = tweakBuffer(sb, "DOW", "SAT");
                return sb.toString();
            }
        } else if (input.equals("mm")) {
            // Calendar.MONTH is zero-based, so one is added: March is 2 and prints "03".
            temp = "" + (c.get(Calendar.MONTH) + 1);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "mm", "" + temp);
            return sb.toString();
        } else if (input.equals("MM")) {
            // "MM" is minutes, not the month; the month number is the lowercase "mm" above. Both
            // are zero-padded to two digits, so 7 minutes gives "07".
            temp = "" + c.get(Calendar.MINUTE);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "MM", "" + temp);
            return sb.toString();
        } else if (input.equals("mmm")) {
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "mmm", "JAN");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "mmm", "FEB");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "mmm", "MAR");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "mmm", "APR");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "mmm", "MAY");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "mmm", "JUN");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "mmm", "JUL");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "mmm", "AUG");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "mmm", "SEP");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "mmm", "OCT");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "mmm", "NOV");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "mmm", "DEC");
                    break;
            }
            return sb.toString();
        } else if (input.equals("MMM")) {
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "MMM", "JAN");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "MMM", "FEB");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "MMM", "MAR");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "MMM", "APR");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "MMM", "MAY");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "MMM", "JUN");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "MMM", "JUL");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "MMM", "AUG");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "MMM", "SEP");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "MMM", "OCT");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "MMM", "NOV");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "MMM", "DEC");
                    break;
            }
            return sb.toString();
        } else if (input.equals("mmmm")) {
            // "mmmm" gives the mixed-case month name and "MMMM" the uppercase one. "mmm" and "MMM"
            // both give the uppercase three-letter form.
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "mmmm", "January");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "mmmm", "February");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "mmmm", "March");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "mmmm", "April");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "mmmm", "May");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "mmmm", "June");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "mmmm", "July");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "mmmm", "August");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "mmmm", "September");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "mmmm", "October");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "mmmm", "November");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "mmmm", "December");
                    break;
            }
            return sb.toString();
        } else if (input.equals("MMMM")) {
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "MMMM", "JANUARY");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "MMMM", "FEBRUARY");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "MMMM", "MARCH");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "MMMM", "APRIL");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "MMMM", "MAY");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "MMMM", "JUNE");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "MMMM", "JULY");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "MMMM", "AUGUST");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "MMMM", "SEPTEMBER");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "MMMM", "OCTOBER");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "MMMM", "NOVEMBER");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "MMMM", "DECEMBER");
                    break;
            }
            return sb.toString();
        } else if (input.equals("pp")) {
            // Because Calendar.MONTH is zero-based, its raw value already equals the previous
            // month's one-based number, and only January (0) has to wrap to 12. March (2) gives
            // "02", and January gives "12".
            temp = "" + ((c.get(Calendar.MONTH) == 0) ? 12 : c
                    .get(Calendar.MONTH));
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "pp", "" + temp);
            return sb.toString();
        } else if (input.equals("ppp")) {
            // The "p" macros name the previous month, and January yields December without changing
            // the year. So "%ppp%%yyyy%" in January names December of the current year.
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "ppp", "DEC");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "ppp", "JAN");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "ppp", "FEB");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "ppp", "MAR");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "ppp", "APR");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "ppp", "MAY");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "ppp", "JUN");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "ppp", "JUL");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "ppp", "AUG");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "ppp", "SEP");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "ppp", "OCT");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "ppp", "NOV");
                    break;
            }

            return sb.toString();
        } else if (input.equals("PPP")) {
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "PPP", "DEC");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "PPP", "JAN");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "PPP", "FEB");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "PPP", "MAR");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "PPP", "APR");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "PPP", "MAY");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "PPP", "JUN");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "PPP", "JUL");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "PPP", "AUG");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "PPP", "SEP");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "PPP", "OCT");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "PPP", "NOV");
                    break;
            }

            return sb.toString();
        } else if (input.equals("pppp")) {
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "pppp", "December");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "pppp", "January");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "pppp", "February");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "pppp", "March");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "pppp", "April");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "pppp", "May");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "pppp", "June");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "pppp", "July");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "pppp", "August");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "pppp", "September");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "pppp", "October");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "pppp", "November");
                    break;
            }

            return sb.toString();
        } else if (input.equals("PPPP")) {
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb = tweakBuffer(sb, "PPPP", "DECEMBER");
                    break;
                case Calendar.FEBRUARY:
                    sb = tweakBuffer(sb, "PPPP", "JANUARY");
                    break;
                case Calendar.MARCH:
                    sb = tweakBuffer(sb, "PPPP", "FEBRUARY");
                    break;
                case Calendar.APRIL:
                    sb = tweakBuffer(sb, "PPPP", "MARCH");
                    break;
                case Calendar.MAY:
                    sb = tweakBuffer(sb, "PPPP", "APRIL");
                    break;
                case Calendar.JUNE:
                    sb = tweakBuffer(sb, "PPPP", "MAY");
                    break;
                case Calendar.JULY:
                    sb = tweakBuffer(sb, "PPPP", "JUNE");
                    break;
                case Calendar.AUGUST:
                    sb = tweakBuffer(sb, "PPPP", "JULY");
                    break;
                case Calendar.SEPTEMBER:
                    sb = tweakBuffer(sb, "PPPP", "AUGUST");
                    break;
                case Calendar.OCTOBER:
                    sb = tweakBuffer(sb, "PPPP", "SEPTEMBER");
                    break;
                case Calendar.NOVEMBER:
                    sb = tweakBuffer(sb, "PPPP", "OCTOBER");
                    break;
                case Calendar.DECEMBER:
                    sb = tweakBuffer(sb, "PPPP", "NOVEMBER");
                    break;
            }

            return sb.toString();
        } else if (input.equals("hh")) {
            // Both "hh" and "HH" give the 24-hour clock, zero-padded, so 9 p.m. gives "21".
            temp = "" + c.get(Calendar.HOUR_OF_DAY);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "hh", "" + temp);
            return sb.toString();
        } else if (input.equals("HH")) {
            temp = "" + c.get(Calendar.HOUR_OF_DAY);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "HH", "" + temp);
            return sb.toString();
        } else if (input.equals("ss")) {
            // Both "ss" and "SS" give seconds padded to two digits.
            temp = "" + c.get(Calendar.SECOND);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "ss", "" + temp);
            return sb.toString();
        } else if (input.equals("SS")) {
            temp = "" + c.get(Calendar.SECOND);
            if (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "SS", "" + temp);
            return sb.toString();
        } else if (input.equals("nnn")) {
            temp = "" + c.get(Calendar.MILLISECOND);
            // Milliseconds are padded to three digits, so 7 gives "007". "NNN" below is identical.
            while (temp.length() < 3) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "nnn", "" + temp);
            return sb.toString();
        } else if (input.equals("NNN")) {
            temp = "" + c.get(Calendar.MILLISECOND);
            while (temp.length() < 3) {
                temp = "0" + temp;
            }
            sb = tweakBuffer(sb, "NNN", "" + temp);
            return sb.toString();
        }
        // This is reached only for names that are not a date, time or service macro, including the
        // empty name produced by "%%". The details string is parsed again for every such macro in
        // the input.
        HashMap map = XMLUtil.parseXml(details);
        Iterator i = map.keySet().iterator();
        String key;
        if (map.size() <= 0) {
            return sb.toString();
        } else {
            // Names are compared case-insensitively, and Locale.ENGLISH keeps the uppercasing
            // independent of the default locale. When several keys differ only in case, the first
            // one in the map's iteration order wins, and that order is not defined for a HashMap.
            String macro = sb.toString().toUpperCase(Locale.ENGLISH);
            while (i.hasNext()) {
                try {
                    key = ((String) (i.next()));
                    LOG.debug("The key = " + key);
                    if (macro.equals(key.toUpperCase(Locale.ENGLISH))) {
                        if (map.get(key) != null) {
                            LOG.debug("The Map has a match for key = " + key);
                            sb = new StringBuffer((String) map.get(key));
                        } else {
                            LOG.debug("The Map doesn't have a match");
                            // A key present with a null value resolves to the key in braces,
                            // spelled as in the map, e.g. "{PdfPassword}".
                            sb = new StringBuffer("{" + key + "}");
                        }

                        break;
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    // A failing entry, such as a non-String key, is printed and skipped, and the
                    // search goes on with the next key.
                    e.printStackTrace();
                    continue;
                }
            }
            // If no key matches, the name comes back without its percent signs, so "%foo%" becomes
            // "foo". An empty map gives the same result.
            return sb.toString();
        }
    }

    /**
     @ * This method replaces the current string of each date and time macro with
     a newly formatted string
     @ * @param sb - the stringbuffer containing the string to be tweaked
     @ * @param macro - the string to be replaced
     @ * @param newValue - the value to replace the old string
     @ * @return The tweaked string
     @ */

    private static StringBuffer tweakBuffer(StringBuffer sb, String macro,
                                            String newValue) {
        // sb holds exactly the macro name when this is called, so the first match covers the whole
        // buffer and the content becomes newValue. The buffer is changed in place, and it is also
        // the caller's macro buffer.
        sb.replace(sb.indexOf(macro), sb.indexOf(macro) + macro.length(),
                newValue);
        return sb;
    }

    public static void main(String[] args) {
        String xmlPath = "/tmp/macros1.xml";
        String xml;
        FileInputStream in = null;

        try {
            in = new FileInputStream(xmlPath);
            byte b[] = new byte[in.available()];
            in.read(b);
            // The bytes are decoded with the platform default charset.
            xml = new String(b);
        } catch (Exception e) {
            // On any read failure the method returns without evaluating anything.
            System.err.println("read of event file: " + xmlPath + " failed");
            return;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e2) {
                    ;
                }
        }

        // A null tz means the calendar is used with no offset added. "pdfpassword" is not a
        // built-in macro, so it is looked up in the XML read above.
        String text = Macros.evaluateMacrosString("%pdfpassword%", "txt",
                "ServiceName", xml, null);
        System.out.println(text);
    }

}
