package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import nom.tam.fits.HeaderCard;

import org.apache.log4j.Logger;

/**
 * A FITS header card whose value has a type. Cards come from nom.tam.fits (FITSHandler), from
 * the lines of a header listing (HDRHandler), or are made from a key and a value.
 * <p>A key has three written forms, chosen by the format argument of {@link #getKey(int)} and
 * {@link #formatKey(String, int)}: 0 the short form (<code>DET.CHIP1.Y</code>,
 * <code>MJD-OBS</code>), 2 the form nom.tam.fits uses with hierarch keys enabled
 * (<code>HIERARCH.ESO.DET.CHIP1.Y</code>), 3 the form written in the card
 * (<code>HIERARCH ESO DET CHIP1 Y</code>). A plain key is the same in every form. Every form is
 * accepted as input.
 * <p>Types ({@link #getType()}) and their value objects: 1 undefined (UndefinedFITSValue), 2 untyped
 * (UntypedFITSValue), 3 string (String), 4 boolean (Boolean), 5 integer (BigInteger), 6 real
 * (BigDecimal).
 */
public class TypedHeaderCard
{
	static Logger logger = Logger.getLogger(TypedHeaderCard.class);
	private static final String classLogName = "TypedHeaderCard";

	public static final int UNDEFINED = 1;
	public static final int UNTYPED = 2;
	public static final int STRING = 3;
	public static final int BOOLEAN = 4;
	public static final int INTEGER = 5;
	public static final int REAL = 6;

	/** Type names for messages, indexed by type. */
	private static final String[] TYPE_NAMES =
		{"UNKNOWN", "UNDEFINED", "UNTYPED", "STRING", "BOOLEAN", "INTEGER", "FLOAT"};

	/** The key as read or given, in any form */
	private String key;

	/**
	 * True for the separator lines of a header listing, whose key is the line itself and is
	 * returned unchanged in every form.
	 */
	private boolean rawKey = false;

	private int type;

	/** The value as written, strings without quotes; null when undefined or untyped */
	private String value = null;

	private Object valueObject;

	private String comment = null;

	/**
	 * Builds a card from a nom.tam.fits header card.
	 * @param card the card read by nom.tam.fits
	 * @throws TypedHeaderCardException if the value does not parse as its type
	 */
	public TypedHeaderCard(HeaderCard card)
		throws TypedHeaderCardException
	{
		logger.trace(classLogName + "::TypedHeaderCard(HeaderCard) called.");
		readCard(card);
	}

	/**
	 * Builds a card from one line of a header listing. Besides value cards of each type and
	 * HIERARCH cards, the line may be a COMMENT, HISTORY, blank or END card (untyped), or a
	 * separator line beginning with "===" or "Header listing for HDU", whose key is the line.
	 * @param line the card image
	 * @throws TypedHeaderCardException if the line is no header card
	 */
	public TypedHeaderCard(String line)
		throws TypedHeaderCardException
	{
		String methodLogName = classLogName + "::TypedHeaderCard(String)";
		logger.trace(methodLogName + " called.");
		// Trailing blanks of a card image are dropped, so a line of blanks counts as empty.
		String card = line.stripTrailing();
		if (card.isEmpty() || card.startsWith("===") || card.startsWith("Header listing for HDU"))
		{
			// An empty line is a blank card without text, a separator keeps the line as its key.
			key = card;
			rawKey = !card.isEmpty();
			// An empty line gets an empty comment, as a blank card does, and its key "" stays ""
			// in every format.
			comment = card.isEmpty() ? "" : null;
			type = UNTYPED;
			valueObject = new UntypedFITSValue();
			return;
		}
		try
		{
			// Only IllegalArgumentException from the library parse is turned into a
			// TypedHeaderCardException here.
			readCard(HeaderCard.create(card));
		} catch (IllegalArgumentException iae)
		{
			String message = methodLogName + " - '" + line + "' is no FITS header card.";
			logger.error(message);
			throw new TypedHeaderCardException(message, iae);
		}
	}

	/**
	 * Builds a card without a value.
	 * @param key the key, in any form
	 * @param defined false for an undefined card (a keyword a header lacks), true for an untyped
	 * one (a keyword without a value)
	 */
	public TypedHeaderCard(String key, boolean defined)
	{
		logger.trace(classLogName + "::TypedHeaderCard(String, boolean) called.");
		this.key = key;
		type = defined ? UNTYPED : UNDEFINED;
		// value and comment stay null for both kinds.
		valueObject = defined ? new UntypedFITSValue() : new UndefinedFITSValue();
	}

