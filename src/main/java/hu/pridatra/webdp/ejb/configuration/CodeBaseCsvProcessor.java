/*
 * Creates code bases from CSV rows with the columns id, code, description, display name univ and
 * field type. A row is used only when its code is non-null and no code base with that code exists
 * in this processor's module. New code bases always belong to the processor's module rather than
 * to anything named in the file. A validation failure is logged and the loading of later rows goes
 * on.
 */
package hu.pridatra.webdp.ejb.configuration;

import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeBaseCsvProcessor extends CsvProcessor {

    private static final Logger logger = LoggerFactory.getLogger(CodeBaseCsvProcessor.class);
    private final CodeListManager codeListManager;

    /**
     * Inicializalja a processzort
     */
    public CodeBaseCsvProcessor(BusinessModuleEntity businessModuleEntity, CodeListManager codeListManager) {
        super(CodeBase.class, businessModuleEntity);
        this.codeListManager = codeListManager;
    }

    @Override
    public void handleLine(String[] line) {

        String codeBaseCode = line[1];

        // A null code column skips the row without a message.
        if(codeBaseCode != null) {
            // Existing code bases are found by code within the module, so the same code in another
            // module does not block creation.
            CodeBase codeBase = codeListManager.getCodeBaseByCode(codeBaseCode, businessModuleEntity.getId());
            if(codeBase == null) {
                CodeBase entity = new CodeBase();
                entity.setId(line[0]);
                entity.setReferenceName(codeBaseCode);
                entity.setDescription(line[2]);
                entity.setDisplayNameUniv(line[3]);
                // The field type column must be an exact CodeBaseFieldType constant name, or
                // valueOf throws IllegalArgumentException.
                entity.setFieldType(CodeBase.CodeBaseFieldType.valueOf(line[4]));
                entity.setModule(businessModuleEntity);
                entity.setState(DefaultStateMachine.Status.CREATED.name());
                try {
                    codeListManager.saveCodeBase(entity, executionContext);
                }
                catch (ValidationException e) {
                    // Invalid rows are logged rather than rethrown, so one bad row does not end
                    // the import.
                    logger.error("Cannot create codeBase '" + line[0] + "' from csv. The codeBase is not valid!", e);
                }
            }
        }
    }
}
