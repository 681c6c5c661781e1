/*
 * Rewrites the keywords of tile-compressed FITS files so that they describe the image as if
 * uncompressed. The constructor groups the flat keyword list into one list per HDU. uncompress
 * acts only when HDU 1 carries ZIMAGE. It drops the stored primary header when HDU 1 holds a
 * compressed primary, and turns Z-prefixed cards such as ZBITPIX and ZNAXISn into their plain
 * counterparts. It then deletes the compression bookkeeping cards and renumbers everything. Edits
 * are made in place on the Keyword objects and the list passed in.
 */
package org.renvivel.extractkeywords;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.renvivel.extractkeywords.dal.Keyword;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.FileHandlerException;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;

public class HeaderUncompress {
	
	static final Logger logger = Logger.getLogger(HeaderUncompress.class);
	/**
	 * The caller's list; uncompress returns this same list, cleared and refilled when it rewrites
	 * headers.
	 */
	private List<Keyword> keywords;
	private DataTransportFormatHandler handler;
	/**
	 * One list per HDU, indexed like extensionIndex; it loses its first entry when a compressed
	 * primary replaces HDU 0.
	 */
	private List<List<Keyword>> headers = new ArrayList<List<Keyword>>();
	
	public HeaderUncompress (DataTransportFormatHandler handler, List<Keyword> keywords ) throws FileHandlerException, TypedHeaderCardException {
		
		this.handler = handler;
		this.keywords = keywords;
		for(int i  = 0; i < handler.getNumberOfHDUs(); i++) {
			List<Keyword> header = new ArrayList<Keyword>();
			headers.add(header);
		}
		// Each keyword's extensionIndex must be below the handler's HDU count, otherwise get
		// throws IndexOutOfBoundsException.
		for (Keyword kw : keywords) {
			headers.get(kw.getExtensionIndex()).add(kw);
		}
	}
		
	/**
	 * Returns the input list untouched for single-HDU files or when HDU 1 lacks ZIMAGE. For a
	 * three-HDU file whose HDU 1 has ZSIMPLE, the original primary is dropped, HDU 1 becomes the
	 * new primary and HDU 2 becomes extension 1, so the output describes two HDUs.
	 */
	public List<Keyword> uncompress() throws FileHandlerException, TypedHeaderCardException {
		if(headers.size() == 1)
			return keywords;
		TypedHeaderCard[] cards = handler.getFITSCards(1, new String[] {"ZIMAGE", "ZSIMPLE"});
		if (cards[0].isUndefined())
			return keywords;
		if (cards[1].isDefined()) {
			//there is a compressed primary header
			headers.remove(0);
			processPrimaryHeader();
		}
		// When processPrimaryHeader has run, header 0 is visited again here, but its ZIMAGE card
		// is gone by then, so processHeader leaves it as is.
		for (int idx = 0; idx < headers.size(); idx++)
			processHeader(headers.get(idx), idx);
		keywords.clear();
		// Renumbering gives consecutive extension and card indices that reflect removals,
		// insertions and the dropped HDU.
		for (int hdr = 0; hdr < headers.size(); hdr++) {
			List<Keyword> header = headers.get(hdr);
			for (int idx = 0; idx < header.size(); idx++) {
				Keyword kw = header.get(idx);
				kw.setExtensionIndex(hdr);
				kw.setIndex(idx);
				keywords.add(kw);
			}
		}
		return keywords;
	}
	
	/**
	 * The ZIMAGE lookup throws when the card is absent, so a header that is not compressed is
	 * skipped before any change. Header 0 gets no moveNAxises call here because
	 * processPrimaryHeader already rebuilt its axes. A failure in moveNAxises is caught as well,
	 * and the remaining steps are skipped for that header.
	 */
	private void processHeader(List<Keyword> hdr, int idx) {
		try {
			kwdIndex(hdr, "ZIMAGE");
			if (idx > 0)
				moveNAxises(headers.get(idx), false);
			
			moveKeyword(hdr, "ZBITPIX", "BITPIX", "BITPIX", false, false);
			// With delete set, a header lacking ZHECKSUM or ZDATASUM also loses its CHECKSUM or
			// DATASUM card.
			moveKeyword(hdr, "ZHECKSUM", "CHECKSUM", "CHECKSUM", true, false);
			moveKeyword(hdr, "ZDATASUM", "DATASUM", "DATASUM", true, false);
			removeKeywords(hdr, Arrays.asList("ZIMAGE", "ZCMPTYPE", "ZBITPIX", "ZNAXIS", "ZMASKCMP", "ZSIMPLE", "ZTENSION", "ZEXTEND", "ZBLOCKED", "ZPCOUNT", "ZGCOUNT", "ZHECKSUM", "ZDATASUM", "ZQUANTIZ", "TFIELDS"));
			// Indexed names are matched by base, so TFORM1 falls under TFORM.
			removeIndexedKeywords(hdr, Arrays.asList("TFORM", "TTYPE", "TUNIT", "ZNAXIS", "ZTILE", "ZNAME", "ZVAL"));
		}
		catch (Exception e) {
			//we are not in a compressed header
			logger.info("Header " + idx + " is not tile compressed");
		}
	}
	
