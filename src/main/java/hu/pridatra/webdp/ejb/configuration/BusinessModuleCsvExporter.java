/*
 * Builds a zip of three CSV files for a business module: its entity descriptors, their items and
 * the universal-language texts they refer to. The constructor sets up one in-memory Exporter per
 * file, with the header row written at once. export walks the descriptors, writes each
 * descriptor's items and then the descriptor, and through exportUniv adds each referenced text of
 * this module to the univ file once. writeToZip then closes each buffer and packs it as one zip
 * entry.
 */
package hu.pridatra.webdp.ejb.configuration;

import au.com.bytecode.opencsv.CSVWriter;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.listcontentexport.OpenCsvUtil;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds the three CSV buffers and the set of written univ ids across one export run.
 */
public class BusinessModuleCsvExporter {

    private static final Logger logger = LoggerFactory.getLogger(BusinessModuleCsvExporter.class);

    /**
     * BusinessModule, melynek az entity descriptorait exportalja.
     */
    private BusinessModuleEntity businessModuleEntity;

    private UniversalLanguageManager universalLanguageManager;
    private BusinessEntityManager businessEntityManager;

    /**
     * Az egyes exportalt csv-k tarolasahoz.
     */
    private Exporter<?, BusinessEntityDescriptor> bedCsvExporter;
    private Exporter<?, BusinessEntityDescriptorItem> itemCsvExporter;
    private Exporter<?, UniversalLanguage> univCsvExporter;

    /**
     * Az exportalt univ-ok id-ja.
     */
    private Set<String> exportedUnivIds;

    /**
     * Wraps one CsvExportable with a UTF-8 CSV writer over a byte buffer; the row format comes
     * from the wrapped processor.
     */
    static class Exporter<T extends CsvExportable<K>, K> {

        private ByteArrayOutputStream outputStream;
        private CSVWriter csvWriter;
        private CsvExportable<K> exporter;
        private String fileName;

        public Exporter(CsvExportable<K> exporter, String fileName) {

            this.fileName = fileName;
            outputStream = new ByteArrayOutputStream();
            try {
                // UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run in practice.
                csvWriter = OpenCsvUtil.createWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                logger.error("Failed to create csvWriter", e);
            }
            this.exporter = exporter;

            // Fejlec
            csvWriter.writeNext(this.exporter.writeHeaderLine());
        }

        public void write(K item) {
            csvWriter.writeNext(exporter.writeLine(item));
        }

        /**
         * Flushes and closes the writer before reading the buffer, so rows still held by the
         * writer reach the returned bytes.
         */
        public byte[] getBytes() {
            try {
                csvWriter.flush();
                csvWriter.close();
            }
            catch (IOException e) {
                logger.error("Failed to flush csvWriter", e);
            }
            return outputStream.toByteArray();
        }

        public String getFileName() {
            return fileName;
        }
    }

    public BusinessModuleCsvExporter(BusinessModuleEntity businessModuleEntity,
            UniversalLanguageManager universalLanguageManager, BusinessEntityManager businessEntityManager) {

        this.businessModuleEntity = businessModuleEntity;
        this.universalLanguageManager = universalLanguageManager;
        this.businessEntityManager = businessEntityManager;

        // File names start with the module's reference name; a module named "sales" yields
        // "sales-businessentitydescriptor.csv" and so on.
        String fileNamePrefix = businessModuleEntity.getReferenceName();
        // The processors get null collections and null managers where allowed, since only their
        // header and row writing is used here.
        bedCsvExporter = new Exporter<BusinessEntityDescriptorCsvProcessor, BusinessEntityDescriptor>(
                new BusinessEntityDescriptorCsvProcessor(businessModuleEntity, null, null), fileNamePrefix
                + "-businessentitydescriptor.csv");

        itemCsvExporter = new Exporter<BusinessEntityDescriptorItemCsvProcessor, BusinessEntityDescriptorItem>(
                new BusinessEntityDescriptorItemCsvProcessor(businessModuleEntity, null, null, businessEntityManager),
                fileNamePrefix + "-businessentitydescriptoritem.csv");

        univCsvExporter = new Exporter<UniversalLanguageCsvProcessor, UniversalLanguage>(
                new UniversalLanguageCsvProcessor(businessModuleEntity, null), fileNamePrefix + "-universallanguage.csv");

        exportedUnivIds = new HashSet<String>();
    }

    public byte[] export(Collection<BusinessEntityDescriptor> businessEntityDescriptors) {
        for(BusinessEntityDescriptor bed : businessEntityDescriptors) {

            // Ids are filled in before the items are fetched, because items are looked up by the
            // descriptor's id.
            if(bed.getId() == null) {
                bed.setId(bed.generateId());
            }

            for(BusinessEntityDescriptorItem item : businessEntityManager.getBusinessEntityItems(bed.getId())) {

                if(item.getId() == null) {
                    item.setId(item.generateId());
                }

                // The univ ids are set back on the entities before the row is written; exportUniv
                // returns them unchanged.
                item.setDisplayNameUniv(exportUniv(item.getDisplayNameUniv()));
                item.setHintUniv(exportUniv(item.getHintUniv()));
                itemCsvExporter.write(item);
            }

            bed.setDisplayNameUniv(exportUniv(bed.getDisplayNameUniv()));
            bed.setDescription(exportUniv(bed.getDescription()));
            bedCsvExporter.write(bed);
        }

        return writeToZip(bedCsvExporter, itemCsvExporter, univCsvExporter);
    }

    /**
     * Ha a BusinessModule ID-ja megegyezik az exportalt BusinessModule-lal
     * es meg nem exportaltuk, kiirjuk csv-be az univerzalis szoveget.
     *
     * @param univId id to be exported
     * @return regi univId, ezt allitja be BEaninak.
     */
    private String exportUniv(String univId) {

        if(univId != null) {
            UniversalLanguage univ = universalLanguageManager.getUniversalLanguageById(univId);
            if(univ != null && businessModuleEntity.getId().equals(EntityModelUtils.getIdFromEntity(univ.getModule()))) {

                univId.substring(univId.length() - 1);
                String oldUnivId = univId;

                // The first reference to a univ writes its row; later references only pass the id
                // through.
                if(!exportedUnivIds.contains(univ.getId())) {
                    univCsvExporter.write(univ);
                    exportedUnivIds.add(univ.getId());

                    univ.setId(oldUnivId);
                }
            }
        }

        return univId;
    }

    /**
     * Osszeepitese az exportalas eredmenyeinek.
     *
     * @param exporters csv exportalo-k
     * @return exportaltak bajtjai
     */
    private byte[] writeToZip(Exporter<?, ?>... exporters) {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(result);

        ZipEntry entry;
        for(Exporter<?, ?> pack : exporters) {
            entry = new ZipEntry(pack.getFileName());
            try {
                zos.putNextEntry(entry);
                zos.write(pack.getBytes());
                zos.closeEntry();
            }
            catch (IOException e) {
                // A failed entry is logged and the loop goes on, so the zip may hold fewer than
                // all entries.
                logger.error("Failed to add csv to zip", e);
            }
        }

        try {
            // Closing the ZipOutputStream writes the zip's central directory, so the bytes read
            // afterwards form a complete archive.
            zos.close();
        }
        catch (IOException e) {
            logger.error("Failed to close zip", e);
        }

        return result.toByteArray();
    }
}
