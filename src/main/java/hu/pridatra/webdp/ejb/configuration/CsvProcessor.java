package hu.pridatra.webdp.ejb.configuration;

import au.com.bytecode.opencsv.CSVReader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.listcontentexport.OpenCsvUtil;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class helps to process csv files.<br>
 * The CSV should contain a header line as the first line.<br>
 * The class gets the csv files by name a given name pattern
 * or by a given name and scoped name. see also {@link CsvProcessor#getFileScopes()}.<br>
 * The subclasses are responsible for storing the entity from the CSV line. They must implement the  {@linkplain CsvProcessor#handleLine(String[]) handleLine()} method.
 */
public abstract class CsvProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(CsvProcessor.class);

	protected static final String FILESCOPE_CODE = "code";
	protected static final String FILESCOPE_MODEL = "model";
	protected static final String FILESCOPE_CONFIGURATION = "config";
    
    /**
     * Default number of file lines between entity manager flushes during run.
     */
    protected static final int FLUSH_INTERVAL = 100;
	
	/**
	 * Directory path under resource directory.
	 */
	private static final String CSV_PATH = "csv";
	private final Class<?> bean;
	protected final BusinessModuleEntity businessModuleEntity;
	
	/**
     * The current method execution context is set before start and is used in the saving
     * methods. 
     */
    protected MethodExecutionContext executionContext;

    /**
     * Line number within the current file, with the header as line 1. It is used in error logs and
     * in flush decisions.
     */
    private Integer currentLineNumber;

	/**
	 * CSV header.
	 */
	protected String[] header;

    protected CsvProcessor(Class<?> bean, BusinessModuleEntity businessModuleEntity) {
		Assert.notNull(bean);
		Assert.notNull(businessModuleEntity);

		this.bean = bean;
		this.businessModuleEntity = businessModuleEntity;
	}
	
	/**
	 * This method is getting the field values of a single CSV line,
	 * it creates a bean and saves this.  
	 */
	public abstract void handleLine(String[] nextLine);
	
    /**
     * This method indicates whether to run entity manager flush or not. Default behaviour is
     * to flush with {@link #FLUSH_INTERVAL} 
     * @param currentLineNumber
     * @param nextLine
     */
	protected boolean needFlush(Integer currentLineNumber, String[] nextLine) {
	    // The first data line is numbered 2, so by default flushes happen after file lines 100,
	    // 200 and so on. Skipped blank lines still count.
	    return currentLineNumber != null ? currentLineNumber % FLUSH_INTERVAL == 0 : false;
	}
	
    private String getFileNamePrefix() {
		// For example, reference name "wdp" with SystemPropertyEntity gives
		// "csv/wdp-systempropertyentity".
		return CSV_PATH + "/" + businessModuleEntity.getReferenceName() + "-" + bean.getSimpleName().toLowerCase();
    }

    private String[] getFileNames() {
        String fileNamePrefix = getFileNamePrefix();
        String fileNamePostFix = ".csv";
        String[] scopes = getFileScopes();
        if (scopes != null && scopes.length != 0) {
            String[] fileNames = new String[scopes.length];
    		for (int i = 0; i < scopes.length; i++) {
    		    // For example, scope "code" gives "csv/wdp-systempropertyentity-code.csv".
    		    fileNames[i] = fileNamePrefix + "-" + scopes[i] + fileNamePostFix;
    		}
    		return fileNames;
        } else {
            return new String[] {fileNamePrefix + fileNamePostFix};
        }
    }
	
	/**
	 * This method is used when there will be more CSV
	 * for an entity. In this case each file should contain
	 * a scope.
	 * Override this method and return a string array!
	 * @return
	 */
	protected String[] getFileScopes() {
	    // Null or an empty array means a single file without a scope suffix.
	    return null;
	}
	
	/**
	 * This method runs processing the csv files.
	 */
	public final void run() {
		// Files are read in scope order. A missing file is logged and skipped. An IOException ends
		// only that file.
		for (String fileName : getFileNames()) {
			try  {
                InputStream csvResource = getClass().getClassLoader().getResourceAsStream(fileName);
                if (csvResource == null) {
                    logger.info("Couldn't find csv: " + fileName);
                } else {
                    logger.info("Loading csv: " + fileName + "...");
                    // Files are read from the classpath and decoded as UTF-8.
                    CSVReader reader = OpenCsvUtil.createReader(new BufferedReader(new InputStreamReader(csvResource, "UTF-8")));
                    try {
                    header = reader.readNext();
                    // A file with no header line yields no rows.
                    if (header != null) {
                        currentLineNumber = 2;
                        String[] nextLine;
                        while ((nextLine = reader.readNext()) != null) {
                            if (nextLine.length > 0) {
                                // A line holding a single blank cell is skipped, but the line
                                // counter still advances.
                                if (nextLine.length == 1 && (nextLine[0] == null || nextLine[0].trim().length() == 0)) {
                                    // empty line
                                    currentLineNumber++;
                                    continue;
                                }
                                // Cells reading "null" in any letter case become null before
                                // handleLine sees them.
                                handleNullValues(nextLine);
                                try {
                                    handleLine(nextLine);
                                    
                                    if (needFlush(currentLineNumber, nextLine)) {
                                        EJBHelper.getInstance().getEjb(CrudManager.class).getEntityManager().flush();
                                    }
                                } catch (RuntimeException e) {
                                    logger.error("CSV read error: " + fileName + ":" + currentLineNumber);
                                    // Rethrown after logging file:line, so no further lines or
                                    // files are read.
                                    throw e;
                                }
                            }
                            currentLineNumber++;
                        }
                    }
                    } finally {
    				reader.close();
                    }
                    logger.info("Loading csv: " + fileName + " finished");
                }
			} catch (IOException e) {
				logger.error("Couldn't load CSV file: " + fileName, e);
			}
		}
	}
	/**
     * @param executionContext the executionContext to set
     */
    public void setExecutionContext(MethodExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

	private void handleNullValues(String[] line) {
		for (int i = 0; i<line.length; i++) {
			if ("null".equals(line[i].toLowerCase())) {
				line[i] = null;
			}
		}
	}
	
	/**
	 * Parses a date from a yyyy.MM.dd pattern.
	 * @param string
	 * @return
	 */
	protected Date parseDate(String string) {
		// Empty input gives null. Text not matching yyyy.MM.dd throws BaseException.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		
		if (StringUtils.isEmpty(string)) {
			return null;
		}
		
		try {
			return format.parse(string);
		} catch (ParseException e) {
			throw new BaseException(e);
		}
	}
}
