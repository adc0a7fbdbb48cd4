/*
 * Exports the records of one or more business entities into a single ZIP archive written to the
 * caller's stream, with one file per entity. For each descriptor id it loads the descriptor and
 * selects every property except to-many relations. It then gets a format-specific exporter from
 * the factory and, inside that entity's own ZIP entry, writes a null row, every fetched data row
 * and a flush. A failure inside an entry is logged and the loop moves on, and the archive is
 * closed on both success and failure.
 */
package hu.pridatra.webdp.ejb.businessentityexport;

import com.healthmarketscience.rmiio.RemoteOutputStreamClient;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportContext;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportManager;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportManagerRemote;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.ejb.businessentityimport.BusinessEntityImportUtil;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.model.queryrow.QueryRow.QueryRowContext;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(BusinessEntityExportManager.class)
@Remote(BusinessEntityExportManagerRemote.class)
public class BusinessEntityExportManagerBean extends AbstractManager implements BusinessEntityExportManager {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEntityExportManagerBean.class);

    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private BusinessEntityDataSourceManager dataSourceManager;

    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void exportBusinessEntities(String businessEntityDescriptorId, BusinessEntityExportContext exportContext) {
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Set<String> tmp = new HashSet<String>(1);
        tmp.add(businessEntityDescriptorId);
        exportBusinessEntities(tmp, exportContext);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void exportBusinessEntities(Set<String> businessEntityDescriptorIds, BusinessEntityExportContext exportContext) {
        Assert.isNotEmpty(businessEntityDescriptorIds, "businessEntityDescriptorIds is null or is empty!");
        Assert.notNull(exportContext, "exportContext must be not null!");

        OutputStream outputStream = exportContext.getOutputStream();

        // ha az outputStream nincs megadva, csak távoli hivatkozás, akkor azt patyolásszuk ki
        if (outputStream == null && exportContext.getRemoteOutputStream() != null) {
            try {
                outputStream = RemoteOutputStreamClient.wrap(exportContext.getRemoteOutputStream());
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        ZipOutputStream zos = new ZipOutputStream(outputStream);
        // The context is rebuilt around the ZIP stream, with null as its third argument, so that
        // exporters created below write into the current entry rather than the raw stream.
        exportContext = new BusinessEntityExportContext(exportContext.getExportType(), zos, null, exportContext.getUser(), exportContext.getLanguageCode());

        try {
            for (String entityDescriptorId : businessEntityDescriptorIds) {
                // Blank ids and ids with no matching descriptor are skipped silently and produce
                // no entry.
                if(StringUtils.isEmpty(entityDescriptorId)) {
                    continue;
                }

                BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);

                if(entityDescriptor == null) {
                    continue;
                }

                List<String> propertyIds = getPropertyIds(entityDescriptor); // minden mező amiből nem 1-sok kapcsolat van

                BusinessEntityExporter<QueryRow<?>> exporter = BusinessEntityExporterFactory.getExporter(entityDescriptor, propertyIds, exportContext);

                String fileName = BusinessEntityImportUtil.getFileName(entityDescriptor, exportContext.getExportType());

                try {
                    zos.putNextEntry(new ZipEntry(fileName));

                    // The null row goes to the exporter before any data row.
                    exporter.write((QueryRow<?>)null);
                    // The rows are read with the exported properties as columns, one QueryRow each.
                    QueryRowContext queryRowContext = QueryRowUtil.createQueryRowContext(entityDescriptor,
                            businessEntityManager.collectDescriptors(entityDescriptor, propertyIds, false).getItemDescriptors(), propertyIds);
                    DataSourceContext dataSourceContext = new DataSourceContext(exportContext.getUser().getId(), exportContext.getLanguageCode());
                    // The total count is fetched first and used as the page size from offset zero,
                    // so the whole result is read in one find call.
                    int count = dataSourceManager.count(null, entityDescriptorId, null, null, null, dataSourceContext);
                    for (Object[] row : dataSourceManager.find(queryRowContext.getQuerySelectParameters(), entityDescriptorId,
                            null, null, null, null, dataSourceContext, 0, count)) {
                        exporter.write(new QueryRow<>(row, queryRowContext));
                    }

                    // Pushes buffered output into the current entry before closeEntry in the
                    // finally block ends it.
                    exporter.flush();
                } catch (Exception e) {
                    // ha csak 1 file sem sikerül, akkor a hiba kiváltó okát a logba irjuk, de tovább tudjuk menni a következőnek
                    logger.error("An exception occured while creating " + fileName, e);
                } finally {
                    // The entry is closed even after a failure so the next putNextEntry can start;
                    // an IOException here leaves the loop, reaches the outer handler and stops the
                    // remaining entities.
                    try {
                        zos.closeEntry();
                    } catch (IOException e) {
                        throw new BaseException(e);
                    }
                }
            }
        } catch (Exception e) {
            // Reached by failures outside an entry's inner block, such as a descriptor lookup,
            // property collection, exporter creation for an unsupported type or a failing
            // closeEntry; the whole export then fails.
            logger.error("Business entity export was unsuccessfull!", e);
            throw new BaseException(e);
        } finally {
            try {
                // Closing the ZipOutputStream finishes the archive and closes the underlying
                // stream as well, including a wrapped remote one.
                zos.close();
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }
    }

    /**
     * Returns reference names in the order the manager lists the items: every non-relation field,
     * plus relation fields whose relation type is not to-many. The cast requires every
     * relation-field item to carry a RelationFieldDescriptor.
     */
    private List<String> getPropertyIds(BusinessEntityDescriptor entityDescriptor) {
        List<String> ids = new ArrayList<String>();

        for(BusinessEntityDescriptorItem item : businessEntityManager.getBusinessEntityItems(entityDescriptor.getId())) {

            if(!FieldType.RelationField.name().equals(item.getFieldType())) {
                ids.add(item.getReferenceName());

            } else if(!RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(((RelationFieldDescriptor)item.getDescriptor()).getRelationType())) {
                ids.add(item.getReferenceName());
            }
        }

        return ids;
    }

}