	/**
	 * Turns the compressed primary, now at index 0, into a primary header. The ZSIMPLE card takes
	 * the place of XTENSION under the name SIMPLE, the axes and EXTEND are rebuilt, PCOUNT and
	 * GCOUNT are dropped, and then the common steps run. A RuntimeException from moveNAxises is
	 * not caught here and fails the file.
	 */
	private void processPrimaryHeader() {
		List<Keyword> mainHdr = headers.get(0);
		moveKeyword(mainHdr, "ZSIMPLE", "XTENSION", "SIMPLE", false, false);
		moveNAxises(mainHdr, true);
		moveKeyword(mainHdr, "ZBLOCKED", "BLOCKED", "BLOCKED", false, false);
		removeKeywords(mainHdr, Arrays.asList("PCOUNT", "GCOUNT"));
		processHeader(mainHdr, 0);
	}
	
	/**
	 * Assumes ZNAXIS is followed directly by ZNAXIS1 to ZNAXISn. Any failure, including a missing
	 * ZNAXIS, becomes a RuntimeException.
	 */
	private void moveNAxises(List<Keyword> header, boolean primary) {
		//NAXISn
		try {
			int znaxisIdx = kwdIndex(header, "ZNAXIS");
			int znaxisValue = Integer.valueOf(header.get(znaxisIdx).getValue());
			// A copy is taken because the renamed cards are still in the header and the next two
			// removals delete them along with the old NAXIS cards. addAll then puts them back at
			// index 2, after the first two cards. For ZNAXIS = 2, the cards ZNAXIS, ZNAXIS1 and
			// ZNAXIS2 become NAXIS, NAXIS1 and NAXIS2 at positions 2 to 4.
			List<Keyword> zaxises = new ArrayList<Keyword>(header.subList(znaxisIdx, znaxisIdx + znaxisValue + 1));
			for (Keyword zaxis : zaxises)
				zaxis.setName(zaxis.getName().replace("ZNAXIS", "NAXIS"));
			removeIndexedKeywords(header, Arrays.asList("NAXIS"));
			removeKeywords(header, Arrays.asList("NAXIS"));
			header.addAll(2, zaxises);
			if (primary) {
				try {
					//existing EXTEND keyword has to be removed
					header.remove(kwdIndex(header, "EXTEND"));
				}
				catch (Exception e) {
				}
				Keyword newExtend = null;
				try {
					int zextendIdx = kwdIndex(header, "ZEXTEND");
					newExtend = header.remove(zextendIdx);					
				}
				catch (Exception e) {
					// Without ZEXTEND, a default EXTEND = T is made and stamped with the identity
					// of card 0, like the extracted cards.
					newExtend = getDefaultKeyword("EXTEND");
					newExtend.setDpId(header.get(0).getDpId());
					newExtend.setDpPrefix(header.get(0).getDpPrefix());
					newExtend.setDpTime(header.get(0).getDpTime());
				}
				newExtend.setName("EXTEND");
				// With n axes, NAXIS and its n cards occupy positions 2 to 2 + n, so EXTEND goes
				// right after them; for n = 2 that is position 5.
				header.add(3 + znaxisValue, newExtend);
			}
			else {
				//moving Z-keywords to non Z-keywords
				moveKeyword(header, "ZTENSION", "XTENSION", "XTENSION", false, true);
				moveKeyword(header, "ZPCOUNT", "PCOUNT", "PCOUNT", false, true);
				moveKeyword(header, "ZGCOUNT", "GCOUNT", "GCOUNT", false, true);
			}
		}
		catch (Exception e) {

			throw new RuntimeException("NAXIS not found");
		}
	}
	
