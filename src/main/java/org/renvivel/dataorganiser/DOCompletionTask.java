/*
 * Finishes each data-organisation message in a processing stream by tidying the file links that
 * message used. The constructor reads the mode flag, the erase flag and the two directories from
 * the configuration once. canProcessMessage lets through only DOMessage instances, which process
 * relies on when it casts each list element. In online mode, process deletes each file's link from
 * the processing directory or moves it to the processed directory, except for single-file template
 * elements, whose links stay. In daytime mode it touches no files, accepts only daytime messages
 * and stops with an AssertionError on any other type.
 */
package org.renvivel.dataorganiser;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.util.filesystem.FileSystemOperations;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;

public class DOCompletionTask extends ProcessingTask
{
    final static Logger    logger       = Logger.getLogger( DOCompletionTask.class );
    private final static String classLogName   = "DOCompletionTask";

    private final DOConfiguration configuration;
    private final boolean         daytimeMode;
    private final boolean         eraseProcessedFiles;
    private final String          processedDir;
    private final String          processingDir;
    
    DOCompletionTask( final DOConfiguration configuration ) throws NullPointerException
    {
        super( classLogName, 1, 0L );
        String methodLogName = classLogName + "::DOCompletionTask()";
        logger.trace( methodLogName );
        // The null check comes before any configuration read, so a missing configuration is logged
        // as fatal with a named message rather than failing inside getBoolean.
        if ( configuration == null )
        {
            final String message = methodLogName + " - configuration must not be null.";
            logger.fatal( message );
            throw new NullPointerException( message );
        }
        this.configuration      = configuration;
        daytimeMode             = configuration.getBoolean( "do.daytime.mode" );
        eraseProcessedFiles     = configuration.getBoolean( "do.erase.processed.files" );
        // Both directories hang off the same raw root, joined with the platform separator; for
        // example, raw directory "/data/raw" and subdirectory "processed" give
        // "/data/raw/processed".
        processedDir            = configuration.getString( "do.raw.directory" ) + File.separator +
                configuration.getString( "do.processed.subdirectory" );
        processingDir           = configuration.getString( "do.raw.directory" ) + File.separator + 
                configuration.getString("do.processing.subdirectory");
    }

    @Override
    protected boolean canProcessMessage( final Message message )
    {
        final String methodLogName = classLogName + "::canProcessMessage()";
        logger.trace( methodLogName );
        
        // Accepting only DOMessage here is what keeps the unchecked cast in process from throwing
        // ClassCastException.
        if ( message instanceof DOMessage )
        {
            logger.debug( methodLogName + " - accepted message [" + 
                                          ((DOMessage)message).getMessageIDString() + "]." );
            return true;
        }
        logger.debug( methodLogName + " - rejected message [" + message.getMessageTypeString() + "]." );
        return false;
    }

