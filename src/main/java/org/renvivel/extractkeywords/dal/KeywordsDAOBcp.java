/*
 * Bulk-loads keywords by writing them as tab-separated rows to a temporary file and running an
 * external command on that file. The constructor fills the $TABLE, $SRV, $USER and $PASSWORD
 * placeholders once and keeps a masked copy for logs. Each list insert then puts the temporary
 * file path in place of $FILE, runs the command and deletes the file afterwards. findDpId always
 * answers false, so no duplicate check happens before loading.
 */
package org.renvivel.extractkeywords.dal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.renvivel.util.dal.DAOException;
import org.renvivel.util.misc.SystemCommand;

@Deprecated
public class KeywordsDAOBcp implements KeywordsDAO {
	
	static final Logger logger = Logger.getLogger(KeywordsDAOSyb.class);
	private File d_tempDir;
	private String d_cmdLine;
	// Command line with the password masked, used for logging only
	private String d_logCmdLine;
	
	public KeywordsDAOBcp(String commandline, String dbAlias, String dbUser, 
			String dbPassword, String dbTable, String tempDirname) {
		d_tempDir = new File(tempDirname);
		d_cmdLine = commandline;
		// The values are put in literally, so a '$' or '\' in them is kept as it is.
		d_cmdLine = d_cmdLine.replace("$TABLE", dbTable);
		d_cmdLine = d_cmdLine.replace("$SRV", dbAlias);
		d_cmdLine = d_cmdLine.replace("$USER", dbUser);
		// The masked copy is taken before the password goes in; swapping these two lines would log
		// the real password.
		d_logCmdLine = d_cmdLine.replace("$PASSWORD", "****");
		d_cmdLine = d_cmdLine.replace("$PASSWORD", dbPassword);
	}
	
	
	@Override
	public boolean findDpId(String dpId) throws DAOException {
		return false;
	}

	
	public void insert(Keyword keyword) throws DAOException {
		throw new DAOException("KeywordsDAOBcp::insert(Keyword) not implemented");

	}

	
	@Override
	public void insert(List<Keyword> keywords) throws DAOException {
		if (keywords.size() == 0) {
			return;
		}
		try {
			File kwFile = File.createTempFile("headeringest", "bcp", d_tempDir);
			try {
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(kwFile))) {
					// Each row is Keyword.toString plus a newline, so the command's column layout
					// has to match that column order.
					for (Keyword kw : keywords) {
						bw.write(kw.toString()+"\n");
					}
				}
				SystemCommand bcp = new SystemCommand();
				String cmd = d_cmdLine.replace("$FILE", 
					kwFile.getAbsolutePath());
				bcp.setCommandLine(cmd);
				logger.debug("Going to execute '"+d_logCmdLine.replace("$FILE", 
						kwFile.getAbsolutePath())+"'");
				// We use this hack to get rid of primary violation exception
				// coming form Sybase bcp
				if (bcp.execute() != 0) {
					String out = bcp.getStandardOutputString();
					String err = bcp.getStandardErrorString();
					String errMess = "stdout = ["+out+"]\nstderr = ["+err+"]";
					logger.debug(errMess);
					// A nonzero exit whose stdout holds this duplicate-key message is only logged
					// as a warning, so the call succeeds even though rows may have been skipped.
					// Any other failure raises DAOException carrying both outputs.
					if (out.contains("Msg 2601, Level 14, State 1")) {
						logger.warn("KeywordsDAOBcp::insert(List<Keyword>): " +
								"one or more rows already present");
					} else {
						throw new DAOException(errMess);
					}
				}
			} catch (IllegalStateException e) {
				throw new DAOException(e.getMessage());
			} catch (InterruptedException e) {
				throw new DAOException(e.getMessage());
			} catch (TimeoutException e) {
				throw new DAOException(e.getMessage());
			} finally {
				// Runs after success and after each caught failure, so deleting the temporary file
				// is always attempted before the call ends.
				kwFile.delete();
			}
		} catch (IOException e) {
			throw new DAOException(e.getMessage());
		} 
	}

}
