package hu.pridatra.webdp.model.component.kanban;

/**
 * Category picker szabálytáblát tartalmazó beállításokat leíró interfész.
 */
public interface CategoryPickerRuleHolder {

    /**
     * Rule table name; DefaultMiniDetailSettings returns null until one is set.
     */
    public String getCategoryPickerRuleName();

}
