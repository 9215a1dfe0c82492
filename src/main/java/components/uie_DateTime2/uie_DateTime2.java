/*
 * Holds one point in time in a Calendar, starting at the current system time, and exposes it to
 * the player through call: seconds and field getters and setters, time zone selection, template
 * formatting and timed notifications. Getters and setters convert between the calendar's 0-based
 * month and Sunday-first weekday and the interface's 1-based month and 0-based weekday.
 * setNotification starts a java.util.Timer whose task calls getServices().extra with code 5.
 * callback refreshes the time to now and calls function 0 of the stored listener with a reference
 * to this component, while release and clearNotification cancel the timer and drop the listener.
 */
package components.uie_DateTime2;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class uie_DateTime2 extends Component {

  // Call type Number for extra()
  private static final int CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD = 5;
  
  // InterfaceId of the "uie_IDateTime2" Interface.
  private static final int InterfaceId = 0;
  
  // Interface name
  private static final String InterfaceName = "uie_IDateTime2";
  
  /**
   * Both zones are looked up once at class load, so setDefaultTimezone uses the JVM default as it
   * was then.
   */
  private static final TimeZone UTC_TimeZone = TimeZone.getTimeZone("GMT");
  private static final TimeZone Default_TimeZone = TimeZone.getDefault();
  /**
   * Indexed by weekday 0..6 with Sunday at 0, matching DAY_OF_WEEK minus 1.
   */
  private static final String[] DayAbbreviations = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
  private static final String[] DayNames         = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
  /**
   * Indexed by month minus 1, so month 1 is Jan.
   */
  private static final String[] MonthAbbreviations = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
  private static final String[] MonthNames         = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
  /**
   * Shared by every call: setters change it, and getters and formatTime read it.
   */
  private final Calendar        mCalendar = Calendar.getInstance();
  private InterfaceReference    mNotificationListener;
  /**
   * Built once and reused for every listener call: a reference to this component's interface 0.
   */
  private final Object[]        mNotificationArgs = { new InterfaceReference(this, InterfaceId) };
  private Timer                 mNotificationTimer;

  public uie_DateTime2(Object uieplayerImplementationDetails) {
    super(uieplayerImplementationDetails);
    setCurrentTime();
  }

  /** 
   * Callback from TimerTask
   */
  public int callback(int callbackCode, Object parameter) {
    // The stored time is replaced by now before each notification, discarding any time set through
    // the setters.
    setCurrentTime();
    // Calls function 0 of the listener given to setNotification, passing mNotificationArgs.
    getServices().call(mNotificationListener, 0, mNotificationArgs, null);
    return 0;
  }

  /**
   * Stops any pending notification.
   */
  public void release() {
    // Cancels any timer and drops the listener.
    clearNotification();
  }

  /**
   * Function Call
   */
  public void call(int ifxId, int functionIndex, CallContext callContext) {
    // Indexes outside 0..17 signal a UJML exception.
    switch (functionIndex) {

    case 0: // void setDefaultTimezone()
      // Changing the zone keeps the instant; the time is then also reset to now.
      mCalendar.setTimeZone(Default_TimeZone);
      setCurrentTime();
      break;

    case 1: // void setUTCTimezone()
      mCalendar.setTimeZone(UTC_TimeZone);
      setCurrentTime();
      break;

    case 2: { // int getTimeInSeconds()
      // Milliseconds divided by 1000 truncate toward zero, e.g. 1999 ms gives 1 s; the cast to int
      // keeps only the low 32 bits of larger values.
      int sec = (int) (mCalendar.getTime().getTime() / 1000L);
      callContext.setReturnValue(new Integer(sec));
    } break;

    case 3: { // void setTimeInSeconds(int)
      Object parameters[] = {TYPE_INTEGER};
      if (callContext.getParameters(parameters)) {
        // Widening to long before multiplying keeps 1000 times a large second count from
        // overflowing int.
        long msec = 1000L * ((Integer)parameters[0]).longValue();
        setTimeInMillis(msec);
      }
    } break;

    case 4: { // void setTime(int,int,int,int,int,int)
      Object parameters[] = {TYPE_INTEGER,TYPE_INTEGER,TYPE_INTEGER,TYPE_INTEGER,TYPE_INTEGER,TYPE_INTEGER};
      if (callContext.getParameters(parameters)) {
        // Only the named fields change, so milliseconds keep their earlier value.
        // Calendar.getInstance is lenient by default, so out-of-range values roll over, e.g. day
        // 32 of month 1 becomes day 1 of month 2.
        mCalendar.set(Calendar.YEAR,         ((Integer)parameters[0]).intValue());
        // Interface months are 1-based and Calendar's are 0-based, so 12 becomes 11.
        mCalendar.set(Calendar.MONTH,        ((Integer)parameters[1]).intValue() - 1);
        mCalendar.set(Calendar.DAY_OF_MONTH, ((Integer)parameters[2]).intValue());
        mCalendar.set(Calendar.HOUR_OF_DAY,  ((Integer)parameters[3]).intValue());
        mCalendar.set(Calendar.MINUTE,       ((Integer)parameters[4]).intValue());
        mCalendar.set(Calendar.SECOND,       ((Integer)parameters[5]).intValue());
      }
    } break;

    case 5: // int getYear()
      callContext.setReturnValue(new Integer(mCalendar.get(Calendar.YEAR)));
      break;

    case 6: // int getMonth()
      // Adds 1 back to Calendar's 0-based month, so a Calendar value of 0 is returned as 1.
      callContext.setReturnValue(new Integer(1+(mCalendar.get(Calendar.MONTH))));
      break;

    case 7: // int getDay()
      callContext.setReturnValue(new Integer(mCalendar.get(Calendar.DAY_OF_MONTH)));
      break;

    case 8: // int getHour()
      callContext.setReturnValue(new Integer(mCalendar.get(Calendar.HOUR_OF_DAY)));
      break;

    case 9: // int getMinute()
      callContext.setReturnValue(new Integer(mCalendar.get(Calendar.MINUTE)));
      break;

    case 10: // int getSecond()
      callContext.setReturnValue(new Integer(mCalendar.get(Calendar.SECOND)));
      break;

    case 11: // int getDayOfWeek()
      // DAY_OF_WEEK runs 1..7 from Sunday, so Sunday is returned as 0 and Saturday as 6.
      callContext.setReturnValue(new Integer(mCalendar.get(Calendar.DAY_OF_WEEK)-1));
      break;

    case 12: // String getTimezone()
      {
        TimeZone tz = mCalendar.getTimeZone();
        // The same ID string that the Z pattern inserts in formatTime.
        callContext.setReturnValue(tz.getID());
      }
      break;

    case 13: // void setTimezone(String)
      {
        Object parameters[] = {TYPE_STRING};
        if (callContext.getParameters(parameters)) {
          // TimeZone.getTimeZone returns the GMT zone for an ID it does not understand, so bad
          // input is not reported. The instant is kept and the time is not reloaded, unlike cases
          // 0 and 1.
          TimeZone tz = TimeZone.getTimeZone((String)parameters[0]);
          mCalendar.setTimeZone(tz);
        }
      }
      break;

    case 14: // boolean usesDaylightTime()
      {
        TimeZone tz = mCalendar.getTimeZone();
        // Reports whether the zone has daylight saving rules, not whether they apply at the stored
        // time.
        callContext.setReturnValue(new Boolean(tz.useDaylightTime()));
      }
      break;

    case 15: { // string formatTime(String)
        Object parameters[] = {TYPE_STRING};

        if (callContext.getParameters(parameters)) {
          callContext.setReturnValue(formatTime((String)parameters[0]));
        }
      }
      break;

    case 16: { // void setNotification(Object ifx, Integer messageInterval, Boolean notifyUntilStopped, Boolean repeatFixedRate)
        Object parameters[] = {TYPE_REFERENCE,TYPE_INTEGER,TYPE_BOOLEAN,TYPE_BOOLEAN};

        if (callContext.getParameters(parameters)) {
          InterfaceReference listener = (InterfaceReference)parameters[0];
          int    interval = ((Integer) parameters[1]).intValue();
          boolean repeat = ((Boolean) parameters[2]).booleanValue();
          boolean fixedRate = ((Boolean) parameters[3]).booleanValue();

          // Any earlier timer is cancelled first, so at most one notification schedule is active.
          clearNotification();
          mNotificationListener = listener;
          // Each call gets a new Timer, whose background thread runs the task; the task only hands
          // code 5 to getServices().extra.
          mNotificationTimer = new Timer();
          TimerTask task = new TimerTask() {
            public void run() {
              getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
            }
          };
          
          // interval is in milliseconds: a one-shot after interval, a fixed-delay repeat, or a
          // fixed-rate repeat. Timer throws IllegalArgumentException for a negative delay, or a
          // period of zero or less.
          if (!repeat) {
            mNotificationTimer.schedule(task, interval);
          }
          else if (!fixedRate) {
            mNotificationTimer.schedule(task, interval, interval);
          }
          else {
            mNotificationTimer.scheduleAtFixedRate(task, interval, interval);
          }
        }
      }
      break;

    case 17: // void clearNotification()
      clearNotification();
      break;

    default:
      {
        callContext.signalUJMLException();
      }
    }
  }

  /**
   * Sets as current time the current system time.
   */
  void setCurrentTime() {
    mCalendar.setTime(new Date());
  }

  /**
   * Sets as current time the given milliseconds since the start of the epoch.
   */
  private void setTimeInMillis(long time) {
    mCalendar.setTime(new Date(time));
  }
  
  /**
   * With nothing scheduled, this only clears the fields.
   */
  private void clearNotification() {
    if (mNotificationTimer != null) {
      mNotificationTimer.cancel();
    }
    mNotificationTimer = null;
    mNotificationListener = null;
  }
  
  /**
   * Scans the template one run of identical characters at a time and replaces recognised runs; a
   * run with an unsupported length, such as YYY or MMMMM, is left as it is.
   */
  private String formatTime(String template) {
    // Replaces runs of pattern letters in the template:
    // YY, YYYY           year (zero-padded)
    // M, MM, MMM, MMMM   month number, zero-padded number, Jan..Dec, January..December
    // D, DD, DDD, DDDD   day of month, zero-padded day, Sun..Sat, Sunday..Saturday
    // H, HH              hour 0..23
    // h, hh              hour 1..12
    // m, mm              minute
    // s, ss              second
    // am, pm / AM, PM    AM/PM marker
    // Z                  time zone ID
    int year = mCalendar.get(Calendar.YEAR);
    int month = 1 + mCalendar.get(Calendar.MONTH);
    int dayOfMonth = mCalendar.get(Calendar.DATE);
    int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
    int minute = mCalendar.get(Calendar.MINUTE);
    int second = mCalendar.get(Calendar.SECOND);
    int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
    String timeZone = mCalendar.getTimeZone().getID();
    StringBuffer buffer = new StringBuffer(template);
    int bufferLength = buffer.length();
    int i = 0;

    while (i < bufferLength) {
      char c = buffer.charAt(i);
      int start = i;
      int end = i + 1;
      String replacement = null;

      // A run is the longest sequence of the same character, so count is its length, e.g. 3 for
      // MMM.
      while (end < bufferLength && buffer.charAt(end) == c) {
        ++end;
      }
    
      int count = end - start;
      
      switch (c) {
      case 'Y':
        if (2 == count) {
          replacement = getStringWithLeadingZeroes(year % 100, 2);
        }
        else if (4 == count) {
          replacement = getStringWithLeadingZeroes(year, 4);
        }
        break;
      case 'M':
        if (1 == count) {
          replacement = String.valueOf(month);
        }
        else if (2 == count) {
          replacement = getStringWithLeadingZeroes(month, 2);
        }
        else if (3 == count) {
          replacement = MonthAbbreviations[month-1];
        }
        else if (4 == count) {
          replacement = MonthNames[month-1];
        }
        break;
      case 'D':
        if (1 == count) {
          replacement = String.valueOf(dayOfMonth);
        }
        else if (2 == count) {
          replacement = getStringWithLeadingZeroes(dayOfMonth, 2);
        }
        else if (3 == count) {
          replacement = DayAbbreviations[dayOfWeek];
        }
        else if (4 == count) {
          replacement = DayNames[dayOfWeek];
        }
        break;
      case 'h':
        {
          // 12-hour clock: hour 0 gives 12, hour 13 gives 1 and hour 12 stays 12.
          int hour12 = hour % 12;
          if (hour12 == 0) {
            hour12 = 12;
          }
          if (1 == count) {
            replacement = String.valueOf(hour12);
          }
          else if (2 == count) {
            replacement = getStringWithLeadingZeroes(hour12, 2);
          }
        }
        break;
      case 'H':
        if (1 == count) {
          replacement = String.valueOf(hour);
        }
        else if (2 == count) {
          replacement = getStringWithLeadingZeroes(hour, 2);
        }
        break;
      case 'm':
        if (1 == count) {
          replacement = String.valueOf(minute);
        }
        else if (2 == count) {
          replacement = getStringWithLeadingZeroes(minute, 2);
        }
        break;
      case 's':
        if (1 == count) {
          replacement = String.valueOf(second);
        }
        else if (2 == count) {
          replacement = getStringWithLeadingZeroes(second, 2);
        }
        break;
      case 'a':
      case 'p':
        // The marker is two different letters, so the run length is ignored and end is set to
        // cover exactly two characters; an a or p not followed by m is left unchanged.
        if (i + 1 < bufferLength && buffer.charAt(i + 1) == 'm') {
          if (hour >= 12) {
            replacement = "pm";
          }
          else {
            replacement = "am";
          }
          end = i + 2;
        }
        break;
      case 'A':
      case 'P':
        if (i + 1 < bufferLength && buffer.charAt(i + 1) == 'M') {
          if (hour >= 12) {
            replacement = "PM";
          }
          else {
            replacement = "AM";
          }
          end = i + 2;
        }
        break;
      // A run of Z of any length becomes one time zone ID, e.g. ZZ becomes GMT once.
      case 'Z':
        replacement = timeZone;
        break;
      default:
        replacement = null;
      }

      // Unmatched runs are skipped whole. After a replacement, scanning resumes past the inserted
      // text, so letters inside it, like the M of May, are not read as patterns, and the length is
      // refreshed for the loop bound.
      if (replacement == null) {
        i = end;
      }
      else {
        buffer.delete(start, end);
        buffer.insert(start, replacement);
        i = start + replacement.length();
        bufferLength = buffer.length();
      }
    }
    
    return buffer.toString();
  }
  
  /**
   * Returns a String having the given integer value left-padded with zeroes.
   */
  private String getStringWithLeadingZeroes(int value, int width) {
    // Writes exactly width digits from the right, and higher digits are dropped, e.g. (7, 2) gives
    // 07 and (123, 2) gives 23.
    char[] buffer = new char[width];

    for (int i = width - 1; i >= 0; --i) {
      int digit = value % 10;
      buffer[i] = (char) (digit + '0');
      value /= 10;
    }
    
    return new String(buffer);
  }
  
  /** 
   * Returns the id number of an interface
   */
  public int getInterfaceId( String ifxName )
  {
    // Only the exact name uie_IDateTime2 maps to id 0; any other name gives -1.
    return ( InterfaceName.compareTo(ifxName) == 0 ) ? InterfaceId : -1;
  }
}