	/**
	 * Builds a card from a key and a value object. Integer, Long, Short and Byte values are
	 * stored as BigInteger, Float and Double values as BigDecimal.
	 * @param key the key, in any form
	 * @param value a String, Boolean, number, UndefinedFITSValue or UntypedFITSValue
	 * @param comment the comment, or null
	 * @throws TypedHeaderCardException if the value is null or of no known type
	 */
	public TypedHeaderCard(String key, Object value, String comment)
		throws TypedHeaderCardException
	{
		String methodLogName = classLogName + "::TypedHeaderCard(String, Object, String)";
		logger.trace(methodLogName + " called.");
		valueObject = toValueObject(value);
		if (valueObject == null)
		{
			String message = methodLogName + " - value [" + value + "] of keyword '" + key
				+ "' is of no known type.";
			logger.error(message);
			throw new TypedHeaderCardException(message);
		}
		// The key is stored as given, and getKey converts it on every call.
		this.key = key;
		this.comment = comment;
		type = findFITSType(valueObject);
		// type > UNTYPED covers STRING, INTEGER and REAL; UNDEFINED and UNTYPED leave value null.
		if (type == BOOLEAN)
			this.value = ((Boolean) valueObject).booleanValue() ? "T" : "F";
		else if (type > UNTYPED)
			this.value = valueObject.toString();
	}

	/**
	 * Sets key, type, value and comment from a nom.tam.fits card. Commentary cards and cards with
	 * an empty value field are untyped; an unquoted value that is neither logical nor a number
	 * (a complex value) is kept as a string.
	 */
	private void readCard(HeaderCard card)
		throws TypedHeaderCardException
	{
		key = card.getKey();
		comment = card.getComment();
		String written = card.getValue();
		try
		{
			// An empty quoted string stays STRING with the value ""; only an empty unquoted value
			// field is untyped.
			if (card.isCommentStyleCard() || written == null
				|| (written.isEmpty() && !card.isStringValue()))
			{
				type = UNTYPED;
				valueObject = new UntypedFITSValue();
				return;
			}
			value = written;
			if (card.isStringValue())
			{
				type = STRING;
				valueObject = written;
			} else if (Boolean.class.equals(card.valueType()))
			{
				type = BOOLEAN;
				// Any written value other than T reads as false.
				valueObject = Boolean.valueOf(written.equals("T"));
			} else if (card.isIntegerType())
			{
				type = INTEGER;
				// BigInteger takes integers beyond the long range without loss.
				valueObject = new BigInteger(written);
			} else if (card.isDecimalType())
			{
				// FITS may write the exponent with D, which Java does not parse
				type = REAL;
				// For example, 1.5D3 becomes 1.5E3 and is stored as 1.5E+3, that is 1500.
				value = written.replace('D', 'E').replace('d', 'e');
				valueObject = new BigDecimal(value);
			} else
			{
				type = STRING;
				valueObject = written;
			}
		} catch (NumberFormatException nfe)
		{
			String message = classLogName + "::readCard() - value '" + written + "' of keyword '"
				+ key + "' is no number.";
			logger.error(message);
			throw new TypedHeaderCardException(message, nfe);
		}
	}

	/**
	 * @return the key in the form nom.tam.fits uses (format 2)
	 */
	public String getKey()
	{
		return getKey(2);
	}

	/**
	 * @param format 0 short form, 2 nom.tam.fits form, 3 form written in the card
	 * @return the key in the given form
	 */
	public String getKey(int format)
	{
		// A separator's key is its whole line, which formatKey would otherwise split into parts.
		return rawKey ? key : formatKey(key, format);
	}

	/**
	 * @return the value as written (strings without quotes, logical values T or F, a real's
	 * exponent letter D as E), or null when the card is undefined or untyped
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * @return the comment (the text of a COMMENT, HISTORY or blank card), or null
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * @return 1 undefined, 2 untyped, 3 string, 4 boolean, 5 integer, 6 real
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the value as String, Boolean, BigInteger, BigDecimal, UntypedFITSValue or
	 * UndefinedFITSValue
	 */
	public Object getValueObject()
	{
		return valueObject;
	}

