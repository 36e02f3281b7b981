/*
 * Holds an hour and minute pair that can travel through an Android Parcel. toString renders it as
 * zero-padded 24-hour text or through a 12-hour SimpleDateFormat pattern with an AM/PM marker,
 * chosen by a flag fixed at construction.
 */
package com.norbetra.antiradar.util.time;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.norbetra.antiradar.util.StringHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HoursMinutes implements Parcelable {
    public static final Creator<HoursMinutes> CREATOR = new Creator<HoursMinutes>() {
        @NonNull
        @Override
        public HoursMinutes createFromParcel(@NonNull Parcel in) {
            return new HoursMinutes(in);
        }

        @NonNull
        @Override
        public HoursMinutes[] newArray(final int size) {
            return new HoursMinutes[size];
        }
    };

    /**
     * Neither value is range-checked; toString relies on them fitting a clock time.
     */
    public final long hours, minutes;
    private final boolean use24HourFormat;

    public HoursMinutes(final long hours, final long minutes, final boolean use24HourFormat) {
        this.hours = hours;
        this.minutes = minutes;
        this.use24HourFormat = use24HourFormat;
    }

    /**
     * Reads in the same order writeToParcel writes: two longs, then a byte where any nonzero value
     * means 24-hour.
     */
    protected HoursMinutes(@NonNull Parcel in) {
        hours = in.readLong();
        minutes = in.readLong();
        use24HourFormat = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        if (use24HourFormat) {
            // For example 7 and 5 give "07:05".
            return StringHelper.format("%02d:%02d", hours, minutes);
        }

        final Calendar cal = new GregorianCalendar();
        // Only hour and minute are set, so the date part is today's; hour 13 shows as "01:00 PM"
        // under an English locale, and the AM/PM text follows the default locale.
        cal.set(Calendar.HOUR_OF_DAY, (int) hours);
        cal.set(Calendar.MINUTE, (int) minutes);

        final DateFormat format = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return format.format(cal.getTime());
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(hours);
        dest.writeLong(minutes);
        dest.writeByte((byte) (use24HourFormat ? 1 : 0));
    }
}
