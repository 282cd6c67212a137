import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats times as GMT plus an offset in hours. Style 17 is the short chat stamp "HH:mm"; any
 * other style, 18 in practice, is the full "dd/MM/yyyy HH:mm:ss".
 */
public final class DateFormatter
{

    public static String format(long millis, int offsetHours, int style)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(millis + offsetHours * 3600000L));

        StringBuffer buffer = new StringBuffer();
        if (style != 17)
        {
            append(buffer, calendar.get(Calendar.DAY_OF_MONTH), "/");
            append(buffer, calendar.get(Calendar.MONTH) + 1, "/");
            buffer.append(calendar.get(Calendar.YEAR)).append(' ');
        }
        append(buffer, calendar.get(Calendar.HOUR_OF_DAY), ":");
        append(buffer, calendar.get(Calendar.MINUTE), "");
        if (style != 17)
        {
            buffer.append(':');
            append(buffer, calendar.get(Calendar.SECOND), "");
        }
        return buffer.toString();
    }

    /**
     * Takes epoch seconds as text; text that is not a number is returned unchanged.
     */
    public static String formatTimestamp(String unixSeconds, int offsetHours, int style)
    {
        try
        {
            return format(Long.parseLong(unixSeconds) * 1000L, offsetHours, style);
        }
        catch (Exception e)
        {
            return unixSeconds;
        }
    }

    // Two digits, zero-padded, then the separator.
    private static void append(StringBuffer buffer, int value, String separator)
    {
        if (value < 10)
        {
            buffer.append('0');
        }
        buffer.append(value).append(separator);
    }
}