	/**
	 * @return true unless the keyword is absent
	 */
	public boolean isDefined()
	{
		return type != UNDEFINED;
	}

	/**
	 * @return true if the keyword is absent
	 */
	public boolean isUndefined()
	{
		return type == UNDEFINED;
	}

	/**
	 * Writes a key in one of its forms. A key is a hierarch key if it begins with HIERARCH, or
	 * has more than one part (parts are separated by dots or blanks), or is longer than eight
	 * characters; a hierarch key without ESO after HIERARCH keeps its HIERARCH in the short form.
	 * @param key the key in any form
	 * @param format 0 short form, 2 nom.tam.fits form, 3 form written in the card
	 * @return the key in the given form
	 * @throws IllegalArgumentException for another format
	 */
	public static String formatKey(String key, int format)
	{
		if (format != 0 && format != 2 && format != 3)
			throw new IllegalArgumentException(classLogName + "::formatKey() - unknown key format "
				+ format + ".");
		String trimmed = key.trim();
		// Runs of blanks and dots both separate parts, so "HIERARCH ESO DET CHIP1 Y" and
		// "HIERARCH.ESO.DET.CHIP1.Y" give the same five parts.
		String[] parts = trimmed.split("[ .]+");
		boolean eso = true;
		int first = 0;
		if (parts.length > 1 && parts[0].equals("HIERARCH"))
		{
			// "HIERARCH ESO" alone has no name after ESO, so ESO itself becomes the name, with the
			// short form HIERARCH.ESO.
			eso = parts.length > 2 && parts[1].equals("ESO");
			first = eso ? 2 : 1;
		} else if (parts.length == 1 && trimmed.length() <= 8)
		{	// plain key
			// For example MJD-OBS. HIERARCH alone, at eight characters, is plain too, but a
			// one-part key of nine or more characters is not.
			return trimmed;
		}
		String name = String.join(".", Arrays.copyOfRange(parts, first, parts.length));
		String prefix = eso ? "HIERARCH.ESO." : "HIERARCH.";
		// For example, HIERARCH ABC D gives HIERARCH.ABC.D in both forms 0 and 2, since
		// HIERARCH.ESO. is the only prefix the short form drops.
		if (format == 0)
			return eso ? name : prefix + name;
		if (format == 2)
			return prefix + name;
		// Every dot becomes a blank, giving HIERARCH ESO DET CHIP1 Y.
		return (prefix + name).replace('.', ' ');
	}

	/**
	 * Names the type of a value object for messages: UNDEFINED, UNTYPED, STRING, BOOLEAN,
	 * INTEGER, FLOAT, or UNKNOWN for an object of another type (or null).
	 * @param value the value object
	 * @return the type name
	 */
	public static String findFITSTypeString(Object value)
	{
		// Index 0 of TYPE_NAMES is UNKNOWN, for null or an unknown object. The other names follow
		// the type constants 1 to 6, with REAL named FLOAT.
		return TYPE_NAMES[findFITSType(toValueObject(value))];
	}

	/**
	 * @param valueObject a value object as toValueObject returns it
	 * @return its type as getType() gives it, 0 if it has none
	 */
	static int findFITSType(Object valueObject)
	{
		if (valueObject instanceof UndefinedFITSValue)
			return UNDEFINED;
		if (valueObject instanceof UntypedFITSValue)
			return UNTYPED;
		if (valueObject instanceof String)
			return STRING;
		if (valueObject instanceof Boolean)
			return BOOLEAN;
		if (valueObject instanceof BigInteger)
			return INTEGER;
		if (valueObject instanceof BigDecimal)
			return REAL;
		return 0;
	}

	/**
	 * Converts a value to its value object: Integer, Long, Short and Byte to BigInteger, Float
	 * and Double to BigDecimal; value objects are returned as they are.
	 * @param value the value
	 * @return the value object, or null if the value is null or of no known type
	 * @throws NumberFormatException for an infinite or NaN Float or Double
	 */
	static Object toValueObject(Object value)
	{
		if (value instanceof Integer || value instanceof Long || value instanceof Short
			|| value instanceof Byte)
			return BigInteger.valueOf(((Number) value).longValue());
		if (value instanceof Float || value instanceof Double)
			return new BigDecimal(value.toString());
		// Value objects pass through unchanged, and any other Number, such as AtomicLong, gives
		// null.
		return findFITSType(value) == 0 ? null : value;
	}
}
