package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A file as the Data Organiser and the rules see it: header cards and meta cards (values the
 * Data Organiser and the rules attach, such as LINKNAME, FILENAME, DO.CATG or ALIAS), each a map
 * from the short form of a key (format 0 of TypedHeaderCard) to a value object (String,
 * Boolean, BigInteger, BigDecimal, UntypedFITSValue or UndefinedFITSValue).
 * <p>The getters and the symbol table read a meta card before a header card of the same name.
 * A file without a FILENAME value was not read from a file: it is virtual (a product the rules
 * made).
 */
public class OCAFile
{
	static Logger logger = Logger.getLogger(OCAFile.class);
	private static final String classLogName = "OCAFile";

	/** Letters, digits, '-' and '_', in parts separated by dots */
	private static final String KEYWORD_PATTERN = "[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*";

	/**
	 * Keyed by the short form only, so every written form of a key reaches the same entry.
	 */
	private final Hashtable<String, Object> cards = new Hashtable<String, Object>();

	private final Hashtable<String, Object> metaCards = new Hashtable<String, Object>();

	/**
	 * Builds a file without cards, for OCAFileFactory to fill.
	 */
	OCAFile()
	{
		logger.trace(classLogName + "::OCAFile() called.");
	}

	/**
	 * Builds a copy of a file, with its own card maps.
	 * @param file the file to copy
	 */
	public OCAFile(OCAFile file)
	{
		logger.trace(classLogName + "::OCAFile(OCAFile) called.");
		// The maps are new, but the value objects are shared with the source file.
		cards.putAll(file.cards);
		metaCards.putAll(file.metaCards);
	}

	/**
	 * Builds a file from a symbol table, as getSymbolTable() gives it. Every entry becomes a meta
	 * card, since the table does not tell header cards from meta cards; getSymbolTable() of the
	 * result gives the same entries back.
	 * @param symbolTable keys in any key form, values as setMetaCard accepts them
	 * @throws IllegalArgumentException if a key is no keyword or a value is of no known type
	 */
	public OCAFile(Hashtable<?, ?> symbolTable)
		throws IllegalArgumentException
	{
		logger.trace(classLogName + "::OCAFile(Hashtable) called.");
		// A key that is no String raises ClassCastException. Two keys with the same short form
		// collapse to one card, and which value survives depends on the table's iteration order.
		for (Map.Entry<?, ?> entry : symbolTable.entrySet())
			setMetaCard((String) entry.getKey(), entry.getValue());
	}

	/**
	 * @return the header cards, keyed by the short form (read only)
	 */
	public Map<String, Object> getCards()
	{
		// A live read-only view, so later setCard calls show through it.
		return Collections.unmodifiableMap(cards);
	}

	/**
	 * @return the meta cards, keyed by the short form (read only)
	 */
	public Map<String, Object> getMetaCards()
	{
		return Collections.unmodifiableMap(metaCards);
	}

	/**
	 * Sets a header card, replacing a header card of the same name.
	 * @param keyword the key, in any form
	 * @param value a String, Boolean, number, UndefinedFITSValue or UntypedFITSValue; Integer,
	 * Long, Short and Byte are stored as BigInteger, Float and Double as BigDecimal
	 * @throws IllegalArgumentException if the key is no keyword or the value is of no known type
	 * @throws NullPointerException if keyword or value is null
	 */
	public void setCard(String keyword, Object value)
		throws IllegalArgumentException, NullPointerException
	{
		String methodLogName = classLogName + "::setCard()";
		logger.trace(methodLogName + " called.");
		putCard(cards, keyword, value, methodLogName);
	}

	/**
	 * Sets a meta card, replacing a meta card of the same name.
	 * @param metaKeyword the key, in any form
	 * @param value as for setCard
	 * @throws IllegalArgumentException if the key is no keyword or the value is of no known type
	 * @throws NullPointerException if metaKeyword or value is null
	 */
	public void setMetaCard(String metaKeyword, Object value)
		throws IllegalArgumentException, NullPointerException
	{
		String methodLogName = classLogName + "::setMetaCard()";
		logger.trace(methodLogName + " called.");
		putCard(metaCards, metaKeyword, value, methodLogName);
	}

