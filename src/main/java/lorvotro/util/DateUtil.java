/*
 * Date and time helpers: formatting epoch milliseconds, giving the current time in epoch seconds,
 * parsing a string to milliseconds, rendering the time left until an auction end as hh:mm:ss, and
 * a date picker that writes a past or present date into a TextView as dd-MM-yyyy. The countdown
 * compares its argument with currTimeInSeconds, so the end time must also be in epoch seconds.
 */
package lorvotro.util;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static String toDateStr( long milliseconds, String format ) {

		Date date = new Date( milliseconds );
		// Uses the device's default locale and time zone.
		DateFormat formatter = new SimpleDateFormat( format );

		return formatter.format( date );
	}

	public static long currTimeInSeconds() {

		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );

		// Epoch milliseconds do not depend on the calendar's zone, so choosing GMT does not change
		// the result.
		return cal.getTimeInMillis() / 1000;
	}
	
	public static long strToMillis( String time, String format ) {
		
		// -1 is returned when parsing fails, for example when the string does not match the
		// format.
		long millis = -1;
		
		try {
	        Date date = new SimpleDateFormat( format ).parse( time );
	        millis = date.getTime();
	    }
		catch( Exception e ) {
		}
		
		return millis;
	}

	public static String convertToHoursStr( long auctionEndTime ) {

		long currTime = DateUtil.currTimeInSeconds();
		String result;

		if ( currTime >= auctionEndTime ) {

			result = "00:00:00";
		}
		else {

			long diff = auctionEndTime - currTime;
			// Example: 3725 seconds left gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05;
			// hours are not capped at 24, so 90000 seconds shows 25:00:00.
			int hours = ( int ) diff / 3600;
			int minutes = ( int ) ( diff % 3600 ) / 60;
			int seconds = ( int ) diff % 60;

			result = String.format( "%02d:%02d:%02d", hours, minutes, seconds );
		}

		return result;
	}

    public static void showDatePickerDialog(final TextView tv, final LorvotroBaseActivity activity) {
        final Calendar c = Calendar.getInstance();
        final int mYear = c.get( Calendar.YEAR );
        final int mMonth = c.get( Calendar.MONTH );
        final int mDay = c.get( Calendar.DAY_OF_MONTH );

        DatePickerDialog datePickerDialog = new DatePickerDialog( activity,
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet( DatePicker view, int year, int month, int dayOfMonth ) {

                    // DatePicker months are zero-based; after this the month runs from 1 to 12 and
                    // is compared with mMonth + 1.
                    month++;

                    System.out.println( "----- Current date: " + mDay + "-" + ( mMonth + 1 ) + "-" + mYear );
                    System.out.println( "----- Selected date: " + dayOfMonth + "-" + month + "-" + year );
                    System.out.println( "-----" );

                    // Dates in the future are rejected
                    if ( year > mYear || ( year == mYear && month > ( mMonth + 1 ) ) || ( year == mYear && month == ( mMonth + 1 ) && dayOfMonth > mDay ) ) {

                        activity.showDialogOk( "Please select a valid date", false, true, null );
                    }
                    else {

                        // Day and month are zero-padded, so a day of 5 and a month of 3 give the
                        // text 05-03 followed by the year.
                        tv.setText(
                                ( dayOfMonth< 10 ? "0" + dayOfMonth : dayOfMonth ) + "-" +
                                        ( month < 10 ? "0" + month : month ) + "-" + year
                        );
                    }
                }
            }, mYear, mMonth, mDay );

        datePickerDialog.show();
    }
}
