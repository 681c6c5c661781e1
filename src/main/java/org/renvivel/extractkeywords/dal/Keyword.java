/*
 * Holds one header card of a data package as a row for a keyword store, and builds it from a
 * TypedHeaderCard. fromCard copies the name, value and comment. It asks evalType for a one-letter
 * type code, and that code decides whether the numeric value or the timestamp value is also
 * filled. The package id, prefix, time, version and both indexes are left at their defaults by
 * fromCard; callers set them through the setters before toString or a DAO uses the object. equals
 * and hashCode key on those package fields plus the extension index and name.
 */
package org.renvivel.extractkeywords.dal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvivel.oca.fits.TypedHeaderCard;

public class Keyword {
	
	
    private String d_dpId;
	private String d_dpPrefix;
	private Timestamp d_dpTime;
	private int d_dpIdVersion = 0;
	private String d_name;
	private String d_value;
	private Timestamp d_valueDateTime;
	private BigDecimal d_valueNumeric;
	private String d_comment;
	private String d_type;
	private int d_index;
	private int d_extensionIndex;
	private static final int NUMERIC_TOTAL_DIGITS = 30;
	private static final int NUMERIC_DECIMAL_DIGITS = 15;
	private static final int NUMERIC_INTEGER_DIGITS = 15;
	/**
	 * Both magnitude bounds come from the 15 decimal digits: 1e15 and 1e-15. evalType tags a
	 * nonzero value outside [1e-15, 1e15) with 'R', and fromCard then keeps it only as text.
	 */
	private static final double NUMERIC_MAX_VALUE = 
		Math.pow(10,NUMERIC_DECIMAL_DIGITS);
	private static final double NUMERIC_MIN_VALUE = 
		Math.pow(10,-NUMERIC_DECIMAL_DIGITS);
	/**
	 * Checked upper-cased against the card value in evalType. Double.parseDouble would accept
	 * "NaN" and "Infinity", so this list makes those spellings 'C' text instead of numbers.
	 */
	public static List<String> RESERVED_KEYWORDS = new ArrayList<String>();
	static {
		RESERVED_KEYWORDS.add("INFINITY");
		RESERVED_KEYWORDS.add("INF");
		RESERVED_KEYWORDS.add("NAN");
	}
	
	
	public static Keyword fromCard(TypedHeaderCard card) throws ParseException {
		Keyword retValue = new Keyword();
		String kwName = card.getKey(3);
		// the value is retrieved with quotes, if there are any
    	String value = card.getValue();
    	retValue.setName(kwName);
    	// In case it is a 'COMMENT' or 'HISTORY' card, then the value of the 
    	// keyword is in this comment field
    	String comment = card.getComment();
    	// Even for these cards, evalType still types the card from card.getValue(), not from this
    	// comment text.
    	if (kwName.equals("") || kwName.equals("COMMENT") || kwName.equals("HISTORY")) {
    		retValue.setValue(comment);
    		retValue.setComment(null);
    	} else {
    		retValue.setValue(value);
    		// In any case remove the leading space from the comment
    		if (comment != null) {
    			comment = comment.trim();
    		}
    		retValue.setComment(comment);
    	}
		char type = evalType(card);
		retValue.setType(String.valueOf(type));
		// Reached for U, S, I, L, F and P. 'R' values stay only in the text column because their
		// magnitude is outside the 15-digit range.
		if (value != null && type != 'C' && type 
				!= 'B' && type != 
					'D' && type != 
						'T' && type != 
							'R') {
			double numVal = Double.parseDouble(value);
			// Example: "0.1234567890123456789" is 'P', and rounding to 15 places HALF_UP gives
			// 0.123456789012346.
			if (type == 'P') {
				numVal = BigDecimal.valueOf(numVal).setScale(NUMERIC_DECIMAL_DIGITS,
				RoundingMode.HALF_UP).doubleValue();
			}
			retValue.setValueNumeric(BigDecimal.valueOf(numVal));
		} else if (type == 'T') {
			try {
				// Example: "2020-01-01T12:34:56.123456" becomes "2020-01-01 12:34:56.123" after
				// the cut to 23 characters. A bare "2020-01-01" gets midnight appended, so
				// Timestamp.valueOf receives the full yyyy-mm-dd hh:mm:ss form.
				String dateString = value.replace('T',' ');
				if (dateString.length() == 10) {
					dateString = dateString + " 00:00:00";
				}
				dateString = 
					dateString.substring(0,Math.min(dateString.length(), 23));
				retValue.setValueDateTime(Timestamp.valueOf(dateString));
			} catch (IllegalArgumentException e) {
				System.out.println(value.length());
				throw new ParseException("Unable to convert value to date: " + 
						value, 0);
			}
		}
		return retValue;
	}
	
	
    private static char evalType(TypedHeaderCard card) throws ParseException {
    	String value = card.getValue();
    	if (value == null) {
    		return 'C';
    	}
    	char type = ' ';
    	// If the card was quoted in the file, tag it as string 
    	if (card.getType() == TypedHeaderCard.STRING) {
    		type = 'C';
    	}
    	if (type == 'C' || 
    		RESERVED_KEYWORDS.contains(value.toUpperCase()))  {
    		type = 'C';
    	} else {
	    	double doubleVal;
			try {
				doubleVal = Double.parseDouble(value);
				// Zero is exempt, since it would otherwise fall below the 1e-15 bound. Example:
				// "2e15" and "1e-20" become 'R'; "0.0" does not.
				if (doubleVal != 0 && 
					(Math.abs(doubleVal) >= NUMERIC_MAX_VALUE || 
					Math.abs(doubleVal) < NUMERIC_MIN_VALUE)) {
					type = 'R';
				}
				int dotPos = value.indexOf('.');
				if (dotPos == -1 && type != 'R') {
					try {
						// Check if it is integer
						int intVal = Integer.parseInt(value);
						// Examples: "200" gives U. "-5" gives S, because any negative int fails
						// the first test and is below 65536. "70000" gives I, and "3000000000"
						// overflows int and gives L.
						if (intVal < 256 && intVal >=0 ) {
							type = 'U';
						} else if (intVal < 65536 ) {
							type = 'S';
						} else {
							type = 'I';
						}
					} catch (NumberFormatException e) {
						// It is a long value (we don't check if it is LONGLONG)
						type = 'L';
					}
					
				} else if (type != 'R') { 
					//It is either float or double
					int expPos = value.toUpperCase().indexOf('E');
					if (expPos == -1) {
						expPos = value.toUpperCase().indexOf('D');
					}
					if (expPos == -1) {
						expPos = value.length();
					}
					if (dotPos >= 0) {
						type = 'F';
						int decDigits = expPos - dotPos - 1;
						int expVal = 0;
						if (expPos != value.length()) {
							// Get rid of the leading '+' if it is there
							expVal = Integer.valueOf(value.substring(expPos+1).
									replace("+", ""));
						}
						if (decDigits - expVal > NUMERIC_DECIMAL_DIGITS) { 
							type = 'P';
						}						
						
					} 
				}
			} catch (NumberFormatException e) {
				// It is either a String or it is a T/F or it is Boolean
				if (value.equals("T") || value.equals("F")) {
					type = 'B';
				} else {
					type = 'C';
				}
			}
    	}
		// Check if it is a date in string format
    	if (type == 'C') {
    		// Matches a date alone, or a date with a time joined by 'T' or a space and optional
    		// fractional seconds, e.g. "2020-01-01" or "2020-01-01T10:00:00.5". matches() requires
    		// the whole value to fit, so any extra text keeps it 'C'.
    		Pattern pattern = Pattern.compile(
    				"(\\d{4}-\\d{2}-\\d{2})([T ]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?)?");
    		Matcher matcher = pattern.matcher(value);
    		if (matcher.matches()) {
    			type = 'T';
    		}
    	} else if (type == ' ') {
    		throw new ParseException(
    				"Unable to determine type for keyword " + card.getKey(), 0);
    	}
    	return type;    			
    }
	


