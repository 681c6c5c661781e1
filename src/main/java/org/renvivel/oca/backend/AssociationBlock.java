package org.renvivel.oca.backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedValueException;

/**
 * Represents the metadata of a generic Association Block (AB).
 * A Block 'b' is characterized by a list of input files 
 * and a list of output products. It can be set while building
 * the AB using appropriate setters, otherwise they can be
 * automatically computed - see getters.
 * An AB can be visited by an {@link ABVisitor}.
 * Each AB is composed by a group of selection blocks.
 */
public class AssociationBlock 
{
	/**
	 * A null instrument means it is read from the exemplar on each call.
	 */
	private String instrument = null;
	private OCAFile[] inputFiles = new OCAFile[0];
	private OCAFile[] associatedFiles = new OCAFile[0];
	private Vector<SelectionBlock> selectionBlocks = new Vector<SelectionBlock>();
	private OCAFile[] productFiles = new OCAFile[0];
	private String recipe;
	private Vector recipeParams = new Vector();
	private String action;
	private String groupEvent;
	private String groupEventExt;
	private String[] matchKeywords = new String[0];
	/**
	 * Null means not yet computed; getModifiedMjdObs and getExemplar fill these lazily and cache
	 * them.
	 */
	private BigDecimal modifiedMjdObs = null;
	private OCAFile exemplar = null;
	private boolean isValid = true;
	private String abName;
    static Logger logger = Logger.getLogger(AssociationBlock.class);
    private String productDir = "/default/product/dir"; 
    private int minRequestedfiles = 1;
    private List<String> messages = new ArrayList<String>();
    
	
    /**
     * Sets the validity flag of this association block to flag.
     * @param flag valid or not valid
     */
    public void setValid(boolean flag) {
		isValid = flag;
	}
    
    /**
     * @return true if this AB has been flagged as valid.
     */
    public boolean isValid() {
		return isValid;
	}
	
    /**
     * @return the action associated to this AB.
     */
	public String getAction() {
		return action;
	}
	
	/**
	 *  Sets the action associated to this AB. 
	 * @param actionVal the action
	 */
	public void setAction(String actionVal) {
		action = actionVal;
	}
	
	/**
	 * @return all the files which are associated to this AB
	 */
	public OCAFile[] getAssociatedFiles() {
		        
        return associatedFiles;
	}
	
	/**
	 * Sets the files which are associated to this AB. 
	 * @param aFiles the files which are part of this AB
	 */
	public void setAssociatedFiles(OCAFile[] aFiles) {
		associatedFiles = aFiles;
	}
	
	/**
	 * Adds an extension to the associated file set.
	 * 
	 * @param aFiles the extension to be added.
	 */
	public void addAssociatedFiles(OCAFile[] aFiles) {
		int prevLen = associatedFiles.length;
        // When empty, the given array itself is stored, not a copy.
        if (prevLen == 0) setAssociatedFiles(aFiles);
        else {
        	 // extends associated files array
            OCAFile[] aFilesNew = new OCAFile[prevLen+aFiles.length];
            for (int i=0; i< associatedFiles.length; i++) {
            	aFilesNew[ i ] = associatedFiles[i];
            }
            for (int i=0; i<aFiles.length; i++) {
            	aFilesNew[ i+prevLen ] = aFiles[i];
            }
            associatedFiles =  aFilesNew;
        }
	}
	
	/** 
	 * Adds a selection block to this Association Block.
	 * 
	 * @param selectionBlock to be added.
	 */
	public void addSelectionBlock(SelectionBlock selectionBlock) {
	    if (selectionBlock == null) {
	    	throw new IllegalArgumentException("selectionBlock must not be null");
	    }
		selectionBlocks.add(selectionBlock);
	}

	
	/**
	 * @return the input files set of this AB.
	 */
	public OCAFile[] getInputFiles() {
		
		return inputFiles;
	}
	
	
	/**
	 * Sets the input files set of this AB.
	 * 
	 * @param iFiles the input files.
	 */
	public void setInputFiles(OCAFile[] iFiles) {
		inputFiles = iFiles;
	}
	
	/**
	 * @return the product files set of this AB.
	 */
	public OCAFile[] getProductFiles() {
		
		return productFiles;
	}
	
	/**
	 * Sets an user defined name to this AB.
	 * 
	 * @param aName the AB name
	 */
	public void setABName(String aName)
	{
	    abName  = aName;
	}
	
