/*
 * Stores each package's keywords as a plain text file named by its dp id under a base directory,
 * with one Keyword.toString row per line. findDpId treats the file's existence as proof the
 * package was already stored. The list insert uses that check to skip a package it has already
 * written.
 */
package org.renvivel.extractkeywords.dal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.util.dal.DAOException;

public class KeywordsDAOFile implements KeywordsDAO {
	
	static final Logger logger = Logger.getLogger(KeywordsDAOFile.class);
	private String d_baseDir;
	
	public KeywordsDAOFile(String baseDir) {
		d_baseDir = baseDir;
	}
	
	
	@Override
	public boolean findDpId(String dpId) throws DAOException {
		File kwFile = new File(d_baseDir+System.getProperty("file.separator")+
				dpId);
		return kwFile.exists();
	}

	
	public void insert(Keyword keyword) throws DAOException {
		throw new DAOException("KeywordsDAOFile::insert(Keyword keyword) not implemented");
		
	}

	
	@Override
	public void insert(List<Keyword> keywords) throws DAOException {
		if (keywords.size() == 0) {
			return;
		}
		String dpId = keywords.get(0).getDpId();
		if (findDpId(dpId)) {
			logger.info(dpId + " has already been processed");
			return;
		}
		// The file name comes from the first keyword's id, so every keyword in the list is written
		// there whatever its own id.
		File kwFile = new File(d_baseDir+System.getProperty("file.separator")+
				keywords.get(0).getDpId());
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(kwFile))) {
			for (Keyword kw : keywords) {
				bw.write(kw.toString()+"\n");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new DAOException(e.getMessage());
		}
		
		
	}

}