	// All the getters and setters
    public String getDpId() {
		return d_dpId;
	}
	


	public void setDpId(String dpId) {
		d_dpId = dpId;
	}
	


	public String getDpPrefix() {
		return d_dpPrefix;
	}
	


	public void setDpPrefix(String dpPrefix) {
		d_dpPrefix = dpPrefix;
	}
	


	public Timestamp getDpTime() {
		return d_dpTime;
	}
	


	public void setDpTime(Timestamp dpTime) {
		d_dpTime = dpTime;
	}
	


	public int getDpIdVersion() {
		return d_dpIdVersion;
	}
	


	public void setDpIdVersion(int dpIdVersion) {
		d_dpIdVersion = dpIdVersion;
	}
	


	public String getName() {
		return d_name;
	}
	


	public void setName(String name) {
		d_name = name;
	}
	


	public String getValue() {
		return d_value;
	}
	


	public void setValue(String value) {
		d_value = value;
	}
	


	public Timestamp getValueDateTime() {
		return d_valueDateTime;
	}
	


	public void setValueDateTime(Timestamp valueDateTime) {
		d_valueDateTime = valueDateTime;
	}
	


	public BigDecimal getValueNumeric() {
		return d_valueNumeric;
	}
	
	public void setValueNumeric(BigDecimal valueNumeric) {
		d_valueNumeric = valueNumeric;
	}
	


