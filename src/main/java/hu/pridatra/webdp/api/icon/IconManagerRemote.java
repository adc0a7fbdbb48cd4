package hu.pridatra.webdp.api.icon;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.IconEntity;

import java.util.List;

/** Ikonok mentésére, változtatására, betöltésére szolgáló API távoli hívásokhoz.
 * 
 */
public interface IconManagerRemote extends CachingManager {

	/**
	 * Reloads the icon map held by the implementation. It sits on the remote interface, so it can
	 * be called from outside as well as locally, and it returns nothing, so the caller gets no
	 * result.
	 */
	void reloadMap();
	
	/** Az összes ikont felsorolja
	 * 
	 * @return ikonok listája
	 */
	List<IconEntity> getIconList();
	
	/** Megadott zip fájlt betölti ikonként
	 * 
	 * @param zipFileName
	 * 
	 * @return true ha a fájl feltöltése sikerült
	 */
	Boolean addIconZip(String zipFileName);
	
	/** Cachelt ikonok
	 * 
	 * @return ikonok listája
	 */
	List<IconEntity> getCachedList();
	
	/** Rendszer ikonok
	 * 
	 * @return ikonok listája
	 */
	List<IconEntity> getSystemIcons();
	
	/**
	 * IconEntity mentése
	 *
	 * @param icon
	 * @param context
	 * 
	 * @return
	 */
	IconEntity save(IconEntity icon, MethodExecutionContext context);
	
	/**
	 * IconEntity kikeresése a key alapján
	 *
	 * @param iconKey
	 * 
	 * @return
	 */
	IconEntity findByKey(String iconKey);
	
	/**
	 * Az ellenőrzés arról, hogy létezik-e az ikon, ami szerepel az iconKey-ben
	 *
	 * @param iconKey
	 * 
	 * @return
	 */
	boolean checkExists(String iconKey);
	
	/**
	 * Az ellenőrzés arról, hogy a fájl kiterjesztése kép kiterjesztés-e
	 *
	 * @param fileName
	 * 
	 * @return
	 */
	boolean checkImageExtension(String fileName);
	
}