	/**
	 * @return the AB name.
	 */
	public String getABName() {
	    // A name given with setABName is used as it is.
	    if (abName != null) return abName;
	    String tmpName;
	    try {
	        // Any failure, e.g. no input files, falls back to the current time in milliseconds.
	        tmpName = getExemplar().getDpId();
	    } catch(Exception e1) {
	        tmpName = (new Long(Calendar.getInstance().getTimeInMillis())).toString();
	        logger.error("Can't use exemplar dp_id to build AB name." +
			                " Using timestamp : " + tmpName);
	    }
        // For example dp_id X with extension B gives X_B; a null extension gives X.
        String abExt = getGroupEventExt();
        if (abExt == null) abExt = ""; 
        else abExt = "_" + abExt;
        // Otherwise the name is recomputed on every call.
	    return tmpName + abExt;
	}
	
	
	/**
	 * Sets the resulting product files set of this AB.
	 * 
	 * @param pFiles the product files.
	 */
	public void setProductFiles(OCAFile[] pFiles) {
		productFiles = pFiles;

		// This local name hides the field; every product gets the same AB.NAME, the AB name plus
		// ".ab".
		String abName = getABName() + ".ab";
		// DFO_DATE is read as a JVM system property.
		String dfoDate = System.getProperty("DFO_DATE");
		for(int i = 0; i < productFiles.length; i++) {
			productFiles[i].addMetaCard("AB.NAME", abName);

			// the DATE card is added only when DFO_DATE is set
			if(dfoDate != null) {
				productFiles[i].addMetaCard("DATE", dfoDate);
			}
		}
	}
	
	/**
	 * @return the DRS recipe associated to this AB.
	 */
	public String getRecipe() {
		return recipe;
	}
	
	/**
	 * Sets the DRS recipe for this AB.
	 * 
	 * @param recipeVal the recipe.
	 */
	public void setRecipe(String recipeVal) {
		this.recipe = recipeVal;
	}
	
	
	/**
	 * @return the DRS recipe parameters.
	 */
	public String[] getRecipeParams() {
		
		// toArray into String[] throws ArrayStoreException if the Vector holds anything other than
		// Strings.
		return (String[]) this.recipeParams.toArray(new String[0]);
	}
	
	/**
	 * Sets the DRS recipe parameters.
	 * 
	 * @param params the parameters.
	 */
	public void setRecipeParams(Vector params) {
		this.recipeParams = params;
	}
	
	/**
	 * Returns an 'Exemplar' OCA File for this AB.
	 * If the latter has not been set, than it is automatically
	 * computed and stored.
	 * 
	 * @return an Exemplar {@link OCAFile}
	 */
	public OCAFile getExemplar(){
	
		if (exemplar != null) return exemplar;

		// the Exemplar is the input file having the 
		// earliest MJD-OBS among the others
		int i = 0;
		// First pass: pick the first file whose MJD-OBS can be read, as a starting point for the
		// comparison below.
		while (i < inputFiles.length) {
		    try {
		        inputFiles[i].getMjdObs();
		    } catch (Exception e) {
		        i++;
		        continue;
		    }
		    exemplar = inputFiles[i];
		    break;
		}
		
		if (exemplar == null){
		    logger.error("None of the input files has a valid MJD-OBS. Invalid AB.");
		    // Throws ArrayIndexOutOfBoundsException when there are no input files at all;
		    // otherwise the first file is used and the AB is marked invalid.
		    exemplar = inputFiles[0];
		    setValid(false);
		    return exemplar;
		}
		
		// gets the earliest input file
		for (int k=0; k < inputFiles.length; k++){
			try {
			    // Strict comparison, so on equal MJD-OBS the earlier file in the array wins; files
			    // whose MJD-OBS fails are only logged.
			    if (inputFiles[k].getMjdObs().
				   compareTo(exemplar.getMjdObs()) < 0)
				exemplar = inputFiles[k];
			} catch (Exception e) {
			    try {
			        logger.info(inputFiles[k].getFilename()  
							+ ". Can't compare MJD-OBS with exemplar.");
			    } catch (Exception e1) {
			    }
			}
		}
		return exemplar;
	}
	
	
	/**
	 * Sets the Exemplar keyword for this AB.
	 * 
	 * @param exemplarVal an OCAFile
	 */
	protected void setExemplar(OCAFile exemplarVal){
		exemplar=exemplarVal;
	}
	