	public String getComment() {
		return d_comment;
	}
	


	public void setComment(String comment) {
		d_comment = comment;
	}
	


	public String getType() {
		return d_type;
	}
	


	public void setType(String type) {
		d_type = type;
	}
	


	public int getIndex() {
		return d_index;
	}
	


	public void setIndex(int index) {
		d_index = index;
	}
	


	public int getExtensionIndex() {
		return d_extensionIndex;
	}
	


	public void setExtensionIndex(int extensionIndex) {
		d_extensionIndex = extensionIndex;
	}
	
	@Override
	public String toString() {
		// A null dp time prints the name here and is written as an empty column.
		if(d_dpTime == null){
			System.out.println(d_name);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Tab-separated row in the column order used by the bcp and file stores; the constant 0 is
		// written as a fixed extra column, and a null field as an empty one.
		String res = (d_dpTime == null ? "" : sdf.format(d_dpTime))+"\t"+Objects.toString(d_dpPrefix, "")+"\t"+
		Objects.toString(d_dpId, "")+"\t"+d_extensionIndex+"\t"+d_index+"\t"+
		Objects.toString(d_name, "")+"\t";
		res+=
		Objects.toString(d_value, "")+"\t"+Objects.toString(d_comment, "")+"\t"+Objects.toString(d_type, "")+"\t"+
		Objects.toString(d_valueNumeric, "")+"\t"+
		Objects.toString(d_valueDateTime, "")+"\t0"+"\t";
		return res;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((d_dpId == null) ? 0 : d_dpId.hashCode());
		result = prime * result + d_dpIdVersion;
		result = prime * result
				+ ((d_dpPrefix == null) ? 0 : d_dpPrefix.hashCode());
		result = prime * result
				+ ((d_dpTime == null) ? 0 : d_dpTime.hashCode());
		result = prime * result + d_extensionIndex;
		result = prime * result + ((d_name == null) ? 0 : d_name.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Keyword other = (Keyword) obj;
		if (d_dpId == null) {
			if (other.d_dpId != null)
				return false;
		} else if (!d_dpId.equals(other.d_dpId))
			return false;
		if (d_dpIdVersion != other.d_dpIdVersion)
			return false;
		if (d_dpPrefix == null) {
			if (other.d_dpPrefix != null)
				return false;
		} else if (!d_dpPrefix.equals(other.d_dpPrefix))
			return false;
		if (d_dpTime == null) {
			if (other.d_dpTime != null)
				return false;
		} else if (!d_dpTime.equals(other.d_dpTime))
			return false;
		if (d_extensionIndex != other.d_extensionIndex)
			return false;
		// A null, empty, COMMENT or HISTORY name never equals another instance, only itself
		// through the identity check above, so repeated commentary cards are all kept in a set or
		// map.
		if (d_name == null || d_name.equals("") || d_name.equals("COMMENT") || d_name.equals("HISTORY")) {
			return false;
		} else if (!d_name.equals(other.d_name))
			return false;
		return true;
	}


	
	
}
