/*
 * Wraps a java.util.logging Logger, either passed in or looked up by name, and forwards handler,
 * level and message calls to it. Each message can carry a prefix, which is written before the text
 * with "> " when it is non-empty. The formatted variants run String.format first.
 */
package uk.ac.hw.utils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyLogger {
	Logger logger;
	
	public MyLogger(Logger log) {
		logger = log;
	}
	
	public MyLogger(String name)
    {
        logger = Logger.getLogger(name);
    }
	
	public void addHandler(Handler handler) throws SecurityException {
	    logger.addHandler(handler);
	}
	
	/**
	 * Removes and closes every handler, so their files are released.
	 */
	public void closeHandlers() {
	    for (Handler handler : logger.getHandlers()) {
	        logger.removeHandler(handler);
	        handler.close();
	    }
	}
	
	public void setLevel(Level newLevel) {
	    logger.setLevel(newLevel);
	}
	
	/**
	 * Level.parse accepts level names or integer strings and throws IllegalArgumentException for
	 * anything else; the current level then stays unchanged.
	 */
	public void parseLevel(String lvl) throws IllegalArgumentException {
	    Level newLevel = Level.parse(lvl);
	    logger.setLevel(newLevel);
	}
	
	public Level getLevel() {
	    return logger.getLevel();
	}
	
	public void log(Level lvl, String msg) {
	     log(lvl, "", msg);
	    
	}
	
	public void log(Level lvl, String prefix, String msg) {
	    // For prefix "net" and message "up" the record text is "net> up".
	    logger.log(lvl, ((prefix.isEmpty()) ? "" : prefix+"> ")+msg);
	    
	}
	
	public void logf(Level lvl, String format, Object... args)
	{
	    logf(lvl, "", format, args);
	}
	
	public void logf(Level lvl, String prefix, String format, Object... args)
	{
	    String msg = String.format(format, args);
	    logger.log(lvl, ((prefix.isEmpty()) ? "" : prefix+"> ")+msg);
	}
	
	public void setUseParentHandlers(boolean b) {
		logger.setUseParentHandlers(b);
		
	}

}
