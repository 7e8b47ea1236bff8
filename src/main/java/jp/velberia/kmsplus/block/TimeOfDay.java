/*
 * Holds an hour and minute of the day, converts them to seconds since midnight (e.g. 7:30 gives
 * 27000), and formats them as HH:mm.
 */
package jp.velberia.kmsplus.block;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class TimeOfDay{
  int hour,minute;

  public TimeOfDay(){

  }

  public TimeOfDay(int hour, int min) {
    this.hour = hour;
    this.minute = min;
  }

  public long getSecondOfDay(){
    return hour * 60 * 60 + minute * 60;
  }

  @Override
  public String toString(){
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    return format.format(cal.getTime());
  }
}
