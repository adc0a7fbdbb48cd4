package hu.pridatra.webdp.api.ruledata;

import hu.pridatra.webdp.model.rule.RuleEntity;

import java.util.List;

/**
 * Reads rule data from the xls settings of a RuleEntity. It lists the sheet names, reads single
 * columns by number, and builds rule text from them.
 */
public interface FileBasedRuleManagerRemote {
    /**
     * Csinál egy szabályt a megadott {@link RuleEntity} xls beállításai alapján.
     *
     * @param ruleEntity a szabály specifikus adatait tartalmazza
     * @return a generált szabály
     */
    String generateRuleFromXls(RuleEntity ruleEntity);

    /**
     * Ha a szabály saját file-ból töltődik akkor visszaadja a rendelkezésre álló sheet-ek nevét
     *
     * @param ruleEntity az aktuális szabály
     * @return a sheet-ek nevei
     */
    List<String> getSheetNames(RuleEntity ruleEntity);

    /**
     * Visszaadja a megadott sorszámú <B>xls</B> oszlop tartalmát.
     *
     * @param columnOrder         a kívánt oszlop sorszáma
     * @param ruleEntityPredicate a szabály, amelynek xls adataiból olvasunk
     * @return az oszlop elemei
     */
    List<String> getColumnContentByColumnNumber(int columnOrder, RuleEntity ruleEntityPredicate);
}