	private  void removeKeywords(List<Keyword> header, List<String> kwds) {
		Iterator<Keyword> it = header.iterator();
		while (it.hasNext()) {
			Keyword kw = it.next();
			if (kwds.contains(kw.getName()))
				it.remove();
		}
	}
	
	private  void removeIndexedKeywords(List<Keyword> header, List<String> kwdBases) {
		Iterator<Keyword> it = header.iterator();
		while (it.hasNext()) {
			Keyword kw = it.next();
			// Group 1 is greedy and keeps all but the final digit, so for a single-digit name such
			// as TTYPE3 the base is TTYPE.
			Matcher m = Pattern.compile("(.*)[\\d]+").matcher(kw.getName());
			if (m.matches() && kwdBases.contains(m.group(1))) {
				it.remove();
			}
		}
	}
	
	
	/**
	 * Replaces the card named dstKwd, at its position, with the srcKwd card renamed newName, then
	 * removes the source. If the source is missing, useDefault supplies a standard card, or delete
	 * removes the destination. If the destination is missing, nothing changes.
	 */
	private  void moveKeyword(List<Keyword> hdr, String srcKwd, String dstKwd, String newName, boolean delete, boolean useDefault) {
		Integer srcIdx = null;
		Keyword kw;
		try {
			srcIdx = kwdIndex(hdr, srcKwd);
			kw = hdr.get(srcIdx);
		}
		catch (Exception e) {
			if (useDefault) {
				kw = getDefaultKeyword(dstKwd);
				kw.setDpId(hdr.get(0).getDpId());
				kw.setDpPrefix(hdr.get(0).getDpPrefix());
				kw.setDpTime(hdr.get(0).getDpTime());
			}
			else
				kw = null;
		}
		try {
			int dstIdx = kwdIndex(hdr, dstKwd);
			if (kw == null && delete)
				hdr.remove(dstIdx);
			else if (kw != null) {
				kw.setIndex(dstIdx);
				kw.setName(newName);
				// Removing and then adding at dstIdx keeps the list size, so srcIdx still points
				// at the source card when it is removed next.
				hdr.remove(dstIdx);
				hdr.add(dstIdx, kw);
				// srcIdx is null when the card came from getDefaultKeyword and so has no place in
				// the list.
				if(srcIdx != null)
					hdr.remove((int) srcIdx);
			}
		}
		catch (Exception e) {
			logger.info("Destination keyword not found: not moving " + srcKwd + " to " + dstKwd);
		}
		
	}
		
	/**
	 * Returns the first match; a miss throws, which callers use to detect an absent card.
	 */
	private int kwdIndex(List<Keyword> header, String kwdName) throws Exception {
		for (int i = 0; i < header.size(); i++) {
			if (header.get(i).getName().equals(kwdName))
				return i;
		}
		throw new Exception("keyword not found");
	}
	
	/**
	 * Only EXTEND, PCOUNT, GCOUNT and XTENSION get contents, and any other name yields an empty
	 * Keyword. Callers set the product identity, and the two counts also carry a BigDecimal value.
	 */
	private Keyword getDefaultKeyword(String kwdName) {
		Keyword kwd = new Keyword();
		if (kwdName.equals("EXTEND")) {
			kwd.setComment("FITS Extension may be present");
			kwd.setName("EXTEND");
			kwd.setType("B");
			kwd.setValue("T");
		}
		else if (kwdName.equals("PCOUNT")) {
			kwd.setComment("number of random group parameters");
			kwd.setName("PCOUNT");
			kwd.setType("U");
			kwd.setValue("0");
			kwd.setValueNumeric(BigDecimal.valueOf(0));
		}
		else if (kwdName.equals("GCOUNT")) {
			kwd.setComment("number of random groups U");
			kwd.setName("GCOUNT");
			kwd.setType("U");
			kwd.setValue("1");
			kwd.setValueNumeric(BigDecimal.valueOf(1));
		}
		else if (kwdName.equals("XTENSION")) {
			kwd.setComment("IMAGE extension");
			kwd.setName("XTENSION");
			kwd.setType("C");
			kwd.setValue("IMAGE");
		}
		
		return kwd;
	}
}
