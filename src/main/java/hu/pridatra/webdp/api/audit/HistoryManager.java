package hu.pridatra.webdp.api.audit;

import javax.ejb.Local;

/**
 * Provides methods for the history mechanism. 
 */
@Local
public interface HistoryManager extends HistoryManagerRemote {
	
}
