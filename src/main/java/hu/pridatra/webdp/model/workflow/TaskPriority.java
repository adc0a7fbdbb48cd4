/*
 * Human task priorities backed by a code list, each with a language key, a display sort order, a
 * numeric value and a usable flag.
 */
package hu.pridatra.webdp.model.workflow;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.HasSortOrder;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.common.Useable;

@CodeListBasedEnum(univId = "wdp/humanTaskPriority")
public enum TaskPriority implements UniversalLanguageHolder, Useable, HasSortOrder {
    /**
     * The constructor takes sort order before value. Sort orders run 0 to 4 and values 5 to 85 in
     * steps of 20, both rising with priority, and every entry is usable.
     */
    LOWEST("wdp/lowestHumanTaskPriority", 0, 5, true),
    LOW("wdp/lowHumanTaskPriority", 1, 25, true),
    NORMAL("wdp/normalHumanTaskPriority", 2, 45, true),
    HIGH("wdp/highHumanTaskPriority", 3, 65, true),
    HIGHEST("wdp/highestHumanTaskPriority", 4, 85, true);

    private final String univId;
    private final boolean useable;
    private final int sortOrder;
    private final int value;

    TaskPriority(String univId, int sortOrder, int value, boolean useable) {
        this.univId = univId;
        this.sortOrder = sortOrder;
        this.value = value;
        this.useable = useable;
    }

    @Override
    public boolean isUseable() {
        return useable;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    public int getValue() {
        return value;
    }

}