	/**
	 * Adds a meta card; the same as setMetaCard.
	 * @param metaKeyword the key, in any form
	 * @param value as for setCard
	 * @throws IllegalArgumentException if the key is no keyword or the value is of no known type
	 * @throws NullPointerException if metaKeyword or value is null
	 */
	public void addMetaCard(String metaKeyword, Object value)
		throws IllegalArgumentException, NullPointerException
	{
		logger.trace(classLogName + "::addMetaCard() called.");
		setMetaCard(metaKeyword, value);
	}

	/**
	 * Checks a card and puts it into one of the maps under the short form of its key.
	 */
	private static void putCard(Hashtable<String, Object> map, String keyword, Object value,
			String methodLogName)
	{
		// Checked first because formatKey would fail on a null key, and the unknown-type message
		// below calls value.getClass().
		if (keyword == null || value == null)
		{
			String message = methodLogName + " - keyword [" + keyword + "] and value [" + value
				+ "] must not be null.";
			logger.error(message);
			throw new NullPointerException(message);
		}
		// For example, "HIERARCH ESO DET CHIP1 Y", "HIERARCH.ESO.DET.CHIP1.Y" and "DET.CHIP1.Y"
		// all become DET.CHIP1.Y.
		String key = TypedHeaderCard.formatKey(keyword, 0);
		// DET.CHIP1.Y, MJD-OBS and HIERARCH.XYZ match. An empty key, a key with a blank, or an
		// empty part between two dots does not.
		if (!key.matches(KEYWORD_PATTERN))
		{
			String message = methodLogName + " - '" + keyword + "' is no keyword.";
			logger.error(message);
			throw new IllegalArgumentException(message);
		}
		// A NaN or infinite Float or Double throws NumberFormatException here, which is itself an
		// IllegalArgumentException.
		Object valueObject = TypedHeaderCard.toValueObject(value);
		if (valueObject == null)
		{
			String message = methodLogName + " - value [" + value + "] of keyword '" + keyword
				+ "' is of no known type (" + value.getClass().getName() + ").";
			logger.error(message);
			throw new IllegalArgumentException(message);
		}
		map.put(key, valueObject);
	}

	/**
	 * Gives the rules header and meta cards in one table keyed by the short form. A meta card
	 * wins over a header card of the same name; undefined cards are left out (an undefined meta
	 * card hides a header card of the same name).
	 * @return a new table
	 */
	public Hashtable<String, Object> getSymbolTable()
	{
		logger.trace(classLogName + "::getSymbolTable() called.");
		Hashtable<String, Object> symbolTable = new Hashtable<String, Object>();
		// Header cards go in first so that the meta pass can overwrite or remove them; reversing
		// the two loops would let header cards win.
		for (Map.Entry<String, Object> card : cards.entrySet())
			if (!(card.getValue() instanceof UndefinedFITSValue))
				symbolTable.put(card.getKey(), card.getValue());
		for (Map.Entry<String, Object> card : metaCards.entrySet())
			if (card.getValue() instanceof UndefinedFITSValue)
				symbolTable.remove(card.getKey());
			else
				symbolTable.put(card.getKey(), card.getValue());
		return symbolTable;
	}

	/**
	 * Returns the value of a keyword as a string (its value object's toString()), a meta card
	 * before a header card.
	 * @param keyword the key, in any form
	 * @return the value
	 * @throws KeywordNotFoundException if the file has no card for the keyword
	 * @throws UndefinedValueException if the card is undefined or untyped
	 */
	public String getKeywordValue(String keyword)
		throws KeywordNotFoundException, UndefinedValueException
	{
		String methodLogName = classLogName + "::getKeywordValue()";
		logger.trace(methodLogName + " called.");
		String key = TypedHeaderCard.formatKey(keyword, 0);
		// The meta card is looked up first, so an undefined meta card is found here and throws
		// UndefinedValueException even when a header card of that name has a value.
		Object value = metaCards.get(key);
		if (value == null)
			value = cards.get(key);
		if (value == null)
			throw new KeywordNotFoundException(methodLogName + " - keyword '" + key
				+ "' not found.");
		if (value instanceof UndefinedFITSValue || value instanceof UntypedFITSValue)
			throw new UndefinedValueException(methodLogName + " - keyword '" + key
				+ "' has no value.");
		// Boolean values come out as "true" or "false", not T or F, and a BigDecimal may use
		// exponent notation, e.g. 1E+3.
		return value.toString();
	}

