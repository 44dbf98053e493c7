/*
 * Holds a message's sender and its display time. setTime takes a "dd-MM-yy hh:mm a" string and,
 * when its day and month match today's, keeps only the part from index 9 on, e.g. "10:15 PM";
 * otherwise it stores the whole string unchanged.
 */
package com.raldatix.chatheatwhtsappnobluetick.message;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageInfo {

    /**
     * Package-private, so code in this package can set it directly and skip the setter's
     * shortening.
     */
    String time ;
    String sender ;

    public String getTime() {
        return time;
    }

    public String getSender() {
        return sender;
    }

    public void setTime(String time) {

        //DD-MM-YY HH:MM a

        long millis=System.currentTimeMillis();

        Date date = new Date(millis);
        SimpleDateFormat dateFormat =new SimpleDateFormat("dd-MM-yy hh:mm a");   //defining the format
        String today = dateFormat.format(date);

        String dayMonth = time.substring( 0, 5);       //day and month
        String clockTime = time.substring( 9, time.length());  //hour minute am

        String todayDate = today.substring( 0, 5);

        if(todayDate.equals(dayMonth)) {
            this.time = clockTime;
        }

        else{
            this.time = time;
        }

    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
