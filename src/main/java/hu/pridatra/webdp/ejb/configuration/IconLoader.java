/*
 * Stores the image files from a module's classpath folder icon/<reference name> as system icons
 * through IconManager. loadImages resolves the folder and walks it through the JBoss virtual file
 * system when the URL protocol is vfs, or as a plain directory otherwise. It passes each file to
 * loadIcon, which also accepts a name and byte source from other callers. A file with an accepted
 * extension is inserted when its name is new, and an already stored name is overwritten only when
 * the update_system_icons property is true.
 */
package hu.pridatra.webdp.ejb.configuration;

import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.jboss.vfs.VirtualFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconLoader {

	private static final String ICON_PATH = "icon";

	private static final Logger logger = LoggerFactory.getLogger(IconLoader.class);
	
	/**
	 * Read once when the class loads; Boolean.valueOf is true only for "true" in any case, so a
	 * missing or other value leaves existing icons untouched.
	 */
	private static final boolean UPDATE_ENABLED = Boolean.valueOf(ApplicationProperties.getProperty("update_system_icons", "false"));
	
	private final BusinessModuleEntity businessModuleEntity;
	
	private final MethodExecutionContext methodExecutionContext;
	
	private final IconManager iconManager;
	
	public IconLoader(BusinessModuleEntity businessModuleEntity,
			MethodExecutionContext methodExecutionContext) {
		super();
		this.businessModuleEntity = businessModuleEntity;
		this.methodExecutionContext = methodExecutionContext;
		this.iconManager = EJBHelper.getInstance().getEjb(IconManager.class);
	}
	
	/**
	 * Loads and converts all image file to IconEntity.
	 */
	public void loadImages() {
		String directoryPath = getIconDirectoryPath();
		URL url = getClass().getClassLoader().getResource(directoryPath);
		if (url != null) {
			// Under JBoss the resource URL uses vfs, which java.io.File cannot open, so each child
			// of the virtual file is mapped to its physical file.
			if (url.getProtocol().equals("vfs")) {
				try {
		            final URLConnection urlConnection = url.openConnection();
		            VirtualFile virtualFile = (VirtualFile) urlConnection.getContent();
		            for (VirtualFile file : virtualFile.getChildren()) {
		            	loadIconFromFile(file.getPhysicalFile());
		            }
				} catch (IOException iOException) {
					// A read failure here aborts the whole icon load as an unchecked exception,
					// unlike a per-icon read failure in loadIcon.
					throw new BaseException(iOException);
				}
			} else {
				// For a file: URL this is the folder path; if it is not an existing directory, an
				// error is logged and no icons load.
				File directory = new File(url.getFile());
				if (directory.exists() && directory.isDirectory()) {
					logger.info("Found icon directory: " + directoryPath);
					
		            for (File file : directory.listFiles()) {
		            	loadIconFromFile(file);
		            }
					
				} else {
					logger.error("Failed to read directory: " + directoryPath + " protocol: " + url.getProtocol());
				}
				
			}
		}
	}
	
	/**
	 * Convert and load image file. If updating system icons is enabled, it will
	 * overwrite an icon if a file with the same name already exists.
	 * @param file
	 */
	private void loadIconFromFile(File file) {
		loadIcon(file.getName(), Files.asByteSource(file));
	}

	/**
	 * Convert and load an image given by its file name and content; the icon zip upload uses it too.
	 */
	public void loadIcon(String fileName, ByteSource source) {
		// Names that fail the manager's extension check are skipped without logging.
		if (iconManager.checkImageExtension(fileName)) {
			IconEntity iconEntity = null;
			if (!iconManager.checkExists(fileName)) { //check if it not exists
				logger.info("Loading icon image: " + fileName);
				iconEntity = new IconEntity();
			} else if(UPDATE_ENABLED) { //update the existing icon if enabled
				logger.info("Updating icon image: " + fileName);
				iconEntity = iconManager.findByKey(fileName);
			}
			// iconEntity stays null when the name exists and updates are off, so nothing is saved.
			if (iconEntity != null) {
				iconEntity.setSystemIcon(true);
				iconEntity.setIconKey(fileName);
				iconEntity.setState(DefaultStateMachine.Status.CREATED.name());
				try {
				    // On a read failure the method returns before save, so neither a new nor an
				    // updated icon is stored for that file.
				    iconEntity.setIconBytes(source.read());
                } catch (IOException e) {
                    logger.error("Failed to load icon", e);
                    return;
                }
				iconManager.save(iconEntity, methodExecutionContext);
			}
		}
	}
	
	private String getIconDirectoryPath() {
		return ICON_PATH + "/" + businessModuleEntity.getReferenceName();
	}
}
