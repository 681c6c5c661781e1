package org.renvivel.extractkeywords.dal;

import java.util.List;

import org.renvivel.util.dal.DAOException;

/**
 * This is the interface to be implemented by objects handling the database 
 * interaction for saving keywords belonging to a datapackage. For each 
 * supported keyword store only a class implementing this interface must be 
 * added in the future
 *
 */
public interface KeywordsDAO {
	
	/**
	 * This method saves the keywords of a datapackage into the choosed data
	 * store. The DAOException is an abstraction of all the possible errors 		
	 * during the save process. It is not supposed to capture n successes 
	 * out of m for data seeding. Each keywords in the list must have the same
	 * dp_id and version
	 * @param keywords
	 * @throws DAOException
	 */
	public void insert(List<Keyword> keywords) throws DAOException;
	
	/**
	 * This method check if the keywords of a datapackage are already in the
	 * choosed data store
	 * @param dpId
	 * @throws DAOException
	 */
	public boolean findDpId(String dpId) throws DAOException;
	
	

}