	/**
	 * @return the value of MJD-OBS
	 * @throws KeywordNotFoundException if MJD-OBS is absent
	 * @throws UndefinedValueException if MJD-OBS has no value
	 * @throws NumberFormatException if the value is no number
	 */
	public BigDecimal getMjdObs()
		throws KeywordNotFoundException, UndefinedValueException, NumberFormatException
	{
		// A STRING value that reads as a number, such as "53005.12", is accepted as well.
		return new BigDecimal(getKeywordValue("MJD-OBS"));
	}

	/**
	 * @return the value of PIPEFILE
	 * @throws KeywordNotFoundException if PIPEFILE is absent
	 * @throws UndefinedValueException if PIPEFILE has no value
	 */
	public String getPipefile()
		throws KeywordNotFoundException, UndefinedValueException
	{
		return getKeywordValue("PIPEFILE");
	}

	/**
	 * @return the value of ARCFILE without its extension, e.g. INS.2010-01-02T03:04:05.678 for
	 * INS.2010-01-02T03:04:05.678.fits
	 * @throws KeywordNotFoundException if ARCFILE is absent
	 * @throws UndefinedValueException if ARCFILE has no value
	 */
	public String getDpId()
		throws KeywordNotFoundException, UndefinedValueException
	{
		String arcfile = getKeywordValue("ARCFILE");
		// Only the last extension is removed: X.fits.Z gives X.fits, and a value without a dot is
		// returned whole.
		int dot = arcfile.lastIndexOf('.');
		return dot < 0 ? arcfile : arcfile.substring(0, dot);
	}

	/**
	 * @return the value of INSTRUME
	 * @throws KeywordNotFoundException if INSTRUME is absent
	 * @throws UndefinedValueException if INSTRUME has no value
	 */
	public String getInstrument()
		throws KeywordNotFoundException, UndefinedValueException
	{
		return getKeywordValue("INSTRUME");
	}

	/**
	 * @return the value of FILENAME, the file that was read
	 * @throws KeywordNotFoundException if FILENAME is absent
	 * @throws UndefinedValueException if FILENAME has no value
	 */
	public String getFilename()
		throws KeywordNotFoundException, UndefinedValueException
	{
		return getKeywordValue("FILENAME");
	}

	/**
	 * @return the value of DO.CATG, the class the rules gave the file
	 * @throws KeywordNotFoundException if DO.CATG is absent
	 * @throws UndefinedValueException if DO.CATG has no value
	 */
	public String getDoClass()
		throws KeywordNotFoundException, UndefinedValueException
	{
		return getKeywordValue("DO.CATG");
	}

	/**
	 * @return the value of PRO.CATG
	 * @throws KeywordNotFoundException if PRO.CATG is absent
	 * @throws UndefinedValueException if PRO.CATG has no value
	 */
	public String getProCatg()
		throws KeywordNotFoundException, UndefinedValueException
	{
		return getKeywordValue("PRO.CATG");
	}

	/**
	 * @return the value of ALIAS, the name a select statement gave an associated file
	 * @throws KeywordNotFoundException if ALIAS is absent
	 * @throws UndefinedValueException if ALIAS has no value
	 */
	public String getAlias()
		throws KeywordNotFoundException, UndefinedValueException
	{
		return getKeywordValue("ALIAS");
	}

	/**
	 * @return true if the file has no FILENAME value, i.e. was not read from a file
	 */
	public boolean isVirtual()
	{
		// Also true when FILENAME is undefined or untyped, including when an undefined meta card
		// hides a header FILENAME.
		try
		{
			getFilename();
			return false;
		} catch (KeywordNotFoundException | UndefinedValueException e)
		{
			return true;
		}
	}
}
