package org.renvivel.oca.fits;

/**
 * A source of FITS header cards: a FITS file (FITSHandler) or a header listing (HDRHandler).
 * Headers are numbered from 0, the primary header.
 */
public interface DataTransportFormatHandler
{
	/**
	 * Returns every card of a header, in header order.
	 * @param hdu index of the header
	 * @return the cards of the header
	 * @throws FileHandlerException if the file or the header cannot be read
	 * @throws TypedHeaderCardException if a card cannot be converted, or a duplicated keyword is
	 * not allowed
	 */
	TypedHeaderCard[] getFITSCards(int hdu)
		throws FileHandlerException, TypedHeaderCardException;

	/**
	 * Returns one card per requested keyword, in the order of the request; a keyword the header
	 * lacks gives an undefined card.
	 * @param hdu index of the header
	 * @param requestedCards the keywords, in any key form
	 * @return the cards, as many as requested
	 * @throws FileHandlerException if the file or the header cannot be read
	 * @throws TypedHeaderCardException if a card cannot be converted, or a duplicated keyword is
	 * not allowed
	 */
	TypedHeaderCard[] getFITSCards(int hdu, String[] requestedCards)
		throws FileHandlerException, TypedHeaderCardException;

	/**
	 * @return the number of headers in the file
	 * @throws FileHandlerException if the file cannot be read
	 * @throws TypedHeaderCardException if a card cannot be converted, or a duplicated keyword is
	 * not allowed
	 */
	int getNumberOfHDUs()
		throws FileHandlerException, TypedHeaderCardException;
}
