/*
 * Holds one chat summary for a list row: name, preview text, avatar bitmap and a shortened date.
 * setDate compares the given timestamp's day and month with the current time, so today's chats
 * keep only the clock time and older ones keep only the date.
 */
package com.raldatix.chatheatwhtsappnobluetick.message;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage {

    private String date ;
    private Bitmap avatar ;
    private String preview ;
    private String name ;

    public String getDate() {
        return date ;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String getPreview() {
        return preview;
    }

    public String getName() {
        return name;
    }

    public void setDate(String date) {

        //DD-MM-YY HH:MM a

        long millis=System.currentTimeMillis();

        Date now = new Date(millis);
        SimpleDateFormat dateFormat =new SimpleDateFormat("dd-MM-yy hh:mm a");   //defining the format
        String today = dateFormat.format(now);

        // For "05-03-24 10:15 PM" this gives "05-03" and, from index 9, "10:15 PM"; a string under
        // nine characters throws here.
        String dayMonth = date.substring( 0, 5);       //day and month
        String clockTime = date.substring( 9);  //hour minute am

        String todayDate = today.substring( 0, 5);

        if(todayDate.equals(dayMonth)) {
            this.date = clockTime;
        }

        else{
            // Keeps the text before the first space, e.g. "05-03-24".
            String []dateParts = date.split(" ");  //split by " "

            this.date = dateParts[0];
        }


    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setName(String name) {
        this.name = name;
    }

}
