/*
 * Stateless bean that exposes AbstractBatchManagerBean's behaviour through the local BatchManager
 * and remote BatchManagerRemote interfaces, adding no members.
 */
package hu.pridatra.webdp.ejb.batch;

import hu.pridatra.webdp.api.batch.BatchManager;
import hu.pridatra.webdp.api.batch.BatchManagerRemote;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local({ BatchManager.class })
@Remote({ BatchManagerRemote.class })
public class BatchManagerBean
		extends
		AbstractBatchManagerBean
		implements
		BatchManager{


	
}