	/**	
	 * @return the instrument, taken from the Exemplar if not set
	 */
	public String getInstrument() 
		throws KeywordNotFoundException, UndefinedValueException 
	{
		
		if (instrument != null) {
			return instrument;
		} 
		
		// Not cached: read from the exemplar on every call.
		return getExemplar().getInstrument();
	}

	/**
	 * @param instrumentVal the new instrument
	 */
	public void setInstrument(String instrumentVal) {
		if (instrumentVal == null) {
			throw new IllegalArgumentException("null instrument");
		}
		instrument = instrumentVal;
	}
	
	
	/**
	 * Calls {@link ABVisitor#visit(AssociationBlock)}.
	 * 
	 * @param visitor the ABVisitor
	 * @throws ABVisitorException generic AB visitor error
	 */
	public void accept(ABVisitor visitor) throws ABVisitorException {
		visitor.visit(this);
	}
	
	/**
	 * @return a string representing this AB
	 */
	public String toString() {
		
		StringBuffer out = new StringBuffer();
		
		out.append( 
					(this.isValid?"GOOD":"BAD") + " AB\n");
		out.append("recipe : " + this.recipe);
		out.append("\n");
		out.append("input files {\n");
		for(int i=0; i< inputFiles.length; i++) {
			try {
				out.append(inputFiles[i].getFilename() + "\t");	
			} catch (Exception e) {
			}
			try {
				out.append(inputFiles[i].getDoClass());
			}catch (Exception e) {
				e.printStackTrace();
			}
			out.append("\n");
		}
		out.append("}\n");
		
		out.append("associated files {\n");
		for(int i=0; i< associatedFiles.length; i++) {
			try {
				out.append(associatedFiles[i].getFilename() + "\t");
			}catch(Exception e){
				e.printStackTrace();
			}
			try {
				out.append(associatedFiles[i].getAlias() + "\t");
			}catch(Exception e){
				e.printStackTrace();
			}
			out.append(associatedFiles[i].isVirtual()?"VIRTUAL":"REAL");
			out.append("\n");
		}
		out.append("}\n");
		out.append("product files {\n");
		for (int i=0; i < productFiles.length; i++) {
			try {
				out.append(productFiles[i].getFilename() + "\t");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				out.append(productFiles[i].getProCatg());
			} catch (Exception e) {
				e.printStackTrace();
			}
			out.append("\n");
		}
		out.append("}\n");
		return out.toString();
	}
	
	/**
	 * Sets the <code>matchKeywords</code> for this AB.
	 * 
	 * @param mKeywords an array containing keywords names
	 */
	public void setMatchKeywords(String[] mKeywords) {
		if (mKeywords == null) {
			throw new IllegalArgumentException("null match keywords");
		}
		matchKeywords = mKeywords;
		return;
	}
	
	/**
	 * @return array containing the <code>matchKeywords</code> of this AB.
	 */
	public String[] getMatchKeywords() {
		return matchKeywords;
	}
	
	/**
	 * Sets the modified MJD-OBS for this AB.
	 * 
	 * @param modifiedMjdObsVal the modified MJD.
	 */
	protected void setModifiedMjdObs(BigDecimal modifiedMjdObsVal) {
	    modifiedMjdObs = modifiedMjdObsVal;
	}
	
	/**
	 * Returns the Modified MJD-OBS for this AB. If the 
	 * latter has not been set, it is automatically computed.
	 *
	 *	@return the modified MJD-OBS for this AB.
	 */
	public BigDecimal getModifiedMjdObs() 
	throws NumberFormatException, KeywordNotFoundException,
	UndefinedValueException {
	    if (modifiedMjdObs != null) return modifiedMjdObs;

		// Start time plus half the total exposure in days. Example: MJD-OBS 55000.0 and two files
		// of 600 s give 1200/86400/2 = 0.006944, so 55000.006944.
		double mjdStart = getExemplar().getMjdObs().doubleValue();

	    // total exposure time
	    double totExptime = 0;
	    for (int i=0; i < inputFiles.length; i++) {
	           double exptime = 0;
	           try {
	              exptime = 
	                  (new Float(
	                        inputFiles[i].getKeywordValue(
			                "EXPTIME"))).doubleValue();
	           } catch(Exception e) {
			      // An unreadable EXPTIME counts as 0 seconds, so the midpoint is computed from
			      // the remaining files.
			      logger.warn("Can't use EXPTIME of file " +
                          inputFiles[i].getMetaCards().get("FILENAME")
                          + " to compute MODIFIED MJD-OBS");
		       }
	           totExptime += exptime;
	    }
	    // BigDecimal(double) keeps the full binary expansion of the double, not a rounded decimal.
	    modifiedMjdObs = new BigDecimal(mjdStart + totExptime/86400/2);
	    return modifiedMjdObs;		
	}
	
