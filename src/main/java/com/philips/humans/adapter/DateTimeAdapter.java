package com.philips.humans.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Writes a Date as an ISO date-time in UTC without an offset; reads date-time, date-only or
 * time-only strings.
 */
public class DateTimeAdapter extends TypeAdapter<Date> {

	@Override
	public void write( JsonWriter jsonWriter, Date date ) throws IOException {
		if (date != null) {
			// No offset is written, and parseDate treats offset-less values as UTC, so a write
			// followed by a read keeps the instant.
			jsonWriter.value( LocalDateTime.ofInstant( date.toInstant(), ZoneOffset.UTC ).format( DateTimeFormatter.ISO_DATE_TIME ) );
		}
		else {
			jsonWriter.nullValue();
		}
	}

	@Override
	public Date read( JsonReader jsonReader ) throws IOException {
		if (jsonReader.peek().equals( JsonToken.STRING )) {
			String value = jsonReader.nextString();
			Instant instant;

			try {
				instant = parseDate( DateTimeFormatter.ISO_DATE_TIME, value );
			}
			catch ( DateTimeParseException e ) {
				try {
					instant = parseDate( DateTimeFormatter.ISO_DATE, value );
				}
				catch ( DateTimeParseException ex ) {
					// If this last format also fails, DateTimeParseException leaves read
					// unhandled.
					instant = parseDate( DateTimeFormatter.ISO_TIME, value );
				}
			}

			return new Date( instant.toEpochMilli() );
		}

		// Any other value (a null, a number) is read past and gives null.
		jsonReader.skipValue();
		return null;
	}

	private Instant parseDate( DateTimeFormatter formatter, String value ) {
		TemporalAccessor parsed = formatter.parse( value );

		// An explicit offset in the text wins over the UTC default, on a date-time, a date or a time.
		ZoneOffset offset = parsed.isSupported( ChronoField.OFFSET_SECONDS )
				? ZoneOffset.ofTotalSeconds( parsed.get( ChronoField.OFFSET_SECONDS )) : ZoneOffset.UTC;

		boolean hasDay = parsed.isSupported( ChronoField.DAY_OF_MONTH );
		boolean hasHour = parsed.isSupported( ChronoField.HOUR_OF_DAY );

		if ( hasDay && hasHour ) {
			return LocalDateTime.from( parsed ).toInstant( offset );
		}

		if ( hasDay ) {
			// A date alone becomes midnight of that day, UTC by default.
			return LocalDate.from( parsed ).atStartOfDay().toInstant( offset );
		}

		// A time alone is placed on epoch day 0, UTC by default, e.g. 12:00 gives 43,200,000 ms.
		return LocalTime.from( parsed ).atDate( LocalDate.ofEpochDay( 0 )).toInstant( offset );
	}
}