    @Override
    protected void process( final List<Message> msgList )
    {
        final String methodLogName = classLogName + "::process()";
        logger.trace( methodLogName );
        
        String logMessage = null;
        
        final Iterator<Message> msgIterator    = msgList.iterator();
        DOMessage               message        = null;
        Iterator<OCAFile>       fileIterator   = null;
        OCAFile                 ocaFile        = null;
        File                    linkPath       = null;
        while( msgIterator.hasNext() )
        {
            message = (DOMessage)msgIterator.next();
            // The mode is fixed at construction, so every message in a run takes the same branch,
            // and each branch rejects the other branch's message types.
            if ( ! daytimeMode )
            {
                switch ( message.getMessageType() )
                {
                    case DOMessage.DO_MSG_SINGLE_FILE :
                        // template elements stay pending: links are left in place
                        if ( message.isTemplateElement() )
                        {
                            // Only the first file of the set feeds the log line; its OLAS-ID,
                            // DO.TEMPLATES and TPL.START values identify the pending template.
                            ocaFile = message.fileSet.first();
                            logger.info( methodLogName + " - data organisation complete for " + 
                                         message.getMessageIDString() + " (template(s) [" + 
                                         OCAFileWrappers.getValueString( ocaFile, "OLAS-ID" ) + 
                                         "][" + "DO.TEMPLATES" + ": " + 
                                         OCAFileWrappers.getValueString( ocaFile, "DO.TEMPLATES" ) +
                                         "][" + "TPL.START" + ": " + 
                                         OCAFileWrappers.getValueString( ocaFile, "TPL.START" ) +
                                         "] pending)." );
                            // continue skips both the link cleanup and the final completion log,
                            // so the links of a pending template element stay in the processing
                            // directory.
                            continue;
                        }
                        break;
                    case DOMessage.DO_MSG_TEMPLATE :
                        // Template messages fall out of the switch into the link cleanup below,
                        // together with single files that are not template elements.
                        break;
                    case DOMessage.DO_MSG_DAYTIME :
                        logMessage = methodLogName + " - message type " + message.getMessageTypeString() + 
                                     " received in online/daemon mode.";
                        logger.fatal( logMessage );
                        // AssertionError is an Error, not an Exception, so handlers that catch
                        // Exception do not swallow it; it also ends the loop, leaving the
                        // remaining messages in the list unhandled.
                        throw new AssertionError( logMessage );
                    case DOMessage.DO_MSG_CALIBRATION_FILE_EXPIRY :
                        logMessage = methodLogName + " - message type " + message.getMessageTypeString() + 
                                     " should never be visible at this point.";
                        logger.fatal( logMessage );
                        throw new AssertionError( logMessage );
                    default :
                        logMessage = methodLogName + " - unknown message type " + message.getMessageTypeString() + 
                                     " received.";
                        logger.fatal( logMessage );
                        throw new AssertionError( logMessage );
                }
                
                // Each file in the message's set maps to one link in the processing directory,
                // named by the leaf of that file's LINKNAME value.
                fileIterator   = message.fileSet.iterator();
                while( fileIterator.hasNext() )
                {
                    linkPath = new File( processingDir, 
                                         OCAFileWrappers.getLeafFilename( fileIterator.next(), 
                                                                          "LINKNAME" ) );
                    // A link that no longer exists is skipped without a log entry. A failed delete
                    // or move is only logged, so the loop goes on with the remaining files and the
                    // message is still reported as complete.
                    if ( FileSystemOperations.exists( linkPath ) )
                        if ( eraseProcessedFiles )
                        {
                            if ( ! FileSystemOperations.delete( linkPath ) )
                                logger.error( methodLogName + " - could not delete link [" + linkPath + "]." );
                        }
                        else
                        {
                            // The erase flag chooses the outcome for all links: deletion, or a
                            // move that keeps the link in the processed directory.
                            if ( ! FileSystemOperations.moveToDir( linkPath, new File( processedDir ) ) )
                                logger.error( methodLogName + " - could not move link [" + linkPath + 
                                              "] to processed file directory[" + processedDir + "]." );
                        }
                }
            }
            else
            {
                switch ( message.getMessageType() )
                {
                    case DOMessage.DO_MSG_SINGLE_FILE :
                    case DOMessage.DO_MSG_TEMPLATE :
                    case DOMessage.DO_MSG_CALIBRATION_FILE_EXPIRY :
                        logMessage = methodLogName + " - message type " + message.getMessageTypeString() + 
                                     " received in offline/daytime mode.";
                        logger.fatal( logMessage );
                        throw new AssertionError( logMessage );
                    // Daytime messages need no file handling here; they only reach the completion
                    // log below.
                    case DOMessage.DO_MSG_DAYTIME :
                        break;
                    default :
                        logMessage = methodLogName + " - unknown message type " + message.getMessageTypeString() + 
                                " received.";
                        logger.fatal( logMessage );
                        throw new AssertionError( logMessage );
                }
            }
            
            // Reached for every message that neither took the template-element continue nor threw.
            logger.info( methodLogName + " - data organisation complete for " + 
                         message.getMessageIDString() + "." );
        }
    }
}
