package hu.pridatra.webdp.ejb.configuration;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.UnivType;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.StringUtils;

/**
 * Imports the module's universal-language texts from CSV rows and formats them for export. Texts
 * that already exist are left unchanged.<br>
 * Columns: ID, HU, EN, DE, RU, CZ, HR, RO, SR, SL, SK, UA, BS, TYPE (a UnivType name, may be empty).
 */
public class UniversalLanguageCsvProcessor extends CsvProcessor implements CsvExportable<UniversalLanguage> {

    private final UniversalLanguageManager universalLanguageManager;

    public UniversalLanguageCsvProcessor(BusinessModuleEntity businessModuleEntity,
            UniversalLanguageManager universalLanguageManager) {
        super(UniversalLanguage.class, businessModuleEntity);
        this.universalLanguageManager = universalLanguageManager;
    }

    @Override
    public void handleLine(String[] line) {
        String id = line[0];
        if (id == null || universalLanguageManager.getUniversalLanguageById(id) != null) {
            return;
        }

        UniversalLanguage univ = new UniversalLanguage();
        // The id is kept, so the other csv files of the module can refer to the text by it.
        univ.setId(id);
        univ.setHu(line[1]);
        univ.setEn(line[2]);
        univ.setDe(line[3]);
        univ.setRu(line[4]);
        univ.setCz(line[5]);
        univ.setHr(line[6]);
        univ.setRo(line[7]);
        univ.setSr(line[8]);
        univ.setSl(line[9]);
        univ.setSk(line[10]);
        univ.setUa(line[11]);
        univ.setBs(line[12]);
        if (line.length > 13 && !StringUtils.isEmpty(line[13])) {
            univ.setType(UnivType.valueOf(line[13]));
        }
        univ.setModule(businessModuleEntity);
        univ.setState(DefaultStateMachine.Status.CREATED.name());
        universalLanguageManager.save(univ, executionContext);
    }

    @Override
    public String[] writeHeaderLine() {
        return new String[]{"ID", "HU", "EN", "DE", "RU", "CZ", "HR", "RO", "SR", "SL", "SK", "UA", "BS", "TYPE"};
    }

    @Override
    public String[] writeLine(UniversalLanguage univ) {
        return new String[]{univ.getId(), univ.getHu(), univ.getEn(), univ.getDe(), univ.getRu(), univ.getCz(),
                univ.getHr(), univ.getRo(), univ.getSr(), univ.getSl(), univ.getSk(), univ.getUa(), univ.getBs(),
                univ.getType() == null ? "" : univ.getType().name()};
    }
}
