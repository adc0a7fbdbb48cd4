/*
 * Provides batch manager EJBs with JPQL lookups and saves through the inherited persistence
 * helpers, and runs two database stored procedures through Hibernate's JDBC Work callback. It also
 * computes working-day dates with the holiday manager, reads and writes the application system
 * date kept as a system property, and counts per-item failures against an abort threshold. Stored
 * procedure failures are first recorded in the batch execution log. The failure counter lives on
 * the bean instance, and processing flags live on the entities themselves.
 */
package hu.pridatra.webdp.ejb.batch;

import hu.pridatra.webdp.api.batch.BatchExecutionLogManager;
import hu.pridatra.webdp.api.batch.BatchExecutionLogManagerRemote.BatchJobExitCode;
import hu.pridatra.webdp.api.batch.BatchItemsProcessingLogManager;
import hu.pridatra.webdp.api.batch.BatchItemsProcessingLogUtil;
import hu.pridatra.webdp.api.batch.BatchManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.eod.EODUtil;
import hu.pridatra.webdp.api.holiday.HolidayManager;
import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.batch.logging.DbLogProcessor;
import hu.pridatra.webdp.ejb.core.CommonAbstractManager;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.batch.BatchItemsProcessingLog;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Table;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.EntityType;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.hibernate.proxy.HibernateProxy;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBatchManagerBean extends CommonAbstractManager implements BatchManager {

    protected static final String SEQUENCE_STEPPER = ApplicationProperties.getProperty("sequence_stepper");

    public static final String COMMON_PACKAGE_NAME = ApplicationProperties.getPrefixedProperty("batch", "common_package_name");

    private static final String CLEAR_ALL_PROCESSING_FLAGS_PROC = "clear_all_processing_flags";
    private static final String CS_UTL_DDL_PACKAGE_NAME = "cs_utl_ddl";
    private static final String TRUNCATE_TABLE_PROC_NAME = "truncate_table";
    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractBatchManagerBean.class);
    /**
     * Runs as the system user and is used for the saves and property updates this bean issues.
     */
    MethodExecutionContext methodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);

    @EJB
    protected BatchExecutionLogManager batchExecutionLogManager;

    @EJB
    protected BatchItemsProcessingLogManager batchItemsProcessingLogManager;

    @EJB
    private HolidayManager holidayManager;

    @EJB
    protected SystemPropertyManager systemPropertyManager;

    @EJB
    protected UniversalLanguageManager universalLanguageManager;

	/**
	 * Counts failed items for handleError; nothing in this class resets it, so it grows across
	 * calls on the same instance.
	 */
	private int failedItemCount;

    public MethodExecutionContext getMethodExecutionContext() {
        return methodExecutionContext;
    }

    // TODO remove! use CrudManager methods!
    public <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz, Date businessDataFrom,
            Date businessDataTo) {
        return runJPQLQuery(
        		String.format("select x from %s x where x.lastTime between ? and ? ", clazz.getName()),
        		clazz,
        		new Object[] { businessDataFrom, businessDataTo });
    }

    // TODO remove! use CrudManager methods!
    public <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz) {
        return runJPQLQuery(
        		String.format("select x from %s x ", clazz.getName()),
        		clazz,
        		new Object[] {});
    }

    // TODO remove! use CrudManager methods!
    public <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz,String  state) {
        return runJPQLQuery(
        		String.format("select x from %s x where x.state = ?", clazz.getName()),
        		clazz,
        		new Object[] { state}); 
    }

    // TODO remove! use CrudManager methods!
	public <T extends AuditedEntity<?>> List<T> findAllNotDeleted(Class<T> clazz) {
        // Entities whose deleted flag is null count as not deleted.
        return runJPQLQuery(String.format("FROM %s WHERE deleted is null OR deleted=false", clazz.getName()), clazz, new Object[]{});
	}

	public <E extends AuditedEntity<?>> E saveEntity(E entity, MethodExecutionContext executionContext) {
		return save(entity, executionContext);
	}

	
    public <E extends AuditedEntity<?>> E getEntityByClassAndCluId(E entity, Object cluid) {
        // The runtime class of the given entity selects the query target; the entity's own state
        // is not used.
        return getEntityByClassAndCluId((Class<E>)entity.getClass(), cluid);
	}

    public <E extends AuditedEntity<?>> E getEntityByClassAndCluId(Class<E> entityClass, Object cluid) {
        // The JPQL uses the simple class name as the entity name and matches on customerID.
        return runJPQLQueryWithSingleResult("SELECT entity FROM " + entityClass.getSimpleName()
                + " entity WHERE entity.customerID = ? ", entityClass, cluid);
    }

    public <E extends AuditedEntity<?>> void deleteEntityByClassAndCluId(E entity, Object cluid) {
        getCrudManager().executeUpdate("DELETE FROM " + entity.getClass().getSimpleName()
                + " entity WHERE entity.customerID = ? ", entity.getClass(), cluid);
    }
    
	public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext) {
		// shall not be used!
	}

    /**
     * Fetches one page, where firstResult is the zero-based offset and numberOfResults is the page
     * size. Parameters bind to positional slots 1..n in array order.
     */
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, int firstResult, int numberOfResults,
            Class<E> clazz, Object... params) {
        TypedQuery<E> query = getEntityManager().createQuery(jpql, clazz);
        query.setMaxResults(numberOfResults);
        query.setFirstResult(firstResult);
        if (params != null) {
            for (int pos = 0; pos < params.length; pos++) {
                query.setParameter(pos + 1, params[pos]);
            }
        }

        return query.getResultList();
    }
    
	@Override
    public EntityType<?> getEntityTypeByEntityName(String entityName) {
        // Matches the entity name case-insensitively and returns the first hit, or null when none
        // matches.
        Set<EntityType<?>> entities = em.getMetamodel().getEntities();
        for (EntityType<?> entity : entities) {
            if (entity.getName().equalsIgnoreCase(entityName)) {
                return entity;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getDbTableNameByJavaType(EntityType<?> entityType) {
        // Only an explicit @Table annotation on the Java class supplies a name, so entities
        // without one yield null.
        Table table = entityType.getJavaType().getAnnotation(Table.class);
        if (table != null) {
            return table.name();
        }
        return null;
    }

    @Override
    public void truncateStageTable(final String stageTableEntityName) {
    	
    	// Both lookups must succeed before any database work, and a missing entity or table name
    	// is reported as IllegalArgumentException.
    	final EntityType<?> entityType = getEntityTypeByEntityName(stageTableEntityName);
		if (entityType == null) {
			throw new IllegalArgumentException(stageTableEntityName + " entity not found.");
		}
    	
		String dbTableName = getDbTableNameByJavaType(entityType);
		if (dbTableName == null) {
			throw new IllegalArgumentException("Table for " + stageTableEntityName + " not found.");
		}

		logger.debug("dbTableName: " + dbTableName);
    	
		String procName = CS_UTL_DDL_PACKAGE_NAME + "." + TRUNCATE_TABLE_PROC_NAME;
    	
    	EntityManager em = getEntityManager();		
        Session session = em.unwrap(Session.class);

        // doWork runs the callback on the JDBC connection of the current Hibernate session, so the
        // procedure shares the entity manager's connection.
        session.doWork(new Work() {

			@Override
            public void execute(Connection connection) throws SQLException {

    			CallableStatement stmt = null;
                DbLogProcessor dbLogProcessor = null;
				try {
                    // DbLogProcessor brackets the call: beforeCall runs before the procedure, and
                    // afterCall runs in finally only if construction succeeded.
                    dbLogProcessor = new DbLogProcessor(connection, session, logger);
                    dbLogProcessor.beforeCall();
                    
                    logger.debug("Stored procedure started:" + CS_UTL_DDL_PACKAGE_NAME + "." + TRUNCATE_TABLE_PROC_NAME);
					stmt = connection.prepareCall("{ call " +  CS_UTL_DDL_PACKAGE_NAME + "." + TRUNCATE_TABLE_PROC_NAME + "(?) }");
				
                    // The table name is passed as a bound parameter, not concatenated into the
                    // call text.
                    stmt.setString(1, dbTableName);
					stmt.execute();
                    logger.debug("Stored procedure finished:" + CS_UTL_DDL_PACKAGE_NAME + "." + TRUNCATE_TABLE_PROC_NAME);

    			} catch (Exception exc) {
    				// Any failure is first recorded as a critical error in the batch execution
    				// log. It is then wrapped as the cause of a SQLException, the only checked
    				// exception Work.execute may throw.
    				batchExecutionLogManager.updateBatchExecutionLog(BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
    						"Table " + dbTableName + " truncate failed.", exc, 0);
    				final SQLException sqlExc = new SQLException();
    				sqlExc.initCause(exc);
    				throw sqlExc;
    			} finally {
                    if (dbLogProcessor != null) {
                        dbLogProcessor.afterCall();
                    }
    				if (stmt != null) {
    					stmt.close();
    				}

    			}
            }
        });
        logger.info("Database table " + dbTableName + " truncated for entity " + stageTableEntityName + " stage table.");
    }
    
	public void logBatchItemLogList(List<BatchItemsProcessingLog> batchItemsLogList) {
		// Null or empty lists return without touching the persistence layer.
		if(batchItemsLogList == null || batchItemsLogList.size() == 0)
			return;
		
		saveBatch(batchItemsLogList, getMethodExecutionContext(), true);
	}
    
    /**
     * Both dates are truncated to midnight first, so the time of day does not count: 23:00 on one
     * day to 01:00 on the next gives 1. The result is negative when toDate is earlier, and null if
     * either date is null.
     */
    protected Integer getDaysBetween(Date fromDate, Date toDate) {
        if (fromDate == null || toDate == null) {
            return null;
        } else {
            return Days.daysBetween(new DateTime(fromDate).withTimeAtStartOfDay(),
                    new DateTime(toDate).withTimeAtStartOfDay()).getDays();
        }
    }
      
    /**
     * Calculates latest working day until specified date if system date is holiday.
     */
    public Date getPreviousWorkingDayIfHoliday(Date tentativeDate, Date sysdate) {

        Date result = new Date(tentativeDate.getTime());
        
        // If tentativeDate is already after sysdate, the first loop does not move it.
        Calendar previousWorkingDate = Calendar.getInstance();        
        previousWorkingDate.setTime(tentativeDate);
        
        // keresünk egy olyan napot, ami a rendszerdátumnál nagyobb
        while (previousWorkingDate.getTime().before(sysdate) || previousWorkingDate.getTime().equals(sysdate)) {
            previousWorkingDate.add(Calendar.DATE, 1);
        }
        
        // ha ez ünnepnap vagy vasárnap, számoljuk vissza
        while (holidayManager.isHoliday(previousWorkingDate.getTime())) {
            previousWorkingDate.add(Calendar.DATE, -1);
        }
        
        result = previousWorkingDate.getTime();
        
        // Stepping back over holidays can land on or before sysdate, and then the search restarts
        // forward from the following day. For example, with sysdate on a Friday, a Wednesday
        // tentative date and the weekend as holidays, the date moves forward to Saturday and back
        // to Friday, which equals sysdate, so the result comes from the lookup starting Saturday.
        if (previousWorkingDate.getTime().before(sysdate) || previousWorkingDate.getTime().equals(sysdate)) {
            previousWorkingDate.add(Calendar.DATE, 1);
            result = getNextWorkingDayIfHoliday(previousWorkingDate.getTime(), sysdate);
        }
        
        return result;
    }

    public Date getNextWorkingDayIfHoliday(Date tentativeDate, Date sysdate) {
        Date nextWorkingDate = new Date(tentativeDate.getTime());
        
    	// The date is kept only if it is a working day strictly after sysdate; equality is exact
    	// to the millisecond, because Date.equals compares timestamps.
    	if(holidayManager.isHoliday(nextWorkingDate) || nextWorkingDate.before(sysdate)
    			|| nextWorkingDate.equals(sysdate)) {
    		nextWorkingDate = holidayManager.getNextWorkday(tentativeDate);
    	}
    	
    	return nextWorkingDate;
    }
    
    public BatchJobExitCode doClearAllProcessingFlagsTask() {

        EntityManager em = getEntityManager();
        Session session = em.unwrap(Session.class);
        
        try {
            session.doWork(new Work() {

                @Override
                public void execute(Connection connection) throws SQLException {

                    // The procedure receives the logger's current level as text from EODUtil.
                    final String procToCall = COMMON_PACKAGE_NAME + "." + CLEAR_ALL_PROCESSING_FLAGS_PROC;

                    CallableStatement stmt = null;
    				try {    
    					stmt = connection.prepareCall("{ call " + procToCall  + "(?) }");
    					stmt.setString(1, EODUtil.getLogLevel(logger));
    					stmt.execute();
    				} catch(Exception exc) {
    					// The failure is logged inside the callback, and the outer catch then
    					// turns any exception into a CRITICAL_PROCESSING_ERROR return instead of
    					// propagating it.
    					batchExecutionLogManager.updateBatchExecutionLog(BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
    							"Processing flag cleaning error.", exc, 0);
    					final SQLException sqlExc = new SQLException();
    					sqlExc.initCause(exc);
    					throw sqlExc;
                    } finally {
    				    if (stmt != null) {
    				        stmt.close();
    				    }
                    }

                }

            });
        } catch (Exception exc) {
        	return BatchJobExitCode.CRITICAL_PROCESSING_ERROR;
        }

        return BatchJobExitCode.SUCCESS;
    }
    
    public Date getSystemDate() {
        Date sysdate = null;

        SystemPropertyEntity property = systemPropertyManager.getSystemProperty("wdp/sysdate/sysdate");

		// An actualDate flag equal to TRUE means today's date, cut to day resolution by formatting
		// and parsing, and it overrides any stored value.
		if (Boolean.TRUE.equals(property.getActualDate())) {
			String actualDate = new SimpleDateFormat(DateResolution.DAY.getDateFormat()).format(new Date());
			return DateResolutionUtil.toDate(actualDate);
		}

        sysdate = SystemPropertyManagerUtil.getSystemPropertyValueAsDate(property.getValue());
        // When the stored value yields no date, today is used as well.
        if (sysdate == null) {
            String actualDate = new SimpleDateFormat(DateResolution.DAY.getDateFormat()).format(new Date());
            sysdate = DateResolutionUtil.toDate(actualDate);
        }

        return sysdate;
    }

    public Date getSysdateWithTime() {
        // Joins the day of the system date with the current time of day by formatting both and
        // parsing the joined text. A stored past day and a clock reading of 14:05:30 give that
        // past day at 14:05:30.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(getSystemDate());
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        Date sysdateWithTime = null;
        try {
            sysdateWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date + " " + time);
        } catch (ParseException e) {
        	throw new RuntimeException(e);
        }
        return sysdateWithTime;
    }
    
    /**
     * Sets application system date. If date parameter is null system date falls back to the current date.
     */
    public void setSystemDate(Date systemDate) {
        SystemPropertyEntity systemDateProperty = systemPropertyManager.getSystemProperty("wdp", "sysdate", "sysdate");
        // The cast requires the sysdate property to be described by a DateFieldDescriptor.
        DateFieldDescriptor descriptor = (DateFieldDescriptor) systemDateProperty.getDescriptor();

        // A non-null date is stored as text at the descriptor's resolution and clears actualDate.
        // Null clears the value and sets actualDate, so getSystemDate then returns today.
        if (systemDate != null) {

            String sysdate = systemPropertyManager.convertDateValueToString(systemDate,
                    descriptor.getResolution());
            systemDateProperty.setValue(sysdate);
            systemDateProperty.setActualDate(false);

			logger.info("Setting sysdate property finished with the following parameters:value:" + sysdate
					+ ", actualDate:false");

        } else {

            systemDateProperty.setValue(null);
            systemDateProperty.setActualDate(true);
			logger.info("Setting sysdate property finished with the following parameters:value:null, actualDate:true");

        }

        // The property is persisted as the system user.
        systemPropertyManager.updateSystemProperty(systemDateProperty,
                getMethodExecutionContext());
    }
    
    /**
     * Increase failed item count
     */
    protected void increaseFailedItemCount() {
        failedItemCount++;
    }
    
    public int getFailedItemCount() {
    	return failedItemCount;
    }    
    
	public void handleError(Exception exc, String message, int abortAfterFailureCount, 
    		String taskName, Object entity) throws Exception {
		// Each call logs the error, writes a non-critical item log entry, and counts one failure.
		// The entry text is the message, followed by ':' and the exception message when exc is
		// non-null. Once the count reaches abortAfterFailureCount, the original exception is
		// rethrown: with a threshold of 3 the third failure aborts, and a threshold of 0 or 1
		// aborts on the first.
		logger.error("Error in task " + taskName, exc);
		BatchItemsProcessingLogUtil.makeLogEntry(entity, BatchJobExitCode.NON_CRITICAL_ERROR, 
				message + (exc != null ? ":" + exc.getMessage(): ""));
		increaseFailedItemCount();
		if (getFailedItemCount() >= abortAfterFailureCount) {
			throw exc;
		}
	}
	
	public void addProcessingFlag(String processingFlag, BaseEntity entity) {
		if (hasProcessingFlag(processingFlag, entity) == false) {
		    // Flags are kept as one comma-separated string in which each flag is preceded by a
		    // comma, so adding B to ",A" gives ",A,B". A flag already present is not added again.
		    entity.setProcessingFlags(StringUtils.ifEmpty(entity.getProcessingFlags(), "") + "," + processingFlag);
        }
	}
	
	public boolean hasProcessingFlag(String processingFlag, BaseEntity entity) {
        if (entity == null || entity.getProcessingFlags() == null) {
			return false;
		} else {
            // A trailing comma is appended so the last flag can match too, and the pattern is
            // comma-delimited so only whole flags match: in ",AB", flag A is not found but flag AB
            // is.
            return (entity.getProcessingFlags() + ",").indexOf("," + processingFlag + ",") >= 0;
		}
	}

	/**
	 * Returns initialized (resolved) implementation of the proxy.
	 */
	public <T extends BusinessEntityHolder> T getImplementation(T businessEntityHolder) {
		// A Hibernate proxy is replaced by its underlying implementation through its lazy
		// initializer, which loads the entity if needed. Any other object is returned as it is.
		if (businessEntityHolder instanceof HibernateProxy) {
			businessEntityHolder = (T) ((HibernateProxy) businessEntityHolder).getHibernateLazyInitializer().getImplementation();
		}
		return businessEntityHolder;
	}
    	
}
