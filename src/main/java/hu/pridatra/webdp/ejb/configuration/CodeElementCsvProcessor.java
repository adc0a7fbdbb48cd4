/*
 * Creates code elements from CSV rows with the columns id, code base id, code, integer value,
 * number value, description and display name univ. A row is used only when both the code base id
 * and the code are non-null, no element with that pair exists yet and the code base can be found.
 * Missing code bases and failed validation are logged per row, and processing goes on. Code base
 * rows therefore need to be loaded before element rows.
 */
package hu.pridatra.webdp.ejb.configuration;

import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeElementCsvProcessor extends CsvProcessor {

    private static final Logger logger = LoggerFactory.getLogger(CodeElementCsvProcessor.class);
    private final CodeListManager codeListManager;

    /**
     * Inicializalja a processzort
     */
    public CodeElementCsvProcessor(BusinessModuleEntity businessModuleEntity, CodeListManager codeListManager) {
        super(CodeElement.class, businessModuleEntity);
        this.codeListManager = codeListManager;
    }

    @Override
    public void handleLine(String[] line) {

        String codeElementCode = line[2];
        String codeBaseId = line[1];

        // A null code base id or code skips the row without logging.
        if(codeBaseId != null && codeElementCode != null) {
            // Column 1 goes in as the first argument and null as the third; an element found this
            // way makes the row a no-op.
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseId, codeElementCode, null);
            if(codeElement == null) {
                CodeBase codeBase = codeListManager.findCodeBaseById(codeBaseId);
                if(codeBase != null) {
                    CodeElement entity = new CodeElement();
                    entity.setId(line[0]);
                    entity.setCodeBase(codeBase);
                    entity.setReferenceName(codeElementCode);
                    // A null cell leaves the value null, but text must parse: "12" works for both
                    // columns, while "1.5" parses only as BigDecimal and Integer.valueOf throws
                    // NumberFormatException.
                    entity.setIntegerValue(line[3] == null ? null : Integer.valueOf(line[3]));
                    entity.setNumberValue(line[4] == null ? null : new BigDecimal(line[4]));
                    entity.setDescription(line[5]);
                    entity.setDisplayNameUniv(line[6]);
                    entity.setState(DefaultStateMachine.Status.CREATED.name());
                    try {
                        codeListManager.saveCodeElement(entity, executionContext);
                    }
                    catch (ValidationException e) {
                        logger.error("Cannot create code element '" + line[0] + "' from csv. The code element is not valid!", e);
                    }
                }
                else {
                    // The element is not created when its code base is missing; the row is only
                    // logged.
                    logger.error("Cannot create code element '" + line[0] + "' from csv. The associated codeBase is missing!");
                }
            }
        }
    }
}