	/**
	 * Sets the product directory path for this AB.
	 * 
	 * @param dir path name
	 */
	public void setProductDir(String dir){
		if (dir == null) {
			throw new IllegalArgumentException("null product dir");
		}
		productDir = dir;
		return;
	}
	
	/**
	 * Gets the product directory path for this AB.
	 * 
	 * @return path name
	 */
	public String getProductDir(){
		return productDir;
	}
	
	/**
	 * Sets the group event for this AB.
	 * 
	 * @param event the group event
	 */
	public void setGroupEvent(String event) {
		groupEvent = event;
    }
	
	/**
	 * @return string containing set's group event
	 */
	public String getGroupEvent() {
		return groupEvent;
	}	
	
	/**
	 * Sets the group event extension for this AB.
	 * 
	 * @param ext the group event extension
	 */
	public void setGroupEventExt(String ext) {
		groupEventExt =ext;
	}
	
	/**
	 * @return string containing set's group event extension
	 */
	public String getGroupEventExt() {
		return groupEventExt;
	}
	
	/**
	 * Gets all the association types related to this AB.
	 * 
	 * @return a string array containing the association types
	 */
	public String[] getAssociationTypes(){
		// Types come out in the order the selection blocks were added.
		String[] types = new String[selectionBlocks.size()];
		for(int i=0; i< selectionBlocks.size(); i++){
		   types[i] = 
		       selectionBlocks.elementAt(i).getAlias();
		}
		return types;
	}
	
	/**
	 * Returns the Selection Block of a given type.
	 * 
	 * @param type a string containing the association type (i.e : ARC, FLAT, DARK,...)
	 * @return the matching selection block, or an empty one if none matches
	 */
	public SelectionBlock getSelectionBlockForType(String type) {
		if (type == null) {
	    	throw new IllegalArgumentException("type must not be null");
	    }
	    for(int i=0; i< selectionBlocks.size(); i++) {
			if (selectionBlocks.elementAt(i)
					.getAlias().equals(type)) {
				return selectionBlocks.elementAt(i);
			}
		}
	    logger.error("No selection block found for type " + type);
		// An unknown type gives an empty block with zero counts instead of null, so callers need
		// no null check.
		return new SelectionBlock(type, 0, 0, new OCAFile[0]);
	}
	
	/**
	 * Gets the files which are associated to this AB for
	 * a given type.
	 * 
	 * @param type the association type
	 *  @return an OCAFile array.
	 */
	public OCAFile[] getAssociatedFilesForType(String type) {
	    if (type == null) {
	    	throw new IllegalArgumentException("type must not be null");
	    }
		for(int i=0; i< selectionBlocks.size(); i++){
			if (selectionBlocks.elementAt(i)
					.getAlias().equals(type)) {
				return 
				   selectionBlocks.elementAt(i).getSelectedFiles();
			}
		}
		logger.error("No associations found for type " + type);
		// An unknown type gives an empty array instead of null.
		return new OCAFile[0];
	}	
	
	/**
	 * @return the selection blocks for this AB.
	 */
	public Vector<SelectionBlock> getSelectionBlocks() {
		// Returns the stored Vector itself, so changes to it change this AB.
		return selectionBlocks;
	}
	
	/**
	 * Sets the selection blocks for this AB.
	 * 
	 * @param selections a Vector containing the selection blocks.
	 */
	public void setSelectionBlocks(Vector<SelectionBlock> selections){
		selectionBlocks = selections;
	}
	
	/**
	 * Sets the minimum number of files required
	 * to build this AB.
	 * 
	 * @param nr minimum number of files required for create this AB
	 */
	public void setMinRequestedFiles(int nr){
		minRequestedfiles = nr;
	}
	
	/**
	 * Returns the minimum number of files required
	 * to build this AB.
	 * 
	 * @return integer value
	 */
	public int getMinRequestedFiles(){
		return minRequestedfiles;
	}

    /**
	 * @return the messages
	 */
	public List<String> getMessages() {
		return messages;
	}

	/**
	 * @param messages the messages to set
	 */
	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
	
    
}
